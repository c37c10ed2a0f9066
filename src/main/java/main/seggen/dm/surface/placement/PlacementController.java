/*
 * Lets the user move, rotate and scale a selected surface mesh inside the image volume before
 * committing the result. start takes the selected surface and voxelizes it into a new preview
 * segment. It also installs 2D and 3D previews and an interaction listener. After that, every
 * rotate and resize call updates the shared grid-space matrix trans and re-rasterizes the preview.
 * Translations arrive indirectly: the segment reports them and update folds them into trans. stop,
 * run by the Stop button or when another listener replaces ours, writes trans into the surface's
 * vertices and stored transform; getGUI must run before start, because start enables the panels it
 * builds.
 */
package main.seggen.dm.surface.placement;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.CoordinateConverter;
import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.SegChangeInfo;
import main.Segment;
import main.YDialogs;
import main.seggen.dm.gui.SurfaceList;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.ExtendedBitcube;
import main.seggen.dm.surface.SurfaceAndMetadata;
import main.seggen.dm.surface.SurfaceStorage;
import main.view2d.Viewport2d;
import main.view2d.Viewport2dModel;
import main.view3d.Viewport3d;

import misc.grid.BitCube;
import misc.linkedsurface.LinkedTriaSurface;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.SegRenderer2d;

/**
 * Observes the 2D viewport model and the preview segment, and is itself observable so that others
 * learn when a placement session starts and ends.
 */
public class PlacementController extends YObservable implements  YObserverWantsAWTThread {

	/**
	 * Message ids broadcast to this controller's observers when a session begins in start and when
	 * it is committed in stop.
	 */
	public static final int M_DMPLACEMENT_START = Message.register_message("DMS Placement started");
	public static final int M_DMPLACEMENT_END = Message.register_message("DMS Placement ended");

	/**
	 * True only while ml is the viewport's current interaction listener; only update sets it, and
	 * stop does nothing while it is false.
	 */
	private boolean active = false;


	private PlacementInteractionListener ml;


	private SegRenderer2d renderer2d;
	private PreviewRenderer3d renderer3d;

	private Viewport2d v2d;
	public DMSurface dms;
	private SurfaceAndMetadata samd;
	/**
	 * Preview segment sized like the image stack; its bit cube holds the surface rasterized under
	 * the current trans.
	 */
	private Segment seg;

	private GMPanel gui;

	private GMPanel gmp_startstop;
	private GMPanel gmp_translate;
	private GMPanel gmp_rotate;
	private GMPanel gmp_resize;

	private JTextField jtf_angle;
	private JTextField jtf_stepsize;
	private JTextField jtf_resize; 
	
	private JButton jb_start;
	private JButton jb_stop;


	/**
	 * Placement transform accumulated during one session, in grid (voxel) coordinates, applied
	 * after any conversion of world-space vertices to grid space.
	 */
	private Matrix4d trans;


	public void start() {
		
		// Without a selected surface there is nothing to place, so the user is told and no state
		// is touched.
		if ( SurfaceList.getInstance().getSelection() == null ) {
			YDialogs.notify_user( "Select a model first" );
			return;
		}
		
		this.samd = SurfaceList.getInstance().getSelection();
		
		this.dms = samd.surface;
		
		v2d = MasterControl.get_v2d();
		ImageStack is = MasterControl.get_is();

		this.seg = new Segment("", is.get_dim_x(), is.get_dim_y(), is.get_dim_z());

		// The first rasterization uses the surface's own method because trans is only reset
		// further down; later rasterizations go through voxelize, which applies trans.
		dms.voxelize(seg.get_bc());

		// will need to know when the interaction listener or the segment changes
		
		v2d.get_model().addObserver(this, "PlacementController() v2dmodel" );
		// Both observers are registered before the listener is installed, so the listener-changed
		// notification that sets active can reach update.
		seg.addObserver(this, "PlacementController() segment" );


		// listen to user input
		ml = new PlacementInteractionListener( v2d, seg, this );

		// show a preview in 2D, so that the user knows where it will end up
		renderer2d = new SegRenderer2d( seg, " dms placement preview2d renderer" );
		v2d.add_renderer( renderer2d, Integer.MAX_VALUE );	
		
		// show a preview in 3D too
		renderer3d = new PreviewRenderer3d( MasterControl.get_v3d(), Viewport3d.SCENE_1, dms, seg );
		MasterControl.get_v3d().add_renderer(renderer3d);
		
		// active becomes true only when update receives the model's listener-changed message
		// naming ml, which stop requires before it will commit anything.
		v2d.setInteractionListener(ml);
		
		// Each session starts from identity, and translate, rotate and resize all compose their
		// steps into this one matrix.
		trans = new Matrix4d();
		trans.setIdentity();
		
		gmp_translate.setEnabled(true);
		gmp_rotate.setEnabled(true);
		gmp_resize.setEnabled(true);
		jb_start.setEnabled(false);
		jb_stop.setEnabled(true);
		
		setChanged();
		notifyObservers(new Message(M_DMPLACEMENT_START));

	}

	public void stop() {
		
		// active is cleared before the listener is removed, so a listener-changed notification
		// caused by the removal finds active false and update does not call stop again.
		if ( !active ) return;

		active = false;

		v2d.removeInteractionListener(ml);
		
		shutdown();

		// The stored transform becomes trans times the old transform, so this session's placement
		// is applied after whatever placement the surface already carried.
		Matrix4d samdtrans = new Matrix4d(trans);
		samdtrans.mul( samd.transform);
		samd.transform = samdtrans;
		
		// transform the vertices in the dms
		CoordinateConverter cc = CoordinateConverter.get_converter( MasterControl.get_is() );
		
		// Vertices are kept in world coordinates while trans works in grid coordinates, so each
		// one is converted to grid, transformed and converted back.
		for( LinkedTriaSurface.LinkedVert lv : dms._vlist ) {
			Point3d p = cc.world_to_grid_p3d(lv._p);
			trans.transform(p);
			lv.set_point( cc.grid_to_world_p3d(p) );
		}
		
		setChanged();
		notifyObservers( new Message( M_DMPLACEMENT_END ));
		
		gmp_translate.setEnabled(false);
		gmp_rotate.setEnabled(false);
		gmp_resize.setEnabled(false);
		
		v2d.get_model().deleteObserver(this, "PlacementController() v2dmodel" );
		seg.deleteObserver(this, "PlacementController() segment" );
		
		SurfaceStorage.getInstance().transformedSurface(samd);
		
		jb_start.setEnabled(true);
		jb_stop.setEnabled(false);

	}
	
	/**
	 * Builds the panel once and returns the cached instance afterwards. Larger/smaller call resize
	 * with 1/0, clockwise/counterclockwise call rotate with 1/0, and each arrow calls translate
	 * with its direction.
	 */
	public GMPanel getGUI() {

		if ( gui != null ) return gui;

		jb_start = new JButton("Start");
		jb_start.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				start();
			}		
		});

		jb_stop = new JButton("Stop");
		jb_stop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stop();
			}		
		});

		gmp_startstop = new GMPanel();
		gmp_startstop.add( "jb_start", jb_start );
		gmp_startstop.add( "jb_stop", jb_stop );
		gmp_startstop.set_layout( "<table><tr><td>::jb_start::</td><td>::jb_stop::</td></tr></table>" );


		// Step size in whole voxels per arrow click; translate falls back to 1 if the text is not
		// an integer.
		jtf_stepsize = new JTextField( 2 );
		jtf_stepsize.setText( "1" );
		
		gmp_translate = new GMPanel();

		gmp_translate.add("jtf_stepsize", jtf_stepsize );
		gmp_translate.add("jb_down", getTranslateButton(Direction.DOWN) );
		gmp_translate.add("jb_downleft", getTranslateButton(Direction.DOWNLEFT) );
		gmp_translate.add("jb_downright", getTranslateButton(Direction.DOWNRIGHT) );
		gmp_translate.add("jb_up", getTranslateButton(Direction.UP) );
		gmp_translate.add("jb_upleft", getTranslateButton(Direction.UPLEFT) );
		gmp_translate.add("jb_upright", getTranslateButton(Direction.UPRIGHT) );
		gmp_translate.add("jb_left", getTranslateButton(Direction.LEFT) );
		gmp_translate.add("jb_right", getTranslateButton(Direction.RIGHT) );

		gmp_translate.set_layout("<table margin='0'>" +
		"<tr margin='0'><td width='48%'></td>" +
			"<td>::jb_upleft::</td>" +
			"<td>::jb_up::</td>" +
			"<td>::jb_upright::</td>" +
			"<td width='49%'></td></tr>" +
		"<tr><td width='48%'></td>" +
			"<td>::jb_left::</td>" +
			"<td></td>" +
			"<td>::jb_right::</td>" +
			"<td width='49%'></td></tr>" +
		"<tr><td width='48%'></td>" +
			"<td>::jb_downleft::</td>" +
			"<td>::jb_down::</td>" +
			"<td>::jb_downright::</td>" +
			"<td width='49%'></td></tr>" +
		"<tr><td width='48%'></td>" +
			"<td colspan='2' align='left'>step size: </td>" +
			"<td align='center'>::jtf_stepsize::</td>" +
			"<td width='49%'></td></tr>" +
		"</table>");
		gmp_translate.setBorder( BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Translate", TitledBorder.CENTER, TitledBorder.TOP)   );

		JButton jb_larger = new JButton( new ImageIcon("resources/gfx/arrow_resize_larger.png") );
		jb_larger.setText(null);
		jb_larger.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resize(1);
			}
		});

		JButton jb_smaller = new JButton( new ImageIcon("resources/gfx/arrow_resize_smaller.png") );
		jb_smaller.setText(null);
		jb_smaller.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resize(0);
			}
		});
		
		// Percentage by which one resize click grows or shrinks the surface.
		jtf_resize = new JTextField( 3 );
		jtf_resize.setText( "10.0" );
		
		gmp_resize = new GMPanel();
		gmp_resize.add("jb_larger", jb_larger);
		gmp_resize.add("jb_smaller", jb_smaller);
		gmp_resize.add("jtf_resize", jtf_resize);
		
		gmp_resize.set_layout( "<table>" +
		"  <tr>" +
		"    <td>::jb_smaller::</td>" +
		"    <td>::jb_larger::</td>" +
		"  </tr>" +
		"<tr>" +
		"    <td>percent:</td>" +
		"    <td>::jtf_resize::</td>" +
		"  </tr>" +
		"</table>" );
		
		gmp_resize.setBorder( BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Resize", TitledBorder.CENTER, TitledBorder.TOP)   );


		JButton jb_clockwise = new JButton( new ImageIcon("resources/gfx/arrow_rotate_clockwise.png") );
		jb_clockwise.setText(null);
		jb_clockwise.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				rotate(1);
			}
		});

		JButton jb_counterclockwise = new JButton( new ImageIcon("resources/gfx/arrow_rotate_counterclockwise.png") );
		jb_counterclockwise.setText(null);
		jb_counterclockwise.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				rotate(0);
			}
		});
		
		// Angle in degrees for one rotate click.
		jtf_angle = new JTextField( 3 );
		jtf_angle.setText( "10.0" );
		
		gmp_rotate = new GMPanel();
		gmp_rotate.add("jtf_angle", jtf_angle);
		gmp_rotate.add("jb_clockwise", jb_clockwise);
		gmp_rotate.add("jb_counterclockwise", jb_counterclockwise);
		gmp_rotate.set_layout( "<table>" +
		"  <tr>" +
		"    <td>::jb_counterclockwise::</td>" +
		"    <td>::jb_clockwise::</td>" +
		"  </tr>" +
		"<tr>" +
		"    <td>angle:</td>" +
		"    <td>::jtf_angle::</td>" +
		"  </tr>" +
		"</table>");
		gmp_rotate.setBorder( BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Rotate", TitledBorder.CENTER, TitledBorder.TOP)   );


		gui = new GMPanel();
		gui.add("gmp_startstop", this.gmp_startstop );
		gui.add("gmp_translate", gmp_translate);
		gui.add("gmp_rotate", gmp_rotate);
		gui.add("gmp_resize", gmp_resize);
		gui.set_layout( "<table width='100%'>" +
		                      "  <tr>" +
			                      "    <td fill='both'>::gmp_translate::</td>" +
			                      "    <td fill='both'>::gmp_rotate::</td>" +
			                      "    <td fill='both'>::gmp_resize::</td>" +
		                      "  </tr>" +
		                      "<tr>" +
			                      "    <td colspan='3' anchor='center'>::gmp_startstop::</td>" +
			                      "  </tr>" +
		                      "</table>" );
	
		// Until start runs, only the Start button is usable; the transform panels and Stop stay
		// disabled.
		this.gmp_translate.setEnabled(false);
		this.gmp_rotate.setEnabled(false);
		this.gmp_resize.setEnabled(false);
		this.jb_stop.setEnabled(false);
		this.jb_start.setEnabled(true);
		
		return gui;

	}

	/**
	 * Reacts to two sources: listener changes on the viewport model switch the session on or end
	 * it, and translation reports from the preview segment are added to trans.
	 */
	@Override
	public void update(YObservable sender, Message m) {
		
		if (sender == v2d.get_model() ) {

			if ( m._type == Viewport2dModel.M_V2D_INTERACTIONLISTENER_CHANGED) {

				if ( m._obj == ml ) {

					active = true;

				} else {

					// if we where active before - something happened under our feet
					// so, we need to properly shut down the operation
					if ( active ) stop();

				}
			}
			
		} else if (sender==seg && m._type == Segment.M_SEG_CHANGED && m._obj != null) {
			
			// if the segment moves, we have to keep track of that
			SegChangeInfo sci = (SegChangeInfo) m._obj;
			
			// Only translations are tracked; _data holds integer voxel offsets for x, y and z.
			if ( sci._change_type == SegChangeInfo.TRANSLATION ) {				
				
				int[] translation = (int[]) sci._data;
				
				// apply the translation noted by the change info to the placement transform
				Matrix4d translation_matrix = new Matrix4d();
				translation_matrix.setIdentity();
				translation_matrix.setTranslation( new Vector3d( translation[0], translation[1], translation[2] ) );
				// Pre-multiplying applies the shift after the existing placement. For example,
				// from identity, a translation of (2, 0, -1) leaves trans with translation column
				// (2, 0, -1).
				trans.mul( translation_matrix, trans );
			
			}
		}
	}

	
	/**
	 * Removes both previews and clears active; it is called by stop only after the interaction
	 * listener has already been removed.
	 */
	private void shutdown() {
		active = false;
		MasterControl.get_v2d().del_renderer(renderer2d);
		MasterControl.get_v3d().rem_renderer(renderer3d);
	}
	

	/**
	 * Reads the percentage from the text field. If the text does not parse, the field is reset to
	 * 10.0 and 10 is used, because factor keeps its default when parsing throws.
	 */
	public void resize( int dir ) {
		
		double factor = 10.0;

		// nothing selected
		if ( seg == null ) return;

		if ( jtf_resize != null ) {

			try { 

				factor = Double.parseDouble( jtf_resize.getText() );

			} catch ( NumberFormatException e ) {

				jtf_resize.setText( Double.toString( 10.0 ) );

			}

		}

		resize(dir, factor);
	
	}
	
	/**
	 * Turns a percentage into a uniform scale about the surface's current centroid. For example,
	 * factor 10 gives 1.1 for dir 1 and 0.9 for dir 0.
	 */
	public void resize( int dir, double factor ) {
		
		ImageStack is = MasterControl.get_is();
		
		double scale_factor = 100.0;
		
		if ( dir == 0 ) {
			
			scale_factor-=factor;
			
		} else {
			
			scale_factor+=factor;
			
		}
		
		scale_factor *= 0.01;

		// Shrinking by 100 percent or more would give a zero or negative scale, so the call
		// returns without changing anything.
		if ( scale_factor <= 0.0 ) return;

		Matrix4d scale = new Matrix4d();
		scale.setIdentity();
		scale.setScale(scale_factor);

		Matrix4d inv_scale = new Matrix4d();
		inv_scale.setIdentity();
		inv_scale.setScale(1.0/scale_factor);
		
		// com is the grid-space centroid under the current trans, so the surface grows or shrinks
		// around where it currently sits.
		Vector3d com = new Vector3d( this.CenterOfMassOfVertices() );
		Vector3d negcom = new Vector3d( com );
		negcom.scale(-1.0);

		Matrix4d andback = new Matrix4d();
		andback.setIdentity();
		andback.setTranslation( com );

		Matrix4d move_com_to_origin = new Matrix4d();
		move_com_to_origin.setIdentity();
		move_com_to_origin.setTranslation( negcom );

		Matrix4d grid_to_world = new Matrix4d();
		grid_to_world.setIdentity();
		grid_to_world.setM00( is.get_x_spacing() );
		grid_to_world.setM11( is.get_y_spacing() );
		grid_to_world.setM22( is.get_z_spacing() );

		Matrix4d world_to_grid = new Matrix4d();
		world_to_grid.setIdentity();
		world_to_grid.setM00( 1.0 / is.get_x_spacing() );
		world_to_grid.setM11( 1.0 / is.get_y_spacing() );
		world_to_grid.setM22( 1.0 / is.get_z_spacing() );

		// A point is multiplied from the right, so it is moved so the centroid is at the origin,
		// converted to world units, scaled, converted back to grid units and moved back. With a
		// uniform scale the two spacing conversions cancel.
		Matrix4d combined = new Matrix4d();
		combined.setIdentity();
		Matrix4d inv_combined = new Matrix4d();
		inv_combined.setIdentity();

		combined.mul( andback );
		combined.mul( world_to_grid );
		combined.mul( scale );
		combined.mul( grid_to_world );
		combined.mul( move_com_to_origin );
		

		// Built from the same centroid and the reciprocal scale, so it undoes combined. For
		// example, 1/1.1 undoes 1.1.
		inv_combined.mul( andback );
		inv_combined.mul( world_to_grid );
		inv_combined.mul( inv_scale );
		inv_combined.mul( grid_to_world );
		inv_combined.mul( move_com_to_origin );
		
		// Pre-multiplying applies the scale after everything already in trans.
		trans.mul( combined, trans );

		// If the scaled bounding box leaves the volume, the step is reverted and neither preview
		// is touched.
		if ( !still_inside() ) {
			trans.mul( inv_combined, trans );
			return;
		}
		
		// revoxelize
		seg.get_bc().clear();
		// The bit cube is cleared first so that voxels from the old placement do not remain.
		voxelize( seg.get_bc() );

		// transform the preview in the 3d view
		renderer3d.apply_transform( combined );

		// The 3D preview receives only this step's matrix, while the segment is refreshed from the
		// full trans.
		seg.new_data(true);
	
	}
	

	/**
	 * Same pattern as resize: reads degrees from the text field, resets it to 10.0 and uses 10 on
	 * unparsable text, and returns early with no session.
	 */
	public void rotate( int dir ) {
		
		double angle = 10.0;
		
		// nothing selected
		if ( seg == null ) return;


		if ( jtf_angle != null ) {

			try { 

				angle = Double.parseDouble( jtf_angle.getText() );

			} catch ( NumberFormatException e ) {

				jtf_angle.setText( Double.toString( 10.0 ) );

			}

		}

		rotate(dir, angle);
		
	}

	/**
	 * dir 0 negates the angle before converting to radians. For example, 10 degrees with dir 0
	 * becomes -10, then about -0.1745 rad.
	 */
	public void rotate( int dir, double angle ) {
		
		// nothing selected
		if ( seg == null ) return;
		
		ImageStack is = MasterControl.get_is();

		if ( dir == 0 ) angle = -1.0 * angle;
		
		// degree to radian
		angle *= Math.PI;
		angle /= 180;


		
		// The rotation axis depends on the viewport's view mode: Z for VIEWMODE_T, X for
		// VIEWMODE_S, and Y for every other mode.
		Matrix4d rot,inv;

		// make the transformation relative to the current viewplane
		if ( MasterControl.get_v2d().get_model().get_view_mode() == Viewport2d.VIEWMODE_T ) {

			rot = new Matrix4d();
			rot.setIdentity();
			rot.rotZ( angle );

			inv = new Matrix4d();
			inv.setIdentity();
			inv.rotZ( -1.0 * angle );

		} else if ( MasterControl.get_v2d().get_model().get_view_mode() == Viewport2d.VIEWMODE_S ) {

			rot = new Matrix4d();
			rot.setIdentity();
			rot.rotX( angle );

			inv = new Matrix4d();
			inv.setIdentity();
			inv.rotX( -1.0 * angle );

		} else {

			rot = new Matrix4d();
			rot.setIdentity();
			rot.rotY( angle );

			inv = new Matrix4d();
			inv.setIdentity();
			inv.rotY( -1.0 * angle );

		}
		

		// transform to grid space, rotate, transform back
		Matrix4d rotf = new Matrix4d();
		rotf.setIdentity();
		Matrix4d invf = new Matrix4d();
		invf.setIdentity();

		Matrix4d grid_to_world = new Matrix4d();
		grid_to_world.setIdentity();
		grid_to_world.setM00( is.get_x_spacing() );
		grid_to_world.setM11( is.get_y_spacing() );
		grid_to_world.setM22( is.get_z_spacing() );

		Matrix4d world_to_grid = new Matrix4d();
		world_to_grid.setIdentity();
		world_to_grid.setM00( 1.0 / is.get_x_spacing() );
		world_to_grid.setM11( 1.0 / is.get_y_spacing() );
		world_to_grid.setM22( 1.0 / is.get_z_spacing() );


		Vector3d com = new Vector3d( this.CenterOfMassOfVertices() );
		Vector3d negcom = new Vector3d( com );
		negcom.scale(-1.0);

		Matrix4d andback = new Matrix4d();
		andback.setIdentity();
		andback.setTranslation( com );

		Matrix4d move_com_to_origin = new Matrix4d();
		move_com_to_origin.setIdentity();
		move_com_to_origin.setTranslation( negcom );


		// The rotation is done in world units between the centroid shifts. With unequal voxel
		// spacing, such as (1, 1, 3), rotating directly in grid units would shear the shape.
		rotf.mul( andback );
		rotf.mul( world_to_grid );
		rotf.mul( rot );
		rotf.mul( grid_to_world );
		rotf.mul( move_com_to_origin );

		invf.mul( andback );
		invf.mul( world_to_grid );
		invf.mul( inv );
		invf.mul( grid_to_world );
		invf.mul( move_com_to_origin );
		

		
		// combine transform with global transform

		trans.mul( rotf, trans );

		// A rotation that would push the bounding box outside the volume is undone with invf,
		// leaving the previews as they were.
		if ( !still_inside() ) {
			trans.mul( invf, trans );
			return;
		}
		
		// revoxelize
		seg.get_bc().clear();
		voxelize( seg.get_bc() );

		// transform the preview in the 3d view
		renderer3d.apply_transform( rotf );

		// The 3D preview gets the incremental rotf, and the segment is refreshed from the new
		// voxelization.
		seg.new_data(true);
		
	}

	
	/**
	 * Parses the step size as an integer. On failure the field is reset to 1 and a step of 1 is
	 * used.
	 */
	public void translate( Direction dir ) {

		int stepsize = 1;
		
		// nothing selected
		if ( seg == null ) return;


		if ( jtf_stepsize != null ) {

			try { 

				stepsize = Integer.parseInt( jtf_stepsize.getText() );

			} catch ( NumberFormatException e ) {

				jtf_stepsize.setText( Integer.toString( 1 ) );

			}

		}

		translate(dir, stepsize);		
	}

	/**
	 * trans is not touched here. seg.translate moves the preview, and trans changes only when the
	 * segment's TRANSLATION report reaches update. In VIEWMODE_T, DOWN is +y and LEFT is -x. In
	 * VIEWMODE_F, DOWN is +z and LEFT is -x. In VIEWMODE_S, DOWN is +z and LEFT is -y. Any other
	 * mode moves nothing.
	 */
	public void translate( Direction dir, int stepsize ) {

		// nothing selected
		if ( seg == null ) return;
		
		if ( MasterControl.get_v2d().get_model().get_view_mode() == Viewport2d.VIEWMODE_T ) {

			// xy

			switch(dir){
			case DOWN: this.seg.translate(0, 1 * stepsize, 0);break;
			case LEFT: this.seg.translate(-1 * stepsize, 0, 0);break;
			case UP:   this.seg.translate(0, -1 * stepsize, 0);break;
			case RIGHT:this.seg.translate(1 * stepsize, 0, 0);break;
			case DOWNLEFT:this.seg.translate(-1 * stepsize, 1 * stepsize, 0);break;
			case DOWNRIGHT:this.seg.translate(1 * stepsize, 1 * stepsize, 0);break;
			case UPLEFT:this.seg.translate(-1 * stepsize, -1 * stepsize, 0);break;
			case UPRIGHT:this.seg.translate(1 * stepsize, -1 * stepsize, 0);break;
			}

		} else if ( MasterControl.get_v2d().get_model().get_view_mode() == Viewport2d.VIEWMODE_F ) {

			// xz

			switch(dir){
			case DOWN: this.seg.translate(0, 0, 1 * stepsize);break;
			case LEFT: this.seg.translate(-1 * stepsize, 0, 0);break;
			case UP:   this.seg.translate(0, 0, -1 * stepsize);break;
			case RIGHT:this.seg.translate(1 * stepsize, 0, 0);break;
			case DOWNLEFT:this.seg.translate(-1 * stepsize, 0, 1 * stepsize);break;
			case DOWNRIGHT:this.seg.translate(1 * stepsize, 0, 1 * stepsize);break;
			case UPLEFT:this.seg.translate(-1 * stepsize, 0, -1 * stepsize);break;
			case UPRIGHT:this.seg.translate(1 * stepsize, 0, -1 * stepsize);break;
			}

		} else if ( MasterControl.get_v2d().get_model().get_view_mode() == Viewport2d.VIEWMODE_S ) {

			// yz

			switch(dir){
			case DOWN: this.seg.translate(0, 0, 1 * stepsize);break;
			case LEFT: this.seg.translate(0, -1 * stepsize, 0);break;
			case UP:   this.seg.translate(0, 0, -1 * stepsize);break;
			case RIGHT:this.seg.translate(0, 1 * stepsize, 0);break;
			case DOWNLEFT:this.seg.translate(0, -1 * stepsize, 1 * stepsize);break;
			case DOWNRIGHT:this.seg.translate(0, 1 * stepsize, 1 * stepsize);break;
			case UPLEFT:this.seg.translate(0, -1 * stepsize, -1 * stepsize);break;
			case UPRIGHT:this.seg.translate(0, 1 * stepsize, -1 * stepsize);break;
			}

		}

	}

	
	/**
	 * Builds a 25x25 icon-only button that calls translate for its direction. dir is final so the
	 * anonymous listener can capture it.
	 */
	private JButton getTranslateButton( final Direction dir ) {

		Icon i;

		switch ( dir ) {

			case DOWN : i = new ImageIcon("resources/gfx/arrow_down.png"); break;
			case LEFT : i = new ImageIcon("resources/gfx/arrow_left.png"); break;
			case UP: i = new ImageIcon("resources/gfx/arrow_up.png"); break;
			case RIGHT: i = new ImageIcon("resources/gfx/arrow_right.png"); break;
			case DOWNLEFT: i = new ImageIcon("resources/gfx/arrow_downleft.png"); break;
			case DOWNRIGHT: i = new ImageIcon("resources/gfx/arrow_downright.png"); break;
			case UPLEFT: i = new ImageIcon("resources/gfx/arrow_upleft.png"); break;
			case UPRIGHT: i = new ImageIcon("resources/gfx/arrow_upright.png"); break;
			// Every constant already has a case; this branch keeps i definitely assigned as Java
			// requires.
			default: i = new ImageIcon("resources/gfx/arrow_down.png"); break;

		}
			
		JButton ret = new JButton( i );
		
		ret.setText(null);
		ret.setPreferredSize( new Dimension(25,25) );
		
		ret.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				translate( dir );
			}
		});
		
		return ret;

	}

	
	/**
	 * Rasterizes every surface triangle, after the world-to-grid conversion and trans, into an
	 * ExtendedBitcube wrapper. It then flood-fills from the transformed vertex centroid and copies
	 * the result into bc. Both callers clear bc first.
	 */
	private void voxelize( BitCube bc ) {

		CoordinateConverter cc_conv = CoordinateConverter.get_converter(MasterControl.get_is());
		ExtendedBitcube ebc = new ExtendedBitcube(bc);

		for( LinkedTriaSurface.LinkedTria lt : dms._flist) {

			Point3d p1 = cc_conv.world_to_grid_p3d(lt._a._p);
			Point3d p2 = cc_conv.world_to_grid_p3d(lt._b._p);
			Point3d p3 = cc_conv.world_to_grid_p3d(lt._c._p);

			trans.transform(p1);
			trans.transform(p2);
			trans.transform(p3);

			ebc.setTria(p1, p2, p3, true);
		}

		ebc.floodFill( new Point3f(this.CenterOfMassOfVertices()) );
		
		bc.copy_data_from(ebc);

	}

	
	/**
	 * Returns {min, max} of all vertex positions in grid coordinates under the current trans.
	 * still_inside compares these against the volume dimensions.
	 */
	Vector3d[] bounding_box() {

		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());

		Vector3d min = new Vector3d( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE );
		Vector3d max = new Vector3d( Double.MIN_VALUE, Double.MIN_VALUE, Double.MIN_VALUE );

		for( LinkedTriaSurface.LinkedVert lv : dms._vlist ) {

				Point3d p = cc.world_to_grid_p3d(lv._p);
				trans.transform(p);

				if ( p.x < min.x ) min.x = p.x;
				if ( p.y < min.y ) min.y = p.y;
				if ( p.z < min.z ) min.z = p.z;
				if ( p.x > max.x ) max.x = p.x;
				if ( p.y > max.y ) max.y = p.y;
				if ( p.z > max.z ) max.z = p.z;

		}

		return new Vector3d[] {min, max};

	}

	
	/**
	 * The test is strict on both ends. For example, with dim_x 256, max.x 255.5 passes, but 256.0
	 * fails, and min.x 0.0 fails.
	 */
	private boolean still_inside() {

		ImageStack is = MasterControl.get_is();

		Vector3d minmax[] = this.bounding_box();
		Vector3d min = minmax[0];
		Vector3d max = minmax[1];

		if ( min.x > 0.0
			&& min.y > 0.0
			&& min.z > 0.0
			&& max.x < is.get_dim_x()
			&& max.y < is.get_dim_y()
			&& max.z < is.get_dim_z() ) {

			return true;

		} 


		return false;
	}
	
	
	/**
	 * Average of all vertex positions in grid space after trans. It gives the pivot for rotate and
	 * resize and the flood-fill seed for voxelize.
	 */
	private Point3d CenterOfMassOfVertices() {

		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());

		Point3d center = new Point3d();

		for( LinkedTriaSurface.LinkedVert lv : dms._vlist ) {

				Point3d p = cc.world_to_grid_p3d(lv._p);
				trans.transform(p);
				center.add(p);

		}

		// With an empty vertex list the scale factor is 1/0, and every coordinate becomes NaN.
		center.scale( 1.0 / dms._vlist.size() );

		return center;

	}

	/**
	 * The eight screen-relative steps; translate maps each to voxel axes according to the view
	 * mode.
	 */
	public static enum Direction {
		DOWN, LEFT, UP, RIGHT, DOWNLEFT, DOWNRIGHT, UPLEFT, UPRIGHT
	}

}
