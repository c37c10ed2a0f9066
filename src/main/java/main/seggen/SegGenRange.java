/*
 * Builds a segment from every voxel whose value lies in an inclusive [min, max] range, inside the
 * segment's bounding box, and offers a Swing panel to choose that range. The range lives in
 * class-level settings: the slider, both text fields and the two seed buttons only write those
 * settings, and settings_changed pushes the result back to the slider, the histogram highlight and
 * the text fields, optionally re-running the segmentation. A histogram update message resets the
 * range to the midpoint of the histogram's nonzero span. create_gui must run first, since the
 * listeners and init_values use the widgets it creates.
 */
package main.seggen;

import gui.HistoPanel;
import gui.JRangeSlider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.VoxelCubeHistogram;

import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;

import settings.JBoolOptionCheckbox;
import settings.JEnumOptionComboBox;
import settings.Settings;
import settings.SettingsOwner;

import threads.SegmentingThread;

/** Generator for segmentations based on a range criteria. 
 */
public final class SegGenRange extends SegGen implements SettingsOwner
{

	/**
	 * Chooses whether the text fields show and accept raw or scaled values; the stored min and max
	 * stay in voxel-cube units either way.
	 */
	public enum ValueTypes { RAW, SCALED }

	/**
	 * settings_changed compares option names with ==, so it relies on Settings passing back these
	 * same String instances.
	 */
	public final static String OPT_AUTO_UPDATE = Settings.register_bool_opt(SegGenRange.class, "Auto Update", "Update Segment immidiately when min or max changes", true);
	public final static String OPT_MIN = Settings.register_int_opt(SegGenRange.class, "Minimum", "Range Minimum", 0);
	public final static String OPT_MAX = Settings.register_int_opt(SegGenRange.class, "Maximum", "Range Maximum", 0);
	public final static String OPT_VALUE_TYPE = Settings.register_enum_opt(SegGenRange.class, "Value Type", "Value Type", ValueTypes.RAW);
	
	/**
	 * Translucent red (alpha 64 of 255) drawn over the selected interval of the histogram.
	 */
	public final static Color HIGHLITE_COLOR = new Color(255, 0, 0, 64);

	private JFormattedTextField _jftf_min; 
	private JFormattedTextField _jftf_max;
	private JRangeSlider _jrs;
	private JButton _but_gen;
	private JButton _use_seeds_min;
	private JButton _use_seeds_max;
	private JEnumOptionComboBox _jeoc_value_type;
	private JBoolOptionCheckbox _jbcb_auto_update;
	
	private HistoPanel _hp;
	 
	/**
	 * Set while init_values writes new bounds, so settings_changed does not start an auto-update
	 * segmentation for those writes.
	 */
	private boolean _init_phase = false; 
	
    private final class CreateRangeSegThread extends SegmentingThread
    {

        public CreateRangeSegThread(boolean monitor, SettingsOwner parent)
        {
            super(parent, monitor);
            _label = "range segmentation";            
        }

        /**
         * Reads the range once at the start, so later setting changes do not affect a run in
         * progress; progress is reported per z slice.
         */
        @Override
        public void my_run() 
        {  
            ImageStack is = MasterControl.get_is(); 
            RegularGrid3i vc = is.get_voxel_cube(); 
            BitCube bc = _seg.get_bc(); 
            int min = Settings.get_int_option(SegGenRange.class, OPT_MIN);
            int max = Settings.get_int_option(SegGenRange.class, OPT_MAX);
            init_progress_measure("Range Seg", _bb_min[2], _bb_max[2], _bb_min[2]); 
            // Clearing first ensures voxels from an earlier range, or outside the bounding box,
            // end up unset.
            bc.clear();
            for (int z = _bb_min[2]; z <= _bb_max[2]; z++)
            {
                set_progress_val(z); 
                for (int y = _bb_min[1]; y <= _bb_max[1]; y++)
                {
                    for (int x = _bb_min[0]; x <= _bb_max[0]; x++)
                    {   
                        int value = vc.get(x, y, z);
                        // Both ends are inclusive: with min 100 and max 200, values 100 and 200
                        // are set, 201 is not.
                        if (value >= min && value <= max)
                        {
                            bc.setXYZ(x, y, z, true);
                        } 
                    }                    
                }                
            }            
            // Signals that the bit cube holds new contents once the whole box has been scanned.
            _seg.new_data(true);             
        }
        
    }
	
	@Override
	public void paint(Graphics g)
	{			
		super.paint(g);
	}

	public SegGenRange(Segment seg)
	{
		super(seg);
	}
	
	/**
	 * Does nothing until the image stack is loaded; then fits the slider to the histogram's
	 * nonzero span and collapses both thumbs onto its midpoint.
	 */
	private void init_values()
	{
		ImageStack is = MasterControl.get_is();
		if(is.get_state() == ImageStack.STATE_LOADED) 
		{
			int min = is.get_vch()._min_nonzero_index;
			int max = is.get_vch()._max_nonzero_index;
			// Guards every write below; settings_changed fires for each setting written here.
			_init_phase = true;
			_jrs.setMinimum(min);
			_jrs.setMaximum(max);
			// Integer midpoint: min 10 and max 250 give 10 + 240/2 = 130, min 10 and max 13 give
			// 11.
			_jrs.setRange(min + (max-min)/2, min + (max-min)/2);
			Settings.set_class_int_option(SegGenRange.class, OPT_MIN, min + (max-min)/2);
			Settings.set_class_int_option(SegGenRange.class, OPT_MAX, min + (max-min)/2);
			update_text_fields();
			_init_phase = false;
		}
	}	
	
	/**
	 * Converts the stored voxel values into the form chosen by the value type, so only the display
	 * changes, never the stored range.
	 */
	private void update_text_fields()
	{
		int min = Settings.get_int_option(SegGenRange.class, OPT_MIN);
		int max = Settings.get_int_option(SegGenRange.class, OPT_MAX);
		ValueTypes type = (ValueTypes) Settings.get_enum_option(SegGenRange.class, OPT_VALUE_TYPE); 
		ImageStack is = MasterControl.get_is();
		if (type == ValueTypes.RAW)
		{
			min = is.get_raw_value(min); 
			max = is.get_raw_value(max);
		} 
		else
		{
			min = is.get_scaled_value(min); 
			max = is.get_scaled_value(max);
		}
		_jftf_min.setValue(new Integer(min));
		_jftf_max.setValue(new Integer(max));
	}
	
	@Override
	public final void update(YObservable o, Message m)
	{
		super.update(o, m);
		// A new histogram means new value bounds, so the slider and range are reset.
		if (m._type == VoxelCubeHistogram.M_VCH_UPDATE)
		{
			init_values();
		}
	}

	@Override
	public String get_name()
	{
		return "SegGen Range";
	}

	/**
	 * Reacts only to this class's options; the slider and histogram highlight always follow the
	 * stored range before the text fields are refreshed.
	 */
	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		if (obj == SegGenRange.class)
		{
			if (opt_name == OPT_MIN || opt_name == OPT_MAX)
			{
				_jrs.setRange(Settings.get_int_option(SegGenRange.class, OPT_MIN), Settings.get_int_option(SegGenRange.class, OPT_MAX));
				int min = Settings.get_int_option(SegGenRange.class, OPT_MIN);
				int max = Settings.get_int_option(SegGenRange.class, OPT_MAX);
				_hp.highlight_interval(min, max, HIGHLITE_COLOR);
				// No run while initialising, with auto update off, or for an empty width: min 130
				// and max 130 give 0 and skip it.
				if (!_init_phase && Settings.get_bool_option(SegGenRange.class, OPT_AUTO_UPDATE) && max-min > 0)
				{
					CreateRangeSegThread rg_thread = new CreateRangeSegThread(true, this);
					// Calls run() directly here, where the Generate button calls start().
					rg_thread.run();
				}
				update_text_fields();
			} 
			else if (opt_name == OPT_VALUE_TYPE)
			{
				update_text_fields();
			}
			repaint();
		}
	}

	@Override
	public void create_gui()
	{
		// Registered before the widgets exist; settings_changed uses _jrs and _hp, which are
		// created further down.
		Settings.register_class_listener(SegGenRange.class, this);
		
		ImageStack is = MasterControl.get_is();
		
		// Makes update receive the histogram's messages, including M_VCH_UPDATE.
		is.get_vch().addObserver(this, "SegGenRange()");		
		
		_jftf_min = new JFormattedTextField(NumberFormat.getIntegerInstance());
		_jftf_min.setColumns(8);
		_jftf_min.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Converts the typed value back to voxel-cube units before storing: RAW
						// maps it with get_voxel_value, SCALED first undoes the DICOM rescale and
						// then maps it the same way.
						int min = ((Number) _jftf_min.getValue()).intValue();
						ValueTypes type = (ValueTypes) Settings.get_enum_option(SegGenRange.class, OPT_VALUE_TYPE); 
						ImageStack is = MasterControl.get_is();
						if (type == ValueTypes.RAW)
						{
							min = is.get_voxel_value(min);
						} 
						else
						{
							min = is.calc_undo_dicom_rescale(min);
							min = is.get_voxel_value(min);							
						}
						Settings.set_class_int_option(SegGenRange.class, OPT_MIN, min);
					}
				}
		);
		_jftf_max = new JFormattedTextField(NumberFormat.getIntegerInstance());
		_jftf_max.setColumns(8);
		_jftf_max.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Same conversion as the min field, applied to the maximum.
						int max = ((Number) _jftf_max.getValue()).intValue();
						ValueTypes type = (ValueTypes) Settings.get_enum_option(SegGenRange.class, OPT_VALUE_TYPE);
						ImageStack is = MasterControl.get_is();
						if (type == ValueTypes.RAW)
						{
							max = is.get_voxel_value(max);
						} 
						else
						{
							max = is.calc_undo_dicom_rescale(max);
							max = is.get_voxel_value(max);
						}
						Settings.set_class_int_option(SegGenRange.class, OPT_MAX, max);					}
				}
		);
		
		_jbcb_auto_update = new JBoolOptionCheckbox(SegGenRange.class, OPT_AUTO_UPDATE);

		_hp = new HistoPanel(is.get_vch(), "HPRange", false, false);
		JPanel hp_container = new JPanel();
		hp_container.setBorder(new EmptyBorder(0, 16, 0, 16));
		hp_container.setLayout(new BorderLayout());
		hp_container.add(_hp, BorderLayout.CENTER);
		// Turns off HistoPanel's OPT_SHOW_ALL option for this panel's own histogram.
		Settings.set_bool_option(_hp, HistoPanel.OPT_SHOW_ALL, false);
		
		_but_gen = new JButton("Generate");
		// Inside the anonymous listener, this would be the listener, so the outer instance is
		// captured here.
		final SegGenRange instance = this;
		_but_gen.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						CreateRangeSegThread rg_thread = new CreateRangeSegThread(true, instance);
						// Unlike auto update, the button runs the segmentation whatever the range
						// width or the auto-update option.
						rg_thread.start();
					}
				}
			);
	
		// These constructor values hold only until init_values sets the slider bounds from a
		// loaded stack.
		_jrs = new JRangeSlider(0, 1000, 100, 300, 1);
		_jrs.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e)
			{
				// The slider never changes the display itself; it only writes settings, and
				// settings_changed does the rest.
				Settings.set_class_int_option(SegGenRange.class, OPT_MIN, _jrs.getLowValue());
				Settings.set_class_int_option(SegGenRange.class, OPT_MAX, _jrs.getHighValue());
			}
		});
		
		// Must follow creation of _jrs, _hp and both text fields, because init_values and the
		// settings_changed calls it triggers use them all.
		init_values();

		_use_seeds_min = new JButton("use seed(s)");
		_use_seeds_min.setToolTipText("Sets range min to minimum of all selected seed values");
		_use_seeds_min.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                ImageStack is = MasterControl.get_is();
                Iterator<Voxel> vi = is.get_seeds().iterator();
                // Without seeds there is no minimum to take over.
                if (!vi.hasNext())
                {
                    return;
                }
                // Starts at the largest int so the first seed always replaces it; for seed values
                // 40, 55 and 47 the result is 40.
                int min = Integer.MAX_VALUE;
                while (vi.hasNext())
                {
                    Voxel v = vi.next();
                    int val = is.get_voxel_cube().get(v._x, v._y, v._z);
                    if (val < min)
                    {
                        min = val;
                    }
                }
                Settings.set_class_int_option(SegGenRange.class, OPT_MIN, min);
            }
        });
		
		_use_seeds_max = new JButton("use seed(s)");
		_use_seeds_max.setToolTipText("Sets range max to maximum of all selected seed values");
        _use_seeds_max.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                ImageStack is = MasterControl.get_is();
                Iterator<Voxel> vi = is.get_seeds().iterator();
                // Without seeds there is no maximum to take over.
                if (!vi.hasNext())
                {
                    return;
                }
                // Starts at the smallest int so the first seed always replaces it; for seed values
                // 40, 55 and 47 the result is 55.
                int max = Integer.MIN_VALUE;
                while (vi.hasNext())
                {
                    Voxel v = vi.next();
                    int val = is.get_voxel_cube().get(v._x, v._y, v._z);
                    if (val > max)
                    {
                        max = val;
                    }
                }
                Settings.set_class_int_option(SegGenRange.class, OPT_MAX, max);
            }
        });
        
        _jeoc_value_type = new JEnumOptionComboBox(SegGenRange.class, OPT_VALUE_TYPE);
		
		// Each key names a component for the ::key:: placeholders in the layout string below.
		add("_auto_update", _jbcb_auto_update);
		add("but_gen", _but_gen);
		add("jcb_auto", _jbcb_auto_update);
		add("but_gen", _but_gen);		
		add("_hp", hp_container);
		add("tf_min", _jftf_min);
		add("tf_max", _jftf_max);
		add("_jrs", _jrs);
		add("use_min", _use_seeds_min);
		add("use_max", _use_seeds_max);
		add("value_type", _jeoc_value_type);
		
		// Stacks the histogram, the slider, a row with the min field, value type and max field,
		// and a row with the seed buttons around Generate and the auto-update checkbox.
		set_layout(
				"<table width='100%' height='100%' cellpadding='0' border='0'>" + 
				"  <tr height='97%'>" + 
				"    <td fill='both'>::_hp::</td>" + 
				"  </tr>" +
				"<tr height='6%'>" +
				"    <td fill='horizontal'>::_jrs::</td>" +
				"  </tr>" +
				"<tr height='1%'>" + 
				"    <td fill='horizontal'>" + 
				"     <table width='100%' cellpadding='0' cellspacing='0' margin='0' border='0'>" + 
				"       <tr>" + 
				"         <td width='1%' anchor='west'>::tf_min::</td>" + 
				"         <td width='1%' anchor='west'>Min</td>" +
				"         <td width='96%'>::value_type::</td>" +
				"         <td width='1%' anchor='east'>Max</td>" +
				"         <td width='1%' anchor='east'>::tf_max::</td>" + 
				"       </tr>" +
				"     </table>  " + 
				" </td>" +
				"  </tr>" +
				"<tr height='1%'>" + 
				"    <td fill='horizontal'>" + 
				"     <table width='100%' cellpadding='0' cellspacing='0' margin='0' border='0'>" + 
				"       <tr>" + 
				"         <td width='1%' colspan='2' anchor='west'>::use_min::</td>" +                                 
				"         <td width='98%' >" + 
				"           <table cellpadding='0' cellspacing='0' margin='0'>" + 
				"             <tr>" +
				"               <td>::but_gen::</td>" + 
				"               <td>::jcb_auto::</td>" +
				"             </tr>" +
				"           </table>" +
				"         </td>" + 
				"         <td width='1%'  colspan='2' anchor='east'>::use_max::</td>" + 
			    "       </tr>" +
			    "     </table>  " + 
				" </td>" +
				"  </tr>" +
				"</table>"				
		);
		
		check_state();
	}

	@Override
	public boolean gui_created()
	{
		// _jftf_min is the first widget create_gui assigns, so a non-null value marks that the GUI
		// has been built.
		if (_jftf_min != null) 
		{
			return true;
		}
		return false;
	}

}
