/*
 * Computes a smoothing force for one vertex that pulls it toward the centroid of the vertices near
 * it on the mesh. getForce collects the vertices within radius hops using DMSHelper, adds up their
 * offsets from the vertex, and divides that sum by their count, which gives the vector from the
 * vertex to their centroid. It then multiplies that vector by scale. The normal and the step are
 * not used. scale and radius are edited in Swing fields and saved as a version 1 settings string.
 */
package main.seggen.dm.common.forces;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.seggen.dm.forces.ISingleVertForce;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSHelper;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

public class LaPlaceShapePreservation implements ISingleVertForce {

	private double scale;
	private int radius;

	public LaPlaceShapePreservation() {
		scale = 0.3;
		radius = 1;
	}


	public LaPlaceShapePreservation(double scale, int radius) {
		this.scale = scale;
		this.radius = radius;
	}

	@Override
	public Vector3d getForce(DMSurface surface, LinkedTriaSurface.LinkedVert lv, Vector3d normal, int step) {

		// The position is taken as a copy before the loop, and every offset below is measured from
		// that copy.
		Point3d cur_vertex = (Point3d) lv._p.clone();

		// radius is the hop count handed to DMSHelper. The list it returns decides which vertices
		// are averaged, and so how wide an area the smoothing draws on.
		ArrayList<LinkedTriaSurface.LinkedVert> neighbours =
			DMSHelper.getAllUpToNHopsAwayIndices(lv, radius);

		Vector3d resulting_vector = new Vector3d();

		// Adding up p_i minus the current point over n neighbours gives (sum of p_i) minus n times
		// the current point. Dividing by n below then gives the centroid minus the current point.
		for (LinkedTriaSurface.LinkedVert hoppVert : neighbours) {
			Point3d p2 = hoppVert._p;
			Vector3d v2 = new Vector3d(p2.x, p2.y, p2.z);
			v2.sub(cur_vertex);
			resulting_vector.add(v2);

		}

		//pull towards the center of gravity of the neighbours
		if (neighbours.size() > 0) {

			// For example, at (0,0,0) with neighbours (1,0,0) and (-1,2,0), the sum is (0,2,0).
			// Divided by 2 it gives the centroid offset (0,1,0), and with scale 0.3 the force is
			// (0,0.3,0). The empty case returns a zero vector, so there is no division by zero.
			resulting_vector.scale((scale)/(float)neighbours.size());
			return resulting_vector;
			
		}
		else return new Vector3d(0,0,0);

	}

	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();

		final JTextField jtf_smoothing_strength = new JTextField(
				Double.toString(scale),3);
		jtf_smoothing_strength.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_smoothing_strength.getText().length() > 0) {
					try {
						scale = Double.parseDouble(jtf_smoothing_strength.getText());
					} catch(NumberFormatException e) {
						jtf_smoothing_strength.setText(Double.toString(scale));
					}
				}
			}
		});

		final JTextField jtf_smoothing_radius = new JTextField(
				Integer.toString(radius),3);
		// The radius is committed on Enter. Empty text is ignored and a non-integer restores the
		// current radius.
		jtf_smoothing_radius.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_smoothing_radius.getText().length() > 0) {
					try {
						radius = Integer.parseInt(jtf_smoothing_radius.getText());
					} catch(NumberFormatException e) {
						jtf_smoothing_radius.setText(Integer.toString(radius));
					}
				}
			}
		});
		panel.add("jtf_smoothing_radius", jtf_smoothing_radius);
		panel.add("jtf_smoothing_strength", jtf_smoothing_strength);

		panel.set_layout("<table><tr><td anchor='east'>strength:</td>"
				+"<td>::jtf_smoothing_strength::</td></tr>"
				+"<tr><td anchor='east'>radius:</td>"
				+"<td>::jtf_smoothing_radius::</td></tr></table>");

		return panel;
	}

	@Override
	public String getConfigGUITitle() {
		return "smoothing force";
	}

	@Override
	public String getName() {
		return "Smoothing force";
	}

	@Override
	public String getLongDescription() {
		return "Smoothing force to handle runaway vertices";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {

		HashMap<String, String> settings = SettingsConverter
				.stringToMap(options);
		// A missing version is accepted. Any other version logs an error and leaves scale and
		// radius unchanged.
		if ((settings.get("version") != null)
				&& (!settings.get("version").equalsIgnoreCase("1"))) {
			System.err
					.println("Failed to decode Settings from " +
					"LaPlaceShapePreservation: "
							+"Wrong version, SettingsString: "+options);
			return;
		}

		String ml = settings.get("scale");
		// Missing keys keep their current values. A malformed number throws NumberFormatException,
		// and scale may already have been updated when radius fails.
		if (ml != null) scale = Double.parseDouble(ml);

		ml = settings.get("radius");
		if (ml != null) radius = Integer.parseInt(ml);

	}

	@Override
	public String saveToString() {
		 HashMap<String, String> settings = new HashMap<String, String>();
		 settings.put("version", "1");
		 settings.put("scale", Double.toString(scale));
		 settings.put("radius", Integer.toString(radius));

		 return SettingsConverter.mapToString(settings);
	}

}
