/*
 * Stand-in for the outside library "jgridmaker" (an HTML-table layout for Swing), which no
 * package registry serves: the panel that lays out its keyed components with JGridMaker.
 */
package jgridmaker;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.JPanel;

/**
 * A panel laid out by an HTML table string. Components are added under a key and placed by the
 * "::key::" cells of the table given to set_layout.
 */
public class GMPanel extends JPanel
{
	private final HashMap<String, Component> _components = new HashMap<String, Component>();
	private String _layout = null;

	/**
	 * Records c under key; only a "::key::" cell of the table adds it to the panel. Once a table is
	 * set, the table is built again so that a late component takes its cell.
	 */
	@Override
	public Component add(String key, Component c)
	{
		_components.put(key, c);
		if (_layout != null)
			set_layout(_layout);
		return c;
	}

	public void set_layout(String html)
	{
		_layout = html;
		JGridMaker.make_grid(this, html, _components);
	}

	/** Also sets the state of every cell, through nested tables. */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		JGridMaker.enable_cells(this, enabled);
	}
}
