/*
 * A modal dialog that asks for a name and adds a new light, either empty or copied from a
 * template, to the shared light settings. The name field starts with a key from
 * Helper.get_unique_key over the existing light names. Ok rejects a name that is already present
 * with an error box and leaves the dialog open; otherwise it adds the light and hides the dialog.
 * The layout is built by JGridMaker from table markup whose ::key:: placeholders name entries in a
 * component map, and the dialog is centred over the main window.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jgridmaker.JGridMaker;

import main.MainWindow;
import main.MasterControl;
import main.view3d.LightModel;
import main.view3d.LightSettings;

import misc.helper.Helper;

public class LightDialog extends JDialog
{
	// SINGLETON instance
	private static LightDialog _instance;

	private final JTextField _jtf_name;

	/**
	 * When null, Ok creates an empty light; otherwise the new light copies this one under the
	 * entered name.
	 */
	private final LightModel _template;

	// /////////////////////////////////////////////////////////

	/**
	 * Constructor
	 */
	public LightDialog(LightModel m)
	{
		super(MasterControl.get_window(), true);

		MainWindow win = MasterControl.get_window();

		_template = m;

		final LightSettings lights = MasterControl.get_lights();

		setTitle("Create new light");

		_jtf_name = new JTextField(Helper.get_unique_key("light", lights
				.keySet()), 20);

		JButton jb_ok = new JButton("Ok");
		jb_ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String name = _jtf_name.getText();

				LightModel new_light;

				// create light
				if (_template == null)
				{
					// make empty
					new_light = new LightModel(name);
				}
				else
				{
					// make copy of template
					new_light = new LightModel(_template, name);
				}

				// make sure there are no conflicts:
				if (!lights.containsKey(name))
				{
					// add the new light
					lights.add_light(new_light);

					// _instance is assigned at the end of the constructor, so this hides the
					// dialog built most recently.
					_instance.setVisible(false);
				}
				else
				{
					JOptionPane.showMessageDialog(MasterControl.get_window(),
							"Light name must be unique.", "Inane error",
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});


		JButton jb_cancel = new JButton("Cancel");
		jb_cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				_instance.setVisible(false);
			}
		});

		// build GUI
		HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();

		obj_map.put("jtf_name", _jtf_name);

		obj_map.put("jb_ok", jb_ok);
		obj_map.put("jb_cancel", jb_cancel);

		JPanel button_panel = new JPanel();
		JGridMaker
				.make_grid(
						button_panel,
						"<table width='100%' cellpadding='2' border='0'>"
								+ "  <tr>"
								+ "    <td>::jb_ok::</td>"
								+ "    <td>::jb_cancel::</td>"
								+ "  </tr>"
								+ "</table>",
						obj_map);

		// Must be in the map before the outer grid refers to it as ::button_panel::.
		obj_map.put("button_panel", button_panel);

		JGridMaker
				.make_grid(
						this,
						"<table width='100%' cellpadding='2' margin='10' border='0'>"
								+ "  <tr>"
								+ "    <td>Light Name:</td>"
								+ "    <td>::jtf_name::</td>"
								+ "  </tr>"
								+ "<tr>"
								+ "    <td colspan='2'>::button_panel::</td>"
								+ "  </tr>" + "</table>", obj_map);

		// set the size and location of dialog
		pack();

		// center the Dialog window:
		int pw = win.getWidth();
		int ph = win.getHeight();

		int px = win.getLocation().x;
		int py = win.getLocation().y;

		int w = getWidth();
		int h = getHeight();

		// For example, a window at x 100 that is 800 wide and a dialog 200 wide give x = 100 + 400
		// - 100 = 400.
		setLocation(px + pw / 2 - w / 2, py + ph / 2 - h / 2);

		_instance = this;
	}

}
