/*
 * Builds the main window's menus, each item a lambda that item wraps into an action, and runs the
 * chosen commands on the shared ImageStack from MasterControl. Several volume commands ask for
 * their values first and only then check through volume_loaded that a volume is loaded, telling
 * the user when it is not. The "Open Recent" items start empty and are handed to QuickLoadStorage.
 * update passes the QuickLoadInfo of each M_LOADING_END message to that storage.
 */
package main;

import gui.CreateEmptyVolumeDialog;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import loader.DICOMType;
import loader.ImagesType;
import loader.OpenDialog;
import loader.QuickLoadInfo;
import loader.QuickLoadStorage;
import loader.REKType;
import loader.TypeRegistry;

import main.tools.ToolSegGen;

import misc.grid.VoxelCube;
import misc.helper.VolumeOperations;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import settings.Settings;
import settings.SettingsBrowser;

/**
 * The menu bar of the main window. It also keeps the list of recently loaded volumes: every
 * ImageStack M_LOADING_END carries the loader's QuickLoadInfo, which goes to QuickLoadStorage.
 */
public final class MenuBar extends JMenuBar implements YObserverWantsAWTThread
{
	/** Longest file name shown in the "Open Recent" entries. */
	public static final int MAX_MENU_FILE_NAME_LENGTH = 50;

	private final QuickLoadStorage _qls;
	private final HapticHandler _haptic_handler = new HapticHandler();

	public MenuBar()
	{
		JMenu file = new JMenu("File");
		file.add(item("Open DICOM ...", () -> open_dialog(DICOMType.TYPE_ID)));
		file.add(item("Import Images ...", () -> open_dialog(ImagesType.TYPE_ID)));
		file.add(item("Import REK ...", () -> open_dialog(REKType.TYPE_ID)));

		JMenu recent = new JMenu("Open Recent");
		// One item for each slot up to QuickLoadInfo.LAST_LOAD_MAX, all starting with empty text;
		// QuickLoadStorage receives the whole array.
		JMenuItem[] recent_items = new JMenuItem[QuickLoadInfo.LAST_LOAD_MAX];
		for (int i = 0; i < recent_items.length; i++)
		{
			// The lambda needs its own final copy of the loop index.
			final int idx = i;
			recent_items[i] = item("", () -> open_recent(idx));
			recent.add(recent_items[i]);
		}
		file.add(recent);
		// Also registers the volume data types.
		_qls = new QuickLoadStorage(recent_items);
		_qls.init();

		file.addSeparator();
		file.add(item("Create Empty Volume ...", () -> new CreateEmptyVolumeDialog().setVisible(true)));
		file.add(item("Resize Volume ...", () -> ask_resize()));
		file.add(item("Close Volume", () -> {
			// clear() keeps the voxels; a one-voxel grid empties the views too (the 3D view needs a non-empty box).
			MasterControl.get_is().clear();
			MasterControl.get_is().set_grid(new VoxelCube(1, 1, 1, 0));
		}));
		file.addSeparator();
		file.add(item("DICOM Info ...", () -> {
			if (volume_loaded())
				new DicomInfoWindow();
		}));
		file.addSeparator();
		file.add(item("Exit", () -> exit()));
		add(file);

		JMenu volume = new JMenu("Volume");
		volume.add(item("Mirror X", () -> mirror(VolumeOperations.MIRROR_X)));
		volume.add(item("Mirror Y", () -> mirror(VolumeOperations.MIRROR_Y)));
		volume.add(item("Mirror Z", () -> mirror(VolumeOperations.MIRROR_Z)));
		volume.addSeparator();
		volume.add(item("3D Gaussian ...", () -> {
			// The kernel size is cast to int, which truncates, so 3.9 becomes 3. The loaded check
			// runs only after valid numbers are given.
			double[] p = ask_numbers("3D Gaussian", new String[] {"kernel size", "sigma"}, new String[] {"3", "1.0"});
			if (p != null && volume_loaded())
				VolumeOperations.compute_gaussian3D((int)p[0], p[1]);
		}));
		volume.add(item("Nonlinear Diffusion ...", () -> {
			double[] p = ask_numbers("Nonlinear Diffusion",
					new String[] {"steps", "time step", "edge sensitivity", "edge diffusion strength", "coherence enhancement"},
					new String[] {"5", "0.15", "0.01", "0.9", "0.5"});
			if (p != null && volume_loaded())
				VolumeOperations.compute_nonlinear_diffusion((int)p[0], p[1], p[2], p[3], p[4]);
		}));
		volume.add(item("Clown Volume", () -> {
			if (volume_loaded())
				VolumeOperations.compute_clown();
		}));
		add(volume);

		JMenu segment = new JMenu("Segment");
		segment.add(item("New Segment from Selection ...", () -> new_segment()));
		segment.add(item("Delete Segment ...", () -> delete_segment()));
		add(segment);

		JMenu extras = new JMenu("Extras");
		extras.add(item("Settings ...", () -> {
			JFrame f = new JFrame("Settings");
			f.setIconImage(Global.ICON_IMAGE);
			f.add(new SettingsBrowser(Global.PREFS_ID));
			f.setSize(800, 600);
			f.setLocationRelativeTo(MasterControl.get_window());
			f.setVisible(true);
		}));
		extras.add(item("New Light ...", () -> YDialogs.light_dialog(null)));
		final JCheckBoxMenuItem haptic = new JCheckBoxMenuItem("Haptic Device");
		haptic.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// When set_enabled returns false, the box is unticked again and the user is told.
				if (!_haptic_handler.set_enabled(haptic.isSelected()))
				{
					haptic.setSelected(false);
					YDialogs.notify_user("The haptic device could not be initialised.");
				}
			}
		});
		extras.add(haptic);
		add(extras);

		JMenu help = new JMenu("Help");
		help.add(item("About ...", () -> new AboutWindow()));
		add(help);

		// Needed for update, which records each finished load in the recent list.
		MasterControl.get_is().addObserver(this, "MenuBar()");
	}

	private static JMenuItem item(String text, final Runnable job)
	{
		// The action's name becomes the item text, and every activation runs the job.
		return new JMenuItem(new AbstractAction(text)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				job.run();
			}
		});
	}

	private static void open_dialog(String type_id)
	{
		OpenDialog d = TypeRegistry.get_type(type_id).get_dialog();
		d.setLocationRelativeTo(MasterControl.get_window());
		d.setVisible(true);
	}

	/**
	 * Loads entry i of "Open Recent" again, 0 being the latest.
	 */
	void open_recent(int i)
	{
		QuickLoadInfo qli = _qls.get_qli(i);
		// The stored info is loaded first, and then its type builds a loader from it for the
		// ImageStack.
		qli.load();
		ImageStack is = MasterControl.get_is();
		is.load(qli.get_type().get_loader(is, qli));
	}

	private static boolean volume_loaded()
	{
		if (MasterControl.get_is().get_state() == ImageStack.STATE_LOADED)
			return true;

		YDialogs.notify_user("No volume is loaded.");
		return false;
	}

	private static void mirror(int mode)
	{
		if (volume_loaded())
			VolumeOperations.mirror(mode);
	}

	private static void ask_resize()
	{
		double[] f = ask_numbers("Resize Volume", new String[] {"factor x", "factor y", "factor z"},
				new String[] {"1.0", "1.0", "1.0"});
		// Short-circuit order: nothing happens on cancel, volume_loaded reports a missing volume,
		// and resize is tried only when a volume is loaded. A false result from resize gives the
		// message.
		if (f != null && volume_loaded() && !resize(MasterControl.get_is(), f[0], f[1], f[2]))
			YDialogs.notify_user("Each factor must leave at least one voxel per axis.");
	}

	/**
	 * Starts the resize of the volume unless a factor would leave an axis without voxels.
	 *
	 * @return whether the resize was started
	 */
	static boolean resize(ImageStack is, double fx, double fy, double fz)
	{
		// Math.round gives the new voxel count per axis. Example: with 10 voxels in x, fx 0.04
		// gives round(0.4) = 0 and is refused, while fx 0.06 gives round(0.6) = 1 and is allowed.
		// Zero or negative factors are refused the same way.
		if (Math.round(fx * is.get_dim_x()) < 1 || Math.round(fy * is.get_dim_y()) < 1 || Math.round(fz * is.get_dim_z()) < 1)
			return false;

		is.resize(fx, fy, fz);
		return true;
	}

	/**
	 * Asks for the named numbers in one plain dialog, starting from the given texts.
	 *
	 * @return the numbers, or null if the user cancels or a field holds no number
	 */
	private static double[] ask_numbers(String title, String[] names, String[] defaults)
	{
		// A GridLayout with zero rows and two columns grows one row per name, with the label on
		// the left and the field on the right.
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		JTextField[] fields = new JTextField[names.length];
		for (int i = 0; i < names.length; i++)
		{
			fields[i] = new JTextField(defaults[i], 8);
			p.add(new JLabel(names[i]));
			p.add(fields[i]);
		}

		// Cancelling and closing the dialog both give something other than OK_OPTION, so both
		// return null.
		if (JOptionPane.showConfirmDialog(MasterControl.get_window(), p, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return null;

		String[] texts = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
			texts[i] = fields[i].getText();

		double[] values = parse_numbers(texts);
		if (values == null)
			YDialogs.notify_user("Please enter a number in each field.");

		return values;
	}

	/**
	 * @return the numbers in texts, or null if one of them is empty or no number
	 */
	static double[] parse_numbers(String[] texts)
	{
		double[] values = new double[texts.length];
		try
		{
			// Surrounding blanks are trimmed. An empty or non-numeric text throws, and the first
			// failure makes the whole result null. Java's number syntax applies, so "1e2" gives
			// 100.
			for (int i = 0; i < texts.length; i++)
				values[i] = Double.parseDouble(texts[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return values;
	}

	/**
	 * Keeps the current selection as a new segment, under a name and colour that the user chooses.
	 */
	private static void new_segment()
	{
		ImageStack is = MasterControl.get_is();
		// Without a loaded volume no name is asked for, and the null then takes the same path as a
		// cancelled dialog.
		String name = volume_loaded() ? JOptionPane.showInputDialog(MasterControl.get_window(), "Name of the new segment:") : null;
		// Blank names are refused, and the trimmed name is the one stored.
		if (name == null || name.trim().isEmpty())
			return;

		Color color = JColorChooser.showDialog(MasterControl.get_window(), "Colour of " + name, Color.GREEN);
		if (color == null)
			return;

		Segment seg = is.create_segment(name.trim(), color.getRGB());
		// A null segment means the name is already taken, so nothing is created.
		if (seg == null)
		{
			YDialogs.notify_user("A segment named " + name.trim() + " exists already.");
			return;
		}
		// The selection's voxels are copied into the new segment from the segment named
		// ToolSegGen.TMP_SEG_NAME.
		seg.get_bc().copy_data_from(is.get_segment(ToolSegGen.TMP_SEG_NAME).get_bc());
		seg.new_data(true);
	}

	private static void delete_segment()
	{
		ImageStack is = MasterControl.get_is();
		// The segment named ToolSegGen.TMP_SEG_NAME is left out of the choices.
		Object[] segs = is.get_segment_list().stream().filter(s -> !s.get_name().equals(ToolSegGen.TMP_SEG_NAME)).toArray();
		if (segs.length == 0)
		{
			YDialogs.notify_user("There is no segment to delete.");
			return;
		}

		// Given an array of choices, JOptionPane offers them in a selection box that starts at the
		// first one. It returns the chosen element, or null on cancel.
		Object seg = JOptionPane.showInputDialog(MasterControl.get_window(), "Segment to delete:", "Delete Segment",
				JOptionPane.PLAIN_MESSAGE, null, segs, segs[0]);
		if (seg != null)
			is.delete_segment((Segment) seg);
	}

	/**
	 * Saves the settings and ends the program.
	 */
	void exit()
	{
		// Settings are saved first because System.exit ends the program at once.
		Settings.save(Global.PREFS_ID);
		System.exit(0);
	}

	@Override
	public void update(YObservable o, Message m)
	{
		// Only end-of-loading messages matter here; their object is the QuickLoadInfo of the
		// finished load.
		if (m._type == ImageStack.M_LOADING_END)
			_qls.loaded((QuickLoadInfo) m._obj);
	}
}
