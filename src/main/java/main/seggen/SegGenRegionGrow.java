/*
 * Grows a segment outward from the image stack's seed voxels, on a worker thread, using
 * 6-connected steps. A neighbour joins when its mapped value lies strictly inside a per-axis
 * interval centred on the mean seed value. AllowedRange computes those intervals both for the
 * worker and for the histogram highlight that the GUI redraws whenever options or the selection
 * change. Voxels of the selected block segments and a wall around the bounding box are pre-marked
 * as visited, so growth cannot enter them. create_gui must run first: it builds _hp and sets
 * _instance, which start_stop and update need.
 */
package main.seggen;

import gui.HistoPanel;
import gui.SegSelector;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;

import misc.StopWatch;
import misc.Voxel;
import misc.VoxelQueue;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;

import renderer.BGImageRenderer2d;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTFSlider;
import settings.Settings;
import settings.SettingsOwner;

import threads.SegmentingThread;

public final class SegGenRegionGrow extends SegGen implements SettingsOwner
{
	/**
	 * The interval half-width is variance times total_max, where total_max is half the stack's
	 * value range, or 128 with ROI values; the slider limits it to 0.0–0.5. Example: variance 0.1
	 * with a range of 4096 gives ±204.8 around the seed mean.
	 */
	public static final String OPT_VARIANCE = Settings.register_double_opt(SegGenRegionGrow.class,"Variance","The variance used for region grow algorithm (each voxel that differs" + 
		"variance * max possible value from the seed value is accepted).",0.1);
	public static final String OPT_AUTO_UPDATE = Settings.register_bool_opt(SegGenRegionGrow.class,"Auto Update","Update Segment immidiately when variance changes",false);

	public static final String OPT_USE_ROI_VALUES = Settings.register_bool_opt(SegGenRegionGrow.class, "Use ROI Values", 
		"If enabled, the voxel the visual voxel values (= voxel values modified by ROI function) are used", false);
	public static final String OPT_USE_SPACING = Settings.register_bool_opt(SegGenRegionGrow.class, "Use Spacing", 
		"If enabled, the variance is scaled with the voxel spacing in x-, y- and z-direction", true);
	/**
	 * Alpha 64 keeps the highlighted histogram interval translucent.
	 */
	public static final Color HIGHLITE_COLOR = new Color(255,0,0,64);

	private JDoubleOptionTFSlider _jtf_variance;
	private JBoolOptionCheckbox _jbocb_auto_update;
	private JBoolOptionCheckbox _jbocb_use_visuell_grad;
	private JBoolOptionCheckbox _jbocb_use_spacing;
	private SegSelector _seg_sel;
	private CreateRegionGrowThread _rg_thread;
	private HistoPanel _hp;
	/**
	 * Shared by update_range on the GUI side and my_run on the worker; each calls calc_range
	 * before reading the bounds.
	 */
	private AllowedRange _ar = new AllowedRange();
	
	/**
	 * Set only at the end of create_gui, so start_stop does nothing until the GUI exists.
	 */
	private static SegGenRegionGrow _instance;

	/**
	 * Holds open intervals per axis: a neighbour reached by a step along x is tested against the x
	 * bounds, and likewise for y and z.
	 */
	public class AllowedRange
	{
		public int _min_x, _min_y, _min_z;
		public int _max_x, _max_y, _max_z;

		/**
		 * Needs _value_mapping filled by init_value_mapping first; both callers do this. Example
		 * with spacing on: seed mean 1000, total_max 2048, variance 0.1, spacings x 0.5, z 2.5
		 * give x factor 1 and z factor 5. That yields x bounds 795/1205 and z bounds -24/2024.
		 */
		public void calc_range()
		{
			int total_max;
			ImageStack is = MasterControl.get_is();
			RegularGrid3i vc = is.get_voxel_cube();

			double seed_value = 0.0;
			int seed_number = 0;
			LinkedList<Voxel> seeds = is.get_seeds();
			Iterator<Voxel> vi = seeds.iterator();

			while(vi.hasNext())
			{
				Voxel seed = vi.next();
				// The same bounding-box filter as in my_run, so the mean covers exactly the seeds
				// that get queued.
				if ((_use_bb && !(_seg_gen_bb.is_inside(seed))))
					continue;

				System.out.println("_value_mapping = " + _value_mapping);
				System.out.println("seed = " + seed);
				seed_value += _value_mapping[vc.get(seed._x, seed._y, seed._z)];
				seed_number++;
			}			
			// The mean is taken over the seeds used. With no such seed it is NaN, and Math.round
			// turns every bound into 0.
			seed_value /= (double)seed_number;

			if(Settings.get_bool_option(SegGenRegionGrow.class, OPT_USE_ROI_VALUES))
			{
				// A fixed 128 replaces half the stack's value range when ROI-mapped values are
				// used.
				total_max = 128;
			}
			else
			{
				total_max = is.get_voxel_value_range()/2;
			}

			double variance = Settings.get_double_option(SegGenRegionGrow.class,OPT_VARIANCE);
			
			// Each factor is at least 1, since it divides by the smallest spacing. Axes with
			// coarser spacing therefore get proportionally wider intervals.
			if(Settings.get_bool_option(SegGenRegionGrow.class, OPT_USE_SPACING))
			{
				double min_spacing = is.get_min_spacing();
				double x_factor = is.get_x_spacing() / min_spacing;
				double y_factor = is.get_y_spacing() / min_spacing;
				double z_factor = is.get_z_spacing() / min_spacing;
	
				_min_x = (int)(Math.round(seed_value - variance * total_max * x_factor));
				_max_x = (int)(Math.round(seed_value + variance * total_max * x_factor));
				_min_y = (int)(Math.round(seed_value - variance * total_max * y_factor));			
				_max_y = (int)(Math.round(seed_value + variance * total_max * y_factor));
				_min_z = (int)(Math.round(seed_value - variance * total_max * z_factor));
				_max_z = (int)(Math.round(seed_value + variance * total_max * z_factor));
			}
			else
			{
				_min_x = (int)(Math.round(seed_value - variance * total_max));
				_max_x = (int)(Math.round(seed_value + variance * total_max));
				_min_y = (int)(Math.round(seed_value - variance * total_max));			
				_max_y = (int)(Math.round(seed_value + variance * total_max));
				_min_z = (int)(Math.round(seed_value - variance * total_max));
				_max_z = (int)(Math.round(seed_value + variance * total_max));
			}
		}
	}

	private final class CreateRegionGrowThread extends SegmentingThread
	{
		/**
		 * Visited mask padded by one voxel on every side. Voxel (x,y,z) lives at (x+1,y+1,z+1), so
		 * the neighbour at x-1 is checked at mask index x.
		 */
		private BitCube _gotcha;

		public CreateRegionGrowThread(boolean monitor, SettingsOwner parent)
		{
			super(parent,monitor);
			_label = "region grow segmentation";
		}
		
		/**
		 * Rebuilt on every pass, so no marks carry over between runs or restarts.
		 */
		private void init_gotcha()
		{
			BitCube bc = _seg.get_bc();

			_gotcha = new BitCube(bc.get_dim_x() + 2, bc.get_dim_y() + 2, bc.get_dim_z() + 2);

			// The walls sit one voxel outside the bounding box. Example: _bb_min[0] = 0 and
			// _bb_max[0] = 9 put walls at mask x 0 and 11, i.e. voxel x -1 and 10. Growth
			// therefore stops at the box.
			int min_x_border = 1 + _bb_min[0] - 1; // 1 for the gotcha offset and one for the border
			int max_x_border = 1 + _bb_max[0] + 1; // 1 for the gotcha offset and one for the border
			int min_y_border = 1 + _bb_min[1] - 1; // 1 for the gotcha offset and one for the border
			int max_y_border = 1 + _bb_max[1] + 1; // 1 for the gotcha offset and one for the border
			int min_z_border = 1 + _bb_min[2] - 1; // 1 for the gotcha offset and one for the border
			int max_z_border = 1 + _bb_max[2] + 1; // 1 for the gotcha offset and one for the border
			
			for(int x = min_x_border; x < max_x_border; ++x)
				for(int y = min_y_border; y < max_y_border; ++y)
				{
					_gotcha.setXYZ(x, y, min_z_border, true);
					_gotcha.setXYZ(x, y, max_z_border, true);
				}		
			for(int x = min_x_border; x < max_x_border; ++x)
				for(int z = min_z_border; z < max_z_border; ++z)
				{
					_gotcha.setXYZ(x, min_y_border, z, true);
					_gotcha.setXYZ(x, max_y_border, z, true);
				}		
			for(int y = min_y_border; y < max_y_border; ++y)
				for(int z = min_z_border; z < max_z_border; ++z)
				{
					_gotcha.setXYZ(min_x_border, y, z, true);
					_gotcha.setXYZ(max_x_border, y, z, true);
				}

			if (_seg_sel.get_selected_segments() != null && _seg_sel.get_selected_segments().size() > 0)
			{
				LinkedList<Segment> block_list = _seg_sel.get_selected_segments();
				
				Iterator<Segment> block_list_it = block_list.iterator();
				
				while (block_list_it.hasNext())
				{
					Segment block_seg = block_list_it.next();
					// Each block segment's cube is copied at offset 1 into a mask-sized cube and
					// ORed in. Its voxels count as already visited and are never tested or set.
					BitCube shifted_block_bc = new BitCube(_gotcha.get_dim_x(), _gotcha.get_dim_y(), _gotcha.get_dim_z());
					shifted_block_bc.copy_data_from(block_seg.get_bc(),1,1,1);
					_gotcha.add(shifted_block_bc);
				}
			}	
		}
		
		/**
		 * Each pass re-reads the ROI option, rebuilds the mask, queue and range, and clears the
		 * segment. A restart() during growth therefore starts over with current settings.
		 */
		public void my_run()
		{
			do
			{
				_restart = false;
				init_value_mapping(Settings.get_bool_option(SegGenRegionGrow.class, OPT_USE_ROI_VALUES));
				if(_monitor)
				{
					init_progress_measure("Region Grow Seg", 0,0,0);
					set_progress_min(0);
					set_progress_val(0);
				}

				ImageStack is = MasterControl.get_is();
				BitCube bc = _seg.get_bc();
				RegularGrid3i vc = is.get_voxel_cube();
					
				VoxelQueue todo = new VoxelQueue(1024);

				// Seeds are not marked in _gotcha, so a neighbour can queue a seed again; setting
				// its bit twice changes nothing.
				init_gotcha();

				Iterator<Voxel> vi = is.get_seeds().iterator();

				while(vi.hasNext())
				{
					Voxel seed = vi.next();
					if ((_use_bb && !(_seg_gen_bb.is_inside(seed))))
						continue;
					todo.store(seed);
				}
			
				// Computed after queuing, from the same seed list, and before bc is cleared.
				_ar.calc_range();
				bc.clear();

				int num = 0;
				int max = 0;

				StopWatch sw = new StopWatch();
				sw.start();

				// One Voxel object is refilled by every fetch instead of allocating per step.
				Voxel next = new Voxel();
			
				while(todo.size() > 0 && !_restart)
				{
					if (todo.size() > max)
						max = todo.size();
				
					// Leaves without the final new_data, so observers keep the last partial
					// update.
					if (_stop_soon) 
					{
						return;
					}
					if (_restart)
						continue;
					
					if(_monitor)
					{
						// The maximum grows with the queue: voxels processed so far plus those
						// still pending.
						set_progress_max(num + todo.size());
						set_progress_val(num + 1);
						// Partial results are published at most every 50 ms, limiting redraws
						// during large grows.
						if (sw.get_ms() >= 50) //50ms
						{
							// Notify observers
							_seg.new_data(true);
							sw.reset();
						}
					}

					num++;
							
					todo.fetch(next);
				
					bc.setXYZ(next._x,next._y,next._z,true);
                
					// A neighbour is marked before its value is tested, so each voxel is examined
					// at most once. One rejected via the x bounds is not retried through a wider z
					// interval.
					if (_gotcha.getXYZ(next._x,next._y + 1,next._z + 1) == false)
					{
						_gotcha.setXYZ(next._x,next._y + 1,next._z + 1,true);
						int value = _value_mapping[vc.get(next._x - 1, next._y, next._z)];
						// Strict comparison: a value equal to a bound is rejected.
						if ((value > _ar._min_x) && (value < _ar._max_x))
							todo.store(next._x - 1, next._y, next._z);
					}
					if (_gotcha.getXYZ(next._x + 2,next._y + 1,next._z + 1) == false)
					{
						_gotcha.setXYZ(next._x + 2,next._y + 1,next._z + 1,true);
						int value = _value_mapping[vc.get(next._x + 1, next._y, next._z)];
						if ((value > _ar._min_x) && (value < _ar._max_x))
							todo.store(next._x + 1, next._y, next._z);
					}
					if (_gotcha.getXYZ(next._x + 1,next._y,next._z + 1) == false)
					{
						_gotcha.setXYZ(next._x + 1,next._y,next._z + 1,true);
						int value = _value_mapping[vc.get(next._x, next._y - 1, next._z)];
						if ((value > _ar._min_y) && (value < _ar._max_y))
							todo.store(next._x, next._y - 1, next._z);
					}
					if (_gotcha.getXYZ(next._x + 1,next._y + 2,next._z + 1) == false)
					{
						_gotcha.setXYZ(next._x + 1,next._y + 2,next._z + 1,true);
						int value = _value_mapping[vc.get(next._x, next._y + 1, next._z)];
						if ((value > _ar._min_y) && (value < _ar._max_y))
							todo.store(next._x, next._y + 1, next._z);
					}
					
					// The z steps use the z bounds, which differ from x and y only when spacing
					// scaling is on.
					if (_gotcha.getXYZ(next._x + 1,next._y + 1,next._z) == false)
					{
						_gotcha.setXYZ(next._x + 1,next._y + 1,next._z,true);
						int value = _value_mapping[vc.get(next._x, next._y, next._z - 1)];
						if ((value > _ar._min_z) && (value < _ar._max_z))
							todo.store(next._x, next._y, next._z - 1);
					}
					if (_gotcha.getXYZ(next._x + 1,next._y + 1,next._z + 2) == false)
					{
						_gotcha.setXYZ(next._x + 1,next._y + 1,next._z + 2,true);
						int value = _value_mapping[vc.get(next._x, next._y, next._z + 1)];
						if ((value > _ar._min_z) && (value < _ar._max_z))
							todo.store(next._x, next._y, next._z + 1);
					}
				}
			}
			while(_restart);

			// Notify observers
			_seg.new_data(true);
		}
	}

	public SegGenRegionGrow(Segment seg)
	{
		super(seg);
	}

	/**
	 * Toggles: stops a live worker, otherwise starts or restarts one.
	 */
	public static void start_stop()
	{
		if (_instance == null)
			return;
		if (_instance._rg_thread != null && _instance._rg_thread.getState() != Thread.State.TERMINATED)
			_instance._rg_thread.stop_soon();
		else _instance.start_region_grow();
	}

	/**
	 * A live worker is told to restart rather than run a second thread on the same segment.
	 */
	private void start_region_grow()
	{
		if (_rg_thread != null && _rg_thread.getState() != Thread.State.TERMINATED)
			_rg_thread.restart();
		else
		{
			_rg_thread = new CreateRegionGrowThread(true,this);
			_rg_thread.start();
		}
	}

	/**
	 * The highlight spans the union of the three axis intervals, from the smallest minimum to the
	 * largest maximum.
	 */
	private void update_range()
	{
		init_value_mapping(Settings.get_bool_option(SegGenRegionGrow.class, OPT_USE_ROI_VALUES));
		_ar.calc_range();

		int min = Math.min(Math.min(_ar._min_x, _ar._min_y), _ar._min_z);
		int max = Math.max(Math.max(_ar._max_x, _ar._max_y), _ar._max_z);

		if(Settings.get_bool_option(SegGenRegionGrow.class, OPT_USE_ROI_VALUES))
		{
			// calculate window width/center
			ImageStack is = MasterControl.get_is();
			BGImageRenderer2d v2d_renderer = MasterControl.get_v2d().get_bg_image_renderer();
			int intercept = is.get_intercept();
			int slope = is.get_slope();
			// With ROI values the range is on a 256-step scale over the display window, converted
			// here to raw values. Example: width 400, centre 40, intercept -1024, slope 1 give
			// w_min 864 and factor 1.5625, so range minimum 50 maps to 942.
			int w_width = Settings.get_int_option(v2d_renderer, BGImageRenderer2d.OPT_W_WIDTH) / slope;
			int c_center = (Settings.get_int_option(v2d_renderer, BGImageRenderer2d.OPT_W_CENTER) - intercept) / slope;
			int w_min = c_center - w_width/2;
			int w_max = c_center + w_width/2;
			
			// calculate marked area
			double fact = (double)(w_width)/256.0;
			min = w_min + (int)Math.round(fact*(double)(min));
			max = w_min + (int)Math.round(fact*(double)(max));
		}
		_hp.highlight_interval(min, max, HIGHLITE_COLOR);
	}

	/**
	 * Builds the widgets and layout, registers for settings, draws the first highlight and
	 * publishes _instance.
	 */
	public void create_gui()
	{
		ImageStack is = MasterControl.get_is();

		_seg_sel = new SegSelector("Block Segment(s)");
		_seg_sel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		_jbocb_use_spacing = new JBoolOptionCheckbox(SegGenRegionGrow.class, OPT_USE_SPACING);
		_jbocb_auto_update = new JBoolOptionCheckbox(SegGenRegionGrow.class, OPT_AUTO_UPDATE);
		// The slider caps variance at 0.5, i.e. half the value range on each side.
		_jtf_variance = new JDoubleOptionTFSlider(SegGenRegionGrow.class,OPT_VARIANCE,0.0,0.5);
		_jbocb_use_visuell_grad = new JBoolOptionCheckbox(SegGenRegionGrow.class, OPT_USE_ROI_VALUES);
		_hp = new HistoPanel(is.get_vch(),"HPRegionGrow",false,true);

		JButton but_gen = new JButton("Generate");
		but_gen.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				start_region_grow();
			}
		});

		JPanel jp_generate = new JPanel();
		jp_generate.add(but_gen);
		jp_generate.add(_jbocb_auto_update);

		GMPanel yp_variance = new GMPanel();
		
		yp_variance.add("_jbocb_use_visuell_grad",_jbocb_use_visuell_grad);
		yp_variance.add("_jbocb_use_spacing",_jbocb_use_spacing);
		yp_variance.add("_jtf_variance",_jtf_variance);
		yp_variance.add("_hp",_hp);
		yp_variance.add("jp_generate",jp_generate);
		yp_variance.set_layout(
			"<table width='100%' height='100%' border='0'>" + 
			"  <tr height='97%'>" + 
			"    <td colspan='3' fill='both'>::_hp::</td>" + 
			"  </tr>" + 
			"<tr height='1%'>" + 
			"    <td width='98%' anchor='west'>Variance:</td>" + 
			"    <td width='1%' anchor='east'>::_jbocb_use_spacing::</td>" + 
			"    <td width='1%' anchor='east'>::_jbocb_use_visuell_grad::</td>" + 
			"  </tr>" + 
			"<tr height='1%'>" + 
			"    <td colspan='3' fill='horizontal'>::_jtf_variance::</td>" + 
			"  </tr>" + 
			"<tr height='1%'>" + 
			"    <td colspan='3'>::jp_generate::</td>" + 
			"  </tr>" + 
			"</table>"
		);

		add("yp_variance",yp_variance);
		add("_auto_update",_jbocb_auto_update);

		add("_seg_sel",_seg_sel);
		add("but_gen",but_gen);

		set_layout(
			"<table width='100%' height='100%' cellpadding='2' border='0'>" + 
			"  <tr>" + 
			"    <td width='99%' fill='both'>::yp_variance::</td>" + 
			"    <td width='1%' fill='both'>::_seg_sel::</td>" + 
			"  </tr>" + 
			"</table>"
		);

		// Registered only now, since settings_changed draws into _hp.
		Settings.register_class_listener(SegGenRegionGrow.class,this);
		update_range();
		check_state();

		_instance = this;
	}

	/**
	 * _jtf_variance is assigned only in create_gui, so it serves as the marker that the GUI and
	 * _hp exist.
	 */
	public boolean gui_created()
	{
		if (_jtf_variance != null)
			return true;
		return false;
	}

	public String get_name()
	{
		return "SegGen Region Grow";
	}

	// Message coming from the Settings class if an option was changed
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		if(obj == SegGenRegionGrow.class)
		{
			update_range();
			// Every option change refreshes the highlight; only a variance change, with auto
			// update on, regrows the segment. opt_name is compared by reference with the
			// registered constant.
			if (opt_name == OPT_VARIANCE && Settings.get_bool_option(SegGenRegionGrow.class,OPT_AUTO_UPDATE))
				start_region_grow();
		}
	}

	// Notification if something changes
	public void update(YObservable o, Message m)
	{
		super.update(o,m);
		// calc_range reads the seed list, so the highlight is recomputed on selection messages
		// once _hp exists.
		if((m._type == ImageStack.M_SELECTXYZ) && gui_created())
		{
			update_range();
		}
	}
}
