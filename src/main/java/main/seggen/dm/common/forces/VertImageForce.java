/*
 * Computes a force for one vertex of a deformable surface from image gradient magnitudes sampled
 * at layers along the vertex normal. getForce converts the vertex position and normal to grid
 * space and walks from delta_min normal steps behind to delta_max in front. At each layer it takes
 * a trilinear central difference through the lut via grad, then normalizes, sign-weights and
 * averages these values. It scales the given normal by the result and image_force_scale. The
 * constructor captures the image stack, lut and filter once; the panel listeners and
 * initFromString/saveToString edit the five parameters getForce reads on each call.
 */
package main.seggen.dm.common.forces;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.CoordinateConverter;
import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.forces.ISingleVertForce;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

import misc.grid.RegularGrid3i;
import misc.grid.filter.FilterFactory;
import misc.grid.filter.FilterType;
import misc.grid.filter.GridFilter;
import misc.linkedsurface.LinkedTriaSurface;

/**
 * Uses the image gradient at the vertex to calculate forces.
 */
public class VertImageForce implements ISingleVertForce {
	private ImageStack is;
	private RegularGrid3i vc;
	
	/**
	 * delta_min counts layers behind the vertex and delta_max counts layers in front, each one
	 * grid-space normal length apart.
	 */
	private int delta_min = 0;
	private int delta_max = 0;
	/**
	 * At or below min_grad_length a gradient maps to 0, above max_grad_length it maps to 1, and in
	 * between it maps linearly.
	 */
	private double min_grad_length = 0;
	private double max_grad_length = 0;
	private double image_force_scale = 0;
	private GridFilter grid_f;
	
	/**
	 * Maps a raw voxel value to its scaled value, indexed by the truncated trilinear sample.
	 */
	private int lut[];
	
	/**
	 * Sets the defaults that the parameterized constructor overwrites after calling this.
	 */
	public VertImageForce() {
		is = MasterControl.get_is();
		vc = is.get_voxel_cube();
		
		lut = new int[is.get_voxel_value_range()];
		
		for(int index=0;index<is.get_voxel_value_range();index++) {
			lut[index] = is.get_scaled_value(index);
		}
		
		grid_f = FilterFactory.create_grid_filter(vc, FilterType.TRILINEAR, null);
		
		this.delta_min = 2;
		this.delta_max = 0;
		this.min_grad_length = 20;
		this.max_grad_length = 60;
		this.image_force_scale = 0.3;
		
	}
	
	public VertImageForce(int delta_min,int delta_max,int min_grad_length,int max_grad_length,double image_force_scale) {
		this();
		this.delta_min = delta_min;
		this.delta_max = delta_max;
		this.min_grad_length = min_grad_length;
		this.max_grad_length = max_grad_length;
		this.image_force_scale = image_force_scale;
	}
	
	/**
	 * Layers behind weigh -1, the vertex layer 0 and layers in front +1, so the sign of the sum
	 * decides whether the force follows or opposes the normal.
	 */
	private double weight_for_distance(int distance) {
		return Math.signum((double) distance);
	}

	@Override
	public Vector3d getForce(DMSurface surface, LinkedTriaSurface.LinkedVert lv,
			Vector3d normal, int step) {
		
		CoordinateConverter cc_conv = CoordinateConverter.get_converter(MasterControl.get_is());
		
		//get normal in grid space
		Vector3d grid_normal = cc_conv.world_to_grid_v3d(normal);
		
		double scale = 0;
		
		Point3d moving_point = cc_conv.world_to_grid_p3d(lv._p);
		// scale works in place, so the normal is rebuilt after moving to the start layer to get
		// back a one-layer step.
		grid_normal.scale(this.delta_min);
		moving_point.sub(grid_normal);
		grid_normal = cc_conv.world_to_grid_v3d(normal);
		
		// Example with delta_min 2 and delta_max 2: i runs -2..2 with weights -1, -1, 0, 1, 1, and
		// the sum is divided by 4. Normalized gradients of 1 at both front layers and 0 behind
		// give scale 0.5.
		for(int i = -1*delta_min;i<=delta_max;i++) {
			double length = grad(moving_point,grid_normal);
			// Example with min 20 and max 60: a gradient of 50 maps to (50-20)/40 = 0.75.
			if(length > this.max_grad_length) //if the gradient is too high, set it to max
				length = 1.0;
			else if(length <= this.min_grad_length) //if the gradient is too low, set it to 0
				length = 0.0;
			else //otherwise scale it
				length = (length - this.min_grad_length)/(this.max_grad_length - this.min_grad_length);
			
			scale += length * weight_for_distance(i);
			
			moving_point.add(grid_normal);
		}
		// When both deltas are 0, only the weight-0 layer runs, so scale stays 0 and the division
		// is skipped.
		if(Math.abs(delta_min) + Math.abs(delta_max) != 0)
			scale /= Math.abs(delta_min) + Math.abs(delta_max);
		
		// A negative scale makes the force point against the given world-space normal; surface and
		// step are not used.
		Vector3d ret = new Vector3d(normal);
		ret.scale(scale);
		ret.scale(this.image_force_scale);
		return ret;
	}
	
	/**
	 * Central difference between p-norm and p+norm in grid space, returned in lut-scaled units and
	 * compared with the thresholds in getForce.
	 */
	private double grad(Point3d p,Vector3d norm) {
		Point3d p1 = new Point3d(p);
		Point3d p2 = new Point3d(p);
		
		p1.sub(norm);
		p2.add(norm);
		
		int val1 = lut[(int)grid_f.sample_grid_value_at(new Point3f(p1))];
		int val2 = lut[(int)grid_f.sample_grid_value_at(new Point3f(p2))];
		
		return Math.abs(val2-val1);
	}

	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();
		final JTextField jtf_image_strength = new JTextField(Double.toString(this.image_force_scale),3);
		// Fires on Enter. Empty text is ignored and unparsable text is reset to the current value;
		// the fields below repeat this pattern.
		jtf_image_strength.addActionListener(new ActionListener() {
						
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_image_strength.getText().length() > 0) {
					try {
						VertImageForce.this.image_force_scale = Double.parseDouble(jtf_image_strength.getText());
					} catch(NumberFormatException e) {
						jtf_image_strength.setText(Double.toString(VertImageForce.this.image_force_scale));
					}
				}
			}
		});
		
		
		final JTextField jtf_min_grad = new JTextField(Double.toString(this.min_grad_length),3);
		jtf_min_grad.addActionListener(new ActionListener() {
						
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_min_grad.getText().length() > 0) {
					try {
						VertImageForce.this.min_grad_length = Double.parseDouble(jtf_min_grad.getText());
					} catch(NumberFormatException e) {
						jtf_min_grad.setText(Double.toString(VertImageForce.this.min_grad_length));
					}
				}
			}
		});
		
		final JTextField jtf_max_grad = new JTextField(Double.toString(this.max_grad_length),3);
		jtf_max_grad.addActionListener(new ActionListener() {
						
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_max_grad.getText().length() > 0) {
					try {
						VertImageForce.this.max_grad_length = Double.parseDouble(jtf_max_grad.getText());
					} catch(NumberFormatException e) {
						jtf_max_grad.setText(Double.toString(VertImageForce.this.max_grad_length));
					}
				}
			}
		});
		
		// The "in front" field edits delta_max, and the "behind" field edits delta_min.
		final JTextField jtf_layers_infront = new JTextField(Integer.toString(this.delta_max),3);
		jtf_layers_infront.addActionListener(new ActionListener() {
						
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_layers_infront.getText().length() > 0) {
					try {
						VertImageForce.this.delta_max = Integer.parseInt(jtf_layers_infront.getText());
					} catch(NumberFormatException e) {
						jtf_layers_infront.setText(Integer.toString(VertImageForce.this.delta_max));
					}
				}
			}
		});
		
		final JTextField jtf_layers_behind = new JTextField(Integer.toString(this.delta_min),3);
		jtf_layers_behind.addActionListener(new ActionListener() {
						
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_layers_behind.getText().length() > 0) {
					try {
						VertImageForce.this.delta_min = Integer.parseInt(jtf_layers_behind.getText());
					} catch(NumberFormatException e) {
						jtf_layers_behind.setText(Integer.toString(VertImageForce.this.delta_min));
					}
				}
			}
		});
		
		panel.add("jtf_image_strength", jtf_image_strength);
		panel.add("jtf_min_grad", jtf_min_grad);
		panel.add("jtf_max_grad", jtf_max_grad);
		panel.add("jtf_layers_infront", jtf_layers_infront);
		panel.add("jtf_layers_behind", jtf_layers_behind);
		panel.set_layout("<table>" +
				"<tr><td anchor='west'>strength:</td><td>::jtf_image_strength::</td></tr>"
				+"<tr><td colspan='2'><table><tr><td>grad:</td><td>::jtf_min_grad::</td><td>-</td><td>::jtf_max_grad::</td></tr></table></td></tr>" +
						"<tr><td colspan='2'><table><tr><td>layer:</td><td>::jtf_layers_behind::</td><td>-</td><td>::jtf_layers_infront::</td></tr></table></td></tr>" +
						"</table>");
		
		return panel;
	}

	@Override
	public String getConfigGUITitle() {
		return "image force (vertex)";
	}

	@Override
	public String getName() {
		return "Image force (vertex)";
	}

	@Override
	public String getLongDescription() {
		return "Image force that uses the gradient at vertices";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {
		HashMap<String, String> settings = SettingsConverter.stringToMap(options);
		// A missing version passes; any other version than "1" rejects the whole string without
		// changing any field.
		if(settings.get("version") != null && !settings.get("version").equalsIgnoreCase("1")) {
			System.err.println("Failed to decode Settings from VertImageForce: Wrong version, SettingsString: "+options);
			return;
		}
		
		// Absent keys keep their current value; a malformed number throws from parse after earlier
		// keys were applied.
		String ml = settings.get("scale");
		if(ml != null)
			this.image_force_scale = Double.parseDouble(ml);
		
		ml = settings.get("delta_min");
		if(ml != null)
			this.delta_min = Integer.parseInt(ml);
		
		ml = settings.get("delta_max");
		if(ml != null)
			this.delta_max = Integer.parseInt(ml);
		
		ml = settings.get("min_grad");
		if(ml != null)
			this.min_grad_length = Double.parseDouble(ml);
		
		ml = settings.get("max_grad");
		if(ml != null)
			this.max_grad_length = Double.parseDouble(ml);
	}

	@Override
	public String saveToString() {
		// Uses the same keys initFromString reads, so a saved string restores every parameter.
		HashMap<String,String> settings = new HashMap<String, String>();
		settings.put("version", "1");
		settings.put("scale", Double.toString(this.image_force_scale));
		settings.put("delta_min",Integer.toString(this.delta_min));
		settings.put("delta_max",Integer.toString(this.delta_max));
		settings.put("min_grad",Double.toString(this.min_grad_length));
		settings.put("max_grad",Double.toString(this.max_grad_length));
		
		return SettingsConverter.mapToString(settings);
	}
}
