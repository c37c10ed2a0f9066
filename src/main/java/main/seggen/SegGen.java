/*
 * Base panel for the segment generators: it holds state that every generator panel shares through
 * static fields, which are the segment being edited, a common bounding box, the voxel range that
 * operations act on and an identity value table. Each constructor overwrites the shared segment,
 * picks the active range from a setting, builds the value tables and registers with the image
 * stack and the shared box. Subclasses then read `_bb_min`/`_bb_max` and `_value_mapping` when
 * they run. Image stack messages enable or disable the panel around loading, segmentation,
 * resizing and 3D filtering.
 */
package main.seggen;

import gui.LazyInitComponent;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;

import misc.AxisAlignedBoundingBox;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;

public abstract class SegGen
    extends GMPanel
    implements YObserver, LazyInitComponent
{

    /**
     * Static, so the segment given to the most recently constructed generator is the one every
     * generator works on.
     */
    protected static Segment _seg;
    protected static AxisAlignedBoundingBox _seg_gen_bb = new AxisAlignedBoundingBox();
    protected static int[] _bb_min, _bb_max;
    /**
     * Shared by all instances and rebuilt by each one whenever a stack is loaded; each entry holds
     * its own index.
     */
    protected static int[] _identity_mapping;
    protected static boolean _use_bb;

    protected int[] _value_mapping;
    protected int[] _roi_mapping;

    public SegGen( Segment seg )
    {
        super();

        _seg = seg;
        // The setting decides whether the range comes from the separate generator box or from the
        // whole image stack's box.
        use_bb( Settings.get_bool_option( SegGenBoundingBox.class, SegGenBoundingBox.OPT_USE_BB ));
        init_color_mapping();

        MasterControl.get_is().addObserver( this, "SegGen()" );
        _seg_gen_bb.addObserver( this, "SegGen()" );
    }


    /**
     * Sets the voxel range used by every generator; true takes the shared generator box, false
     * takes the image stack's own box.
     */
    public static void use_bb( boolean use_bb_ )
    {
        _use_bb = use_bb_;
        if ( _use_bb )
        {
            _bb_min = _seg_gen_bb.get_min();
            _bb_max = _seg_gen_bb.get_max();
        }else
        {
            AxisAlignedBoundingBox bbm = MasterControl.get_is().get_bb();
            _bb_min = bbm.get_min();
            _bb_max = bbm.get_max();
        }
    }

    public static Segment get_tmp_seg()
    {
        return _seg;
    }

    public static AxisAlignedBoundingBox get_seg_gen_bb()
    {
        return _seg_gen_bb;
    }

    public static int[] get_real_bb_min()
    {
        return _bb_min;
    }
    
    public static int[] get_real_bb_max()
    {
        return _bb_max;
    }
    
    /**
     * Does nothing until a stack is loaded; a voxel value range of 4096, for example, yields
     * tables with indices 0..4095.
     */
    private void init_color_mapping()
    {
        ImageStack is = MasterControl.get_is();
        if ( is.get_state() == ImageStack.STATE_LOADED )
        {
            int number_of_values = is.get_voxel_value_range();
            _roi_mapping      = new int[ number_of_values ];
            _identity_mapping = new int[ number_of_values ];
            for (int i = 0; i < _identity_mapping.length; i++ )
            {
                _identity_mapping[i] = i;
            }
        }
    }

    /**
     * Requires that `init_color_mapping` ran on a loaded stack, since it writes into
     * `_roi_mapping`; the visual path keeps only the low 8 bits of each colour, so 0x00ABCDEF
     * becomes 0xEF = 239.
     */
    protected void init_value_mapping( boolean  use_visual )
    {
        if ( use_visual )
        {
            int[] roi_mapping = MasterControl.get_v2d().get_bg_image_renderer().get_voxel_color_table()._colors;
            for (int i = 0; i < roi_mapping.length; i++ )
            {
                _roi_mapping[ i ] = roi_mapping[ i ] & 0xff;
            }
            _value_mapping = _roi_mapping;
        }else
        {
            // Without the visual option, voxel values map to themselves.
            _value_mapping = _identity_mapping;
        }
    }
    
    /**
     * Only a loaded stack enables the panel; any other state disables it.
     */
    protected void check_state()
    {
        int state = MasterControl.get_is().get_state();
        if ( state == ImageStack.STATE_LOADED )
        {
            setEnabled( true );
        }else
        {
            setEnabled( false );
        }
    }

    public void update( YObservable yo, Message m )
    {
        // A newly loaded stack may have a different value range, so the tables are rebuilt to
        // match it; a panel built before the stack was loaded is enabled now.
        if ( m._type == ImageStack.M_LOADING_END )
        {
            init_color_mapping();
            check_state();
        }else
        if ( m._type == ImageStack.M_SEG_START
             ||  m._type == ImageStack.M_RESIZE_START
             ||  m._type == ImageStack.M_FILTER3D_START )
        {
            // Blocks input while another long operation changes the stack or segment.
            setEnabled( false );
        }else
        if ( m._type == ImageStack.M_SEG_END
             ||  m._type == ImageStack.M_RESIZE_END
             ||  m._type == ImageStack.M_FILTER3D_END )
        {
            setEnabled( true );
        }
    }

}
