/*
 * Swing panel that lists the loaded surfaces and offers toolbar actions to load, save, rename,
 * delete, reset and validate them. The list model is never changed by the actions directly: load,
 * delete and reset go through the shared SurfaceStorage, and the panel mirrors its add and delete
 * messages in update. Image stack clear and loading messages empty the list. The panel is a lazily
 * created singleton, so SurfaceListRenderer and other code share one list and its selection.
 * Loading and resetting share load_file and the same centering steps, so a reset rebuilds the
 * surface the way it was first loaded.
 */
package main.seggen.dm.gui;

import gui.MyToolbar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import javax.media.j3d.IndexedTriangleArray;
import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;
import jgridmaker.JGridMaker;

import main.CoordinateConverter;
import main.ImageStack;
import main.MainWindow;
import main.MasterControl;
import main.Message;
import main.YDialogs;
import main.seggen.SegGenYDM;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceWriter;
import main.seggen.dm.surface.SurfaceAndMetadata;
import main.seggen.dm.surface.SurfaceStorage;
import main.seggen.dm.surface.loader.DMLoader;
import main.seggen.dm.surface.loader.ITALoader;
import main.seggen.dm.surface.loader.JanusLoader;

import misc.GeometryImport;
import misc.linkedsurface.LTSConverter;
import misc.linkedsurface.LTSValidator;
import misc.linkedsurface.LTSValidatorWindow;
import misc.linkedsurface.LinkedTriaSurface;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import settings.Settings;

/**
 * This GUI element shows the various surfaces at hand
 */
public class SurfaceList extends GMPanel implements YObserverWantsAWTThread, ListSelectionListener{
	/**
	 * Modal dialog that edits a surface's name and type; Save writes both fields and reports the
	 * edit to SurfaceStorage, Abort only hides the dialog.
	 */
	public class SurfaceEditDialog extends JDialog{
		private GMPanel gui;
		private JTextField jtf_name;
		private JTextField jtf_type;
		
		private DMSurface dms;
		
		public SurfaceEditDialog(final DMSurface surface) {
			// The true flag makes the dialog modal, so setVisible(true) in the Edit action blocks
			// until Save or Abort hides it.
			super(MasterControl.get_window(), true);
			
			MainWindow win = MasterControl.get_window();
			dms = surface;
			gui = new GMPanel();
			jtf_name = new JTextField(surface._name,50);
			jtf_type = new JTextField(surface._type, 50);
			
			JButton abort = new JButton("Abort");
			abort.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					setVisible(false);
				}
				
			});
			JButton save = new JButton("Save");
			save.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dms._name = jtf_name.getText();
					dms._type = jtf_type.getText();
					// The storage is told of the edit only after both fields are written, so
					// observers see the new name and type together.
					SurfaceStorage.getInstance().editedSurface(surface);
					setVisible(false);
				}
				
			});
			gui.add("tf_name", jtf_name);
			gui.add("tf_type", jtf_type);
			gui.add("abort", abort);
			gui.add("save", save);
			String layout =
			"<table width='100%'>" +
			"  <tr>" +
			"    <td anchor='west' width='1%'>Name:</td>" +
			"    <td fill='horizontal' width='99%'>::tf_name::</td>" +
			"  </tr>" +
			"<tr>" +
			"    <td anchor='west' width='1%'>Type:</td>" +
			"    <td fill='horizontal' width='99%'>::tf_type::</td>" +
			"  </tr>" +
			"  <tr>" +
			"    <td colspan='2'>" +
			"      <table><tr>" +
			"        <td width='98%'></td>" +
			"        <td anchor='east' width='1%'>::abort::</td>" +
			"        <td anchor='east' width='1%'>::save::</td>" +
			"      </tr></table>" +
			"    </td>" +
			"  </tr>" +
			"</table>";
			gui.set_layout(layout);
			HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();
			obj_map.put("gui", gui);
			JGridMaker.make_grid(this, 
					"<table width='100%' cellpadding='2' margin='10' border='0'>" +
							"  <tr>" +
							"    <td>::gui::</td>" +
							"  </tr>" +
							"</table>",
							obj_map);

			// pack must run first so getWidth and getHeight hold the dialog's real size; e.g. a
			// 800x600 window at (100,50) and a 400x100 dialog give (100+400-200, 50+300-50) =
			// (300,300), centered on the window.
			pack();
			int pw = win.getWidth();
			int ph = win.getHeight();
			int px = win.getLocation().x;
			int py = win.getLocation().y;
			int w = getWidth();
			int h = getHeight();
			setLocation(px+pw/2-w/2, py+ph/2-h/2);

		}
		
	}
	/**
	 * Key string for a selection-change message; nothing in this class sends it.
	 */
	public static String DMSURFACE_SELECTION_CHANGED = "__dmsurface__selector__";
	
	// GUI
	public final JList _jl_dms_list;
	/**
	 * Holds SurfaceAndMetadata entries; it is filled and emptied only in update, driven by storage
	 * and image stack messages.
	 */
	protected final DefaultListModel _dms_list_model;
	
	// selection
	protected final LinkedList<SurfaceAndMetadata> _selected_dms = new LinkedList<SurfaceAndMetadata>();
	
	protected JLabel _label;
	
	/**
	 * One static chooser serves both Load and Save, so a Save dialog opens in the folder last used
	 * for Load and the reverse.
	 */
	protected static final JFileChooser _surface_file_chooser = new JFileChooser();

	
	private static SurfaceList _instance = null;
	/**
	 * The first call builds the panel; later calls, including the renderer's constructor, get that
	 * same instance.
	 */
	public static SurfaceList getInstance(){
		if(_instance == null)
			_instance = new SurfaceList();
		return _instance;
	}
	private SurfaceList() {

		_dms_list_model = new DefaultListModel();
		_jl_dms_list= new JList(_dms_list_model);
		// With single selection, getSelectedValue is the one chosen surface that every action
		// works on.
		_jl_dms_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Cell width and height come from this prototype string instead of being measured from
		// every entry.
		_jl_dms_list.setPrototypeCellValue("Fingerknochen");
		_jl_dms_list.addListSelectionListener(this);

		JScrollPane jsp_list_scroller = new JScrollPane(_jl_dms_list);
		jsp_list_scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jsp_list_scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		// The panel listens to the image stack for clear and loading messages and to the storage
		// for added and deleted surfaces.
		MasterControl.get_is().addObserver(this, "SurfaceList()");
		SurfaceStorage.getInstance().addObserver(this, "SurfaceList()");

		add("list", jsp_list_scroller);
		
		// tool bar
		MyToolbar tool_bar = new MyToolbar();
		tool_bar.setOrientation(SwingConstants.HORIZONTAL);
		AbstractAction dms_load= new AbstractAction("Load",new ImageIcon("resources/gfx/seg_load.png")){
			@Override
			public void actionPerformed(ActionEvent event) {
				// Cancelling the chooser does nothing; on approval the file is loaded, optionally
				// centered, finished and handed to the storage.
				if(_surface_file_chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					try{
						DMSurface dms = load_file(_surface_file_chooser.getSelectedFile());
						// The centering choice is stored with the surface below, so Reset repeats
						// it.
						boolean center = Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_CENTER_LOADED_MODELS);
						if(center){
							// center surface to the image
							// calculate center of mass
							ImageStack is = MasterControl.get_is();
							CoordinateConverter cc = CoordinateConverter.get_converter(is);

							// Moves the model so its vertex center of mass lands on the world
							// position of the image volume's middle; e.g. a 100x50x20 grid gives
							// grid center (50,25,10), and with com (10,10,10) every vertex shifts
							// by that point's world position minus com.
							Point3d com = dms.CenterOfMassOfVertices();
							Point3d cov = cc.grid_to_world_p3d(new Point3d(
									is.get_dim_x()/2.0,is.get_dim_y()/2.0,is.get_dim_z()/2.0));

							Point3d translate = new Point3d(cov);
							translate.sub(com);
							for(LinkedTriaSurface.LinkedVert lv : dms._vlist){
								lv.add(translate);
							}
						}
						// Centering runs before didLoad and calc_normals; Reset keeps the same
						// order so a reloaded surface matches the loaded one.
						dms.didLoad();
						dms.calc_normals();

						SurfaceStorage surface_store = SurfaceStorage.getInstance();
						// The file path and center flag are kept in the metadata so Reset can
						// reload and re-center from them; the list entry appears once the storage
						// sends its add message.
						surface_store.addSurface(new SurfaceAndMetadata(dms, _surface_file_chooser.getSelectedFile().getPath(), center));

					}catch(Exception e){
						YDialogs.notify_user("Failed to load model " + _surface_file_chooser.getSelectedFile().getName());
						e.printStackTrace();
					}
				}
				
			}
		};
		AbstractAction dms_save = new AbstractAction("Save",new ImageIcon("resources/gfx/seg_save.png")){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(_jl_dms_list.getSelectedIndex() == -1){
					YDialogs.notify_user("Select a model first");
					return;
				}
				if(_surface_file_chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
					DMSurface dms = ((SurfaceAndMetadata)_jl_dms_list.getSelectedValue()).surface;
					File target = _surface_file_chooser.getSelectedFile();
					String path = target.getPath();
					// check for filename ending
					if(!path.endsWith(".ydm")){
						path += ".ydm";
					}
					target = new File(path);
					
					DMSurfaceWriter dmsw = new DMSurfaceWriter(dms,target);
					try {
						dmsw.write_data();
					} catch (IOException e1) {
						YDialogs.notify_user("Failed to save model");
						e1.printStackTrace();
					}
				}
			}
		};
		AbstractAction dms_edit = new AbstractAction("Edit", new ImageIcon("resources/gfx/seg_edit.png")){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(_jl_dms_list.getSelectedIndex() == -1){
					YDialogs.notify_user("Select a model first");
					return;
				}
				// The dialog is modal, so repaint runs after it closes and the list shows the
				// edited name.
				SurfaceAndMetadata samd = (SurfaceAndMetadata)_jl_dms_list.getSelectedValue();
				SurfaceEditDialog sed = new SurfaceEditDialog(samd.surface);
				sed.setVisible(true);
				repaint();
			}
		};
		AbstractAction dms_delete = new AbstractAction("Delete", new ImageIcon("resources/gfx/seg_delete.png")){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(_jl_dms_list.getSelectedIndex() == -1){
					YDialogs.notify_user("Select a model first");
					return;
				}
				SurfaceAndMetadata samd = (SurfaceAndMetadata)_jl_dms_list.getSelectedValue();
				// The list entry is removed later, when the storage's delete message reaches
				// update.
				SurfaceStorage.getInstance().removeSurface(samd);
			}
		};
		AbstractAction dms_reset = new AbstractAction("Reset", new ImageIcon("resources/gfx/model_reset.png")){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(_jl_dms_list.getSelectedIndex() == -1){
					YDialogs.notify_user("Select a model first");
					return;
				}
				// The storage entry is kept and only its surface is replaced, so its metadata,
				// including the stored transform, carries over.
				SurfaceAndMetadata samd = (SurfaceAndMetadata)_jl_dms_list.getSelectedValue();
				// reload the surface from its original file and reapply the stored transform
				try{
					DMSurface dms = load_file(new File(samd.filename));
					if(samd.center){
						ImageStack is = MasterControl.get_is();
						CoordinateConverter cc = CoordinateConverter.get_converter(is);

						Point3d com = dms.CenterOfMassOfVertices();
						Point3d cov = cc.grid_to_world_p3d(new Point3d(
								is.get_dim_x()/2.0,is.get_dim_y()/2.0,is.get_dim_z()/2.0));

						Point3d translate = new Point3d(cov);
						translate.sub(com);
						for(LinkedTriaSurface.LinkedVert lv : dms._vlist){
							lv.add(translate);
						}
					}
					dms.didLoad();
					dms.calc_normals();
					// The stored transform is applied to each vertex after centering and normals,
					// putting the reloaded model back where the user had moved it.
					for(LinkedTriaSurface.LinkedVert lv : dms._vlist){
						lv.transform(samd.transform);
					}
					samd.surface = dms;
					// The storage's reset message makes SurfaceListRenderer rebuild its geometry
					// from the new surface.
					SurfaceStorage.getInstance().resetSurface(samd);
				}catch(FileNotFoundException e1){
					YDialogs.notify_user("Unable to find original file");
					e1.printStackTrace();
				}catch(Exception e1){
					YDialogs.notify_user("Failed to reset model");
					e1.printStackTrace();
				}
			}
		};
		AbstractAction dms_validate = new AbstractAction("Validate"){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(_jl_dms_list.getSelectedIndex() == -1){
					YDialogs.notify_user("Select a model first");
					return;
				}
				DMSurface dms = ((SurfaceAndMetadata)_jl_dms_list.getSelectedValue()).surface;
				LTSValidatorWindow win = new LTSValidatorWindow("Validate " + dms._name);
				// The validator runs on the selected surface and its result is shown in a new
				// window.
				win.set_model(dms, null, LTSValidator.validate(dms));
			}
		};
		
		tool_bar.add(dms_load);
		tool_bar.add(dms_save);
		tool_bar.add(dms_edit);
		tool_bar.add(dms_delete);
		tool_bar.add(dms_reset);
		tool_bar.add(dms_validate);
		add("tool_bar", tool_bar);
		String layout = 
		"<table>" +
		"  <tr>" +
		"    <td>Select a Model</td>" +
		"  </tr>" +
		"<tr>" +
		"    <td>::list::</td>" +
		"  </tr>" +
		"<tr>" +
		"    <td>::tool_bar::</td>" +
		"  </tr>" +
		"</table>";
		set_layout(layout);				

	}
	/**
	 * Reads a surface by the file's ending: ".stl" (all objects of the file in one surface), ".dat" (Janus
	 * stream) or else the ".ydm" format. A file that does not parse throws, so no part of it is
	 * added.
	 */
	private static DMSurface load_file(File file) throws Exception {
		// Lowercasing lets ".STL" and ".DAT" endings match as well.
		String name = file.getName().toLowerCase();
		if(name.endsWith(".stl")){
			IndexedTriangleArray[] itas = GeometryImport.read_indexed_tria_from_stl_file(file.getPath(), null);
			// The solids of one file make one model.
			DMSurface dms = ITALoader.loadIndexedTriangleArray(itas[0]);
			// Each further solid is converted into the same surface, so one list entry covers all
			// of them.
			for(int i = 1; i < itas.length; i++)
				LTSConverter.ita_to_lts(itas[i], dms);
			return dms;
		}
		FileInputStream ins = new FileInputStream(file);
		DMSurface dms;
		// The finally block closes the stream whether the loader returns or throws.
		try{
			dms = name.endsWith(".dat") ? JanusLoader.loadInputStream(ins) : new DMLoader().load(ins);
		}finally{
			ins.close();
		}
		// A loader that returns null is turned into an IOException so callers show their failure
		// message.
		if(dms == null)
			throw new IOException("unreadable model file " + file);
		return dms;
	}

	@Override
	public void update(YObservable sender, Message m) {
		// Only the list model is emptied here; the storage itself is not touched. Other message
		// types are ignored.
		if(m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START){
			_dms_list_model.clear();
		}
		else if(m._type == SurfaceStorage.M_ADD_SURFACE){
			_dms_list_model.addElement((SurfaceAndMetadata) m._obj);
		}
		else if(m._type == SurfaceStorage.M_DEL_SURFACE){
			_dms_list_model.removeElement((SurfaceAndMetadata) m._obj);
		}
	}


	@Override
	public void valueChanged(ListSelectionEvent e) { /* intentionally left blank */ }
	
	/**
	 * Returns null when nothing is selected, so callers must check before use.
	 */
	public SurfaceAndMetadata getSelection(){
		if(_jl_dms_list.getSelectedIndex() == -1)
			return null;
		return (SurfaceAndMetadata) _jl_dms_list.getSelectedValue();
	}
}
