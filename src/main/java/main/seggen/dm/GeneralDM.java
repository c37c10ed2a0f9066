/*
 * Builds a Swing panel that configures, starts and shows a deformable model on a surface chosen in
 * a SurfaceSelector. The component list is read from a default XML settings file at construction,
 * can be replaced from another file, edited in a modal dialog that toggles each component's
 * enabled flag, and saved back. init() must come before run(): it builds a fresh DeformableModel
 * from the enabled components plus the visualization and binds it to the selected surface. run()
 * starts a DMThread with a thread-bound abort criterion and a progress bar. The inner
 * visualization redraws the surface and voxelizes it into a helper segment when the model notifies
 * it.
 */
package main.seggen.dm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;
import jgridmaker.JGridMaker;

import main.ImageStack;
import main.MainWindow;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.YDialogs;
import main.seggen.SegGenYDM;
import main.seggen.dm.common.abortCriteria.FixedAborter;
import main.seggen.dm.common.abortCriteria.StepAborter;
import main.seggen.dm.common.abortCriteria.YaDiVThreadAborter;
import main.seggen.dm.common.notifications.YaDiVProgressBar;
import main.seggen.dm.gui.SurfaceSelector;
import main.seggen.dm.settings.ComponentData;
import main.seggen.dm.settings.SettingsLoader;
import main.seggen.dm.settings.SettingsSaver;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceToITA;
import main.seggen.dm.surface.userdata.FixedDataHandler;
import main.seggen.dm.surface.userdata.FixedParameter;
import main.tools.ToolSegGen;
import main.view3d.Viewport3d;

import misc.messages.YObservable;

import renderer.Renderer2d;
import renderer.Renderer3d;
import renderer.SegRenderer2d;

import settings.Settings;
import settings.SettingsListener;

public class GeneralDM extends GMPanel{

	/**
	 * Shared by the edit dialog, save, init and the step/fixed lookups; the dialog changes flags
	 * on these same objects, so edits take effect at the next init, and list order decides which
	 * aborter the lookups below pick first.
	 */
	private List<ComponentData>components = new LinkedList<ComponentData>();
	
	/**
	 * Stays null until init; run refuses to start while it is null, and each init replaces it with
	 * a new model.
	 */
	private DeformableModel dm;
	
	/**
	 * Created once in the constructor and appended after the enabled components to every model
	 * that init builds.
	 */
	private GeneralDMVisualization gdm_vis;
	/**
	 * Dialog to configure and de/activate the components of the dm
	 *
	 */
	private class GeneralDMConfigurationPanel extends JDialog
	{
		/**
		 * component for the dm and the configuration guis of it's containing components
		 */
		private GMPanel gui;
		
		private List<EnableAndComponent> eacs;
		
		/**
		 * Pairs one ComponentData with the checkbox-and-config panel shown for it in the dialog.
		 */
		private class EnableAndComponent  {
			public EnableAndComponent(ComponentData data) {
				this.data = data;
			}
			private ComponentData data;
			
			/**
			 * Creates a panel with an enable checkbox and the configuration gui of the component
			 * @return
			 */
			public GMPanel getEnableAndConfigPanel()
			{
				GMPanel panel = new GMPanel();
				// The checkbox starts from the component's current enabled flag and is labelled
				// with its configuration title.
				final JCheckBox jcb_enable = new JCheckBox(data.getComponent().getConfigGUITitle(),data.getEnabled());

				// Writes straight into the shared ComponentData, so there is no cancel: a toggle
				// holds even if the dialog is closed without Ok.
				jcb_enable.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						data.setEnabled(jcb_enable.isSelected());
					}
				});
				panel.add("jcb_enable",jcb_enable);
				panel.add("config_gui",data.getComponent().getConfigGUI());
				// The ::name:: placeholders must match the names passed to add above, or the
				// layout cannot place those children.
				panel.set_layout("<table fill=\'both\'>"+
								 "<tr><td anchor=\'west\'>::jcb_enable::</td></tr>"+
								 "<tr><td>::config_gui::</td></tr>"+
				                 "</table>");
				return panel;
			}
		}
		
		/**
		 * Modal dialog owned by the main window that sorts the given components into four titled
		 * groups.
		 */
		public GeneralDMConfigurationPanel(List<ComponentData> componentDatas)
		{
			super(MasterControl.get_window(), true);
			
			MainWindow win = MasterControl.get_window();
	
			this.setTitle("Edit dm config");
						
			gui = new GMPanel();
	
			eacs = new LinkedList<EnableAndComponent>();
			
			GMPanel gm_aborter = new GMPanel();
			String gm_aborter_layout = "<table>"; 
			
			GMPanel gm_notifier = new GMPanel();
			String gm_notifier_layout = "<table>";
			
			GMPanel gm_adjuster = new GMPanel();
			String gm_adjuster_layout = "<table>";
			
			GMPanel gm_forces = new GMPanel();
			String gm_forces_layout = "<table>";
				 
			
			// Classification order matters: IForce is tested first, then ISurfaceAdjuster, then
			// INotification, and anything else lands under abort criteria, so a component
			// implementing several of these appears only in the first matching group.
			for(ComponentData comp : componentDatas)
			{
				String className = comp.getComponent().getClass().getName();
				EnableAndComponent eac = new EnableAndComponent(comp); 
				eacs.add(eac);
				
				if (comp.getComponent() instanceof IForce)
				{
					
					gm_forces.add(className,eac.getEnableAndConfigPanel());
					gm_forces_layout += "<tr><td>::"+className+"::</td></tr>";
				}
				else if (comp.getComponent() instanceof ISurfaceAdjuster)
			
				{
					gm_adjuster.add(className,eac.getEnableAndConfigPanel());
					gm_adjuster_layout += "<tr><td>::"+className+"::</td></tr>";
				}
				else if (comp.getComponent() instanceof INotification)
			
				{
					gm_notifier.add(className,eac.getEnableAndConfigPanel());
					gm_notifier_layout += "<tr><td>::"+className+"::</td></tr>";
				}
				else
				{
					gm_aborter.add(className,eac.getEnableAndConfigPanel());
					gm_aborter_layout += "<tr><td>::"+className+"::</td></tr>";
				}
			}
			
			// The closing tag is appended after the loop, so a group with no components still gets
			// the well-formed layout "<table></table>".
			gm_forces_layout += "</table>";
			gm_forces.set_layout(gm_forces_layout);
			gm_forces.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
					"Forces",TitledBorder.CENTER,TitledBorder
					.TOP));

			gm_aborter_layout += "</table>";
			gm_aborter.set_layout(gm_aborter_layout);
			gm_aborter.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
					"Abort Criteria",TitledBorder.CENTER,TitledBorder
					.TOP));

			gm_notifier_layout += "</table>";
			gm_notifier.set_layout(gm_notifier_layout);
			gm_notifier.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
					"Notifications",TitledBorder.CENTER,TitledBorder
					.TOP));
			
			gm_adjuster_layout += "</table>";
			gm_adjuster.set_layout(gm_adjuster_layout);
			gm_adjuster.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
					"Surface Adjuster",TitledBorder.CENTER,TitledBorder
					.TOP));
			
			JButton ok = new JButton("Ok");

			ok.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					close();
				}
			});
			
			gui.add("ok",ok);

			gui.add("gm_aborter",gm_aborter);
			gui.add("gm_notifier",gm_notifier);
			gui.add("gm_adjuster",gm_adjuster);
			gui.add("gm_forces",gm_forces);


			// First row holds the four group boxes side by side; the second row spans all four
			// columns and uses a 99%/1% spacer so Ok sits at the right edge.
			gui.set_layout("<table  fill=\'both\'>"+
					       "<tr fill=\'both\'><td fill=\'both\'>::gm_aborter::</td><td fill=\'both\'>::gm_notifier::</td><td fill=\'both\'>::gm_forces::</td><td fill=\'both\'>::gm_adjuster::</td></tr>"+
					       "<tr><td colspan=\'4\'><table fill=\'both\' width=\'100%\'><tr><td width=\'99%\'></td><td width=\'1%\'>::ok::</td></tr></table></td></tr>"+
					       "</table>");
			
			HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();
			obj_map.put("gui",gui);
			
			String layout = "<table><tr><td>::gui::</td></tr></table>";
			JGridMaker.make_grid(this, layout, obj_map);
			// pack comes before the centering below, because the dialog's width and height are
			// only known once it is laid out.
			this.pack();
						
			int pw = win.getWidth();
			int ph = win.getHeight();
			int px = win.getLocation().x;
			int py = win.getLocation().y;
			int w  = this.getWidth();
			int h  = this.getHeight();
			// Centers the dialog on the main window, e.g. window at (100,50) sized 1000x800 with a
			// 400x300 dialog gives x = 100+500-200 = 400 and y = 50+400-150 = 300.
			this.setLocation(px+pw/2-w/2, py+ph/2-h/2);

		}
		/**
		 * Only hides the dialog; the Edit button builds a new dialog each time it is pressed.
		 */
		public void close()
		{
			this.setVisible(false);
		}
	}
	
	/**
	 * Visualization of the dm used while configuration
	 *
	 */
	private class GeneralDMVisualization extends Renderer3d implements INotification,SettingsListener
	{
		
		/**
		 * Helper segment sized like the current image stack; update_segment fills it by voxelizing
		 * the model surface and renderer2d draws it.
		 */
		private Segment seg;
		private TransformGroup _tg_mc;				// transform group containing the segment mc
		private Shape3D shape; 						// the graphical 3d-object to display
		private final ColoringAttributes _ca_mc = new ColoringAttributes(); 	    // settings for surface coloring
		private final PolygonAttributes _pa_mc  = new PolygonAttributes();     	// settings for surface rendering
		private Material _mat_mc; 					// settings for material (specular)
		/**
		 * Set by setSurface; while null, every geometry refresh below is skipped.
		 */
		private DMSurface surface;
		private static final String HELPER_SEG_NAME = "GeneralDMVisualizationSegment";
		/**
		 * Added to the 2D viewer only while this renderer is visible; see set_visible.
		 */
		private Renderer2d renderer2d;
		
		/**
		 * simple 3d visualisation of the object which is refined
		 * 
		 * @param v3d
		 * @param scene_id
		 */
		public GeneralDMVisualization(Viewport3d v3d, int scene_id)
		{
			super(v3d, scene_id);
			// Registering for SegGenYDM settings lets the wireframe option switch the polygon mode
			// on the live shape through settings_changed.
			Settings.register_class_listener(SegGenYDM.class, this);
			_tg_mc = new TransformGroup();
			// Java3D capability bits have to be set before the node is part of a live scene graph;
			// these allow the transform to be read and changed afterwards.
			_tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			_tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			
			shape = new Shape3D();
			// Geometry write is needed because setGeometry is called again on every notification
			// after the shape is already displayed.
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
			shape.setAppearance(create_mc_appearance());
			_tg_mc.addChild(shape);
			_bg.addChild(_tg_mc);
			
			ImageStack is = MasterControl.get_is();
			// The segment gets the same x, y and z dimensions as the current image stack.
			this.seg = new Segment(HELPER_SEG_NAME, is.get_dim_x(), is.get_dim_y(), is.get_dim_z());
			this.renderer2d = new SegRenderer2d(this.seg," dms placement preview2d renderer");
		}
		
		/**
		 * Passing null clears the reference but leaves the last geometry on screen.
		 */
		public void setSurface(DMSurface surface)
		{
			this.surface = surface;
			if (this.surface != null)
				this.shape.setGeometry(DMSurfaceToITA.getITA(this.surface,false));
		}
		
		/**
		 * generate the appearance of the dm used to display this
		 * @return
		 */
		private final Appearance create_mc_appearance()
		{
			Color3f seg_color3f = new Color3f(.0f,1.0f,.0f);
			

			// coloring
			Appearance ap = new Appearance();
			// These capability bits are what settings_changed relies on later: the appearance must
			// allow reading its polygon attributes and those must allow changing the mode.
			_ca_mc.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
			_ca_mc.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
			_ca_mc.setColor(seg_color3f);
			ap.setColoringAttributes(_ca_mc);
			// rendering
			_pa_mc.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
			_pa_mc.setCullFace(PolygonAttributes.CULL_BACK);
			// The initial mode follows the current wireframe option, so a shape created with the
			// option on starts as lines.
			if (Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME))
				_pa_mc.setPolygonMode(PolygonAttributes.POLYGON_LINE);
			else
				_pa_mc.setPolygonMode(PolygonAttributes.POLYGON_FILL);
			ap.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
			ap.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
			ap.setPolygonAttributes(_pa_mc); 
			// material
			_mat_mc = new Material();
			_mat_mc.setCapability(Material.ALLOW_COMPONENT_WRITE);
			_mat_mc.setShininess(50.0f);
			_mat_mc.setDiffuseColor(seg_color3f);
			_mat_mc.setSpecularColor(new Color3f(.8f,.8f,.8f));
			ap.setMaterial(_mat_mc);
			return ap;
		}

		/**
		 * Reacts only to the wireframe option and rereads its value from Settings instead of using
		 * the opt argument.
		 */
		public void settings_changed(Object obj, String opt_name, Object opt) {
			if (opt_name.equals(SegGenYDM.OPT_SHOW_WIREFRAME)) {
				if (Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME))
					shape.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_LINE);
				else
					shape.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_FILL);
			}
		}

		public JPanel getConfigGUI() {
			return new JPanel();
		}

		public String getConfigGUITitle() {
			return "display dm";
		}

		public String getName() {
			return "General dm visualization";
		}

		public String getLongDescription() {
			return "Displays the deformable model";
		}

		public String getHTMLHelp() {
			return "Insert help here";
		}

		/**
		 * The visualization has no options: loading ignores the string and saving returns an empty
		 * one.
		 */
		public void initFromString(String options) {

			
		}

		public String saveToString() {
			return "";
		}
		
		/**
		 * Refreshes from the surface stored by setSurface, not from the model_surface argument.
		 */
		public void will_start(DMSurface model_surface) {
			if (surface != null)
				this.shape.setGeometry(DMSurfaceToITA.getITA(surface,false));
		}

		public void begin_step(DMSurface model_surface, int step) {};

		/**
		 * Geometry comes from the stored surface, while the helper segment is voxelized from the
		 * surface the model passes in.
		 */
		public void end_step(DMSurface model_surface, int step) {
			if (surface != null)
				this.shape.setGeometry(DMSurfaceToITA.getITA(surface,false));
			this.update_segment(model_surface);
		}
		
		/**
		 * Does the same refresh as end_step, so the display updates both after forces are computed
		 * and after each step.
		 */
		public void calculated_forces(DMSurface model_surface, int step,
				Vector3d[] vert_forces,
				Vector3d[] edge_forces,
				Vector3d[] tria_forces,
				Vector3d[] combined_forces)
		{
			if (surface != null)
				this.shape.setGeometry(DMSurfaceToITA.getITA(surface,false));
			this.update_segment(model_surface);
		}

		public void did_end(DMSurface model_surface, int step) {};


		@Override
		public void update(YObservable sender, Message arg) {
			/* do nothing at the moment */
			
		}
		
		public void create_scene()
		{
			if (surface != null)
				this.shape.setGeometry(DMSurfaceToITA.getITA(surface,false));
		}
		
		/**
		 * The visibility checks run before super changes the state, so the 2D renderer is added or
		 * removed only on a real transition and repeated calls with the same value change nothing.
		 */
		@Override
		public void set_visible(boolean visible)
		{
			if (is_visible() && !visible){
				MasterControl.get_v2d().del_renderer(this.renderer2d);
			}
			if (!is_visible() && visible)
				MasterControl.get_v2d().add_renderer(this.renderer2d,42);
			super.set_visible(visible);
		}
		
		/**
		 * Clearing first keeps voxels of an earlier shape from staying in the helper segment;
		 * new_data(true) is called after voxelizing.
		 */
		private void update_segment(DMSurface surface)
		{
			this.seg.get_bc().clear();
			surface.voxelize(this.seg.get_bc());
			this.seg.new_data(true);
		}
	}

	/**
	 * Static, so one chooser serves load and save for all instances and keeps its last directory
	 * between them.
	 */
	protected static final JFileChooser _model_file_chooser = new JFileChooser();
	
	private final  SurfaceSelector model_sel;
	public GeneralDM()
	{
		
		try
		{
			// Path relative to the working directory; on any failure the stack trace is printed
			// and the list stays empty, so init then builds a model holding only the
			// visualization.
			ComponentData[] loaded_comps = SettingsLoader.loadSettings(new FileInputStream("resources/generic_dm_default_settings.xml"));
			for (ComponentData comp:loaded_comps){
				components.add(comp);
			}
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		JButton edit = new JButton("Edit dm");
		edit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The dialog is modal, so setVisible blocks until it is hidden again.
				GeneralDMConfigurationPanel gdmcp = new GeneralDMConfigurationPanel(components);
				gdmcp.setVisible(true);
			}
		});
		
		JButton load = new JButton("Load dm");
		load.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				if (_model_file_chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
				{
					try
					{
						// If opening the file fails, the old list is kept. A failure inside
						// loadSettings keeps the old list as well.
						FileInputStream is = new FileInputStream(_model_file_chooser.getSelectedFile());
						ComponentData[] loaded_comps = SettingsLoader.loadSettings(is);
						// Replacing the list does not touch a model already built; the new
						// components only take effect at the next init.
						components = new LinkedList<ComponentData>();
						for (ComponentData comp:loaded_comps){
							components.add(comp);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});

		JButton save = new JButton("Save dm");
		save.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				if (_model_file_chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
				{
					try
					{
						File target = _model_file_chooser.getSelectedFile();
						String path = target.getPath();
						// Appends the extension when missing, e.g. "model" becomes "model.set"
						// while "model.set" is kept.
						if (!path.endsWith(".set"))
							path += ".set";
						target = new File(path);
						FileOutputStream os = new FileOutputStream(target);
						// toArray fills and returns the one-element array when the list has at
						// most one entry; for an empty list that array holds a single null.
						SettingsSaver.saveSettings(components.toArray(new ComponentData[1]), os);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});

		
		this.model_sel = new SurfaceSelector();
		
		
		JButton init = new JButton("Initialize dm");
		init.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				init();
			}
		});

		JButton run = new JButton("Run dm");
		run.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				run();
			}
		});
		
		JButton voxelize = new JButton("Voxelize");
		voxelize.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				voxelize();
			}
		});

		final JCheckBox jcb_show = new JCheckBox("Show model",false);
		
		// A ChangeListener also fires on rollover and press, not only on selection; set_visible
		// ignores calls that do not change visibility, so these extra events are harmless.
		jcb_show.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent arg0)
			{
				gdm_vis.set_visible(jcb_show.isSelected());
				// Showing the model hides the selector's own display of the surface.
				if (jcb_show.isSelected())
					model_sel.hide();
					
			}
		});

		
		// The listener above reads gdm_vis only when clicked, so creating it here is before any
		// use.
		gdm_vis = new GeneralDMVisualization(MasterControl.get_v3d(), Viewport3d.SCENE_1);
		
		this.add("init", init);
		this.add("run", run);
		this.add("jcb_show", jcb_show);
		this.add("model_sel", model_sel);
		this.add("edit", edit);
		this.add("load", load);
		this.add("save", save);
		this.add("voxelize", voxelize);
		
		this.set_layout("<table border='0'>" +
				        "  <tr>" +
				        "    <td>Select model</td>" +
				        "    <td>::init::</td>" +
				        "    <td>::edit::</td>" +
				        "  </tr>" +
				        "<tr>" +
				        "    <td>::model_sel::</td>" +
				        "    <td>::run::</td>" +
				        "    <td>::load::</td>" +
				        "  </tr>" +
				        "<tr>" +
				        "    <td></td>" +
				        "    <td>::jcb_show::</td>" +
				        "    <td>::save::</td>" +
				          "</tr>" +
				        "<tr>" +
				        "    <td></td>" +
				        "    <td></td>" +
				        "    <td>::voxelize::</td>" +
				          "</tr>" +				        
				        "</table>");
	}
	
	/**
	 * Voxelizes the selected surface into the temporary segment; unlike update_segment, nothing is
	 * cleared first.
	 */
	private void voxelize()
	{
		// Like init, this checks for a selection first.
		if (!this.model_sel.isSelectionAvailable())
		{
			YDialogs.notify_user("Select a model first");
			return;
		}
		DMSurface surface = this.model_sel.getSelectedSurface();
		Segment seg = MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME);
		surface.voxelize(seg.get_bc());
		seg.new_data(true);
	}
	
	/**
	 * Order matters: the surface is given to the visualization and its user data handlers are
	 * reset before didLoad, and only then is a new model built with the enabled components in list
	 * order, the visualization last, starting at step 0.
	 */
	private void init()
	{
		if (!this.model_sel.isSelectionAvailable())
		{
			YDialogs.notify_user("Select a model first");
			return;
		}
		this.model_sel.hide();
		DMSurface surface = this.model_sel.getSelectedSurface();
		this.gdm_vis.setSurface(surface);
		// Clearing first means repeated init calls do not stack FixedDataHandlers on the same
		// surface.
		surface.clearUserDataHandler();
		if (this.fixedEnabled()) surface.addUserDataHandler(new FixedDataHandler(this.fixedParameter())); 
		surface.didLoad();
		
		dm = new DeformableModel();
		for (ComponentData comp:components){
			if (comp.getEnabled())
				dm.addComponent(comp.getComponent());
		}
		dm.addComponent(gdm_vis);
		dm.init(surface,0);
	}
	
	/**
	 * Needs a model from init; every run creates a new DMThread, and removeThreadReferences is
	 * called before that thread's aborter and progress bar are added.
	 */
	private void run()
	{
		if (this.dm == null)
		{
			YDialogs.notify_user("You need to intialize first");
			return;
		}
		dm.removeThreadReferences();
		DMThread dm_thread = new DMThread(null,true,true,dm);
		dm.add_abort_criterion(new YaDiVThreadAborter(dm_thread));
		// With an enabled step aborter the progress bar gets its maximum step count and the
		// aborter gets the model's current step as its initial step, e.g. 120 after an earlier
		// run; without one the bar gets 0 as its maximum.
		if (getMaximumNumberOfStepsEnabled())
		{
			dm.add_notification(new YaDiVProgressBar(dm_thread,getMaximumNumberOfSteps(),"General dm"));
			StepAborter sa = this.getStepAborter();
			sa.setInitialStep(dm.get_step());
		}
		else
			dm.add_notification(new YaDiVProgressBar(dm_thread,0,"General dm"));
		
		dm_thread.start();

	}
		
	/**
	 * True when any FixedAborter in the list is enabled; init uses it to decide whether to add a
	 * FixedDataHandler.
	 */
	private boolean fixedEnabled()
	{
		for (ComponentData cd:this.components)
		{
			if (cd.getComponent() instanceof FixedAborter)
			{
				if (cd.getEnabled())
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the parameter of the first enabled FixedAborter in list order, or null when none is
	 * enabled; init only calls it after fixedEnabled returned true.
	 */
	private FixedParameter fixedParameter()
	{
		for (ComponentData cd:this.components)
		{
			if (cd.getComponent() instanceof FixedAborter)
			{
				if (cd.getEnabled())
				{
					FixedAborter fa = (FixedAborter)cd.getComponent();
					return fa.getFixedParameter();
				}
			}
		}
		return null;
	}
	
	
	/**
	 * return the maximum number of steps this dm performs before it aborts
	 * @return
	 */
	private int getMaximumNumberOfSteps()
	{
		// The first enabled StepAborter in list order wins; 0 is returned when none is enabled.
		for (ComponentData cd:this.components)
		{
			if (cd.getComponent() instanceof StepAborter)
			{
				if (cd.getEnabled())
				{
					StepAborter sa = (StepAborter)cd.getComponent();
					return sa.getMaxStep();
				}
			}
		}
		return 0;
	}

	/**
	 * return whether an enabled step aborter limits the number of steps
	 * @return
	 */
	private boolean getMaximumNumberOfStepsEnabled()
	{
		// Uses the same first-enabled StepAborter test, so when it returns true getStepAborter
		// returns a non-null aborter.
		for (ComponentData cd:this.components)
		{
			if (cd.getComponent() instanceof StepAborter)
			{
				if (cd.getEnabled())
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the same aborter whose limit getMaximumNumberOfSteps reports, or null when none is
	 * enabled.
	 */
	private StepAborter getStepAborter()
	{
		for (ComponentData cd:this.components)
		{
			if (cd.getComponent() instanceof StepAborter)
			{
				if (cd.getEnabled())
					return (StepAborter)cd.getComponent();
			}
		}
		return null;
	}
}
