/*
 * A segment-generator panel for an atlas volume kept in the shared Atlas instance. The user loads
 * the atlas from a directory, starts an affine (BestNeighbourOptimization) or non-rigid
 * optimisation of its transformation, shows it as a 2D renderer layer or a 3D overlay, and maps
 * atlas voxels within a value range into the segment. The panel observes the Atlas from the start
 * of create_gui, and the 3D view's transform notifier once the overlay first exists. update sends
 * loads to atlas_loaded, rotations to the 3D overlay, and image clears or new loads to hiding that
 * overlay.
 */
package main.seggen;

import gui.JointHistogramPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.YDialogs;
import main.seggen.atlas.Atlas;
import main.seggen.atlas.optimization.BestNeighbourOptimization;
import main.seggen.atlas.optimization.NonRigidOptimization;
import main.seggen.atlas.similarity.HistogramPartComputer;
import main.view3d.Viewport3d;

import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.transform.AffineTransformation;

import org.apache.log4j.Logger;

import renderer.AtlasRenderer2d;
import renderer.AtlasRenderer3d;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTextfield;
import settings.JIntegerOptionTextfield;
import settings.Settings;
import settings.SettingsOwner;

/**
 * Atlas registration: loads an atlas (a DICOM series), registers it to the image by an affine and
 * then a non-rigid optimisation of the normalised mutual information, shows it over the image and
 * maps a range of atlas values into the temporary segment.
 */
public class SegGenAtlas
	extends SegGen
	implements SettingsOwner
{
	private static final Logger logger = Logger.getLogger( SegGenAtlas.class );

	/**
	 * Each register call returns the option name. The option fields built in create_gui then edit
	 * the value stored under SegGenAtlas.class with that name.
	 */
	public static final String OPT_TRANS_MAX = Settings.register_double_opt( SegGenAtlas.class, "translation max", "Initial translation step (voxels) of the affine optimisation", 8.0 );
	public static final String OPT_TRANS_MIN = Settings.register_double_opt( SegGenAtlas.class, "translation min", "The affine optimisation stops when the translation step falls below this (voxels)", 0.5 );
	public static final String OPT_ROTATION_MAX = Settings.register_double_opt( SegGenAtlas.class, "rotation max", "Initial rotation step (radians) of the affine optimisation", 0.1 );
	public static final String OPT_ROTATION_MIN = Settings.register_double_opt( SegGenAtlas.class, "rotation min", "The affine optimisation stops when the rotation step falls below this (radians)", 0.01 );
	public static final String OPT_SCALE_MAX = Settings.register_double_opt( SegGenAtlas.class, "scale max", "Initial scale step of the affine optimisation (0.1 = 10%)", 0.1 );
	public static final String OPT_SCALE_MIN = Settings.register_double_opt( SegGenAtlas.class, "scale min", "The affine optimisation stops when the scale step falls below this", 0.01 );
	public static final String OPT_SCALE_UNIFORM = Settings.register_bool_opt( SegGenAtlas.class, "uniform scaling", "Try uniform scaling steps", true );
	public static final String OPT_SCALE_AXIS = Settings.register_bool_opt( SegGenAtlas.class, "axis scaling", "Try scaling steps along each axis", false );
	public static final String OPT_SIM_RANDOM_VOXELS = Settings.register_bool_opt( SegGenAtlas.class, "random voxels", "Compute the affine similarity on randomly chosen atlas voxels only", false );
	public static final String OPT_SIM_VOXELS = Settings.register_int_opt( SegGenAtlas.class, "voxels (%)", "Percentage of voxels used for random similarity sampling", 25 );
	public static final String OPT_THREAD_COUNT = Settings.register_int_opt( SegGenAtlas.class, "threads", "Number of threads of the non-rigid optimisation", 4 );
	public static final String OPT_ITERATION_COUNT = Settings.register_int_opt( SegGenAtlas.class, "iterations", "Number of gradient steps of the non-rigid optimisation", 5 );
	public static final String OPT_MUE = Settings.register_double_opt( SegGenAtlas.class, "mue", "Gradient step size of the non-rigid optimisation", 100.0 );
	public static final String OPT_DELTA = Settings.register_double_opt( SegGenAtlas.class, "delta", "Finite difference step of the non-rigid optimisation, as a fraction of the control grid spacing", 0.1 );

	/**
	 * Becomes true only at the end of create_gui, after every component exists and check_state has
	 * run.
	 */
	private boolean _gui_created = false;

	private JLabel _jl_atlas;
	private JCheckBox _jcb_show_2d;
	private JCheckBox _jcb_show_3d;
	/**
	 * Bounds of the inclusive range of atlas values that map_segment turns into segment voxels;
	 * atlas_loaded narrows both maxima to the atlas's value range.
	 */
	private SpinnerNumberModel _snm_min;
	private SpinnerNumberModel _snm_max;

	/**
	 * Both renderers are created on their first show and then reused, so a later show or hide
	 * works on the same object.
	 */
	private AtlasRenderer2d _ar2d;
	private AtlasRenderer3d _ar3d;

	/**
	 * Static, so one chooser, and the directory it last showed, is shared by every instance.
	 */
	protected static final JFileChooser _atlas_chooser = new JFileChooser();

	public SegGenAtlas( Segment seg )
	{
		super( seg );
	}

	public String get_name()
	{
		return "Atlas";
	}

	/**
	 * Option changes need no action from this panel.
	 */
	public void settings_changed( Object obj, String opt_name, Object opt )
	{
	}

	public void update( YObservable o, Message m )
	{
		// The base class handles the message first; the branches below add the atlas-specific
		// handling.
		super.update( o, m );
		if ( m._type == Atlas.M_ATLAS_LOADED )
		{
			atlas_loaded();
		}
		else if ( m._type == Viewport3d.M_ROTATION_CHANGED && _ar3d != null )
		{
			_ar3d.update_rotation();
		}
		else if ( ( m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START ) && _ar3d != null )
		{
			// The 3D overlay is sized for the image it was shown on.
			_jcb_show_3d.setSelected( false );
			_ar3d.set_visible( false );
		}
	}

	private void atlas_loaded()
	{
		RegularGrid3i vc = Atlas.get_instance().get_voxel_cube();
		// create_gui also calls this when no atlas may be loaded yet; the label then keeps its
		// placeholder text.
		if ( vc == null )
		{
			return;
		}
		HistogramPartComputer.init_voxel_color_tables();
		_jl_atlas.setText( Atlas.get_instance().get_dir() + " (" + vc.get_dim_x() + " x " + vc.get_dim_y() + " x " + vc.get_dim_z() + ")" );
		// Example: a voxel value range of 4096 gives max 4095. Both spinners are capped at 4095,
		// and the upper value moves to 4095, so the default range 1..4095 covers every non-zero
		// value.
		int max = Atlas.get_instance().get_voxel_value_range() - 1;
		_snm_max.setMaximum( max );
		_snm_max.setValue( max );
		_snm_min.setMaximum( max );
		logger.info( "atlas loaded: " + _jl_atlas.getText() );
	}

	/**
	 * @return true when an atlas is loaded, else the user is told to load one
	 */
	private boolean atlas_ready()
	{
		// Shared guard for the affine, non-rigid, mapping and 3D-show actions.
		if ( Atlas.get_instance().get_voxel_cube() == null )
		{
			YDialogs.notify_user( "Load an atlas first" );
			return false;
		}
		return true;
	}

	private void load_atlas()
	{
		// Atlas.init_from_dir takes the series folder, so only directories can be chosen. The
		// label and spinners are updated when M_ATLAS_LOADED arrives, not here.
		_atlas_chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
		if ( _atlas_chooser.showOpenDialog( MasterControl.get_window() ) == JFileChooser.APPROVE_OPTION )
		{
			Atlas.get_instance().init_from_dir( _atlas_chooser.getSelectedFile().getPath() );
		}
	}

	private void start_affine()
	{
		if ( !atlas_ready() )
		{
			return;
		}
		Atlas atlas = Atlas.get_instance();
		BestNeighbourOptimization opt;
		// An existing affine transformation is handed to the optimisation, so repeated affine runs
		// continue from the current result. Any other transformation type is not passed on, and
		// the optimisation starts from its own initial state.
		if ( atlas.get_trans() instanceof AffineTransformation )
		{
			opt = new BestNeighbourOptimization( atlas, this, true, (AffineTransformation) atlas.get_trans() );
		}
		else
		{
			opt = new BestNeighbourOptimization( atlas, this, true );
		}
		opt.start();
	}

	private void start_non_rigid()
	{
		if ( !atlas_ready() )
		{
			return;
		}
		Atlas atlas = Atlas.get_instance();
		// The non-rigid run takes whatever transformation the atlas currently holds, for example
		// the result of a preceding affine run.
		new NonRigidOptimization( atlas, atlas.get_trans(), this, true ).start();
	}

	/**
	 * The atlas voxels with values in [min, max] form a segment in atlas space, which is mapped
	 * into the image and replaces the temporary segment.
	 */
	private void map_segment()
	{
		if ( !atlas_ready() )
		{
			return;
		}
		Atlas atlas = Atlas.get_instance();
		RegularGrid3i vc = atlas.get_voxel_cube();
		// Both bounds are inclusive. With min 1 and max 3, the values 1, 2 and 3 are set and 0 is
		// not; if min exceeds max, no voxel is set and the segment ends up empty.
		int min = _snm_min.getNumber().intValue();
		int max = _snm_max.getNumber().intValue();
		// Sized like the atlas voxel cube, so its bits are in atlas coordinates until
		// transform_segment maps them.
		Segment atlas_seg = new Segment( "atlas", vc.get_dim_x(), vc.get_dim_y(), vc.get_dim_z() );
		for ( int z = 0; z < vc.get_dim_z(); z++ )
		{
			for ( int y = 0; y < vc.get_dim_y(); y++ )
			{
				for ( int x = 0; x < vc.get_dim_x(); x++ )
				{
					int v = vc.get( x, y, z );
					if ( v >= min && v <= max )
					{
						atlas_seg.get_bc().setXYZ( x, y, z, true );
					}
				}
			}
		}
		atlas.transform_segment( atlas_seg );
		// The mapped bits replace the segment's data. new_data(true) then recomputes the bounding
		// box and sends M_SEG_CHANGED with NEW_DATA to the segment's observers.
		_seg.get_bc().copy_data_from( atlas_seg.get_bc() );
		_seg.new_data( true );
	}

	private void show_2d( boolean show )
	{
		if ( show )
		{
			if ( _ar2d == null )
			{
				// Built once and added at layer depth 50 on each show; hiding only removes the
				// layer.
				_ar2d = new AtlasRenderer2d( "Atlas 2D", Atlas.get_instance() );
			}
			MasterControl.get_v2d().add_renderer( _ar2d, 50 );
		}
		else if ( _ar2d != null )
		{
			MasterControl.get_v2d().del_renderer( _ar2d );
		}
	}

	private void show_3d( boolean show )
	{
		// Only showing needs a loaded atlas. On failure the box is unchecked again, so it does not
		// claim a visible overlay.
		if ( show && !atlas_ready() )
		{
			_jcb_show_3d.setSelected( false );
			return;
		}
		if ( _ar3d == null )
		{
			Viewport3d v3d = MasterControl.get_v3d();
			// Registering in the same block that creates the overlay ensures the panel subscribes
			// to rotation changes only once.
			_ar3d = new AtlasRenderer3d( v3d, Viewport3d.SCENE_2, v3d.get_mouse_rotate() );
			v3d._transform_notifier.addObserver( this, "SegGenAtlas" );
		}
		_ar3d.set_visible( show );
	}

	public void create_gui()
	{
		// Subscribing first lets M_ATLAS_LOADED reach update and atlas_loaded.
		Atlas.get_instance().addObserver( this, "SegGenAtlas" );

		_jl_atlas = new JLabel( "no atlas loaded" );
		JButton jb_load = new JButton( "Load atlas ..." );
		jb_load.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e )
				{
					load_atlas();
				}
			});

		JButton jb_affine = new JButton( "Affine" );
		jb_affine.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e )
				{
					start_affine();
				}
			});
		JButton jb_non_rigid = new JButton( "Non-rigid" );
		jb_non_rigid.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e )
				{
					start_non_rigid();
				}
			});
		JButton jb_reset = new JButton( "Reset transform" );
		jb_reset.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e )
				{
					Atlas.get_instance().reset_trans();
				}
			});

		// Before any atlas is loaded, the range covers 1..65535, so value 0 is left out by
		// default.
		_snm_min = new SpinnerNumberModel( 1, 0, 65535, 1 );
		_snm_max = new SpinnerNumberModel( 65535, 0, 65535, 1 );
		JButton jb_map = new JButton( "Map to segment" );
		jb_map.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e )
				{
					map_segment();
				}
			});

		_jcb_show_2d = new JCheckBox( "Show atlas 2D", false );
		_jcb_show_2d.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e )
				{
					show_2d( _jcb_show_2d.isSelected() );
				}
			});
		_jcb_show_3d = new JCheckBox( "Show atlas 3D", false );
		_jcb_show_3d.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e )
				{
					show_3d( _jcb_show_3d.isSelected() );
				}
			});

		GMPanel gmp_affine = new GMPanel();
		gmp_affine.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Affine",
																TitledBorder.CENTER, TitledBorder.TOP ) );
		// Each field edits the option of SegGenAtlas.class under the given name; the names given
		// to add are the ::name:: keys in the layout string.
		gmp_affine.add( "trans_max", new JDoubleOptionTextfield( SegGenAtlas.class, OPT_TRANS_MAX, 4 ) );
		gmp_affine.add( "trans_min", new JDoubleOptionTextfield( SegGenAtlas.class, OPT_TRANS_MIN, 4 ) );
		gmp_affine.add( "rot_max", new JDoubleOptionTextfield( SegGenAtlas.class, OPT_ROTATION_MAX, 4 ) );
		gmp_affine.add( "rot_min", new JDoubleOptionTextfield( SegGenAtlas.class, OPT_ROTATION_MIN, 4 ) );
		gmp_affine.add( "scale_max", new JDoubleOptionTextfield( SegGenAtlas.class, OPT_SCALE_MAX, 4 ) );
		gmp_affine.add( "scale_min", new JDoubleOptionTextfield( SegGenAtlas.class, OPT_SCALE_MIN, 4 ) );
		gmp_affine.add( "scale_uniform", new JBoolOptionCheckbox( SegGenAtlas.class, OPT_SCALE_UNIFORM ) );
		gmp_affine.add( "scale_axis", new JBoolOptionCheckbox( SegGenAtlas.class, OPT_SCALE_AXIS ) );
		gmp_affine.add( "random", new JBoolOptionCheckbox( SegGenAtlas.class, OPT_SIM_RANDOM_VOXELS ) );
		gmp_affine.add( "voxels", new JIntegerOptionTextfield( SegGenAtlas.class, OPT_SIM_VOXELS, 4 ) );
		gmp_affine.add( "jb_affine", jb_affine );
		gmp_affine.set_layout( "<table cellpadding='2' border='0'>" +
							   "  <tr><td></td><td>max</td><td>min</td></tr>" +
							   "  <tr><td anchor='west'>translation</td><td>::trans_max::</td><td>::trans_min::</td></tr>" +
							   "  <tr><td anchor='west'>rotation</td><td>::rot_max::</td><td>::rot_min::</td></tr>" +
							   "  <tr><td anchor='west'>scale</td><td>::scale_max::</td><td>::scale_min::</td></tr>" +
							   "  <tr><td colspan='3' anchor='west'>::scale_uniform::</td></tr>" +
							   "  <tr><td colspan='3' anchor='west'>::scale_axis::</td></tr>" +
							   "  <tr><td anchor='west'>::random::</td><td>::voxels::</td><td>::jb_affine::</td></tr>" +
							   "</table>" );

		GMPanel gmp_non_rigid = new GMPanel();
		gmp_non_rigid.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Non-rigid",
																   TitledBorder.CENTER, TitledBorder.TOP ) );
		gmp_non_rigid.add( "threads", new JIntegerOptionTextfield( SegGenAtlas.class, OPT_THREAD_COUNT, 4 ) );
		gmp_non_rigid.add( "iterations", new JIntegerOptionTextfield( SegGenAtlas.class, OPT_ITERATION_COUNT, 4 ) );
		gmp_non_rigid.add( "mue", new JDoubleOptionTextfield( SegGenAtlas.class, OPT_MUE, 4 ) );
		gmp_non_rigid.add( "delta", new JDoubleOptionTextfield( SegGenAtlas.class, OPT_DELTA, 4 ) );
		gmp_non_rigid.add( "jb_non_rigid", jb_non_rigid );
		gmp_non_rigid.set_layout( "<table cellpadding='2' border='0'>" +
								  "  <tr><td anchor='west'>threads</td><td>::threads::</td><td anchor='west'>iterations</td><td>::iterations::</td></tr>" +
								  "  <tr><td anchor='west'>mue</td><td>::mue::</td><td anchor='west'>delta</td><td>::delta::</td></tr>" +
								  "  <tr><td colspan='4' anchor='east'>::jb_non_rigid::</td></tr>" +
								  "</table>" );

		GMPanel gmp_registration = new GMPanel();
		gmp_registration.add( "affine", gmp_affine );
		gmp_registration.add( "non_rigid", gmp_non_rigid );
		gmp_registration.add( "jb_reset", jb_reset );
		gmp_registration.add( "min", new JSpinner( _snm_min ) );
		gmp_registration.add( "max", new JSpinner( _snm_max ) );
		gmp_registration.add( "jb_map", jb_map );
		gmp_registration.add( "show_2d", _jcb_show_2d );
		gmp_registration.add( "show_3d", _jcb_show_3d );
		gmp_registration.add( "histogram", new JointHistogramPanel() );
		gmp_registration.set_layout( "<table cellpadding='2' border='0'>" +
									  "  <tr><td fill='both' colspan='2'>::affine::</td><td rowspan='2'>::histogram::</td></tr>" +
									  "  <tr><td fill='both' colspan='2'>::non_rigid::</td></tr>" +
									  "  <tr><td anchor='west'>::show_2d::</td><td anchor='west'>::show_3d::</td><td anchor='east'>::jb_reset::</td></tr>" +
									  "  <tr><td colspan='3'><table><tr><td>atlas values</td><td>::min::</td><td>-</td><td>::max::</td><td>::jb_map::</td></tr></table></td></tr>" +
									  "</table>" );

		// The panel itself is a GMPanel-style container: components are added by key and placed by
		// the layout table.
		add( "jb_load", jb_load );
		add( "jl_atlas", _jl_atlas );
		add( "registration", gmp_registration );
		set_layout( "<table cellpadding='2' border='0'>" +
					"  <tr><td anchor='west'>::jb_load::</td><td anchor='west'>::jl_atlas::</td></tr>" +
					"  <tr><td colspan='2' fill='both'>::registration::</td></tr>" +
					"</table>" );

		check_state();
		// The flag is set before atlas_loaded, which fills the label and spinners if an atlas was
		// loaded before this panel was built.
		_gui_created = true;
		atlas_loaded();
	}

	public boolean gui_created()
	{
		return _gui_created;
	}
}
