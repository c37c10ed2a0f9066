/*
 * Finds the connected parts of the segment's bit cube and lists each part's statistics in a
 * sortable table. Selecting rows shows those parts in the 2D and 3D part renderers. Users can
 * delete the selected parts, flag parts that touch a chosen voxel value, or export the statistics
 * to a semicolon-separated file. Button handlers run the heavy work on RSThread workers that share
 * the _parts list and the calculation flags. update() drops every part whenever the segment
 * changes, except for the one change caused by delete_parts. create_gui must run before
 * update_buttons or any table refresh, because it creates _part_table.
 */
package main.seggen;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.YDialogs;
import main.YaDiV;
import main.seggen.connect.CompareType;
import main.seggen.connect.ConnectedPart;
import main.seggen.connect.PartRenderer2d;
import main.seggen.connect.PartRenderer3d;

import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.PaddedBitCube;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;

import threads.RSThread;

/**
 * class for segmentation tools used in multi part automatic segmentation generators
 *
 */
public class SegGenConnect extends SegGen {

	/**
	 * Holds the value-border button and its text field; update_buttons enables it only once
	 * connectivity has been calculated.
	 */
	private GMPanel _gmp_gen_val_border = new GMPanel(); 
	private JButton _jb_gen_connect  = new JButton("Calculate Connectivity");
	private JButton _jb_gen_value_border  = new JButton("Go");
	private JButton _jb_export_stats  = new JButton("Export Statistics");
	private JButton _jb_del_parts = new JButton("Delete");
	/**
	 * Parsed with Integer.parseInt when Go is pressed, so text that is not an integer throws
	 * inside the listener and no detection starts.
	 */
	private JTextField _jtf_border_value = new JTextField("0");

	/* data of detected connected parts */
	private final ArrayList<ConnectedPart> _parts;

	/* part list with statistics */
	@SuppressWarnings("serial")
	private class PartTable extends JTable
	{
		private final DefaultTableModel _tm;

		/* table columns */
		final private String[] _column_names =
		{ "Part #", " Voxel #", "Volume (mm\u00B3)",  "Min",  "Max",  "Mean", "VoB", "VaB" };

		public PartTable() {
			super();
			// The column classes let the row sorter compare numerically: columns 2 and 5 hold
			// Doubles, 6 and 7 hold the "+", " " or "?" Strings, and the rest hold Integers.
			_tm = new DefaultTableModel()
			{
				public Class<?> getColumnClass(int col)
				{
					Class<?> col_class = Integer.class; // named column, per default is an
					// integer
					if (col == 2 || col==5) { // volume and mean are double values
						col_class = Double.class;
					}
					if (col == 6 || col==7) {
						col_class=String.class;
					}
					return col_class;
				};
			};

			// Six empty placeholder rows are shown until the first update() fills in real parts.
			Object[][] table_data = new Object[6][_column_names.length];
			_tm.setDataVector(table_data, _column_names);
			setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			/* initialize model before using sorter */
			setModel(_tm);
			getColumnModel().getColumn(0).setPreferredWidth(50);
			getColumnModel().getColumn(1).setPreferredWidth(100);		
			// With sorting on, view row indices can differ from model indices, so selection code
			// converts them with convertRowIndexToModel.
			setAutoCreateRowSorter(true);
		}

		/**
		 * Rebuilds every row from _parts, so model row i is always list element i; deletion and
		 * selection rely on this. Volume is voxel count times the product of the three spacings:
		 * spacings 0.5, 0.5 and 2 give 0.5 mm³ per voxel, so 1000 voxels show 500.0. VaB shows "?"
		 * until value-border detection has run.
		 */
		public void update() {
			final Object[][] table_data = new Object[_parts.size()][_column_names.length];
			final ImageStack is = MasterControl.get_is();
			double voxel_volume = is.get_x_spacing()*is.get_y_spacing()*is.get_z_spacing();
			// fill table data
			for (int i=0; i<table_data.length; i++) {
				ConnectedPart p = _parts .get(i);
				table_data[i][0] = new Integer(i+1);
				table_data[i][1] = new Integer(p.get_voxel_number());
				table_data[i][2] = new Double(p.get_voxel_number()*voxel_volume);				
				table_data[i][3] = new Integer(p.get_min());
				table_data[i][4] = new Integer(p.get_max());
				table_data[i][5] = new Double(p.get_mean());
				if ( p.touches_volume_border()) {
					table_data[i][6]  = new String("+");
				} 
				else {
					table_data[i][6]  = new String(" ");
				}
				if (_val_border_calculated) {
					if ( p.touches_value_border())  {
						table_data[i][7]  = new String("+");
					}
					else {
						table_data[i][7]  = new String(" ");						
					}
				}
				else {
					table_data[i][7]  = new String("?");					
				}
			}
			// update() is called from worker threads, so only the model swap, which fires table
			// events, is handed to the Swing event thread; the array is built on the caller's
			// thread.
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				_tm.setDataVector(table_data, _column_names);
			} } );
		}
	}

	private boolean _gui_created = false;
	/**
	 * Also enables statistics export.
	 */
	private boolean _connectivity_calculated = false; /* value border gen. is possible if true */
	private boolean _val_border_calculated = false; /* value border detected ? */
	/**
	 * Set by delete_parts just before its own new_data call, so the resulting segment-changed
	 * message does not wipe the list that was just edited.
	 */
	private boolean _just_updated = false;

	/* List of all parts */
	private PartTable _part_table;

	/* renderer */
	private PartRenderer2d _part_renderer2d;
	private PartRenderer3d _part_renderer3d;

	/* check state of buttons */
	public void update_buttons() {
		_jb_gen_connect.setEnabled(true);
		_gmp_gen_val_border.setEnabled(_connectivity_calculated);
		_jb_del_parts.setEnabled(_part_table.getSelectedRowCount() != 0);
		_jb_export_stats.setEnabled(_connectivity_calculated);
	}


	public SegGenConnect(Segment seg) {
		super(seg);
		_parts = new ArrayList<ConnectedPart>(); // currently no parts
	}

	/**
	 * Writes parts in _parts order, not in the table's current sort order. The border columns are
	 * written as true/false, and the value-border column is "?" until detection has run.
	 */
	private void export_statistics() {
		JFileChooser fc = new JFileChooser();   
		int ret_val = fc.showSaveDialog(null);
		if (ret_val == JFileChooser.APPROVE_OPTION) {
			String file_name = fc.getSelectedFile().getAbsolutePath();
			File file = new File(file_name);
			// Asks to confirm only when the chosen file already exists; declining skips writing.
			if ( !file.exists() 
					|| YDialogs.overwrite_file_dialog(file.getName())) {
				// write statistics file
				ImageStack is = MasterControl.get_is();
				double voxel_volume = is.get_x_spacing()*is.get_y_spacing()*is.get_z_spacing();
				BufferedWriter bw = null;
				try {
					bw = new BufferedWriter(new FileWriter(file_name));
					bw.write("Part #;Voxel #;Volume (mm³);min;max;mean;Volume Border;Value Border\n");
					for (int i=0; i<_parts.size(); i++) {
						ConnectedPart p = _parts.get(i);
						String line = new String("" + (i+1) + ";" + p.get_voxel_number()
								+  ";" + (voxel_volume*p.get_voxel_number()));
						line += ";" + p.get_min() + ";" + p.get_max() + ";" + p.get_mean();
						line += ";" + (p.touches_volume_border());
						line += ";" + (_val_border_calculated ?(p.touches_value_border()):("?"));
						line +="\n";
						bw.write(line);
					}
					bw.close();
					YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, 
							"Statistics saved (" + _parts.size() + ")");
				} catch (IOException e) {
					// On a write failure the writer is closed quietly and the user sees the
					// exception message.
					if (bw != null) {
						try { bw.close(); } catch (IOException e2) { }
					}
					YDialogs.notify_user("Could not write statistics file: " + e.getMessage());


				}	
			}
		}
	}

	/**
	 * Turns the selected view rows into model indices, sorts them in ascending order and removes
	 * them from the highest index down. Removing model rows 2 and 5 in that order would shift old
	 * row 5 to index 4; removing 5 first keeps both indices valid.
	 */
	private void delete_parts() {
		RSThread t = new RSThread(null,true,false) { public void my_run() {
			int[] selected_rows = _part_table.getSelectedRows();
			init_progress_measure("deleting parts ...", 0, selected_rows.length, 0);

			/* store the parts numbers of deletion */
			ArrayList<Integer> del_numbers = new ArrayList<Integer>();
			for (int i=selected_rows.length-1; i>=0; i--) {
				// Convert now, because the table may be sorted differently from _parts.
				int row = _part_table.convertRowIndexToModel(selected_rows[i]);
				del_numbers.add(row);
			}
			/* sort the deletion array */
			Collections.sort(del_numbers);

			/* delete from high to low */
			for (int i=del_numbers.size()-1;i>=0; i--) {
				int row = del_numbers.get(i);
				ConnectedPart p = _parts.get(row);
				p.delete(); 
				_parts.remove(row);
				inc_progress_value(1);	
			}

			// Clears the selection before the rebuild so that no stale rows still point at removed
			// parts.
			_part_table.clearSelection();
			_part_table.update();
			// Must be set before new_data, which triggers the update() message this flag
			// suppresses.
			_just_updated = true;  // just updated from this so don't resync when updated
			_seg.new_data(true);
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "deleted " + selected_rows.length + " parts");
		} };
		t.start();	
	}


	/**
	 * Checks every part against border_value on the image stack's voxel cube using an equality
	 * comparison, then sets the flag so the table shows "+" or blank instead of "?".
	 */
	private void detect_value_border(final Segment seg, final int border_value) {
		RSThread t = new RSThread(null,true,false) { public void my_run() {
			final RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();

			init_progress_measure("detecting border parts ...", 0, _parts.size(), 0);
			for (int i=0; i<_parts.size(); i++) {
				ConnectedPart p =  _parts.get(i);
				p.detect_value_border(vc, border_value, CompareType.EQUALS);
				inc_progress_value(1);
			}
			_val_border_calculated  = true;
			_part_table.update();
			update_buttons();
		} };
		t.start();	
	}


	/**
	 * Builds a padded bit cube with the segment's dimensions and marks a one-voxel shell just
	 * outside the inherited bounding box (min-1 and max+1 on each axis). The scan treats set
	 * voxels as already processed.
	 */
	private PaddedBitCube init_gotcha(BitCube bc) {
		PaddedBitCube gotcha = new PaddedBitCube(bc.get_dim_x(), bc.get_dim_y(), bc.get_dim_z(),1);

		int min_x_border = _bb_min[0] -1; 
		int max_x_border = _bb_max[0] +1;
		int min_y_border = _bb_min[1] -1; 
		int max_y_border = _bb_max[1] +1;
		int min_z_border = _bb_min[2] -1; 
		int max_z_border = _bb_max[2] +1;

		for (int x=min_x_border; x<max_x_border; x++) {
			for (int y=min_y_border; y<max_y_border; y++) {
				gotcha.setXYZ(x, y, min_z_border, true);
				gotcha.setXYZ(x, y, max_z_border, true);
			}
		}
		for (int x=min_x_border; x<max_x_border; x++) {
			for (int z=min_z_border; z<max_z_border; z++) {
				gotcha.setXYZ(x, min_y_border, z, true);
				gotcha.setXYZ(x, max_y_border, z, true);
			}
		}
		for (int y=min_y_border; y<max_y_border; y++) {
			for (int z=min_z_border; z<max_z_border; z++) {
				gotcha.setXYZ(min_x_border, y, z, true);
				gotcha.setXYZ(max_x_border, y, z, true);
			}
		}
		return gotcha;
	}


	/**
	 * Scans the inherited bounding box in z, y, x order. Each segment voxel not yet set in gotcha
	 * starts a new ConnectedPart, whose trace result is added to the processed-voxel counter.
	 * Skipped voxels also count, and progress advances once per slice_size voxels, so it is
	 * measured in slices.
	 */
	private void detect_connected_parts(final Segment seg) {

		/* start method as a thread */
		RSThread t = new RSThread(null,true,false) { public void my_run() {
			/* dimensions of cube */
			BitCube seg_bc = seg.get_bc();
			int dim_x = seg_bc.get_dim_x();
			int dim_y = seg_bc.get_dim_y();
			int dim_z = seg_bc.get_dim_z();

			/* clear previous parts */
			_val_border_calculated = false;
			_part_table.clearSelection();
			_parts.clear();	
			_part_table.update();

			/* initialize gotcha */
			PaddedBitCube gotcha = init_gotcha(seg_bc);
			// Reused for every part and cleared before each trace.
			BitCube border_gotcha = new BitCube(dim_x,dim_y,dim_z);

			/* init value cube */
			RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();		

			/* scan for new voxel */
			int processed_voxel_num =0;
			// Box area in the x-y plane: x from 10 to 19 and y from 0 to 4 give 10*5 = 50 voxels
			// per slice.
			int slice_size = (_bb_max[1]- _bb_min[1] + 1)*( _bb_max[0]- _bb_min[0] + 1);  /* size of slice in voxels */
			int slize_number = _bb_max[2] - _bb_min[2];  /* number of slices */
			System.out.println( "slice_size = "+ slice_size); 

			init_progress_measure("scanning segment ...", 0, slize_number, 0);
			for (int z=_bb_min[2]; z<= _bb_max[2]; z++) 
				for (int y=_bb_min[1]; y<=_bb_max[1]; y++)
					for (int x=_bb_min[0]; x<=_bb_max[0]; x++)
					{

						/* is start voxel and not already processed */
						if ( !gotcha.getXYZ(x, y, z)
								&& seg_bc.getXYZ(x, y, z)
								) {
							/* yes: identify part */
							ConnectedPart p = new ConnectedPart(_seg.get_bc(), new Voxel(x,y,z));
							/* clear the border gotcha for each part */
							border_gotcha.clear();	
							processed_voxel_num+=p.trace(vc, gotcha, border_gotcha,this, processed_voxel_num, slice_size);
							_parts.add(p);
						}
						else {
							/* ignore this voxel */
							processed_voxel_num++;
							if (processed_voxel_num % slice_size ==0) {
								inc_progress_value(1);
							}
						}
					}
			// Forces the progress display to its end value, whatever the counter reached.
			set_progress_val(slize_number);
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "detected " + _parts.size() + " parts");
			/* finished */
			_connectivity_calculated = true;			
			_part_table.update();
			update_buttons();
		} };
		t.start();
	}


	/**
	 * On a segment-changed message from its own segment, discards all parts and flags. If
	 * _just_updated is set, it is consumed once instead.
	 */
	public void update(YObservable o, Message m) {
		super.update(o, m);
		if (o == _seg ) {
			if ( m._type == Segment.M_SEG_CHANGED) {
				if (_just_updated) {
					_just_updated = false;
				}
				else {
					_connectivity_calculated = false;
					_val_border_calculated = false;
					_parts.clear();
					_part_table.update();
					update_buttons();
				}
			}
		}
	}

	/**
	 * Wires the button handlers, builds both layouts, creates the table and renderers and
	 * registers for segment changes. update_buttons runs last because it needs the table.
	 */
	public void create_gui() {


		_jb_gen_connect.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			detect_connected_parts(_seg); 	
		}});

		_jb_gen_value_border.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			detect_value_border(_seg, Integer.parseInt(_jtf_border_value.getText())); 	
		}});

		_jb_export_stats.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {
			export_statistics(); 	
		}});

		_jb_del_parts.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {
			delete_parts();
		}});

		_jtf_border_value.setColumns(5);


		_gmp_gen_val_border.add("jb_gen_value_border", _jb_gen_value_border);
		_gmp_gen_val_border.add("jtf_border_value", _jtf_border_value);
		_gmp_gen_val_border.set_layout(
				"<table cellpadding='0' border='0'>"
				+"  <tr>"
				+"    <td>Calculate value</td>"
				+"    <td>::jtf_border_value::</td>"
				+"    <td>contact</td>"				
				+"    <td>::jb_gen_value_border::</td>"
				+"  </tr>"
				+"</table>"
		);


		// Before this line _part_table is null, so table and button updates must wait for
		// create_gui.
		_part_table = new PartTable(); 
		_part_table.setFillsViewportHeight(true);

		// Create the scroll pane and add the table to it.
		final JScrollPane table_scroller = new JScrollPane(_part_table) {
			// fixed preferred size
			public Dimension getPreferredSize() {
				return new Dimension(100,100);
			}
		};

		/* change selection listener */
		_part_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			// Maps the selected view rows through model indices to parts and passes that array, or
			// null when nothing is selected, to both renderers.
			public void valueChanged(ListSelectionEvent e) {
				int selected_row_number = _part_table.getSelectedRowCount();
				_jb_del_parts.setEnabled(selected_row_number != 0);
				ConnectedPart[] selected_parts = null;
				if ( selected_row_number != 0) {
					int[] selected_rows = _part_table.getSelectedRows();
					/* find the selected parts in the part list */
					selected_parts = new ConnectedPart[selected_rows.length];
					for (int i=0; i<selected_parts.length; i++) {
						int row = selected_rows[i];
						int part_idx = _part_table.convertRowIndexToModel(row);
						selected_parts[i] = _parts.get(part_idx);
					}
				}
				/* show parts */
				/* 2D */
				_part_renderer2d.show_parts(selected_parts);
				/* 3D */
				_part_renderer3d.show_parts(selected_parts);
				
			}
		});

		add("jb_gen_connect", _jb_gen_connect);
		add("gmp_gen_val_border", _gmp_gen_val_border);
		add("part_table", table_scroller);		
		add("jb_export_stats", _jb_export_stats);
		add("jb_del_parts", _jb_del_parts);
		set_layout(
				"<table cellpadding='2' border='0' width='100%' height='100%'>"
				+"  <tr height='99%'>"
				+"    <td fill='both' colspan='4'>::part_table::</td>"
				+"  </tr>"
				+"<tr height='1%'>"
				+"    <td width='99%' anchor='west'>::jb_del_parts::</td>"
				+"    <td width='1%'>::jb_gen_connect::</td>"
				+"    <td width='1%'>::gmp_gen_val_border::</td>"
				+"    <td width='1%'>::jb_export_stats::</td>"				
				+"  </tr>"
				+"</table>"

		);


		// Registers the observer whose update() resets the parts on segment changes.
		_seg.addObserver(this,"ConnectedParts");  /* listening for changes of the segment */
		_part_renderer2d = new PartRenderer2d(); /* added to list of 2D renderer */
		MasterControl.get_v2d().add_renderer(_part_renderer2d, 999);		
		_part_renderer3d = new PartRenderer3d(MasterControl.get_v3d()); /* 3D renderer */
		_part_renderer3d.set_visible(false);
		_part_renderer3d.set_visible(true);
		/* set button states */
		update_buttons();
		// Reported by gui_created().
		_gui_created = true;
	}

	public boolean gui_created() {
		return _gui_created;
	}
}
