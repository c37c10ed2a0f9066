/*
 * Stand-in for the outside library JSPF (net.xeoh.plugins), which no package registry serves
 * here: the option type of PluginManager.addPluginsFrom.
 */
package net.xeoh.plugins.base.options;

/** An option of PluginManager.addPluginsFrom; this loader knows none. */
public interface AddPluginsFromOption
{
}
