/*
 * Smooths a DMSurface's vertices one axis at a time, giving each axis its own number of passes
 * scaled by the image stack's voxel spacing. In each pass every vertex gets the mean offset to its
 * neighbours within radius hops; only the current axis's component is kept, scaled by scale, and
 * added to the vertex. All offsets of a pass are computed before any vertex moves, so a pass sees
 * only the positions left by the previous pass. The three settings come from the GUI fields or
 * from a version 1 settings string.
 */
package main.seggen.dm.common.surfaceAdjuster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.ISurfaceAdjuster;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSHelper;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

/**
 * Smooths the surface by repeated Laplacian smoothing, separately along each axis.
 */
public class LaPlacianIterativeSmoothing implements ISurfaceAdjuster {

	/**
	 * Passes on the axis with the smallest spacing; other axes get proportionally more.
	 */
	public int smooth_cycles = 3;
	/**
	 * Hop radius that defines each vertex's neighbourhood.
	 */
	public int radius = 1;
	/**
	 * Fraction of the mean offset applied per pass; 0.3 moves a vertex 30% of the way toward its
	 * neighbourhood mean along the current axis.
	 */
	public double scale = 0.3;

	public JPanel getConfigGUI() {
		
		GMPanel panel = new GMPanel();
		
		// Each field updates its setting only on Enter. Empty text is ignored, and unparsable text
		// is replaced with the current value.
		final JTextField jtf_smoothing_strength = new JTextField(Double.toString(scale), 3);
		jtf_smoothing_strength.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (jtf_smoothing_strength.getText().length() > 0) {
					try {
						scale = Double.parseDouble(jtf_smoothing_strength.getText());
					} catch (NumberFormatException e) {
						jtf_smoothing_strength.setText(Double.toString(scale));
					}
				}
			}
		});
		final JTextField jtf_smoothing_radius = new JTextField(Integer.toString(radius), 3);
		jtf_smoothing_radius.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (jtf_smoothing_radius.getText().length() > 0) {
					try {
						radius = Integer.parseInt(jtf_smoothing_radius.getText());
					} catch (NumberFormatException e) {
						jtf_smoothing_radius.setText(Integer.toString(radius));
					}
				}
			}
		});
		final JTextField jtf_smooth_cycles = new JTextField(Integer.toString(smooth_cycles), 3);
		jtf_smooth_cycles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (jtf_smooth_cycles.getText().length() > 0) {
					try {
						smooth_cycles = Integer.parseInt(jtf_smooth_cycles.getText());
					} catch (NumberFormatException e) {
						jtf_smooth_cycles.setText(Integer.toString(smooth_cycles));
					}
				}
			}
		});
		panel.add("jtf_smoothing_radius", jtf_smoothing_radius);
		panel.add("jtf_smoothing_strength", jtf_smoothing_strength);
		panel.add("jtf_smooth_cycles", jtf_smooth_cycles);
		
		panel.set_layout(
				"<table>" +
					"<tr>" +
						"<td anchor='east'>strength:</td><td>::jtf_smoothing_strength::</td>" +
					"</tr>" +
					"<tr>" +
						"<td anchor='east'>radius:</td><td>::jtf_smoothing_radius::</td>" +
					"</tr>" +
					"<tr>" +
						"<td anchor='east'>cycles:</td><td>::jtf_smooth_cycles::</td>" +
					"</tr>"+
				"</table>"
				);
		return panel;
	}

	public String getConfigGUITitle() {
		return "IterativeLaPlacian";
	}

	public String getName() {
		return "Iterative LaPlacian Smoothing";
	}

	public String getLongDescription() {
		return "";
	}

	public String getHTMLHelp() {
		return "fill me";
	}

	public void initFromString(String options) {
		HashMap<String,String> settings = SettingsConverter.stringToMap(options);
		
		// A missing version counts as 1. Keys present override the current values and absent keys
		// leave them as they are; a malformed number makes parseDouble or parseInt throw out of
		// this method.
		if( settings.get("version") != null && ! settings.get("version").equalsIgnoreCase("1")) {
			System.err.println("Failed to decode Settings from LaPlaceShapePreservation: Wrong version, SettingsString: " + options);
		} else {
			
			
			String value = settings.get("scale");
			if( value != null )
				scale = Double.parseDouble(value);
			
			value = settings.get("radius");
			if( value != null )
				radius = Integer.parseInt(value);
			
			value = settings.get("smooth_cycles");
			if( value != null )
				smooth_cycles = Integer.parseInt(value);
			
		}
	}

	public String saveToString() {
		HashMap<String,String> settings = new HashMap<String,String>();
		
		settings.put("version", "1");
		settings.put("scale", Double.toString(scale));
		settings.put("radius", Integer.toString(radius));
		settings.put("smooth_cycles", Integer.toString(smooth_cycles));
		
		return SettingsConverter.mapToString(settings);
	}
	public void adjustMesh(DMSurface cs) {
		// Spacing is read from the current image stack each time adjustMesh runs.
		ImageStack image_stack = MasterControl.get_is();
		double x_spacing = image_stack.get_x_spacing();
		double y_spacing = image_stack.get_y_spacing();
		double z_spacing = image_stack.get_z_spacing();
		
		// The smallest spacing is the baseline, so that axis gets exactly smooth_cycles passes.
		double min_spacing = Math.min(Math.min(x_spacing, y_spacing), z_spacing);
		
		// number of smoothing cycles per axis, scaled by the voxel spacing of that axis
		int smooth_xmax = (int)Math.round((((double)smooth_cycles) * x_spacing / min_spacing));
		int smooth_ymax = (int)Math.round((((double)smooth_cycles) * y_spacing / min_spacing));
		int smooth_zmax = (int)Math.round((((double)smooth_cycles) * z_spacing / min_spacing));
		
		
		
		// One slot per vertex; no vertex is added or removed here, so the size holds for all
		// passes.
		Vector3d temp[] = new Vector3d[cs._vlist.size()];
		int i;
		
		for(int smooth_steps=0; smooth_steps < smooth_xmax; smooth_steps++){
			for( i = 0; i < cs._vlist.size(); i++) {
				LinkedVert lv = cs._vlist.get(i);
				Vector3d change = getLaPlacianSmoothingForVert(lv,radius);
				// Zeroing y and z limits this pass to movement along x.
				change.y = 0.0;
				change.z = 0.0;
				temp[i] = change;
			}
			// This runs only after every offset is computed, so no vertex's offset is based on
			// neighbours already moved in the same pass.
			for( i = 0; i < cs._vlist.size(); i++) {
				// Only x is scaled because y and z are already zero.
				temp[i].x *= scale;
				cs._vlist.get(i).add(temp[i]);
			}
		}
		// The y passes run on the positions left by all the x passes, and the z passes in turn see
		// the y-smoothed positions.
		for(int smooth_steps=0; smooth_steps < smooth_ymax; smooth_steps++){
			for( i = 0; i < cs._vlist.size(); i++) {
				LinkedVert lv = cs._vlist.get(i);
				Vector3d change = getLaPlacianSmoothingForVert(lv,radius);
				change.x = 0.0;
				change.z = 0.0;
				temp[i] = change;
			}
			for( i = 0; i < cs._vlist.size(); i++) {
				temp[i].y *= scale;
				cs._vlist.get(i).add(temp[i]);
			}
		}
		for(int smooth_steps=0; smooth_steps < smooth_zmax; smooth_steps++){
			for( i = 0; i < cs._vlist.size(); i++) {
				LinkedVert lv = cs._vlist.get(i);
				Vector3d change = getLaPlacianSmoothingForVert(lv,radius);
				change.x = 0.0;
				change.y = 0.0;
				temp[i] = change;
			}
			for( i = 0; i < cs._vlist.size(); i++) {
				temp[i].z *= scale;
				cs._vlist.get(i).add(temp[i]);
			}
		}
		
	}
	
	/**
	 * Calculate the mean offset from vertex lv to all vertices up to
	 * radius hops away.
	 * @param lv
	 * @param radius
	 * @return resulting vector, zero if lv has no such neighbours
	 */
	private Vector3d getLaPlacianSmoothingForVert(LinkedVert lv, int radius) {
		// Copies the position into a Vector3d so that it can be subtracted from each neighbour.
		Vector3d cur_vertex = new Vector3d(lv._p);
		
		ArrayList<LinkedVert> neighbours = DMSHelper.getAllUpToNHopsAwayIndices(lv, radius);
		Vector3d resulting_vector = new Vector3d();
		for (LinkedVert hoppVert : neighbours) {
			Point3d p2 = hoppVert._p;
			Vector3d v2 = new Vector3d(p2.x,p2.y,p2.z);
			v2.sub(cur_vertex);
			resulting_vector.add(v2);
		}
		if (neighbours.size() > 0) {
			// Example: neighbours at offsets (1,0,0) and (0,2,0) sum to (1,2,0) and average to
			// (0.5,1,0).
			resulting_vector.scale(1.0/(float)neighbours.size());
			return resulting_vector;
		} else {
			// A vertex with no neighbours in range gets a zero offset and stays in place.
			return new Vector3d(0d,0d,0d);
		}
		
	}


}
