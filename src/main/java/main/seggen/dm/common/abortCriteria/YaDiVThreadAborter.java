/*
 * Ties the abort check to the thread given to the constructor: check_abort returns true once that
 * thread's will_stop reports true. It has no settings, so its panel is empty and its settings
 * string holds nothing.
 */
package main.seggen.dm.common.abortCriteria;

import javax.swing.JPanel;

import main.seggen.dm.IAbortCriterion;
import main.seggen.dm.surface.DMSurface;

import threads.RSThread;

public class YaDiVThreadAborter implements IAbortCriterion {

	private RSThread thread;
	public YaDiVThreadAborter(RSThread thread) {
		this.thread = thread;
	}

	@Override
	public boolean check_abort(DMSurface surface, int step) {
		if (thread.will_stop()) return true;
		return false;
	}

	@Override
	public JPanel getConfigGUI() {
		return new JPanel();
	}

	@Override
	public String getConfigGUITitle() {
		return "abort button";
	}

	@Override
	public String getName() {
		return "YaDiVThreadAborter";
	}

	@Override
	public String getLongDescription() {
		return "Allows the use of YaDiVs abort button for " +
				"threaded operations";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {}

	@Override
	public String saveToString() {
		// Nothing needs to be kept, so an empty string is saved and initFromString ignores
		// whatever it receives.
		return "";
	}
}
