package main.seggen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

import main.Message;
import main.SegChangeInfo;
import main.Segment;
import main.YaDiV;

import misc.StopWatch;
import misc.grid.BitCube;
import misc.messages.YObservable;

import settings.Settings;

public class SegGenBitOps
    extends SegGen
{

    private boolean _gui_created = false;

    public SegGenBitOps( Segment seg )
    {
        super( seg );
    }

    /**
     * Adds nothing to the base handling, so enabling and disabling follow the image stack messages
     * only.
     */
    public void update( YObservable o, Message m )
    {
        super.update( o, m );
    }


    public void create_gui()
    {
        // Segment messages arrive in `update`, which reacts only to the image stack message types
        // handled by the base class.
        _seg.addObserver( this, "connectivity watch" );

        JButton jb_shrink = new JButton( "Shrink" );
        jb_shrink.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e )
                {
                    // The watch is created before the operation, and the report follows
                    // `new_data`, so the measured time includes the notification.
                    StopWatch sw = new StopWatch( true );
                    // The bounds are read from the static fields at click time, so a later
                    // `use_bb` call changes the region without rebuilding the buttons.
                    _seg.get_bc().shrink( _bb_min, _bb_max );
                    // Passes no change info, unlike the mirror actions.
                    _seg.new_data( false );
                    if ( Settings.get_bool_option( YaDiV.class, YaDiV.OPT_MEASURE_TIMES ))
                    {
                        YaDiV.report( YaDiV.ReportType.REPORT_TIME,
                                      new StringBuilder().append( "shrink = " ).append( sw ).toString() );
                    }
                }
            });

        JButton jb_grow = new JButton( "Grow" );
        jb_grow.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e )
                {
                    StopWatch sw = new StopWatch( true );
                    // Same bounds and notification as shrink.
                    _seg.get_bc().grow( _bb_min, _bb_max );
                    _seg.new_data( false );
                    if ( Settings.get_bool_option( YaDiV.class, YaDiV.OPT_MEASURE_TIMES ))
                    {
                        YaDiV.report( YaDiV.ReportType.REPORT_TIME,
                                      new StringBuilder().append( "grow = " ).append( sw ).toString() );
                    }
                }
            });

        JButton jb_mirror_x = new JButton( "mirror x" );
        jb_mirror_x.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e )
                {
                    StopWatch sw = new StopWatch( true );
                    // Mirroring gets no bounding box, unlike shrink, grow and invert.
                    _seg.get_bc().mirror( BitCube.MIRROR_X );
                    // The change info names the axis that was flipped.
                    _seg.new_data( new SegChangeInfo( SegChangeInfo.MIRROR_X, null ), false );
                    if ( Settings.get_bool_option( YaDiV.class, YaDiV.OPT_MEASURE_TIMES ))
                    {
                        YaDiV.report( YaDiV.ReportType.REPORT_TIME,
                                      new StringBuilder().append( "seg mirror_x = " ).append( sw ).toString() );
                    }
                }
            });

        JButton jb_mirror_y = new JButton( "mirror y" );
        jb_mirror_y.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e )
                {
                    StopWatch sw = new StopWatch( true );
                    // Same pattern as mirror x, along the y axis.
                    _seg.get_bc().mirror( BitCube.MIRROR_Y );
                    _seg.new_data( new SegChangeInfo( SegChangeInfo.MIRROR_Y, null ), false );
                    if ( Settings.get_bool_option( YaDiV.class, YaDiV.OPT_MEASURE_TIMES ))
                    {
                        YaDiV.report( YaDiV.ReportType.REPORT_TIME,
                                      new StringBuilder().append( "seg mirror_y = " ).append( sw ).toString() );
                    }
                }
            });

        JButton jb_mirror_z = new JButton( "mirror z" );
        jb_mirror_z.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e )
                {
                    StopWatch sw = new StopWatch( true );
                    // Same pattern as mirror x, along the z axis.
                    _seg.get_bc().mirror( BitCube.MIRROR_Z );
                    _seg.new_data( new SegChangeInfo( SegChangeInfo.MIRROR_Z, null ), false );
                    if ( Settings.get_bool_option( YaDiV.class, YaDiV.OPT_MEASURE_TIMES ))
                    {
                        YaDiV.report( YaDiV.ReportType.REPORT_TIME,
                                      new StringBuilder().append( "seg mirror_z = " ).append( sw ).toString() );
                    }
                }
            });

        GMPanel gmp_mirror = new GMPanel();
        gmp_mirror.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Mirror",
                                                                TitledBorder.CENTER, TitledBorder.TOP ) );
        
        // Each key given to `add` is matched by a ::key:: placeholder in `set_layout`, so renaming
        // one means changing both.
        gmp_mirror.add( "jb_mirror_x", jb_mirror_x );

        gmp_mirror.add( "jb_mirror_y", jb_mirror_y );
        
        gmp_mirror.add( "jb_mirror_z", jb_mirror_z );

        gmp_mirror.set_layout( "<table cellpadding='2' border='0'>" +
                               "  <tr>" +
                               "    <td>::jb_mirror_x::</td>" +
                               "    <td>::jb_mirror_y::</td>" +
                               "    <td>::jb_mirror_z::</td>" +
                               "  </tr>" +
                                             "</table>" );



        JButton jb_invert = new JButton( "Invert" );
        jb_invert.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e )
                {
                    // Bounded by the active range like shrink and grow, but without timing.
                    _seg.get_bc().invert( _bb_min, _bb_max );
                    _seg.new_data( false );
                }
            });


        GMPanel gmp_bit_op = new GMPanel();
        gmp_bit_op.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Bit Operations",
                                                            TitledBorder.CENTER, TitledBorder.TOP ) );
        gmp_bit_op.add( "jb_shrink", jb_shrink );
        gmp_bit_op.add( "jb_grow", jb_grow );
        gmp_bit_op.add( "jb_invert", jb_invert );
        gmp_bit_op.set_layout( "<table cellpadding='2' border='0'>" +
                               "  <tr>" +
                               "    <td>::jb_shrink::</td>" +
                               "    <td>::jb_grow::</td>" +
                               "    <td>::jb_invert::</td>" +
                               "  </tr>" +
                               "</table>" );

        // The outer layout places the bit operations group to the left of the mirror group in a
        // single row.
        add( "gmp_shrink_n_grow", gmp_bit_op );

        add( "gmp_mirror", gmp_mirror );
        
        set_layout( "<table cellpadding='2' border='0'>" +
                    "  <tr>" +
                    "    <td fill='both'>::gmp_shrink_n_grow::</td>" +
                    "    <td fill='both'>::gmp_mirror::</td>" +
                    "  </tr>" +
                    "</table>" );

        // The stack may have finished loading before the GUI was built, so the enabled state is
        // set from the current state here.
        check_state();
        // Set last, after the layout exists.
        _gui_created = true;
    }


    public boolean gui_created()
    {
        return _gui_created;
    }
}
