package misc;

import java.util.Arrays;

import main.Message;

import misc.messages.YObservable;

/**
 * Observable box; set_box and set_changed notify observers with M_BB_CHANGED messages.
 */
public final class AxisAlignedBoundingBox extends YObservable
{
	public static int M_BB_CHANGED =
		Message.register_message("BB CHANGED");
	
	private final int[] _bb_min = new int[3];
	private final int[] _bb_max = new int[3];
	
	public boolean _is_changing = false;
	
	public AxisAlignedBoundingBox()
	{
	}

	public AxisAlignedBoundingBox(int min_x, int min_y, int min_z, 
																int max_x, int max_y, int max_z)
	{
		// Set the internals
		_bb_min[0] = min_x;
		_bb_min[1] = min_y;
		_bb_min[2] = min_z;
		
		_bb_max[0] = max_x;
		_bb_max[1] = max_y;
		_bb_max[2] = max_z;		
	}
	
	/**
	 * While _is_changing is true the new values are dropped, not stored, and nothing is notified.
	 */
	public void set_box(int min_x, int min_y, int min_z, 
											int max_x, int max_y, int max_z)
	{
		if (_is_changing)
			return;
		
		// Check to see if it actually changed
		if ((min_x != _bb_min[0]) || (min_y != _bb_min[1]) || (min_z != _bb_min[2]) ||
				(max_x != _bb_max[0]) || (max_y != _bb_max[1]) || (max_z != _bb_max[2]))
		{
			// Set the internals
			_bb_min[0] = min_x;
			_bb_min[1] = min_y;
			_bb_min[2] = min_z;
			
			_bb_max[0] = max_x;
			_bb_max[1] = max_y;
			_bb_max[2] = max_z;		
			
			setChanged();
			notifyObservers(new Message(M_BB_CHANGED, null));
		}
	}
	
	/**
	 * Notifies even when nothing changed and even while _is_changing is set.
	 */
	public void set_changed()
	{
		setChanged();
		notifyObservers(new Message(M_BB_CHANGED, null));		
	}
	
	/**
	 * Each single-bound setter goes through set_box, so it is also ignored while _is_changing is
	 * true.
	 */
	public void set_min_x(int min_x) {set_box(min_x, _bb_min[1], _bb_min[2], _bb_max[0], _bb_max[1], _bb_max[2]);}
	public void set_min_y(int min_y) {set_box(_bb_min[0], min_y, _bb_min[2], _bb_max[0], _bb_max[1], _bb_max[2]);}
	public void set_min_z(int min_z) {set_box(_bb_min[0], _bb_min[1], min_z, _bb_max[0], _bb_max[1], _bb_max[2]);}
	
	public void set_max_x(int max_x) {set_box(_bb_min[0], _bb_min[1], _bb_min[2], max_x, _bb_max[1], _bb_max[2]);}
	public void set_max_y(int max_y) {set_box(_bb_min[0], _bb_min[1], _bb_min[2], _bb_max[0], max_y, _bb_max[2]);}
	public void set_max_z(int max_z) {set_box(_bb_min[0], _bb_min[1], _bb_min[2], _bb_max[0], _bb_max[1], max_z);}
	
	/**
	 * Returns the live array; writing into it changes the box without any notification.
	 */
	public int[] get_min() { return _bb_min;}
	public int[] get_max() { return _bb_max;}
	
	public int get_min_x() { return _bb_min[0];}
	public int get_min_y() { return _bb_min[1];}
	public int get_min_z() { return _bb_min[2];}
	
	public int get_max_x() { return _bb_max[0];}
	public int get_max_y() { return _bb_max[1];}
	public int get_max_z() { return _bb_max[2];}
	
	// is inside including border
	public boolean is_inside(Voxel v)
	{		
		if ((v._x >= _bb_min[0]) && (v._x <= _bb_max[0]) &&
				(v._y >= _bb_min[1]) && (v._y <= _bb_max[1]) &&
				(v._z >= _bb_min[2]) && (v._z <= _bb_max[2]))
			return true;
		else
			return false;
	}
	
	// is on any corner
	public boolean is_bb_corner(Voxel v)
	{
		int x = v._x;
		int y = v._y;
		int z = v._z;
		
		// Check for all 8 corners
		if ((x == _bb_min[0] && y == _bb_min[1] && z == _bb_min[2]) || 	// corner (-1, -1, -1)
				(x == _bb_min[0] && y == _bb_min[1] && z == _bb_max[2]) || // corner (-1, -1, 1)
				(x == _bb_max[0] && y == _bb_min[1] && z == _bb_max[2]) || // corner (1, -1, 1)
				(x == _bb_max[0] && y == _bb_min[1] && z == _bb_min[2]) || // corner (1, -1, -1)
				(x == _bb_min[0] && y == _bb_max[1] && z == _bb_min[2]) || // corner (-1, 1, -1)
				(x == _bb_min[0] && y == _bb_max[1] && z == _bb_max[2]) || // corner (-1, 1, 1)
				(x == _bb_max[0] && y == _bb_max[1] && z == _bb_max[2]) || // corner (1, 1, 1)
				(x == _bb_max[0] && y == _bb_max[1] && z == _bb_min[2]))
			return true;
		else
			return false;
	}
	
	// is on X, Y, or z of any side
	public boolean is_on_any_side(Voxel v)
	{
		if (is_on_x_face(v) || is_on_y_face(v) || is_on_z_face(v))
			return true;
		else
			return false;
	}
	
	// is on X, Y, or z of any edge
	public boolean is_on_edge(Voxel v)
	{
		if (is_on_x_edge(v) || is_on_y_edge(v) || is_on_z_edge(v))
			return true;
		else
			return false;			
	}
	
	/**
	 * Along the x extent, with y on a y bound and z on a z bound.
	 */
	public boolean is_on_x_edge(Voxel v)
	{
		int x = v._x;
		int y = v._y;
		int z = v._z;
		
		// Is v in the value range for x
		if (x < _bb_min[0] || x > _bb_max[0])
			return false;
		// The y and z tests must both hold; one alone is a face, not an edge.
		if (!((y == _bb_min[1] || y == _bb_max[1]) && 
				(z == _bb_min[2] || z == _bb_max[2])))
			return false;
		
		return true;	
	}
	
	public boolean is_on_y_edge(Voxel v)
	{
		int x = v._x;
		int y = v._y;
		int z = v._z;
		
		// Is v in the value range for y
		if (y < _bb_min[1] || y > _bb_max[1])
			return false;
		if (!((x == _bb_min[0] || x == _bb_max[0]) && 
				(z == _bb_min[2] || z == _bb_max[2])))
			return false;
		
		return true;		
	}	
	
	public boolean is_on_z_edge(Voxel v)
	{
		int x = v._x;
		int y = v._y;
		int z = v._z;
		
		// Is v in the value range for z
		if (z < _bb_min[2] || z > _bb_max[2])
			return false;
		
		if (!((x == _bb_min[0] || x == _bb_max[0]) && 
				(y == _bb_min[1] || y == _bb_max[1])))
			return false;
		
		return true;		
	}		

	/**
	 * Tests x against the x bounds within d, with y and z inside their ranges.
	 */
	public boolean is_on_z_face_within_distance(Voxel v, int d)
	{
		int x = v._x;
		int y = v._y;
		int z = v._z;
		
		// Is x within d of a face and v in the value range for y, z
		if (!(within_delta(x, _bb_min[0], d) || within_delta(x, _bb_max[0], d)) || 
				(y < _bb_min[1] || y > _bb_max[1]) ||
				(z < _bb_min[2] || z > _bb_max[2]))
			return false;
		
		return true;
	}	

	/**
	 * Tests y against the y bounds within d, with x and z inside their ranges.
	 */
	public boolean is_on_x_face_within_distance(Voxel v, int d)
	{
		int x = v._x;
		int y = v._y;
		int z = v._z;
		
		// Is y within d of a face and v in the value range for x, z
		if (!(within_delta(y, _bb_min[1], d) || within_delta(y, _bb_max[1], d)) || 
				(x < _bb_min[0] || x > _bb_max[0]) ||
				(z < _bb_min[2] || z > _bb_max[2]))
			return false;
		
		return true;
	}
	
	/**
	 * Tests z against the z bounds within d, with x and y inside their ranges.
	 */
	public boolean is_on_y_face_within_distance(Voxel v, int d)
	{
		int x = v._x;
		int y = v._y;
		int z = v._z;
		
		// Is z within d of a face and v in the value range for x, y
		if (!(within_delta(z, _bb_min[2], d) || within_delta(z, _bb_max[2], d)) || 
				(x < _bb_min[0] || x > _bb_max[0]) ||
				(y < _bb_min[1] || y > _bb_max[1]))
			return false;
		
		return true;
	}

	/**
	 * Inclusive band: center 5, delta 2 accepts 3 through 7.
	 */
	private boolean within_delta(int value, int center, int delta)
	{
		if (value >= (center - delta) && value <= (center + delta))
			return true;
		else
			return false;
	}
	
	/**
	 * True when x equals either x bound and y, z lie in their ranges.
	 */
	public boolean is_on_x_face(Voxel v)
	{
		int x = v._x;
		int y = v._y;
		int z = v._z;
		
		// Is v in the value range for x
		if ((x != _bb_min[0] && x != _bb_max[0] || 
				(y < _bb_min[1]) || y > _bb_max[1]) ||
				(z < _bb_min[2] || z > _bb_max[2]))
			return false;
		else
			return true;
	}
	
	public boolean is_on_y_face(Voxel v)
	{
		int x = v._x;
		int y = v._y;
		int z = v._z;
		
		// Is v in the value range for y
		if ((x < _bb_min[0] || x > _bb_max[0]) ||
				(y != _bb_min[1] && y != _bb_max[1]) ||
				(z < _bb_min[2] || z > _bb_max[2]))
			return false;
		else
			return true;
	}	

	public boolean is_on_z_face(Voxel v)
	{
		int x = v._x;
		int y = v._y;
		int z = v._z;
		
		// Is v in the value range for z
		if ((x < _bb_min[0] || x > _bb_max[0]) ||
				(y < _bb_min[1] || y > _bb_max[1]) ||
				(z != _bb_min[2] && z != _bb_max[2]))
			return false;
		else
			return true;

	}	
	
	public void set_is_changing(boolean b) { _is_changing = b;}
	
	@Override
	public String toString()
	{
		return "AxisAlignedBoundingBox [_bb_min=" + Arrays.toString(_bb_min) + ", _bb_max=" + Arrays.toString(_bb_max) + "]";
	}	
}
