package gui;

import java.awt.Color;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import settings.JBoolOptionToggleButton;
import settings.SettingsOwner;

public class MyToolbar extends JToolBar
{

	/**
	 * Tracks every button added through these methods so setEnabled can reach them. Components
	 * added with plain add() are not tracked.
	 */
	private final Vector<JComponent> _buttons;

	public MyToolbar()
	{
		super();

		_buttons = new Vector<JComponent>();

		setFloatable(false);
		setOrientation(SwingConstants.HORIZONTAL);
		// Alpha 0 makes the background colour fully transparent.
		setBackground(new Color(0, 0, 0, 0)); // should be transparent
		setBorderPainted(false);
		setBorder(null);
	}

	public JButton add_button(AbstractAction aa, String tooltip)
	{
		// "ShortDescription" is the Action.SHORT_DESCRIPTION key, which the button shows as its
		// tooltip.
		aa.putValue("ShortDescription", tooltip);
		JButton jb = new JButton(aa);
		// Clears the text taken from the action's name, so only the icon shows; the zero margin
		// keeps the button tight around it.
		jb.setText(null);
		jb.setMargin(new Insets(0, 0, 0, 0));
		_buttons.add(jb);
		add(jb);

		return jb;
	}

	public JToggleButton add_toggle_button(AbstractAction aa, String tooltip,
			boolean selected)
	{
		aa.putValue("ShortDescription", tooltip);
		JToggleButton jtb = new JToggleButton(aa);
		jtb.setText(null);
		jtb.setMargin(new Insets(0, 0, 0, 0));
		jtb.setSelected(selected);
		_buttons.add(jtb);
		add(jtb);

		return jtb;
	}

	public JToggleButton add_toggle_button(AbstractAction aa, String tooltip,
			boolean selected, ButtonGroup bg)
	{
		aa.putValue("ShortDescription", tooltip);
		JToggleButton jtb = new JToggleButton(aa);
		jtb.setText(null);
		jtb.setMargin(new Insets(0, 0, 0, 0));
		jtb.setSelected(selected);
		// Selection is set before joining the group. If the group already has a selected button,
		// ButtonGroup.add deselects this one, so only the first selected button stays selected.
		bg.add(jtb);
		_buttons.add(jtb);
		add(jtb);

		return jtb;
	}

	/**
	 * Adds a toggle button that performs actions related to changes in the true
	 * and false state that the button is in.
	 * 
	 * @param owner
	 *            The SettingsOwner of <code>option</code>.
	 * @param option
	 *            the label ID matched to this button.
	 * @param icon
	 *            the icon to be displayed on this button.
	 * @return the button created
	 */
	public JBoolOptionToggleButton add_bool_option_toggle_button(
			SettingsOwner owner, String option, Icon icon)
	{
		JBoolOptionToggleButton jtb = new JBoolOptionToggleButton(owner, option,
				icon);
		_buttons.add(jtb);
		add(jtb);
		return jtb;
	}
	
	/**
	 * Adds a toggle button that performs actions related to changes in the true
	 * and false state that the button is in.
	 * 
	 * @param owner_class
	 *            The owner class of <code>option</code>.
	 * @param option
	 *            the label ID matched to this button.
	 * @param icon
	 *            the icon to be displayed on this button.
	 * @return the button created
	 */
	public JBoolOptionToggleButton add_bool_option_toggle_button(
			Class<?> owner_class, String option, Icon icon)
	{
		JBoolOptionToggleButton jtb = new JBoolOptionToggleButton(owner_class,
				option, icon);
		_buttons.add(jtb);
		add(jtb);
		return jtb;
	}

	/**
	 * Only the tracked buttons change. super.setEnabled is not called, so the toolbar's own
	 * enabled state stays as it was.
	 */
	@Override
	public void setEnabled(boolean flag)
	{
		Iterator<JComponent> jci = _buttons.iterator();
		while (jci.hasNext())
		{
			jci.next().setEnabled(flag);
		}
	}

}
