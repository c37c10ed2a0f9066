/*
 * Stand-in for the outside library JSPF (net.xeoh.plugins), which no package registry serves
 * here: the factory of the plugin manager.
 */
package net.xeoh.plugins.base.impl;

import net.xeoh.plugins.base.PluginManager;

public class PluginManagerFactory
{
	public static PluginManager createPluginManager()
	{
		return new PluginManager();
	}
}
