/*
 * Starts the editor window and holds its shared state as static fields: the loaded surface, the
 * canvas, the loader and the panels, which the panels reach through this class. Loading replaces
 * the model, hands it to the canvas first and then calls surface_loaded on the triangle, vertex,
 * edge and transform panels. Saving copies the name and type fields of the DM panel into the model
 * before writing it. main builds the window and binds the space key to the label toggle of the
 * active tab; the tabs stay disabled until a model is loaded.
 */
package main.seggen.dm.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceWriter;
import main.seggen.dm.surface.loader.DMLoader;

public class YDMEditor
	{
	/**
	 * Null until the first load; reload_model and save_model expect it to be set.
	 */
	public static DMSurface _model = null;
	public static MyCanvas  _canvas = new MyCanvas();
	public static DMLoader  _loader = new DMLoader();
	public static JFrame    _win = new JFrame("YDM Editor");
	public static DMPanel   _dm_panel = new DMPanel();
	public static TriaPanel _tria_panel = new TriaPanel();
	public static VertPanel _vert_panel = new VertPanel();
	public static EdgePanel _edge_panel = new EdgePanel();
	public static TransformPanel _transform_panel = new TransformPanel();
	/**
	 * Created in main, so it is null before main runs; the space-key handler relies on the tab
	 * order set there.
	 */
	public static JTabbedPane tabs;
	
	/**
	 * The canvas gets the model before the panels read it. Tabs are enabled only after a load
	 * succeeds. If the file cannot be opened, the previous model and tab state stay in place.
	 */
	public static void load_model(File f)
		{
		try
			{
			try (FileInputStream in = new FileInputStream(f))
				{
				_model = _loader.load(in);
				}
			_canvas.set_model(_model);
			_tria_panel.surface_loaded();
			_vert_panel.surface_loaded();
			_edge_panel.surface_loaded();
			_transform_panel.surface_loaded();
			tabs.setEnabled(true);
			}
		catch (IOException e)
			{
			e.printStackTrace();
			}
		}
	
	/**
	 * Repeats the post-load steps on the current model without reading a file.
	 */
	public static void reload_model()
		{
		_canvas.set_model(_model);
		_tria_panel.surface_loaded();
		_vert_panel.surface_loaded();
		_edge_panel.surface_loaded();
		_transform_panel.surface_loaded();
		tabs.setEnabled(true);
		}

	public static void save_model(File f)
		{
		try
			{
			// The name and type come from the DM panel text fields so the written file carries
			// them; on an IOException the trace is printed and the model keeps the new name and
			// type.
			_model._name = _dm_panel.jt_name.getText();
			_model._type = _dm_panel.jt_type.getText();
			DMSurfaceWriter csw = new DMSurfaceWriter(_model,f);
			csw.write_data();
			}
		catch (IOException e)
			{
			e.printStackTrace();
			}
		}
	
	private static JMenuBar build_menu()
		{
		JMenuBar menu_bar = null;
		JMenu   jmenu = null;
		JMenuItem jitem = null;
		
		// Makes menu popups heavyweight so they can appear above heavyweight components in the
		// window.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		menu_bar = new JMenuBar();
		
		jmenu = new JMenu("Options");
		menu_bar.add(jmenu);

		// The label items start checked and wireframe starts unchecked; each passes its new
		// checked state to the canvas.
		jitem = new JCheckBoxMenuItem("Show Vert Labels",true);
		jitem.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				JCheckBoxMenuItem source = (JCheckBoxMenuItem)(e.getSource());
				_canvas.show_vert_lables(source.getState());
				}
			});
		jmenu.add(jitem);

		jitem = new JCheckBoxMenuItem("Show Tria Labels",true);
		jitem.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				JCheckBoxMenuItem source = (JCheckBoxMenuItem)(e.getSource());
				_canvas.show_tria_lables(source.getState());
				}
			});
		jmenu.add(jitem);

		jitem = new JCheckBoxMenuItem("Show Edge Labels",true);
		jitem.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				JCheckBoxMenuItem source = (JCheckBoxMenuItem)(e.getSource());
				_canvas.show_edge_lables(source.getState());
				}
			});
		jmenu.add(jitem);
		
		jmenu.addSeparator();

		jitem = new JCheckBoxMenuItem("Wireframe",false);
		jitem.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				JCheckBoxMenuItem source = (JCheckBoxMenuItem)(e.getSource());
				_canvas.enable_wireframe(source.getState());
				}
			});
		jmenu.add(jitem);

		jitem = new JMenuItem("Change Backgorund Color");
		jitem.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				// The chooser opens on the current colour; it returns null on cancel, which leaves
				// the background unchanged.
				Color col = JColorChooser.showDialog(_win,
						                                 "Chooser Background Color",
						                                 _canvas.get_bg_color());
				if(col != null)
					_canvas.set_bg_color(col);
				}
			});
		jmenu.add(jitem);

		return(menu_bar);
		}
	
	
	public static void main(String[] args)
		{
		_win.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		_canvas.setPreferredSize(new Dimension(600,600));
		// The listener sits on the canvas, so it only sees keys while the canvas has focus.
		_canvas.addKeyListener(new KeyListener()
			{
			@Override
			public void keyTyped(KeyEvent arg0)
				{
				}
			
			@Override
			public void keyReleased(KeyEvent e)
				{
				// Acts on key release; tab indices 0 to 2 match the Verts, Trias and Edges order
				// added below, and on the Transform tab space does nothing.
				if(e.getKeyCode() == KeyEvent.VK_SPACE)
					if(tabs.getSelectedIndex() == 0)
						_vert_panel.toggle_selection();
					else if(tabs.getSelectedIndex() == 1)
						_tria_panel.toggle_selection();
					else if(tabs.getSelectedIndex() == 2)
						_edge_panel.toggle_selection();
				}
			
			@Override
			public void keyPressed(KeyEvent arg0)
				{
				}
			});
		
		tabs = new JTabbedPane();
		tabs.addTab("Verts",_vert_panel);		
		tabs.addTab("Trias",_tria_panel);
		tabs.addTab("Edges",_edge_panel);
		tabs.addTab("Transform",_transform_panel);
		// Disabled until load_model or reload_model enables it.
		tabs.setEnabled(false);
		
		JPanel jp_east = new JPanel();
		jp_east.setPreferredSize(new Dimension(400,600));
		jp_east.setLayout(new BorderLayout());
		jp_east.add(_dm_panel,BorderLayout.NORTH);
		jp_east.add(tabs,BorderLayout.CENTER);
		
		_win.setLayout(new BorderLayout());
    	_win.add(_canvas,BorderLayout.CENTER);
    	_win.add(jp_east,BorderLayout.EAST);
    	
    	_win.setJMenuBar(build_menu());
    	
    	// Packing uses the preferred sizes: a 600 by 600 canvas beside a 400-wide east panel.
    	_win.pack();    	
    	_win.setVisible(true);
		}
	}
