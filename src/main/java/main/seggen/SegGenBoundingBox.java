/*
 * Provides the Swing panel that edits an axis-aligned bounding box limiting a segment's
 * generation, as a min corner plus size in voxel indices for each axis. Spinner edits go through
 * update_box into _seg_gen_bb, while box changes reported by update() flow back to the spinners
 * through update_from_box. Three buttons fill the spinners from the mean of the seeds, from the
 * extent of the seeds, or from the slice shown in the 2D view. The settings options switch use and
 * display of the box, and show_bb mirrors the display option onto the 2D and 3D box renderers.
 * Spinner maxima are refreshed after each edit, so that position plus size stays within the last
 * voxel index of each axis.
 */
package main.seggen;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.view2d.Viewport2d;
import main.view3d.Viewport3d;

import misc.AxisAlignedBoundingBox;
import misc.Voxel;
import misc.grid.BitCube;
import misc.helper.MeasuringTools;
import misc.messages.YObservable;

import renderer.BBoxRenderer2d;
import renderer.BBoxRenderer3d;

import settings.JBoolOptionCheckbox;
import settings.Settings;
import settings.SettingsOwner;

public class SegGenBoundingBox extends SegGen implements SettingsOwner {

  /**
   * Each register_bool_opt call returns the key string used later with Settings.get_bool_option
   * and set_bool_option, and that key is compared by identity in settings_changed.
   */
  public static final String    OPT_USE_BB                = Settings.register_bool_opt( SegGenBoundingBox.class, "Use Bounding Box", "Use Segmentation Bounding Box", false );
  public static final String    OPT_SHOW_BB               = Settings.register_bool_opt( SegGenBoundingBox.class, "Show Bounding Box", "Show Segmentation Bounding Box", false );
  public static final String    OPT_RESIZE_FROMCENTER     = Settings.register_bool_opt( SegGenBoundingBox.class, "Resize BB from center", "Resize BB from center", false );


  /**
   * Spinners for the box's minimum corner; together with the size spinners they are null until
   * create_gui runs.
   */
  private JSpinner              _js_box_pos_x, _js_box_pos_y, _js_box_pos_z;
  /**
   * Labels showing the position spinners converted to lengths through the image spacing.
   */
  private JLabel                _jl_box_pos_x_mm, _jl_box_pos_y_mm, _jl_box_pos_z_mm;
  /**
   * Spinners for the box size per axis, stored as max minus min, so a size of 0 gives a box one
   * voxel thick.
   */
  private JSpinner              _js_box_dim_x, _js_box_dim_y, _js_box_dim_z;
  private JLabel                _jl_box_dim_x_mm, _jl_box_dim_y_mm, _jl_box_dim_z_mm;
  private JBoolOptionCheckbox   _jboc_use_box, _jboc_show_box, _jboc_resize_from_center_box;
  private JButton               _jb_use_seeds, _jb_use_current_slice, _jb_center_to_seed;

  /**
   * Models behind the spinners; update_box, update_from_box and the buttons read and write these
   * rather than the spinners, and all share one change listener.
   */
  private SpinnerNumberModel    _sm_box_pos_x, _sm_box_pos_y, _sm_box_pos_z;
  private SpinnerNumberModel    _sm_box_dim_x, _sm_box_dim_y, _sm_box_dim_z;


  // constructor
  public SegGenBoundingBox( Segment seg ) {
    // The base constructor must run first so that _seg and _seg_gen_bb are available to
    // init_values.
    super( seg );
    // Called before any GUI exists, so only the box is reset here and the spinner maxima are
    // skipped.
    init_values();
  }


  /**
   * Default Bounding Box values
   */
  private final void init_values() {
    // Uses the segment's bit cube dimensions, while update_box uses the image stack's dimensions.
    BitCube bc = _seg.get_bc();
    // Maxima are inclusive indices, so a cube 256 wide gives an x range of 0 to 255.
    int dim_x = bc.get_dim_x() - 1;
    int dim_y = bc.get_dim_y() - 1;
    int dim_z = bc.get_dim_z() - 1;
    _seg_gen_bb.set_box( 0, 0, 0,
                         dim_x, dim_y, dim_z );
    // Spinner models do not exist before create_gui, so their limits can only be set once the GUI
    // has been built.
    if( gui_created() ) {
      _sm_box_pos_x.setMaximum( dim_x );
      _sm_box_pos_y.setMaximum( dim_y );
      _sm_box_pos_z.setMaximum( dim_z );
      _sm_box_dim_x.setMaximum( dim_x );
      _sm_box_dim_y.setMaximum( dim_y );
      _sm_box_dim_z.setMaximum( dim_z );
    }
  }



  /**
   * Copies the show option onto the visibility option of the bounding box renderer in both
   * viewports, so the two views always agree.
   */
  private void show_bb() {
    Viewport2d v2d = MasterControl.get_v2d();
    Viewport3d v3d = MasterControl.get_v3d();
    if( Settings.get_bool_option( SegGenBoundingBox.class, OPT_SHOW_BB ) ) {
      Settings.set_bool_option( v3d.get_seg_bbox_renderer(), BBoxRenderer3d.OPT_VISIBLE, true );
      Settings.set_bool_option( v2d.get_seg_bbox_renderer(), BBoxRenderer2d.OPT_VISIBLE, true );
    }
    else {
      Settings.set_bool_option( v3d.get_seg_bbox_renderer(), BBoxRenderer3d.OPT_VISIBLE, false );
      Settings.set_bool_option( v2d.get_seg_bbox_renderer(), BBoxRenderer2d.OPT_VISIBLE, false );
    }
  }


  /**
   * Applies the spinner values to the bounding box and updates
   * the spinner limits and the length labels.
   */
  private void update_box() {
    // Reads all six spinners and then caps each position by the current size and each size by the
    // current position. For example, with 512 voxels in x (dim_x 511) and a size of 100 the x
    // position is capped at 411; with a position of 50 the size is capped at 461.
    ImageStack is = MasterControl.get_is();
    int dim_x = is.get_dim_x() - 1;
    int dim_y = is.get_dim_y() - 1;
    int dim_z = is.get_dim_z() - 1;
    int box_pos_x = _sm_box_pos_x.getNumber().intValue();
    int box_pos_y = _sm_box_pos_y.getNumber().intValue();
    int box_pos_z = _sm_box_pos_z.getNumber().intValue();
    int box_dim_x = _sm_box_dim_x.getNumber().intValue();
    int box_dim_y = _sm_box_dim_y.getNumber().intValue();
    int box_dim_z = _sm_box_dim_z.getNumber().intValue();
    // New maxima only limit later edits; the values just read are applied to the box unchanged.
    _sm_box_pos_x.setMaximum( dim_x - box_dim_x );
    _sm_box_pos_y.setMaximum( dim_y - box_dim_y );
    _sm_box_pos_z.setMaximum( dim_z - box_dim_z );
    _sm_box_dim_x.setMaximum( dim_x - box_pos_x );
    _sm_box_dim_y.setMaximum( dim_y - box_pos_y );
    _sm_box_dim_z.setMaximum( dim_z - box_pos_z );
    // Lengths are the index times the voxel spacing, e.g. position 50 with spacing 0.5 gives 25.0
    // before formatting.
    _jl_box_pos_x_mm.setText( MeasuringTools.get_length_string( box_pos_x * is.get_x_spacing() ) );
    _jl_box_pos_y_mm.setText( MeasuringTools.get_length_string( box_pos_y * is.get_y_spacing() ) );
    _jl_box_pos_z_mm.setText( MeasuringTools.get_length_string( box_pos_z * is.get_z_spacing() ) );
    _jl_box_dim_x_mm.setText( MeasuringTools.get_length_string( box_dim_x * is.get_x_spacing() ) );
    _jl_box_dim_y_mm.setText( MeasuringTools.get_length_string( box_dim_y * is.get_y_spacing() ) );
    _jl_box_dim_z_mm.setText( MeasuringTools.get_length_string( box_dim_z * is.get_z_spacing() ) );

    // Max corner is min plus size, so both corners are inclusive indices.
    _seg_gen_bb.set_box( box_pos_x, box_pos_y, box_pos_z,
                         box_pos_x + box_dim_x, box_pos_y + box_dim_y, box_pos_z + box_dim_z );
	}


  /**
   * Updates the spinners from the bounding box.
   */
  private void update_from_box() {
    // Spinner models exist only after create_gui and all six are made together, so one null check
    // covers them. Each setValue fires update_box, which would write the box back from partly
    // updated spinners; the box ignores those writes while it is marked as changing.
    if( _sm_box_pos_x != null ) {
      // Saves the previous flag and restores it afterwards, so a caller that had already marked
      // the box as changing keeps that state.
      boolean changing = _seg_gen_bb._is_changing;
      _seg_gen_bb.set_is_changing( true );
      _sm_box_pos_x.setValue( _seg_gen_bb.get_min_x() );
      _sm_box_pos_y.setValue( _seg_gen_bb.get_min_y() );
      _sm_box_pos_z.setValue( _seg_gen_bb.get_min_z() );
      // Sizes are derived as max minus min, mirroring how update_box rebuilds max from position
      // plus size.
      _sm_box_dim_x.setValue( _seg_gen_bb.get_max_x() - _seg_gen_bb.get_min_x() );
      _sm_box_dim_y.setValue( _seg_gen_bb.get_max_y() - _seg_gen_bb.get_min_y() );
      _sm_box_dim_z.setValue( _seg_gen_bb.get_max_z() - _seg_gen_bb.get_min_z() );
      _seg_gen_bb.set_is_changing( changing );
    }
  }


  /**
   * Moves the box so that its centre lies on the mean of the seeds, keeping its size and staying
   * inside the volume. Without seeds the box is left unchanged.
   */
  void center_to_seed() {
    // Sums the seed coordinates per axis, rounds each mean and subtracts half the current size to
    // get the new minimum. Example: seeds at x 10 and 21 give a sum of 31, a mean of 15.5 rounded
    // to 16, and with size 10 a minimum of 11 and a maximum of 21.
    ImageStack is = MasterControl.get_is();
    LinkedList< Voxel > seeds = is.get_seeds();
    // Returning on an empty list also prevents the division by seeds.size() further down.
    if( seeds.isEmpty() ) return;
    int[] center = new int[3];
    for( Voxel v : seeds ) {
      center[0] += v._x;
      center[1] += v._y;
      center[2] += v._z;
    }
    int[] dim = { is.get_dim_x(), is.get_dim_y(), is.get_dim_z() };
    int[] min = new int[3];
    int[] max = new int[3];
    for( int i = 0; i < 3; i++ ) {
      int size = _seg_gen_bb.get_max()[i] - _seg_gen_bb.get_min()[i];
      min[i] = Math.round( (float)center[i] / seeds.size() ) - size / 2;
      // Clamps the minimum to the range 0 to dim - 1 - size so the box keeps its size inside the
      // volume; if size exceeds dim - 1 the upper bound is negative and the minimum becomes 0.
      min[i] = Math.max( 0, Math.min( min[i], dim[i] - 1 - size ) );
      max[i] = min[i] + size;
    }
    // Writes the box directly instead of going through the spinners; they are refreshed when the
    // box reports M_BB_CHANGED to update().
    _seg_gen_bb.set_box( min[0], min[1], min[2], max[0], max[1], max[2] );
  }


  /**
   * Resets the values when an image stack is loaded or resized and
   * updates the GUI when a bounding box changed.
   *
   * @param o the observable that triggered this update
   * @param m the message. May contain more information
   */
  public final void update( YObservable o, Message m ) {
    // Base class handling runs before this class reacts to the message.
    super.update(o, m);
    if( m._type == ImageStack.M_LOADING_END ||
        m._type == ImageStack.M_RESIZE_END ) {
      // A newly loaded or resized stack resets the box to cover the whole volume.
      init_values();
    }
    else if( m._type == AxisAlignedBoundingBox.M_BB_CHANGED ) {
      // Box changes from any source, including center_to_seed, are mirrored into the spinners
      // here.
      update_from_box();
    }
  }


  /**
   * @return name
   */
  public String get_name() {
    return "SegGen Bounding Box";
  }


  /**
   * Only reacts to options registered on this class; opt_name is compared with == against the key
   * constants, so only the exact String instances returned at registration match.
   */
  public void settings_changed( Object obj, String opt_name, Object opt ) {
    if( obj == SegGenBoundingBox.class ) {
      if( opt_name == OPT_USE_BB ) {
        use_bb( Settings.get_bool_option( SegGenBoundingBox.class, OPT_USE_BB ) );
      }
      else if( opt_name == OPT_SHOW_BB) {
        show_bb();
      }
    }
  }


  public void create_gui() {
    // Cube dimensions are used for the initial spinner maxima below.
    BitCube bc = _seg.get_bc();
    
    // boolean options of the bounding box
    _jboc_use_box = new JBoolOptionCheckbox( SegGenBoundingBox.class, OPT_USE_BB );
    // The use-box checkbox created on the line above is what gui_created tests, so from this point
    // on gui_created reports true.
    _jboc_show_box = new JBoolOptionCheckbox( SegGenBoundingBox.class, OPT_SHOW_BB );
    _jboc_resize_from_center_box = new JBoolOptionCheckbox( SegGenBoundingBox.class, OPT_RESIZE_FROMCENTER );
    
    _jb_center_to_seed = new JButton("Center to Seed");
    _jb_center_to_seed.setToolTipText("Centers selected bounding box at seed");
    // The button moves the box but does not resize it; see center_to_seed.
    _jb_center_to_seed.addActionListener( new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        center_to_seed();
      }
    
    });
    
    
    _jb_use_seeds = new JButton("Use Seed Dimenions");
    _jb_use_seeds.setToolTipText("Use the seeds to define SegGen Bounding Box");
    // Fits the box to the seeds: finds the per-axis minimum and maximum over all seeds, then
    // writes position as the minimum and size as max minus min. A single seed gives a size of 0 on
    // every axis.
    _jb_use_seeds.addActionListener( new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        ImageStack is = MasterControl.get_is();
        LinkedList< Voxel > seeds = is.get_seeds();
        if( seeds.isEmpty() ) return;
        Iterator< Voxel > si = seeds.iterator();
        // The first seed starts both extremes so that the loop only compares the remaining seeds.
        Voxel v = si.next();
        Voxel seed_min = new Voxel( v );
        Voxel seed_max = new Voxel( v );
        while( si.hasNext() ) {
          v = si.next();
          if( v._x < seed_min._x ) seed_min._x = v._x;
          if( v._y < seed_min._y ) seed_min._y = v._y;
          if( v._z < seed_min._z ) seed_min._z = v._z;
          if( v._x > seed_max._x ) seed_max._x = v._x;
          if( v._y > seed_max._y ) seed_max._y = v._y;
          if( v._z > seed_max._z ) seed_max._z = v._z;
        }
        // Each setValue fires update_box, so the box is rewritten after every one of these six
        // calls and reaches the seed extent after the last one.
        _sm_box_pos_x.setValue( seed_min._x );
        _sm_box_pos_y.setValue( seed_min._y );
        _sm_box_pos_z.setValue( seed_min._z );
        _sm_box_dim_x.setValue( seed_max._x - seed_min._x );
        _sm_box_dim_y.setValue( seed_max._y - seed_min._y );
        _sm_box_dim_z.setValue( seed_max._z - seed_min._z );
      }
    
    });

    
    _jb_use_current_slice = new JButton("Use View2D Slice");
    _jb_use_current_slice.setToolTipText("Use image shown in View2d");
    // Restricts the box to the slice shown in the 2D view: the axis normal to the view gets the
    // active image index as its position and size 0, and the other two axes span the whole stack.
    _jb_use_current_slice.addActionListener( new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        int active_image = MasterControl.get_v2d().get_model().get_active_image();
        ImageStack is = MasterControl.get_is();
        switch( MasterControl.get_v2d().get_model().get_view_mode() ) {
          // slice along z
          case Viewport2d.VIEWMODE_T:
            // In this mode the active image is a z index, so the box covers all of x and y on one
            // z slice.
            _sm_box_pos_x.setValue( 0 );
            _sm_box_pos_y.setValue( 0 );
            _sm_box_pos_z.setValue( active_image );
            _sm_box_dim_x.setValue( is.get_dim_x() - 1 );
            _sm_box_dim_y.setValue( is.get_dim_y() - 1);
            _sm_box_dim_z.setValue( 0 );
            break;
            
          // slice along x
          case Viewport2d.VIEWMODE_S:
            // Here the active image is an x index; the JSpinner setValue calls write to the same
            // models as the position calls.
            _sm_box_pos_x.setValue( active_image );
            _sm_box_pos_y.setValue( 0 );
            _sm_box_pos_z.setValue( 0 );
            _js_box_dim_x.setValue( 0 );
            _js_box_dim_z.setValue( is.get_dim_z() - 1 );
            _js_box_dim_y.setValue( is.get_dim_y() - 1 );
            break;

          // slice along y
          case Viewport2d.VIEWMODE_F:
            // Here the active image is a y index, giving a full x-z plane at that y.
            _sm_box_pos_x.setValue( 0 );
            _sm_box_pos_y.setValue( active_image );
            _sm_box_pos_z.setValue( 0 );
            _js_box_dim_x.setValue( is.get_dim_x() - 1  );
            _js_box_dim_z.setValue( is.get_dim_z() - 1 );
            _js_box_dim_y.setValue( 0 );
            break;

          // Other view modes leave the box unchanged.
          default:
            break;
        }
      }
    });


    int dim_x = bc.get_dim_x();
    int dim_y = bc.get_dim_y();
    int dim_z = bc.get_dim_z();
    // Starts the box over the whole cube; init_values near the end of this method sets it again
    // with inclusive maxima.
    _seg_gen_bb.set_box( 0,0,0, dim_x, dim_y, dim_z );
    
    // One listener shared by all six models, so a change to any spinner recomputes the whole box.
    ChangeListener trigger_update = new ChangeListener() {
      public void stateChanged( ChangeEvent e ) {
        update_box();
      }
    };

    // size all length labels like the widest expected text
    JLabel jl_template = new JLabel("10000.005 mm");
    // All six labels get the same fixed preferred size, so the layout does not shift when their
    // text changes.
    Dimension d = jl_template.getPreferredSize();
    _jl_box_pos_x_mm = new JLabel( "0" );
    _jl_box_pos_x_mm.setPreferredSize(new Dimension( d.width, d.height ));
    _jl_box_pos_y_mm = new JLabel( "0" );
    _jl_box_pos_y_mm.setPreferredSize(new Dimension( d.width, d.height ));
    _jl_box_pos_z_mm = new JLabel( "0" );
    _jl_box_pos_z_mm.setPreferredSize(new Dimension( d.width, d.height ));
    _jl_box_dim_x_mm = new JLabel( "0" );
    _jl_box_dim_x_mm.setPreferredSize(new Dimension( d.width, d.height ));
    _jl_box_dim_y_mm = new JLabel( "0" );
    _jl_box_dim_y_mm.setPreferredSize(new Dimension( d.width, d.height ));
    _jl_box_dim_z_mm = new JLabel( "0" );
    _jl_box_dim_z_mm.setPreferredSize(new Dimension( d.width, d.height ));

    // spinners
    _sm_box_pos_x = new SpinnerNumberModel(0,0,dim_x,1);
    _sm_box_pos_x.addChangeListener( trigger_update );
    _js_box_pos_x = new JSpinner( _sm_box_pos_x );
    _sm_box_pos_y = new SpinnerNumberModel(0,0,dim_y,1);
    _sm_box_pos_y.addChangeListener( trigger_update );
    _js_box_pos_y = new JSpinner( _sm_box_pos_y );
    _sm_box_pos_z = new SpinnerNumberModel(0,0,dim_z,1);
    _sm_box_pos_z.addChangeListener( trigger_update );
    _js_box_pos_z = new JSpinner( _sm_box_pos_z );

    _sm_box_dim_x = new SpinnerNumberModel(0,0,dim_x,1);
    _sm_box_dim_x.addChangeListener( trigger_update );
    _js_box_dim_x = new JSpinner( _sm_box_dim_x );
    _sm_box_dim_y = new SpinnerNumberModel(0,0,dim_y,1);
    _sm_box_dim_y.addChangeListener( trigger_update );
    _js_box_dim_y = new JSpinner( _sm_box_dim_y );
    _sm_box_dim_z = new SpinnerNumberModel(0,0,dim_z,1);
    _sm_box_dim_z.addChangeListener( trigger_update );
    _js_box_dim_z = new JSpinner( _sm_box_dim_z );

    // The ::name:: placeholders in the layout string refer to the names given to add, so the two
    // must stay in step.
    GMPanel gmp_pos = new GMPanel();
    gmp_pos.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "position", TitledBorder.CENTER, TitledBorder.TOP));
    gmp_pos.add( "box_pos_x", _js_box_pos_x );
    gmp_pos.add( "box_pos_y", _js_box_pos_y );
    gmp_pos.add( "box_pos_z", _js_box_pos_z );
    gmp_pos.add( "box_pos_x_mm", _jl_box_pos_x_mm );
    gmp_pos.add( "box_pos_y_mm", _jl_box_pos_y_mm );
    gmp_pos.add( "box_pos_z_mm", _jl_box_pos_z_mm );
    gmp_pos.set_layout( "<table width='100%' cellpadding='2' border='0'>"+
                        "  <colgroup>"+
                        "    <col width='1%'/>"+
                        "    <col width='98%'/>"+
                        "    <col width='1%'/>"+
                        "  </colgroup>"+
                        "  <tr>"+
                        "    <td>x pos</td>"+
                        "    <td fill='horizontal'>::box_pos_x::</td>"+
                        "    <td>::box_pos_x_mm::</td>"+
                        "  </tr>"+
                        "<tr>"+
                        "    <td>y pos</td>"+
                        "    <td fill='horizontal'>::box_pos_y::</td>"+
                        "    <td>::box_pos_y_mm::</td>"+
                        "  </tr>"+
                        "<tr>"+
                        "    <td>z pos</td>"+
                        "    <td fill='horizontal'>::box_pos_z::</td>"+
                        "    <td>::box_pos_z_mm::</td>"+
                        "  </tr>"+
                        "</table>" );

    GMPanel gmp_dim = new GMPanel();
    gmp_dim.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "size", TitledBorder.CENTER, TitledBorder.TOP));
    gmp_dim.add( "box_dim_x", _js_box_dim_x);
    gmp_dim.add( "box_dim_y", _js_box_dim_y);
    gmp_dim.add( "box_dim_z", _js_box_dim_z);
    gmp_dim.add( "box_dim_x_mm", _jl_box_dim_x_mm );
    gmp_dim.add( "box_dim_y_mm", _jl_box_dim_y_mm );
    gmp_dim.add( "box_dim_z_mm", _jl_box_dim_z_mm );
    gmp_dim.set_layout( "<table width='100%' cellpadding='2' border='0'>"+
                        "  <colgroup>"+
                        "    <col width='1%'/>"+
                        "    <col width='98%'/>"+
                        "    <col width='1%'/>"+
                        "  </colgroup>"+
                        "  <tr>"+
                        "    <td>x size</td>"+
                        "    <td fill='horizontal'>::box_dim_x::</td>"+
                        "    <td>::box_dim_x_mm::</td>"+
                        "  </tr>"+
                        "<tr>"+
                        "    <td>y size</td>"+
                        "    <td fill='horizontal'>::box_dim_y::</td>"+
                        "    <td>::box_dim_y_mm::</td>"+
                        "  </tr>"+
                        "<tr>"+
                        "    <td>z size</td>"+
                        "    <td fill='horizontal'>::box_dim_z::</td>"+
                        "    <td>::box_dim_z_mm::</td>"+
                        "  </tr>"+
                        "</table>" );

    // Buttons are stacked in a single column on the right of the panel.
    GMPanel gmp_other = new GMPanel();
    gmp_other.add( "jb_center_to_seed", _jb_center_to_seed );
    gmp_other.add( "jb_use_seeds", _jb_use_seeds );
    gmp_other.add( "jb_use_current_slice", _jb_use_current_slice );
    gmp_other.set_layout( "<table cellpadding='2' border='0'>"+
                          "  <tr>"+
                          "    <td fill='horizontal'>::jb_center_to_seed::</td>"+
                          "  </tr>"+
                          "<tr>"+
                          "    <td fill='horizontal'>::jb_use_seeds::</td>"+
                          "  </tr>"+
                          "<tr>"+
                          "    <td fill='horizontal'>::jb_use_current_slice::</td>"+
                          "  </tr>"+
                          "</table>" );

    // put box inside of gmpanel
    add( "gmp_pos", gmp_pos );
    add( "gmp_dim", gmp_dim );
    add( "gmp_other", gmp_other );
    

    // option checkboxes go in the last row
    add( "_jb_show_box", _jboc_use_box );
    add( "_jb_use_box", _jboc_show_box );
    add( "_jb_resize_from_center_box", _jboc_resize_from_center_box );

    // The outer table puts position and size side by side with the buttons to their right, and the
    // option checkboxes in a row spanning all three columns.
    set_layout( "<table width='100%' cellpadding='2' border='0'>"+
                          "  <tr>"+
                          "    <td fill='both' width='49%'>::gmp_pos::</td>"+
                          "    <td fill='both' width='49%'>::gmp_dim::</td>"+
                          "    <td width='2%'>::gmp_other::</td>"+
                          "  </tr>"+
                          "<tr>"+
                          "    <td colspan='3'>"+
                          "      <table>"+
                          "        <tr>"+
                          "          <td anchor='east'>"+
                          "::_jb_use_box::"+
                          "</td>"+
                          "          <td anchor='west'>"+
                          "::_jb_show_box::"+
                          "</td>"+
                          "          <td anchor='west'>"+
                          "::_jb_resize_from_center_box::"+
                          "</td>"+
                          "        </tr>"+
                          "      </table>"+
                          "    </td>"+
                          "  </tr>"+
                          "</table>" );


    // Applies the current show option to the renderers once, since settings_changed only handles
    // later changes.
    show_bb();

    // From here on, option changes reach settings_changed.
    Settings.register_class_listener( SegGenBoundingBox.class, this );
    // Running init_values again now that the models exist also sets the spinner maxima it skipped
    // in the constructor.
    init_values();
    check_state();
    // Loads the box into the freshly created spinners last, once their maxima have been set.
    update_from_box();
  }

  public boolean gui_created() {
    // _jboc_use_box is the first component create_gui assigns, so this is true as soon as
    // create_gui has started.
    if( _jboc_use_box != null ) return true;
    return false;
  }
}
