/*
 * Reports each step's time through YaDiV.report at REPORT_TIME. begin_step logs the step and
 * starts a new StopWatch, and end_step stops it and logs the result. Nothing can be configured:
 * the panel is empty and the settings string is "".
 */
package main.seggen.dm.common.notifications;

import javax.swing.JPanel;
import javax.vecmath.Vector3d;

import main.YaDiV;
import main.seggen.dm.INotification;
import main.seggen.dm.surface.DMSurface;

import misc.StopWatch;

public class StepTimeMeasurer implements INotification {

	/**
	 * A new watch is made in each begin_step, so end_step relies on begin_step having run first;
	 * otherwise sw is null.
	 */
	private StopWatch sw;

	public void will_start(DMSurface cs) {
	}

	public void begin_step(DMSurface cs, int step) {
		// Step numbers are shown 1-based, so step 0 prints as "Step 1".
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, "begin: Step " + (step+1));
		sw = new StopWatch();
		sw.start();
	}

	public void end_step(DMSurface cs, int step) {
		sw.stop();
		// The elapsed time is printed through StopWatch's own string form.
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, "end:   Step " + (step+1) + " took "+sw);
	}

	public void calculated_forces(DMSurface cs, int step, Vector3d[] vert_forces, Vector3d[] edge_forces, Vector3d[] tria_forces, Vector3d[] combined_forces) {
	}

	public void did_end(DMSurface cs, int step) {
	}
	
	public String getName() {
		return "Step time measurer";
	}

	public String getLongDescription() {
		return "Logs the time needed for each step to the console";
	}
		
	public String getHTMLHelp() {
		return "Insert help here";
	}
	
	public String getConfigGUITitle() {
		return "step time measurement";
	}
	
	public JPanel getConfigGUI() {
		return new JPanel();
	}

	public void initFromString(String options) {
		
	}

	public String saveToString() {
		return "";
	}
}
