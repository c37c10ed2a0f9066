/*
 * Stand-in for the outside library JSPF (net.xeoh.plugins), which no package registry serves
 * here: the marker interface of plugin classes.
 */
package net.xeoh.plugins.base;

/** Marks a class that PluginManager.addPluginsFrom loads and instantiates. */
public interface Plugin
{
}
