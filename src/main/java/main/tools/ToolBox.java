package main.tools;

import gui.JScrollLazyTabbedPane;

import javax.swing.JTabbedPane;

import jgridmaker.GMPanel;

import talnedor.YModuleType;

/**
 * A tool of the main window's tool box. Subclasses fill the tabbed pane _jtp with their pages
 * (built when first shown, see LazyInitComponent) and place it themselves.
 */
public abstract class ToolBox extends GMPanel
{
	protected String _name;

	protected final JTabbedPane _jtp = new JScrollLazyTabbedPane();

	public String get_name()
	{
		return _name;
	}

	/**
	 * Adds the tabs that plugin modules of the given type contribute. The program ships no such
	 * modules, so there is nothing to add.
	 */
	protected void add_plugin_tabs(YModuleType type)
	{
	}
}
