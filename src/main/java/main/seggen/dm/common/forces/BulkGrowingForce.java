/*
 * Pushes every vertex outward along its normal with one constant scale. getForce gets the vertices
 * and normals as parallel arrays and returns a new array of the same length. Each entry is a copy
 * of the matching normal multiplied by scale. The surface, the fixed flags and the step are not
 * read, so fixed vertices get a force too. scale is edited in a Swing field and saved as a version
 * 1 settings string.
 */
package main.seggen.dm.common.forces;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.seggen.dm.forces.IBulkVertForce;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

public class BulkGrowingForce implements IBulkVertForce {

	private double scale;

	public BulkGrowingForce() {
		scale = 0.3;
	}

	public BulkGrowingForce(double scale) {
		this.scale = scale;
	}

	@Override
	public Vector3d[] getForce(DMSurface surface, LinkedTriaSurface.LinkedVert[] lv,
			Vector3d[] normal, boolean[] fixed, int step) {
		Vector3d[] ret = new Vector3d[lv.length];
		for (int i=0; i<lv.length; i++) {
			// The normal is copied first, so scaling does not change the caller's normal array.
			// For example, a normal of (0,0,1) with scale 0.3 gives (0,0,0.3), and a negative
			// scale points the force inward.
			ret[i] = new Vector3d(normal[i]);
			ret[i].scale(scale);
		}
		return ret;
	}

	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();

		final JTextField jtf_growing_strength = new JTextField(
				Double.toString(scale),3);
		// The value is committed on Enter. Empty text is ignored and unparseable text restores the
		// current scale.
		jtf_growing_strength.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_growing_strength.getText().length() > 0) {
					try {
						scale = Double.parseDouble(jtf_growing_strength.getText());
					} catch(NumberFormatException e) {
						jtf_growing_strength.setText(Double.toString(scale));
					}
				}
			}
		});

		panel.add("jtf_growing_strength", jtf_growing_strength);

		panel.set_layout("<table><tr><td anchor='east'>strength:</td>"
				+"<td>::jtf_growing_strength::</td></tr></table>");

		return panel;
	}

	@Override
	public String getName() {
		return "Growing force";
	}

	@Override
	public String getConfigGUITitle() {
		return "growing force";
	}

	@Override
	public String getLongDescription() {
		return "Constant force direct along the normals of each vertex";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {
		HashMap<String, String> settings = SettingsConverter
				.stringToMap(options);
		// A missing version is accepted. Any other version logs an error and keeps the current
		// scale.
		if ((settings.get("version") != null)
				&& (!settings.get("version").equalsIgnoreCase("1"))) {
			System.err
					.println("Failed to decode Settings from BulkGrowingForce: "
							+"Wrong version, SettingsString: "+options);
			return;
		}

		String ml = settings.get("scale");
		// A malformed number throws NumberFormatException, and scale keeps its previous value.
		if (ml != null) scale = Double.parseDouble(ml);
	}

	@Override
	public String saveToString() {
		 HashMap<String, String> settings = new HashMap<String, String>();
		 settings.put("version", "1");
		 settings.put("scale", Double.toString(scale));

		 return SettingsConverter.mapToString(settings);
	}

}
