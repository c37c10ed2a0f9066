/*
 * Marks surface verts that have stopped moving, or that were pushed back into the image volume, in
 * a label named FixedDataLabelName. Edges and triangles are marked as well once all of their verts
 * are marked, and the three labels live in the surface's vert, edge and tria label maps. didInit
 * must run first: it computes the scaled image extent, fetches or creates the labels, and gives
 * every vert a FixedData position history. Each didChangeVert records the vert's position and,
 * after the start step, compares the oldest and newest recorded positions against min_movement.
 * The deletion callbacks remove deleted elements from the labels.
 */
package main.seggen.dm.surface.userdata;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.IUserDataHandler;
import main.seggen.dm.surface.Label;

import misc.linkedsurface.LinkedTriaSurface;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class FixedDataHandler implements IUserDataHandler {
	public static final String FixedDataLabelName			= "internal.fixed";
	
	/**
	 * Radius passed to FixedData.evaluateHistory; a vert whose newest position lies within it of
	 * its oldest recorded one counts as fixed.
	 */
	private double min_movement;
	/**
	 * History length given to each new FixedData; a vert cannot be fixed by movement until this
	 * many positions are recorded.
	 */
	private int min_movement_steps;
	private int min_movement_start_after_step;
	/**
	 * When true, verts that end up outside the image volume are clamped onto its boundary and
	 * marked fixed.
	 */
	private boolean fix_outside;
	
	private Label<LinkedVert>  vert_label;
	private Label<LinkedEdge>  edge_label;
	private Label<LinkedTria>  tria_label;
	
	/**
	 * Image extent in the surface's coordinates, (voxel count - 1) * spacing; 100 voxels at
	 * spacing 0.5 gives 49.5. They are set by didInit and read by correct_outside.
	 */
	private double dim_x_scaled, dim_y_scaled, dim_z_scaled;
	
	public FixedDataHandler(FixedParameter fp) {
		this.min_movement = fp.min_movement;
		this.min_movement_steps = fp.min_movement_steps;
		this.min_movement_start_after_step = fp.min_movement_start_after_step;
		this.fix_outside = fp.fix_outside;
	}
	
	public FixedDataHandler(double min_movement, int min_movement_steps, int min_movement_start_after_step) {
		this.min_movement = min_movement;
		this.min_movement_steps = min_movement_steps;
		this.min_movement_start_after_step = min_movement_start_after_step;
		this.fix_outside = false;
	}
	
	public FixedDataHandler( double min_movement, int min_movement_steps, int min_movement_start_after_step, boolean fix_outside) {
		this.min_movement = min_movement;
		this.min_movement_steps = min_movement_steps;
		this.min_movement_start_after_step = min_movement_start_after_step;
		this.fix_outside = fix_outside;
	}
	
	
	@Override
	public void didInit(DMSurface cs) {
		ImageStack is = MasterControl.get_is();
		// Index of the last voxel along each axis; the max keeps an empty dimension at 0 instead
		// of -1.
		int dim_x = Math.max(is.get_dim_x() - 1, 0);
		int dim_y = Math.max(is.get_dim_y() - 1, 0);
		int dim_z = Math.max(is.get_dim_z() - 1, 0);
		
		double scale_x = is.get_x_spacing();
		double scale_y = is.get_y_spacing();
		double scale_z = is.get_z_spacing();
		
		dim_x_scaled = dim_x * scale_x;
		dim_y_scaled = dim_y * scale_y;
		dim_z_scaled = dim_z * scale_z;
		
		// An existing label under this name is reused rather than replaced, so a repeated didInit
		// keeps the elements already marked in it.
		if(cs._vert_labels.get(FixedDataLabelName) == null) {
			vert_label = new Label<LinkedVert>(FixedDataLabelName, "#ff0000");
			cs._vert_labels.put(FixedDataLabelName, vert_label);
		} else {
			vert_label = cs._vert_labels.get(FixedDataLabelName);
		}
		
		if(cs._edge_labels.get(FixedDataLabelName) == null) {
			edge_label = new Label<LinkedEdge>(FixedDataLabelName, "#ff0000");
			cs._edge_labels.put(FixedDataLabelName, edge_label);
		} else {
			edge_label = cs._edge_labels.get(FixedDataLabelName);
		}
		
		if(cs._tria_labels.get(FixedDataLabelName) == null) {
			tria_label = new Label<LinkedTria>(FixedDataLabelName, "#ff0000");
			cs._tria_labels.put(FixedDataLabelName, tria_label);
		} else {
			tria_label = cs._tria_labels.get(FixedDataLabelName);
		}
		
		
		// Every current vert gets a fresh, empty history, which discards any earlier one.
		for(LinkedTriaSurface.LinkedVert lv : cs._vlist) {
			lv.set_user_data(FixedData._DATA_ID, new FixedData(min_movement_steps));
		}
	}

	@Override
	public void willBeginTransformation(DMSurface cs, String adjuster, Object data) {

	}

	@Override
	public void didEndTransformation(DMSurface cs, String adjuster, Object data) {

	}

	@Override
	public void willDeleteVert(DMSurface cs, LinkedVert lv) {
		// Requires that didInit has registered the label; the contains check limits del_element to
		// elements that were marked.
		if (cs._vert_labels.get(FixedDataLabelName).contains(lv))
			cs._vert_labels.get(FixedDataLabelName).del_element(lv);
	}

	@Override
	public void willDeleteEdge(DMSurface cs, LinkedEdge le) {
		if (cs._edge_labels.get(FixedDataLabelName).contains(le))
			cs._edge_labels.get(FixedDataLabelName).del_element(le);
	}

	@Override
	public void willDeleteTria(DMSurface cs, LinkedTria lt) {
		if (cs._tria_labels.get(FixedDataLabelName).contains(lt))
			cs._tria_labels.get(FixedDataLabelName).del_element(lt);
	}

	@Override
	public void didAddVert(DMSurface cs, LinkedVert lv) {
		// New verts start with an empty history, so like the initial verts they need
		// min_movement_steps recorded positions before they can be fixed by movement.
		lv.set_user_data(FixedData._DATA_ID, new FixedData(min_movement_steps));
	}

	@Override
	public void didAddEdge(DMSurface cs, LinkedEdge le) {
	}

	@Override
	public void didAddTria(DMSurface cs, LinkedTria lt) {
	}

	/**
	 * The position is recorded on every call, even before the start step, so the history is
	 * already full when evaluation begins.
	 */
	@Override
	public void didChangeVert(int step, DMSurface cs, LinkedVert lv, Vector3d force) {
		((FixedData)lv.get_user_data(FixedData._DATA_ID)).addPosition(lv._p);
		boolean fixed = false;
		// Strictly greater: with a start step of 10, step 11 is the first one evaluated.
		if (step > min_movement_start_after_step)
			fixed = ((FixedData)lv.get_user_data(FixedData._DATA_ID)).evaluateHistory(min_movement);
		
		// Clamping is tried only if movement did not already fix the vert; correct_outside also
		// moves the vert as a side effect.
		if(fix_outside && !fixed) {
			if( correct_outside(lv) )
				fixed = true;
		}
		
		
		if (fixed) {
			cs._vert_labels.get(FixedDataLabelName).add_element(lv);
			// Only this vert became marked, so only its own edges and triangles can newly have all
			// of their verts marked.
			for(LinkedTriaSurface.LinkedEdge le : lv._ep) {
				if(cs._vert_labels.get(FixedDataLabelName).contains(le._a) && cs._vert_labels.get(FixedDataLabelName).contains(le._b) ) {
					cs._edge_labels.get(FixedDataLabelName).add_element(le);
				}
			}
			for(LinkedTriaSurface.LinkedTria lt : lv._fp) {
				if(cs._vert_labels.get(FixedDataLabelName).contains(lt._a) && cs._vert_labels.get(FixedDataLabelName).contains(lt._b) && cs._vert_labels.get(FixedDataLabelName).contains(lt._c) ) {
					cs._tria_labels.get(FixedDataLabelName).add_element(lt);
				}
			}
		} else {
			// Nothing is ever unmarked here; once marked, a vert stays in the label until it is
			// deleted.
			return;
		}
	}

	// clamps the vert into the image volume, returns true if it was outside
	private boolean correct_outside(LinkedVert lv) {
		boolean outside = false;
		// A copy is adjusted, and the vert is moved through set_point only when some coordinate
		// was out of range.
		Point3d p = new Point3d(lv._p.x, lv._p.y, lv._p.z);
		
		if( p.x < 0 ) { outside = true; p.x = 0; }
		if( p.y < 0 ) { outside = true; p.y = 0; }
		if( p.z < 0 ) { outside = true; p.z = 0; }
		
		// Example: with dim_x_scaled 49.5, x = 52 becomes 49.5 and the method returns true; x = -3
		// becomes 0.
		if( p.x > dim_x_scaled ) { outside = true; p.x = dim_x_scaled; }
		if( p.y > dim_y_scaled ) { outside = true; p.y = dim_y_scaled; }
		if( p.z > dim_z_scaled ) { outside = true; p.z = dim_z_scaled; }
		
		if(outside) lv.set_point(p);
		return outside;
	}

	/**
	 * Marks a vert on demand, regardless of its history, and propagates the mark to edges and
	 * triangles the same way didChangeVert does; an already marked vert returns at once.
	 */
	public void fixVert(DMSurface cs, LinkedVert lv) {
		if (cs._vert_labels.get(FixedDataLabelName).contains(lv)) {
			return;
		}
		cs._vert_labels.get(FixedDataLabelName).add_element(lv);

		for (LinkedEdge le : lv._ep) {
			if (cs._vert_labels.get(FixedDataLabelName).contains(le._a) && cs._vert_labels.get(FixedDataLabelName).contains(le._b)) {
				cs._edge_labels.get(FixedDataLabelName).add_element(le);
			}
		}
		for (LinkedTria lt : lv._fp) {
			if (cs._vert_labels.get(FixedDataLabelName).contains(lt._a) && cs._vert_labels.get(FixedDataLabelName).contains(lt._b)
					&& cs._vert_labels.get(FixedDataLabelName).contains(lt._c)) {
				cs._tria_labels.get(FixedDataLabelName).add_element(lt);
			}
		}
	}

}
