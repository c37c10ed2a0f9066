/*
 * Stops the deformation once the step counter reaches a limit. check_abort compares the step
 * passed in against max_step plus an offset set by setInitialStep, so a resumed run still gets
 * max_step more steps. max_step can be edited in a Swing text field and is saved and loaded as a
 * version 1 settings string. The offset is neither shown in the panel nor saved.
 */
package main.seggen.dm.common.abortCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTextField;

import jgridmaker.GMPanel;

import main.seggen.dm.IAbortCriterion;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

public class StepAborter implements IAbortCriterion {

	private int max_step;
	/**
	 * Offset added to max_step. It starts at 0, and saveToString does not keep it, so it must be
	 * set again after loading.
	 */
	private int initial_step = 0;
	public StepAborter(int max_step) {
		this.max_step = max_step;
	}

	public StepAborter() {
		max_step = 500;
	}

	public int getMaxStep() {
		return max_step;
	}

	@Override
	public boolean check_abort(DMSurface surface, int step) {
		// For example, with max_step 500 and initial_step 200, steps 0 to 699 continue and step
		// 700 aborts. getMaxStep still reports 500.
		if (step >= max_step+initial_step)
			return true;
		return false;
	}

	/**
	 * Needs to be set, if the deformation model is continued
	 * resuming the step counting
	 * @param initial_step
	 */
	public void setInitialStep(int initial_step) {
		this.initial_step = initial_step;
	}


	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();

		final JTextField jtf_max_steps = new JTextField(
				Integer.toString(max_step),3);
		// The value is committed only on Enter. Empty text is ignored and unparseable text
		// restores the current max_step.
		jtf_max_steps.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_max_steps.getText().length() > 0) {
					try {
						max_step = Integer.parseInt(jtf_max_steps.getText());
					} catch(NumberFormatException e) {
						jtf_max_steps.setText(Integer.toString(max_step));
					}
				}
			}
		});
		panel.add("jtf_max_steps", jtf_max_steps);

		panel.set_layout("<table><tr><td>max steps:</td><td>"
				+"::jtf_max_steps::</td></tr></table>");

		return panel;
	}

	@Override
	public String getName() {
		return "Step number aborter";
	}

	@Override
	public String getConfigGUITitle() {
		return "step number abort";
	}

	@Override
	public String getLongDescription() {
		return "Aborts after a configurable number of steps";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {

		HashMap<String, String> settings = SettingsConverter
				.stringToMap(options);
		// A missing version is read as version 1. Any other version logs an error and keeps the
		// current max_step.
		if ((settings.get("version") != null)
				&& (!settings.get("version").equalsIgnoreCase("1"))) {
			System.err
					.println("Failed to decode Settings from "+
					"StepAborter: "
							+"Wrong version, SettingsString: "+options);
			return;
		}

		String ml = settings.get("max_step");
		// A malformed number throws NumberFormatException, and max_step keeps its old value.
		if (ml != null) max_step = Integer.parseInt(ml);
	}

	@Override
	public String saveToString() {
		 HashMap<String, String> settings = new HashMap<String, String>();
		 settings.put("version", "1");

		 settings.put("max_step", Integer.toString(max_step));

		 return SettingsConverter.mapToString(settings);
	}
}
