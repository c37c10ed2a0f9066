/*
 * Passes a run's progress to an RSThread. will_start sets up a named measure up to max_steps, each
 * end_step adds one, and did_end sets the value to max_steps, so the bar reads complete even when
 * the run stops early. There are no settings: the panel is empty and the settings string is "".
 */
package main.seggen.dm.common.notifications;

import javax.swing.JPanel;
import javax.vecmath.Vector3d;

import main.seggen.dm.INotification;
import main.seggen.dm.surface.DMSurface;

import threads.RSThread;

/**
 * Implements an INotification which shows progress in the YaDiV GUI.
 *
 */
public class YaDiVProgressBar implements INotification {
	private RSThread thread;
	private int max_steps;
	private String name;

	public YaDiVProgressBar(RSThread thread, int max_steps, String name) {
		this.thread = thread;
		this.max_steps = max_steps;
		this.name = name;
	}
	
	public void will_start(DMSurface cs) {
		// Must run before the first end_step so that the increments apply to this measure.
		thread.init_progress_measure(name, 0, max_steps, 0);
	}

	public void begin_step(DMSurface cs, int step) {
	}

	public void end_step(DMSurface cs, int step) {
		thread.inc_progress_value(1);
	}

	public void calculated_forces(DMSurface cs, int step, Vector3d[] vert_forces, Vector3d[] edge_forces, Vector3d[] tria_forces, Vector3d[] combined_forces) {
	}

	public void did_end(DMSurface cs, int step) {
		// For example, with max_steps 100 and a run ending after 40 steps, the value jumps from 40
		// to 100.
		thread.set_progress_val(max_steps);
	}

	public JPanel getConfigGUI() {
		return new JPanel();
	}

	public String getConfigGUITitle() {
		return "YaDiV progress bar";
	}

	public String getName() {
		return "YaDiV progress bar";
	}

	public String getLongDescription() {
		return "Uses the YaDiV thread progress bar to display progress";
	}

	public String getHTMLHelp() {
		return "Insert help here";
	}

	public void initFromString(String options) {
	}

	public String saveToString() {
		return "";
	}

}
