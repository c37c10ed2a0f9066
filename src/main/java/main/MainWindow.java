package main;

import gui.LazyTabbedPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import main.tools.ToolRayCasting;
import main.tools.ToolSegGen;
import main.tools.ToolView3d;
import main.view2d.InteractionListener;
import main.view2d.Viewport2d;
import main.view2d.Viewport2dModel;

import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

/**
 * The main window: menu bar, the 2D mode buttons, the 2D and 3D views side by side, below them the
 * magnifier and the tool box tabs, and the status bar at the bottom. It builds its menu bar, status
 * bar and magnifier itself; the views come from MasterControl.
 */
public final class MainWindow extends JFrame implements YObserverWantsAWTThread
{
	private static final String[] MODE_NAMES = {"Seed", "Draw", "Erase", "Move", "BBox"};
	private static final String[] MODE_TIPS = {
		"Set the seed (Shift: add or remove a seed, Space: start or stop region growing)",
		"Draw into the selection (Ctrl: erase)",
		"Erase from the selection (Ctrl: draw)",
		"Move the selection",
		"Resize or move the segmentation bounding box"};

	private final MenuBar _menu_bar;
	private final JToolBar _jtb_modes = new JToolBar();
	private final ButtonGroup _bg_modes = new ButtonGroup();
	/** The mode listeners, indexed by Viewport2d.MODE_* with the bounding box mode last. */
	private final InteractionListener[] _mode_listeners;
	private final JToggleButton[] _jtb_mode_buttons = new JToggleButton[MODE_NAMES.length];
	private final JPanel _jp_lower = new JPanel(new BorderLayout());
	private final JSplitPane _jsp_views;
	private final JSplitPane _jsp_main;
	private final int _divider_size;

	public MainWindow(ToolSegGen tool_seg_gen, ToolView3d tool_view3d, ToolRayCasting tool_ray_casting)
	{
		super("YaDiV " + MasterControl._version);
		setIconImage(Global.ICON_IMAGE);

		final Viewport2d v2d = MasterControl.get_v2d();

		_mode_listeners = new InteractionListener[MODE_NAMES.length];
		_mode_listeners[Viewport2d.MODE_XYZ] = v2d.seed_listener;
		_mode_listeners[Viewport2d.MODE_DRAW] = v2d._draw_seg_listener;
		_mode_listeners[Viewport2d.MODE_ERASE] = v2d._erase_seg_listener;
		_mode_listeners[Viewport2d.MODE_TRANS] = v2d._translate_seg_listener;
		_mode_listeners[MODE_NAMES.length - 1] = v2d._bbox_listener;

		_jtb_modes.setFloatable(false);
		_jtb_modes.add(new JLabel(" 2D mode: "));
		for (int i = 0; i < MODE_NAMES.length; i++)
		{
			final InteractionListener il = _mode_listeners[i];
			_jtb_mode_buttons[i] = new JToggleButton(MODE_NAMES[i]);
			_jtb_mode_buttons[i].setToolTipText(MODE_TIPS[i]);
			_jtb_mode_buttons[i].addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					v2d.setInteractionListener(il);
				}
			});
			_bg_modes.add(_jtb_mode_buttons[i]);
			_jtb_modes.add(_jtb_mode_buttons[i]);
		}
		show_mode(v2d.get_model().getActiveInteractionListener());

		JTabbedPane tools = new LazyTabbedPane();
		tools.addTab("Segmentation", tool_seg_gen);
		tools.addTab("View 3D", tool_view3d);
		tools.addTab("Offline Render", tool_ray_casting);

		_jp_lower.add(new Magnifier(), BorderLayout.WEST);
		_jp_lower.add(tools, BorderLayout.CENTER);

		_jsp_views = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, v2d, MasterControl.get_v3d());
		_jsp_views.setResizeWeight(0.5);
		_jsp_main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _jsp_views, _jp_lower);
		_jsp_main.setResizeWeight(1.0);
		_divider_size = _jsp_main.getDividerSize();

		_menu_bar = new MenuBar();
		setJMenuBar(_menu_bar);

		setLayout(new BorderLayout());
		add(_jtb_modes, BorderLayout.NORTH);
		add(_jsp_main, BorderLayout.CENTER);
		add(new StatusBar(), BorderLayout.SOUTH);

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				_menu_bar.exit();
			}
		});

		v2d.get_model().addObserver(this, "MainWindow()");

		build_layout(false);
		pack();

		// Not larger than the screen.
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		setSize(new Dimension(Math.min(getWidth(), screen.width), Math.min(getHeight(), screen.height)));
		setLocation(screen.x, screen.y);
	}

	/**
	 * Shows the 3D view alone (besides menu and status bar) or the full layout. The 3D view keeps
	 * its place, the other parts leave the split panes.
	 */
	public void build_layout(boolean fullscreen3d)
	{
		_jsp_views.setLeftComponent(fullscreen3d ? null : MasterControl.get_v2d());
		_jsp_main.setBottomComponent(fullscreen3d ? null : _jp_lower);
		_jsp_views.setDividerSize(fullscreen3d ? 0 : _divider_size);
		_jsp_main.setDividerSize(fullscreen3d ? 0 : _divider_size);
		_jtb_modes.setVisible(!fullscreen3d);
		MasterControl.get_v3d().set_full_screen(fullscreen3d);
		validate();
		repaint();
	}

	/**
	 * Selects the button of the given mode listener, or none for a listener of another kind.
	 */
	private void show_mode(InteractionListener il)
	{
		for (int i = 0; i < _mode_listeners.length; i++)
			if (_mode_listeners[i] == il)
			{
				_jtb_mode_buttons[i].setSelected(true);
				return;
			}
		_bg_modes.clearSelection();
	}

	@Override
	public void update(YObservable o, Message m)
	{
		if (m._type == Viewport2dModel.M_V2D_INTERACTIONLISTENER_CHANGED)
			show_mode((InteractionListener) m._obj);
	}
}
