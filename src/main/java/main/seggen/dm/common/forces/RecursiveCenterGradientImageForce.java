/*
 * Computes a force for one triangle of a deformable surface from image gradient magnitudes sampled
 * along the triangle normal. value_for_tria spreads 13 sample points over the triangle through
 * recTriaPoints. It steps each point through layers from delta_min normal lengths behind to
 * delta_max in front. At each layer, grad takes a trilinear central difference, mapped through the
 * lut, and returns 0 where lies_outside reports a sample off the grid. The normalized,
 * sign-weighted, layer-averaged values are averaged over the points, and getForce scales the
 * normal by that and by image_force_scale.
 */
package main.seggen.dm.common.forces;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.CoordinateConverter;
import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.forces.ISingleTriaForce;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

import misc.grid.RegularGrid3i;
import misc.grid.filter.FilterFactory;
import misc.grid.filter.FilterType;
import misc.grid.filter.GridFilter;
import misc.linkedsurface.LinkedTriaSurface;

public class RecursiveCenterGradientImageForce implements ISingleTriaForce {
	
	private ImageStack is;
	private RegularGrid3i vc;
	
	/**
	 * delta_min counts layers behind the surface (against the normal) and delta_max counts layers
	 * in front; each layer is one grid-space normal length apart.
	 */
	private int delta_min = 0;
	private int delta_max = 0;
	/**
	 * Gradient thresholds used for normalizing: a gradient at or below min_grad_length maps to 0,
	 * and one above max_grad_length maps to 1.
	 */
	private double min_grad_length = 0;
	private double max_grad_length = 0;
	private double image_force_scale = 0;
	private GridFilter grid_f;
	
	/**
	 * Maps a raw voxel value (0 to range-1) to its scaled value; sampled filter values are
	 * truncated to int and used as the index.
	 */
	private int lut[];
	
	/**
	 * Largest valid grid coordinate per axis, used by lies_outside as the upper clamp bound.
	 */
	private double dim_x_scaled,dim_y_scaled,dim_z_scaled;
	
	public RecursiveCenterGradientImageForce(int delta_min,int delta_max,int min_grad_length,int max_grad_length,double image_force_scale) {
		this();
		this.delta_min = delta_min;
		this.delta_max = delta_max;
		this.min_grad_length = min_grad_length;
		this.max_grad_length = max_grad_length;
		this.image_force_scale = image_force_scale;
	}
	
	/**
	 * The image stack, bounds, lut and trilinear filter are captured once here; the parameterized
	 * constructor calls this first and then overwrites the defaults.
	 */
	public RecursiveCenterGradientImageForce() {
		is = MasterControl.get_is();
		// Math.max keeps the bound at 0 for an empty axis instead of -1.
		int dim_x = Math.max(is.get_dim_x()-1,0);
		int dim_y = Math.max(is.get_dim_y()-1,0);
		int dim_z = Math.max(is.get_dim_z()-1,0);
		
		dim_x_scaled = dim_x;
		dim_y_scaled = dim_y;
		dim_z_scaled = dim_z;
		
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
	
	/**
	 * signum weighting makes each layer behind count -1, the layer at the surface 0 and each layer
	 * in front +1. Strong gradients in front therefore push along the normal, and those behind
	 * push against it.
	 */
	private double weight_for_distance(int distance) {
		return Math.signum((double) distance);
	}
	
	private LinkedList<Point3d> triaPoints(Point3d p1,Point3d p2,Point3d p3,int recursionDepth) {
		LinkedList<Point3d> ret = new LinkedList<Point3d>();
		recTriaPoints(p1, p2, p3, recursionDepth, 0, ret);
		return ret;
	}
	
	/**
	 * Adds the centroid, then recurses into the three sub-triangles that share it, depth first.
	 * Depth d yields 1+3+…+3^d points; for example, depth 2 yields 13.
	 */
	private void recTriaPoints(Point3d p1,Point3d p2,Point3d p3,int recursionDepth,int step,List<Point3d> points) {
		if(step > recursionDepth)
			return;
		Point3d neu = new Point3d();
		neu.add(p1);
		neu.add(p2);
		neu.add(p3);
		neu.scale(1.0/3);
		
		points.add(neu);
		
		recTriaPoints(p1, p2, neu, recursionDepth, step+1,points);
		recTriaPoints(p2, p3, neu, recursionDepth, step+1,points);
		recTriaPoints(p3, p1, neu, recursionDepth, step+1,points);
	}

	/**
	 * Averages the weighted gradient strength along the normal over points spread recursively across the triangle
	 */
	public double value_for_tria(LinkedTriaSurface.LinkedTria lt) {
		CoordinateConverter cc_conv = CoordinateConverter.get_converter(MasterControl.get_is());
		
		//get triangle positions in grid space
		Point3d p1 = cc_conv.world_to_grid_p3d(lt._a._p);
		Point3d p2 = cc_conv.world_to_grid_p3d(lt._b._p);
		Point3d p3 = cc_conv.world_to_grid_p3d(lt._c._p);
		
		// Step 0 always adds the centroid, so this list is never empty and the final division is
		// safe.
		List<Point3d> tria_points = triaPoints(p1,p2,p3,2);
		
		Vector3d tria_normal = cc_conv.world_to_grid_v3d(lt.calc_normal());
		
		double ret = 0;
		
		for(Point3d point : tria_points) {
			double vox_value = 0;
			Point3d moving_point = new Point3d(point);
			// scale works in place, so the normal is rebuilt right after moving to the start
			// layer; this restores the one-layer step used in the loop.
			tria_normal.scale(this.delta_min);
			moving_point.sub(tria_normal);
			tria_normal = cc_conv.world_to_grid_v3d(lt.calc_normal());
			
			// With the defaults delta_min 2 and delta_max 0, this visits i = -2, -1, 0 with
			// weights -1, -1, 0 and later divides by 2, so each point yields a value in [-1, 0].
			for(int i = -1*delta_min;i<=delta_max;i++) {
				double length = grad(moving_point,tria_normal);
				// Example with min 20 and max 60: a gradient of 40 maps to (40-20)/(60-20) = 0.5.
				if(length > this.max_grad_length) //if the gradient is too high, set it to max
					length = 1.0;
				else if(length <= this.min_grad_length) //if the gradient is too low, set it to 0
					length = 0.0;
				else //otherwise scale it
					length = (length - this.min_grad_length)/(this.max_grad_length - this.min_grad_length);
				
				vox_value += length * weight_for_distance(i);
				
				moving_point.add(tria_normal);
			}
			
			// When both deltas are 0, only i = 0 runs with weight 0, so vox_value is already 0 and
			// the division is skipped.
			if(Math.abs(delta_min) + Math.abs(delta_max) != 0)
				vox_value /= Math.abs(delta_min) + Math.abs(delta_max);
			
			ret += vox_value;
		}
		
		return ret /= tria_points.size();
	}

	/**
	 * Central difference between p-norm and p+norm in grid space, returned in lut-scaled units.
	 * lies_outside clamps the copies but the method still returns 0 if either end left the grid.
	 */
	private double grad(Point3d p,Vector3d norm) {
		Point3d p1 = new Point3d(p);
		Point3d p2 = new Point3d(p);
		
		p1.sub(norm);
		p2.add(norm);
		
		if(lies_outside(p1) || lies_outside(p2))
			return 0;
		
		int val1 = (int)grid_f.sample_grid_value_at(new Point3f(p1));
		int val2 = (int)grid_f.sample_grid_value_at(new Point3f(p2));
		
		val1 = lut[val1];
		val2 = lut[val2];
		
		return Math.abs(val2-val1);
	}
	
	/**
	 * Clamps p in place into [0, dim_*_scaled] on every axis and reports whether any coordinate
	 * was out of range; grad only passes copies, so moving_point is never altered.
	 */
	private boolean lies_outside(Point3d p) {
		boolean outside = false;
		
		if(p.x < 0) {
			outside = true;
			p.x = 0;
		}
		
		if(p.y < 0) {
			outside = true;
			p.y = 0;
		}
		
		if(p.z < 0) {
			outside = true;
			p.z = 0;
		}
		
		if(p.x > dim_x_scaled) {
			outside = true;
			p.x = dim_x_scaled;
		}

		if(p.y > dim_y_scaled) {
			outside = true;
			p.y = dim_y_scaled;
		}

		if(p.z > dim_z_scaled) {
			outside = true;
			p.z = dim_z_scaled;
		}
		
		return outside;
	}

	
	/**
	 * value_for_tria can be negative, so the result may point against the normal; surface and step
	 * are not used.
	 */
	@Override
	public Vector3d getForce(DMSurface surface, LinkedTriaSurface.LinkedTria lt,
			Vector3d normal, int step) {
		double scale = value_for_tria(lt);
		Vector3d ret = new Vector3d(normal);
		ret.scale(scale);
		
		ret.scale(this.image_force_scale);
		return ret;
	}

	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();
		final JTextField jtf_image_strength = new JTextField(Double.toString(this.image_force_scale),3);
		// Fires when Enter is pressed. Empty text is ignored, and unparsable text is replaced by
		// the current value; the other fields below behave the same way.
		jtf_image_strength.addActionListener(new ActionListener() {
						
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_image_strength.getText().length() > 0) {
					try {
						RecursiveCenterGradientImageForce.this.image_force_scale = Double.parseDouble(jtf_image_strength.getText());
					} catch(NumberFormatException e) {
						jtf_image_strength.setText(Double.toString(RecursiveCenterGradientImageForce.this.image_force_scale));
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
						RecursiveCenterGradientImageForce.this.min_grad_length = Double.parseDouble(jtf_min_grad.getText());
					} catch(NumberFormatException e) {
						jtf_min_grad.setText(Double.toString(RecursiveCenterGradientImageForce.this.min_grad_length));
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
						RecursiveCenterGradientImageForce.this.max_grad_length = Double.parseDouble(jtf_max_grad.getText());
					} catch(NumberFormatException e) {
						jtf_max_grad.setText(Double.toString(RecursiveCenterGradientImageForce.this.max_grad_length));
					}
				}
			}
		});
		
		// The "in front" field edits delta_max and the "behind" field edits delta_min.
		final JTextField jtf_layers_infront = new JTextField(Integer.toString(this.delta_max),3);
		jtf_layers_infront.addActionListener(new ActionListener() {
						
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_layers_infront.getText().length() > 0) {
					try {
						RecursiveCenterGradientImageForce.this.delta_max = Integer.parseInt(jtf_layers_infront.getText());
					} catch(NumberFormatException e) {
						jtf_layers_infront.setText(Integer.toString(RecursiveCenterGradientImageForce.this.delta_max));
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
						RecursiveCenterGradientImageForce.this.delta_min = Integer.parseInt(jtf_layers_behind.getText());
					} catch(NumberFormatException e) {
						jtf_layers_behind.setText(Integer.toString(RecursiveCenterGradientImageForce.this.delta_min));
					}
				}
			}
		});
		
		panel.add("jtf_image_strength", jtf_image_strength);
		panel.add("jtf_min_grad", jtf_min_grad);
		panel.add("jtf_max_grad", jtf_max_grad);
		panel.add("jtf_layers_infront", jtf_layers_infront);
		panel.add("jtf_layers_behind", jtf_layers_behind);
		// The layout shows the behind field left of the in-front field, matching the walk from
		// -delta_min up to delta_max.
		panel.set_layout("<table>" +
				"<tr><td anchor='west'>strength:</td><td>::jtf_image_strength::</td></tr>"
				+"<tr><td colspan='2'><table><tr><td>grad:</td><td>::jtf_min_grad::</td><td>-</td><td>::jtf_max_grad::</td></tr></table></td></tr>" +
						"<tr><td colspan='2'><table><tr><td>layer:</td><td>::jtf_layers_behind::</td><td>-</td><td>::jtf_layers_infront::</td></tr></table></td></tr>" +
						"</table>");
		
		return panel;
	}

	@Override
	public String getName() {
		return "Image force (triangle)";
	}

	@Override
	public String getConfigGUITitle() {
		return "image force (triangle)";
	}

	@Override
	public String getLongDescription() {
		return "Image forces that uses image gradients in layers in front of and behind the triangle";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {
		HashMap<String, String> settings = SettingsConverter.stringToMap(options);
		// A missing version is accepted; any version other than "1" rejects the whole string and
		// leaves every field unchanged.
		if(settings.get("version") != null && !settings.get("version").equalsIgnoreCase("1")) {
			System.err.println("Failed to decode Settings from RecursiveCenterGradientImageForce: Wrong version, SettingsString: "+options);
			return;
		}
		
		// Each key is optional, and absent keys keep their current value. A malformed number
		// throws from parse, leaving the keys already read applied.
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
		// Writes the same keys initFromString reads, so a saved string restores all five
		// parameters.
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
