/*
 * Decides when to stop the deformation by measuring how much of the surface is fixed. check_abort
 * fetches the fixed-vertex label from the surface, counts the vertices in the surface vertex list
 * that it contains, and stops once their share reaches rate. The other four settings are not used
 * in that check. They are edited through the Swing panel, stored as a version 1 settings string,
 * and passed on as a FixedParameter built by getFixedParameter. rate is the only setting that
 * affects the abort decision here.
 */
package main.seggen.dm.common.abortCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jgridmaker.GMPanel;

import main.seggen.dm.IAbortCriterion;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.Label;
import main.seggen.dm.surface.userdata.FixedDataHandler;
import main.seggen.dm.surface.userdata.FixedParameter;

import misc.linkedsurface.LinkedTriaSurface;

public class FixedAborter implements IAbortCriterion {

	/**
	 * Share of all vertices that must be fixed before check_abort returns true, with a default of
	 * 0.995. No range is enforced, so a value above 1 can never be reached and a value of 0 or
	 * below aborts on the first check of a non-empty surface.
	 */
	private double rate;
	/**
	 * min_movement, start_after_step, history_length and fix_outside are not read by check_abort.
	 * They leave this class only through getFixedParameter and saveToString.
	 */
	private double min_movement;
	private int start_after_step;
	private int history_length;
	private boolean fix_outside;

	/**
	 * Looked up from the surface passed in on every check_abort call.
	 */
	Label <LinkedTriaSurface.LinkedVert>vert_label;

	public FixedAborter(double rate, double min_movement,
			int start_after_step, int history_length) {
		this.rate = rate;
		this.min_movement = min_movement;
		this.start_after_step = start_after_step;
		this.history_length = history_length;
		fix_outside = false;
	}

	public FixedAborter() {
		rate = 0.995;
		history_length = 5;
		min_movement = 0.001;
		start_after_step = 100;
		fix_outside = false;
	}

	@Override
	public boolean check_abort(DMSurface surface, int step) {
		// The label is fetched again on every call, so the count covers every vertex added to it
		// up to this step.
		vert_label = surface._vert_labels.get(FixedDataHandler.FixedDataLabelName);
		int fixed = 0;
		for (LinkedTriaSurface.LinkedVert lv : surface._vlist) {
			if (vert_label.contains(lv)) fixed++;
		}
		// For example, with 1000 vertices of which 995 are fixed, 995/1000 = 0.995 >= 0.995, so
		// the deformation aborts. With an empty vertex list the division is 0.0/0.0, which gives
		// NaN, and the comparison is false.
		if (((double)fixed/(double)surface._vlist.size()) >= rate) return true;
		return false;
	}

	@Override
	public JPanel getConfigGUI() {

		GMPanel panel = new GMPanel();

		final JTextField jtf_rate = new JTextField(Double.toString(rate),3);
		// The listener fires when Enter is pressed in the field. Empty text is ignored. Text that
		// does not parse puts the value still held back into the field, so a bad entry leaves the
		// setting unchanged. The three fields below follow the same rule.
		jtf_rate.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_rate.getText().length() > 0) {
					try {
						rate = Double.parseDouble(jtf_rate.getText());
					} catch(NumberFormatException e) {
						jtf_rate.setText(Double.toString(rate));
					}
				}
			}
		});

		final JTextField jtf_min_movement = new JTextField(
				Double.toString(min_movement),3);
		jtf_min_movement.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_min_movement.getText().length() > 0) {
					try {
						min_movement = Double.parseDouble(jtf_min_movement.getText());
					} catch(NumberFormatException e) {
						jtf_min_movement.setText(Double.toString(min_movement));
					}
				}
			}
		});

		final JTextField jtf_start_after_step = new JTextField(
				Integer.toString(start_after_step),3);
		jtf_start_after_step.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_start_after_step.getText().length() > 0) {
					try {
						start_after_step = Integer.parseInt(jtf_start_after_step.getText());
					} catch(NumberFormatException e) {
						jtf_start_after_step.setText(
								Integer.toString(start_after_step));
					}
				}
			}
		});

		final JTextField jtf_history_length = new JTextField(
				Integer.toString(history_length),3);
		jtf_history_length.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_history_length.getText().length() > 0) {
					try {
						history_length = Integer.parseInt(jtf_history_length.getText());
					} catch(NumberFormatException e) {
						jtf_history_length.setText(Integer.toString(history_length));
					}
				}
			}
		});

		final JCheckBox jcb_fix_outside = new JCheckBox("fix outside",
				fix_outside);
		// Unlike the text fields, the checkbox updates fix_outside as soon as it is toggled, with
		// no Enter needed.
		jcb_fix_outside.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				fix_outside = (jcb_fix_outside.isSelected());
			}
		});

		panel.add("jtf_rate", jtf_rate);
		panel.add("jtf_min_movement", jtf_min_movement);
		panel.add("jtf_start_after_step", jtf_start_after_step);
		panel.add("jtf_history_length", jtf_history_length);
		panel.add("jcb_fix_outside", jcb_fix_outside);


		panel.set_layout("<table><tr><td>rate:</td><td>::jtf_rate::</td></tr>"
				+"<tr><td>min movement:</td><td>::jtf_min_movement::</td></tr>"
				+"<tr><td>start after step:</td><td>::jtf_start_after_step::</td></tr>"
				+"<tr><td>history length:</td><td>::jtf_history_length::</td></tr>"
				+"<tr><td>check outside:</td><td>::jcb_fix_outside::</td></tr></table>");
		return panel;
	}

	@Override
	public String getConfigGUITitle() {
		return "fixation quota";
	}

	@Override
	public String getName() {
		return "FixedAborter";
	}

	@Override
	public String getLongDescription() {
		return "Aborts if configurable number of vertices is marked as fixed";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {

		HashMap<String, String> settings = SettingsConverter
				.stringToMap(options);
		// A missing version is accepted and read as version 1. Any other version, compared without
		// regard to case, prints an error and returns before any field is touched.
		if ((settings.get("version") != null)
				&& (!settings.get("version").equalsIgnoreCase("1"))) {
			System.err
					.println("Failed to decode Settings from " +
					"FixedAborter: "
							+"Wrong version, SettingsString: "+options);
			return;
		}

		String ml = settings.get("rate");
		// Missing keys keep their current values. A malformed number throws NumberFormatException
		// out of this method, and keys read before it will already have been applied.
		if (ml != null) rate = Double.parseDouble(ml);

		ml = settings.get("min_movement");
		if (ml != null) min_movement = Double.parseDouble(ml);

		ml = settings.get("start_after_step");
		if (ml != null) start_after_step = Integer.parseInt(ml);

		ml = settings.get("history_length");
		if (ml != null) history_length = Integer.parseInt(ml);

		String fix_outside_str = settings.get("fix_outside");
		if (fix_outside_str != null) {
			// Any value other than "true", in any case, sets fix_outside to false.
			if ("true".equalsIgnoreCase(fix_outside_str)) fix_outside = true;
			else fix_outside = false;
		}
	}

	@Override
	public String saveToString() {
		 HashMap<String, String> settings = new HashMap<String, String>();
		 // Every key is written along with version "1", so initFromString restores all five
		 // settings from this string.
		 settings.put("version", "1");

		 settings.put("rate", Double.toString(rate));
		 settings.put("min_movement", Double.toString(min_movement));
		 settings.put("start_after_step", Integer.toString(start_after_step));
		 settings.put("history_length", Integer.toString(history_length));

		 if (fix_outside) settings.put("fix_outside", "true");
		 else settings.put("fix_outside", "false");

		 return SettingsConverter.mapToString(settings);

	}

	/**
	 * Builds a new FixedParameter on each call. start_after_step is copied into
	 * min_movement_start_after_step and history_length into min_movement_steps, so later edits in
	 * the panel reach only objects built after the edit.
	 */
	public FixedParameter getFixedParameter() {
		FixedParameter fp = new FixedParameter();
		fp.min_movement = min_movement;
		fp.min_movement_start_after_step = start_after_step;
		fp.min_movement_steps = history_length;
		fp.fix_outside = fix_outside;

		return fp;
	}
}
