/*
 * Writes one CSV row per simulation step with the vertex, edge and triangle counts of a DMSurface,
 * the counts of elements under the fixed-data label when a FixedDataHandler is attached, and three
 * timings. will_start opens the file, creating parent directories if needed, and writes the
 * header. begin_step, calculated_forces and end_step then drive three stop watches in that order:
 * force time runs from step begin to force calculation, adjuster time from there to step end, and
 * total time covers the whole step. did_end closes the writer; if opening failed before fw was
 * assigned, end_step finds fw null and only resets the watches.
 */
package main.seggen.dm.common.notifications;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.YaDiV;
import main.seggen.dm.INotification;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.IUserDataHandler;
import main.seggen.dm.surface.Label;
import main.seggen.dm.surface.userdata.FixedDataHandler;

import misc.StopWatch;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

/**
 * Saves number of vertices, edges and triangles, as well as calculation time
 * into csv file.
 */
public class CSVStatistics implements INotification {
	/**
	 * Writer opened in will_start and closed in did_end; end_step treats null as "nothing to
	 * write".
	 */
	private FileWriter fw;
	/**
	 * The three labels are set by get_labels and read only while fixed is true.
	 */
	private Label<LinkedVert> fixed_vert_label;
	private Label<LinkedEdge> fixed_edge_label;
	private Label<LinkedTria> fixed_tria_label;
	private StopWatch sw_forces;
	private StopWatch sw_adjuster;
	private StopWatch sw_total;
	/**
	 * Whether the surface had a FixedDataHandler at the last check; chooses between fixed counts
	 * and empty cells in each row.
	 */
	private boolean fixed = false;
	private String filename;
	
	
	/**
	 * this() sets up the watches and the default path first, then the given name replaces that
	 * path.
	 */
	public CSVStatistics(String filename) {
		this();
		this.filename = filename;
	}
	
	public CSVStatistics() {
		super();
		sw_forces = new StopWatch();
		sw_adjuster = new StopWatch();
		sw_total = new StopWatch();
		filename = "results/stats.csv";
	}

	public void will_start(DMSurface cs) {
		try {
			// For example "out/run" becomes "out/run.csv". The field itself changes, so a later
			// saveToString returns the suffixed name.
			if( ! filename.endsWith(".csv") )
				filename += ".csv";
			File file = new File(filename);
			File parent_dir = file.getParentFile();
			
			// The parent is null for a bare name such as "stats.csv", so no directory is made and
			// the file lands in the working directory.
			if( parent_dir != null && ! parent_dir.isDirectory() ) {
				if( parent_dir.mkdirs() ) {
					YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "CSVStatistics: Created directory '"+parent_dir.getPath()+"'.");
				} else {
					YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "CSVStatistics: Failed to create directory '"+parent_dir.getPath()+"'.\nStatistcs won't be saved.");
					return;
				}
			}
			
			// FileWriter(File) overwrites an existing file, so each run starts a fresh table.
			fw = new FileWriter(file);
		} catch( IOException e ) {
			e.printStackTrace();
			return;
		}
		
		// Labels are fetched here only if a handler is already present; end_step fetches them if
		// one appears later.
		fixed = isFixed(cs);
		if( fixed )
			get_labels(cs);
		
		//write column names
		try {
			// Ten columns, in the same order that end_step writes each row.
			fw.write("step, number of verts, number of edges, number of trias, " +
					"number of fixed verts, number of fixed edges, " +
					"number of fixed trias, time calculating forces (ms), " +
					"time adjusting surface (ms), total step time (ms)\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void begin_step(DMSurface cs, int step) {
		sw_forces.start();
		sw_total.start();
	}

	public void end_step(DMSurface cs, int step) {
		// get times from stop watches
		sw_adjuster.stop();
		sw_total.stop();
		
		if( fw == null ) {
			// no file to save to...
			sw_forces.reset();
			sw_adjuster.reset();
			sw_total.reset();
			return;
		}
		
		// Fetches the labels when a FixedDataHandler is attached after start; while it stays
		// attached, the labels fetched earlier are reused.
		if( ! fixed && isFixed(cs) )
			get_labels(cs);
		
		fixed = isFixed(cs);
		
		int fixed_verts = 0;
		int fixed_edges = 0;
		int fixed_trias = 0;
		
		// Labels expose only an iterator here, so each count is made by walking it.
		if( fixed ) {
			Iterator<LinkedVert> vert_it = fixed_vert_label.get_elements();
			while( vert_it.hasNext() ) {
				vert_it.next();
				fixed_verts++;
			}
			Iterator<LinkedEdge> edge_it = fixed_edge_label.get_elements();
			while( edge_it.hasNext() ) {
				edge_it.next();
				fixed_edges++;
			}
			Iterator<LinkedTria> tria_it = fixed_tria_label.get_elements();
			while( tria_it.hasNext() ) {
				tria_it.next();
				fixed_trias++;
			}
		}
		
		try {
			fw.write(step + " , " +
					cs._vlist.size()+ " ," +
					cs._elist.size()+ " ," +
					cs._flist.size() + " ,");
			
			if( fixed ) {
				fw.write(fixed_verts+" ,"+fixed_edges+" ,"+fixed_trias+" ,");
			} else {
				// Three empty cells keep the time values under their header columns.
				fw.write(" , , ,");
			}
				
			
			fw.write(sw_forces.get_ms() + " ," + 	// time for calculating forces
					sw_adjuster.get_ms() + " ," +	// time for adjusting surface
					sw_total.get_ms() + 		// total time for this step
					"\n"
					);
		} catch( IOException e ) {
			e.printStackTrace();
		}
		
		// reset stop watches
		sw_forces.reset();
		sw_adjuster.reset();
		sw_total.reset();
	}
	
	public void calculated_forces(DMSurface cs, int step, 
			Vector3d[] vert_forces, Vector3d[] edge_forces, Vector3d[] tria_forces, Vector3d[] combined_forces) {
		// Ends the force phase and starts the adjustment phase, which end_step stops.
		sw_forces.stop();
		sw_adjuster.start();
	}

	public void did_end(DMSurface cs, int step) {
		if( fw == null )
			return;
		
		try {
			// Closing flushes any buffered rows to disk.
			fw.close();
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}
	
	private void get_labels(DMSurface cs) {
		// All three label maps are looked up under the same FixedDataHandler.FixedDataLabelName
		// key.
		fixed_vert_label = cs._vert_labels.get(FixedDataHandler.FixedDataLabelName);
		fixed_edge_label = cs._edge_labels.get(FixedDataHandler.FixedDataLabelName);
		fixed_tria_label = cs._tria_labels.get(FixedDataHandler.FixedDataLabelName);
	}
	
	public String getName() {
		return "CSV statistics";
	}

	public String getLongDescription() {
		return "Exports statistical values for each step to a csv file";
	}
		
	public String getHTMLHelp() {
		return "Insert help here";
	}
	
	public String getConfigGUITitle() {
		return "statistics export";
	}
	
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();
		
		// JTextField containing the filename
		final JTextField jtf_filename = new JTextField("stats.csv", 10);
		jtf_filename.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				filename = jtf_filename.getText();
			}
		});
		
		panel.add("jtf_filename", jtf_filename);
		
		// construct the panel layout using a table string
		String panel_str = "<table>" + 
								"<tr>" +
									"<td>file:</td>" +
									"<td>::jtf_filename::</td>" +
								"</tr>" +
							"</table>";
		panel.set_layout(panel_str);
		
		return panel;
	}

	public void initFromString(String options) {
		HashMap<String,String> settings = SettingsConverter.stringToMap(options);
		// A missing version is accepted as version 1. Any other version is logged and leaves
		// filename unchanged.
		if( settings.get("version") != null && ! settings.get("version").equalsIgnoreCase("1") ) {
			System.err.println("Failed to decode Settings from CSVStatittics: Wrong version, SettingsString: " + options);
		} else {
			String filename_opt = settings.get("filename");
			if( filename_opt != null )
				filename = filename_opt;
		}
	}

	public String saveToString() {
		HashMap<String,String> settings = new HashMap<String,String>();
		
		settings.put("version", "1");
		// Writes the same keys that initFromString reads back.
		settings.put("filename", filename);
		
		
		return SettingsConverter.mapToString(settings);	
	}
	
	/** @return true if dms has a FixedDataHandler among its user data handlers */
	private boolean isFixed(DMSurface dms) {
		// Returns true at the first FixedDataHandler found; an empty handler list gives false.
		for( Iterator<IUserDataHandler> iter = dms.getUserDataHandler(); iter.hasNext(); ) {
			if( iter.next() instanceof FixedDataHandler )
				return true;
		}
		return false;
	}
}
