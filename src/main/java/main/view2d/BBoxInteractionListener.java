/*
 * Lets the user resize or move the bounding box taken from SegGen in a 2D viewport with the mouse.
 * On each move, snap_to_nearest looks for a box edge, corner or in-plane face near the pointer. A
 * hit picks a ResizeHelper and a resize cursor for its drag direction; otherwise a pointer inside
 * the box picks a PanHelper and a move cursor. A press gives the helper its source from the last
 * hovered voxel and marks the box as changing, drags feed converted voxels to modify_bb, and
 * release or didEnd finalizes and drops the helper. Voxel coordinates pass through remap, which
 * uses the shared _axis_map to put the view's two in-plane axes first.
 */
package main.view2d;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point2i;

import main.ImageStack;
import main.MasterControl;
import main.seggen.SegGen;

import misc.AxisAlignedBoundingBox;
import misc.Voxel;

public class BBoxInteractionListener extends InteractionListener
{
	/**
	 * Current modification mode chosen by mouseMoved; null when the pointer is neither snapped nor
	 * inside the box, and presses and drags are then ignored.
	 */
	private IBoundingBoxModificationHelper _bb_modify_helper;
	/**
	 * Maps panel axes to voxel axes: entries 0 and 1 name the voxel axes shown horizontally and
	 * vertically, and entry 2 names the axis across slices. It starts as 0,1,2 and is reset for
	 * the view mode on each mouse move; both helpers read it.
	 */
	private int[] _axis_map = new int[3];
	
	/**
	 * Which box side or corner a resize moves, in remapped coordinates: N and S are the min and
	 * max of the vertical axis, W and E the min and max of the horizontal axis.
	 */
	private enum DragDirection
	{
		N, NE, E, SE, S, SW, W, NW;
	}
	
	/**
	 * Shared by resize and pan: set_source on press, modify_bb on each drag, own_finalize on
	 * release.
	 */
	private interface IBoundingBoxModificationHelper
	{
		public void modify_bb(int x, int y, int z);
		public void own_finalize();
		public void set_source(int x, int y, int z);
		public void set_is_changing(boolean is_changing);
	}

	
	private Viewport2d _v2d;
	/**
	 * Box being edited; it is fetched in init, so willBegin must run before any mouse event uses
	 * it.
	 */
	private AxisAlignedBoundingBox _bb;
		
	/**
	 * Snap radius: it bounds the rings sampled by query_for_nearest and is the distance passed to
	 * the face-proximity checks.
	 */
	final int _max_allowed_distance = 9;
	
	/**
	 * Resizes by moving only the side or corner chosen at press time to the pointer's position,
	 * clamped to the image stack dimensions.
	 */
	private class ResizeHelper implements IBoundingBoxModificationHelper
	{
		private DragDirection _dir;
		private Point2i _source;
		private AxisAlignedBoundingBox _bb;
		private int[] axis_map = new int[3];
		
		public ResizeHelper(AxisAlignedBoundingBox bb)
		{
			_bb = bb;
		}
		
		@Override
		public void own_finalize()
		{
			_bb.set_is_changing(false);
		}
		
		/**
		 * Stores the source in remapped coordinates but passes the raw voxel to
		 * get_drag_direction, which remaps it itself.
		 */
		public void set_source(int source_x, int source_y, int source_z)
		{
			int old_x = source_x;
			int old_y = source_y;
			int old_z = source_z;

			{
				int[] temp = BBoxInteractionListener.this.remap(source_x, source_y, source_z);
				source_x = temp[0]; source_y = temp[1]; source_z = temp[2];
			}
			_source = new Point2i(source_x, source_y);
			
			_dir = BBoxInteractionListener.this.get_drag_direction(old_x, old_y, old_z);
		}
		
		@Override
		public void set_is_changing(boolean is_changing)
		{
			_bb.set_is_changing(true);
		}
		
		private int[] get_is_dims()
		{
			ImageStack image_stack = MasterControl.get_is();
			
			return new int[] { image_stack.get_dim_x(), image_stack.get_dim_y(), image_stack.get_dim_z() };
		}
		
		/**
		 * Since x_increase is x minus source, source plus increase is just the pointer's remapped
		 * coordinate. Example: with dir E, a pointer at horizontal 14 and an image dim of 12, max
		 * = min(11, 14) = 11. Drags before a press do nothing because _source is still null.
		 */
		public void modify_bb(int x, int y, int z)
		{
			if(_source == null) { return; }
			
			{
				int[] temp_x = BBoxInteractionListener.this.remap(x, y, z);
				x = temp_x[0];  y = temp_x[1];  z = temp_x[2];
			}
			
			// Re-read on each drag so the helper follows the current view mode's mapping.
			axis_map = BBoxInteractionListener.this._axis_map;
			
			
			int x_increase = x - _source.x;
			int y_increase = y - _source.y;
			int[] min_array = _bb.get_min();
			int[] max_array = _bb.get_max();
			int[] is_dims = get_is_dims();
			
			switch(_dir)
			{
			case N:
				min_array[axis_map[1]] = Math.max(0, _source.y + y_increase);
				break;
			case NE:
				min_array[axis_map[1]] = Math.max(0, _source.y + y_increase);
				max_array[axis_map[0]] = Math.min(is_dims[axis_map[0]] - 1, _source.x + x_increase);
				break;
			case E:
				max_array[axis_map[0]] = Math.min(is_dims[axis_map[0]] - 1, _source.x + x_increase);
				break;
			case SE:
				max_array[axis_map[0]] = Math.min(is_dims[axis_map[0]] - 1, _source.x + x_increase);
				max_array[axis_map[1]] = Math.min(is_dims[axis_map[1]] - 1, _source.y + y_increase);
				break;
			case S:
				max_array[axis_map[1]] = Math.min(is_dims[axis_map[1]] - 1, _source.y + y_increase);
				break;
				
			case SW:
				max_array[axis_map[1]] = Math.min(is_dims[axis_map[1]] - 1, _source.y + y_increase);
				min_array[axis_map[0]] = Math.max(0, _source.x + x_increase);
				break;
			case W:
				min_array[axis_map[0]] = Math.max(0, _source.x + x_increase);
				break;
			case NW:
				min_array[axis_map[1]] = Math.max(0, _source.y + y_increase);
				min_array[axis_map[0]] = Math.max(0, _source.x + x_increase);
				break;
			default: break;
			}
			
			// Notifies the box after its bounds are written.
			_bb.set_changed();
		}
	}

	
	/**
	 * Moves the whole box by the pointer's movement, keeping its size.
	 */
	private class PanHelper implements IBoundingBoxModificationHelper
	{
		private Point2i _source;
		private AxisAlignedBoundingBox _bb;
		private int[] axis_map = new int[3];
		
	
		public PanHelper(AxisAlignedBoundingBox bb)
		{
			_bb = bb;
		}
	
		
		public void modify_bb(int x, int y, int z)
		{
			{
				int[] temp_x = BBoxInteractionListener.this.remap(x, y, z);
				x = temp_x[0];  y = temp_x[1];  z = temp_x[2];
			}

		if(_source == null) return;
		
			axis_map = BBoxInteractionListener.this._axis_map;
			
			
			// Delta since the last drag event, not since the press. Example: source (10,10) and
			// pointer (13,8) give (3,-2), so a horizontal span of 5..20 becomes 8..23.
			int x_diff = x - _source.x;
			int y_diff = y - _source.y;
			
			int[] _bb_max = _bb.get_max();
			int[] _bb_min = _bb.get_min();
			
			int new_x_max = _bb_max[axis_map[0]] + x_diff;
			int new_y_max = _bb_max[axis_map[1]] + y_diff;
			int new_x_min = _bb_min[axis_map[0]] + x_diff;
			int new_y_min = _bb_min[axis_map[1]] + y_diff;
			
			_bb_max[axis_map[0]] = new_x_max;
			_bb_max[axis_map[1]] = new_y_max;
			_bb_min[axis_map[0]] = new_x_min;
			_bb_min[axis_map[1]] = new_y_min;
			
			_bb.set_changed();
			// Moving the source to the pointer makes the next drag add only the new movement.
			_source.x = x;
			_source.y = y;
		}
		
		
		public void set_source(int source_x, int source_y, int source_z)
		{
			{ // convert to gui bb coords;
				int[] temp = BBoxInteractionListener.this.remap(source_x, source_y, source_z);
					source_x = temp[0]; source_y = temp[1]; source_z = temp[2];
			}
			
			_source = new Point2i(source_x, source_y);
		}
		
		@Override
		public void set_is_changing(boolean is_changing)
		{
			_bb.set_is_changing(true);
		}
		@Override
		public void own_finalize()
		{
			_bb.set_is_changing(false);
		}
	}
	
	/**
	 * Holds the snapped voxel; a null voxel means no snap.
	 */
	private class SnapResult
	{
		private Voxel _snapped_to;
		public void set_voxel(Voxel v) { _snapped_to = v; }
		
		
		public Voxel get_voxel() { return _snapped_to; }
		
		public boolean is_valid_snap()
		{
			if(_snapped_to != null) return true;
			return false;
		}
	}
	
	public BBoxInteractionListener(Viewport2d v2d)
	{
		_axis_map[1] = 1;
		_axis_map[2] = 2;
		_v2d = v2d;
	}
	
	/**
	 * Samples eight directions, along the axes and diagonals, at panel distances 1 to max_distance
	 * - 1 (1 to 8 for the default 9). This gives up to 64 voxels, nearest ring first, and excludes
	 * the center point itself. A voxel already listed, as judged by Voxel's equals, is skipped, so
	 * a voxel reached from several panel points appears once.
	 */
	private List<Voxel> 
	query_for_nearest(int x, int y, int max_distance) // returns neighbours of x and y
	{
		LinkedList<Voxel> reachable_neighbours = new LinkedList<Voxel>();
		
		Point2i[] points = new Point2i[8];
		for(int i = 0; i < 8; ++i)
		{
			points[i] = new Point2i();
		}
		
		for(int i = 1; i < max_distance; ++i)
		{
			points[0].set(x + i, y + i);
			points[1].set(x + i, y);
			points[2].set(x, y +i);
			points[3].set(x - i, y);
			points[4].set(x, y - i);
			points[5].set(x - i, y - i);
			points[6].set(x - i, y + i);
			points[7].set(x + i, y - i);
			
			for(int k = 0; k < 8; ++k)
			{
				Voxel v = new Voxel();
				_v2d.convert_panel_pos_to_voxel(points[k].x, points[k].y, v);
				
				if(!reachable_neighbours.contains(v))
				{
						reachable_neighbours.add(v);
				}
			}
		}
		
		return reachable_neighbours;
		
	}
	
	/**
	 * Priority: a voxel lying on a box edge, then the first candidate that is a box corner, then
	 * the first candidate on one of the two in-plane faces for the view mode. The result is empty
	 * when nothing qualifies.
	 */
	private SnapResult
	snap_to_nearest(int x, int y)
	{
		Voxel v = new Voxel();
		SnapResult _result = new SnapResult();
		
		_v2d.convert_panel_pos_to_voxel(x, y, v);
		
		
		switch(_v2d.get_model().get_view_mode())
		{
		// When the shown slice lies on the box face across the view and the pointer is not near
		// either in-plane face, no snap is reported, which leaves mouseMoved free to choose
		// panning.
		case Viewport2d.VIEWMODE_T:
			if(_bb.is_on_z_face(v)
					&&
					!_bb.is_on_x_face_within_distance(v, _max_allowed_distance)
					&&
					!_bb.is_on_y_face_within_distance(v, _max_allowed_distance)
			)
			{
				return _result;
			}
			break;
		case Viewport2d.VIEWMODE_S:
			if(_bb.is_on_x_face(v)
					&&
					!_bb.is_on_y_face_within_distance(v, _max_allowed_distance)
					&&
					!_bb.is_on_z_face_within_distance(v, _max_allowed_distance)
					
			)
			{
				return _result;
			}
			break;
			
		case Viewport2d.VIEWMODE_F:
			if(_bb.is_on_y_face(v)
					&&
					!_bb.is_on_x_face_within_distance(v, _max_allowed_distance)
					&&
					!_bb.is_on_z_face_within_distance(v, _max_allowed_distance)
			)
			{
				return _result;
			}
			break;
		default:
			break;
		}
		
		if(_bb.is_on_edge(v))
		{
			_result.set_voxel(v);
			return _result;
		}
		
		// A corner anywhere in the list wins even after a face candidate was found, because the
		// loop keeps scanning for corners.
		List<Voxel> snap_to_candidates = query_for_nearest(x,y, _max_allowed_distance);
		
		for(Voxel candidate : snap_to_candidates)
		{
			if(_bb.is_bb_corner(candidate))
			{
				_result.set_voxel(candidate);
				return _result;
			}
			
			// Keeps the first, nearest face candidate; later candidates are only checked for
			// corners.
			if(_result.is_valid_snap()) continue;
			
			
			switch(_v2d.get_model().get_view_mode())
			{
			case Viewport2d.VIEWMODE_T:
				if(_bb.is_on_x_face(candidate) || _bb.is_on_y_face(candidate))
				{
					_result.set_voxel(candidate);
				}
				break;
				
			case Viewport2d.VIEWMODE_S:
				if(_bb.is_on_z_face(candidate) || _bb.is_on_y_face(candidate))
				{
					_result.set_voxel(candidate);
				}
				break;
			case Viewport2d.VIEWMODE_F:
				if(_bb.is_on_x_face(candidate) || _bb.is_on_z_face(candidate))
				{
					_result.set_voxel(candidate);
				}
				break;
			default:
				break;
			}
		}
		
		return _result;
	}
	
	/**
	 * Reorders a voxel coordinate by _axis_map. Example: for VIEWMODE_S the map is 1,2,0, so
	 * (x,y,z) becomes (y,z,x): voxel y runs horizontally and z vertically.
	 */
	private int[] remap(int x, int y, int z)
	{
		int[] coords = { x, y, z };
		return new int[] {
				coords[_axis_map[0]],
				coords[_axis_map[1]],
				coords[_axis_map[2]]
		};
	}
	
	/**
	 * Corners are tested before sides, so a voxel at both the horizontal and vertical max gives SE
	 * rather than E or S. Returns null when the voxel matches no bound.
	 */
	private DragDirection get_drag_direction(int x, int y, int z)
	{
		DragDirection dir = null;
		
		int min_array[] = _bb.get_min();
		int max_array[] = _bb.get_max();
		
		{
			int[] temp = remap(x, y, z);
			x = temp[0];
			y = temp[1];
			z = temp[2];
		}
			
		
		if (x == max_array[_axis_map[0]] && y == max_array[_axis_map[1]])
		{
			dir = DragDirection.SE;
		}
		else if(x == min_array[_axis_map[0]] && y == max_array[_axis_map[1]])
		{
			dir = DragDirection.SW;
		}
		else if(x == max_array[_axis_map[0]] && y == min_array[_axis_map[1]])
		{
			dir = DragDirection.NE;
		}
		else if(x == min_array[_axis_map[0]] && y == min_array[_axis_map[1]])
		{
			dir = DragDirection.NW;
		}
		
		else if(x == max_array[_axis_map[0]])
		{
			dir = DragDirection.E;
		}
		else if(y == max_array[_axis_map[1]])
		{
			dir = DragDirection.S;
		}
		
		else if(x == min_array[_axis_map[0]])
		{
			dir = DragDirection.W;
		}
		else if(y == min_array[_axis_map[1]])
		{
			dir = DragDirection.N;
		}
		
		return dir;
	}
	
	/**
	 * null, or any value not matched below, falls back to the default cursor.
	 */
	private Cursor get_cursor_for_drag_direction(DragDirection dir)
	{
		int cursor = Cursor.DEFAULT_CURSOR;
		
		if(dir == DragDirection.NE)
		{
			cursor = Cursor.NE_RESIZE_CURSOR;
		}
		else if(dir == DragDirection.SW)
		{
			cursor = Cursor.SW_RESIZE_CURSOR;
		}
		else if(dir == DragDirection.E)
		{
			cursor = Cursor.E_RESIZE_CURSOR;
		}
		else if(dir == DragDirection.W)
		{
			cursor = Cursor.W_RESIZE_CURSOR;
		}
		else if(dir == DragDirection.N)
		{
			cursor = Cursor.N_RESIZE_CURSOR;
		}
		else if(dir == DragDirection.S)
		{
			cursor = Cursor.S_RESIZE_CURSOR;
		}
		else if(dir == DragDirection.NW)
		{
			cursor = Cursor.NW_RESIZE_CURSOR;
		}
		else if(dir == DragDirection.SE)
		{
			cursor = Cursor.SE_RESIZE_CURSOR;
		}
		
		return Cursor.getPredefinedCursor(cursor);
	}
	
	private void init()
	{
		_bb = SegGen.get_seg_gen_bb();
	}
	
	
	/**
	 * Swing sends drags instead of moves while a button is held, so the helper chosen before the
	 * press stays in use until release.
	 */
	public void mouseDragged(MouseEvent me)
	{
		if(_bb_modify_helper == null) return;
		
		Voxel v = new Voxel();
		
		_v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v);
		
		_bb_modify_helper.modify_bb(v._x, v._y, v._z);
	}
	
	public void set_axis_map_for_viewmode(int viewmode)
	{
		switch(viewmode)
		{
		case Viewport2d.VIEWMODE_T:
			_axis_map[0] = 0;
			_axis_map[1] = 1;
			_axis_map[2] = 2;
			break;
		case Viewport2d.VIEWMODE_S:
			_axis_map[0] = 1;
			_axis_map[1] = 2;
			_axis_map[2] = 0;
			break;
		case Viewport2d.VIEWMODE_F:
			_axis_map[0] = 0;
			_axis_map[1] = 2;
			_axis_map[2] = 1;
			break;
		default: break;
		}
	}
		
	private Voxel _last_hovered_voxel;
	
	public void mouseMoved(MouseEvent me)
	{
		SnapResult _result = snap_to_nearest(me.getX(), me.getY());

		Cursor cursor = Cursor.getDefaultCursor();
		
		// The axis map must be current before get_drag_direction runs below.
		set_axis_map_for_viewmode(_v2d.get_model().get_view_mode());

		if(_result.is_valid_snap())
		{
			Voxel v = _result.get_voxel();
			
			// A new helper is made on every move, so its source stays unset until the next press.
			// When the pointer is neither snapped nor inside the box, the helper and hovered
			// voxel are cleared.
			_bb_modify_helper = new ResizeHelper(_bb);
			_last_hovered_voxel = v;
			cursor = get_cursor_for_drag_direction(get_drag_direction(v._x, v._y, v._z));
		}
		else // not a valid snap, so pan the bounding box if the pointer is inside it
		{
			Voxel v = new Voxel();
			_v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v);
			
			if(_bb.is_inside(v))
			{
				_bb_modify_helper = new PanHelper(_bb);
				_last_hovered_voxel = v;
				cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
			}
			else
			{
				_bb_modify_helper = null;
				_last_hovered_voxel = null;
			}
		}
		
		update_cursor(cursor);
	}

	private void update_cursor(Cursor cursor)
	{
		_v2d.updateCursor(this, cursor, null, 0,0);
	}

	public void mousePressed(MouseEvent me)
	{
		// A press without a prior hover over the box starts nothing.
		if(_last_hovered_voxel == null || _bb_modify_helper == null) return;
		
		Voxel v = _last_hovered_voxel;
		_bb_modify_helper.set_source(v._x, v._y, v._z);
		_bb_modify_helper.set_is_changing(true);
	}
	
	
	/**
	 * own_finalize clears the box's changing flag; once the helper is dropped, a new move is
	 * needed before the next press.
	 */
	private void release_helper()
	{
		if(_bb_modify_helper != null)
		{
		 	_bb_modify_helper.own_finalize();
		 	_bb_modify_helper = null;
		}
	}
	
	public void mouseReleased(MouseEvent me)
	{
		release_helper();
	}
	
	/**
	 * Loads the box before any mouse handling reads _bb.
	 */
	public void willBegin()
	{
		init();
		_v2d.updateCursor(this, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), null, 0, 0);
	}
	
	/**
	 * Finalizes any drag in progress when the interaction ends, so the box is not left marked as
	 * changing.
	 */
	public void didEnd()
	{
		release_helper();
		_v2d.updateCursor(this, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), null, 0, 0);
	}
	
	public boolean needsMouse()
	{
		return true;
	}
	
	public boolean needsMouseMotion()
	{
		return true;
	}
}
