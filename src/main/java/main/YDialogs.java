package main;

import gui.LightDialog;

import javax.swing.JOptionPane;

import main.view3d.LightModel;

/**
 * The small standard dialogs, owned by the main window.
 */
public final class YDialogs
{
	private YDialogs()
	{
	}

	public static void notify_user(String msg)
	{
		JOptionPane.showMessageDialog(MasterControl.get_window(), msg);
	}

	/**
	 * Modal dialog that adds a new light: a copy of template, or a default light for null.
	 */
	public static void light_dialog(LightModel template)
	{
		new LightDialog(template).setVisible(true);
	}

	/**
	 * @return true if the user agrees to overwrite the file name
	 */
	public static boolean overwrite_file_dialog(String name)
	{
		return JOptionPane.showConfirmDialog(MasterControl.get_window(),
				"The file " + name + " exists. Overwrite it?", "Overwrite",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
}
