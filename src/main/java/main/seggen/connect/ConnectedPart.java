package main.seggen.connect;

import java.util.ArrayList;

import javax.vecmath.Point3i;

import main.ImageStack;
import main.MasterControl;

import misc.AxisAlignedBoundingBox;
import misc.Voxel;
import misc.VoxelQueue;
import misc.grid.BitCube;
import misc.grid.N6Iterator;
import misc.grid.PaddedBitCube;
import misc.grid.RegularGrid3i;

import threads.RSThread;

/** A contiguous part in the volume. Trace volume to find it a detect the value 
 * border using detect_value_border(). Delete part from volume to continue 
 * search. */
public class ConnectedPart
{
  /** One voxel in the part. */
  private Voxel _seed;
  
  /**
   * Voxels reached by the last trace(). The seed always counts, so this is at least 1.
   */
  private int _voxel_number;
  
  private BitCube _bc;
  
  private AxisAlignedBoundingBox _bb;
  
  private boolean _touches_volume_border,
  								_touches_value_border;
  
  private int _min, _max;
  
  private double _mean;
  
  /**
   * Final and reset in place by each trace(), so a Point3i from get_bb_min() or get_bb_max() shows
   * later traces too.
   */
  private final Point3i _bb_min,
                        _bb_max;
  
  /**
   * Part voxels with at least one 6-neighbour not set in _bc. Filled by trace(), read by
   * detect_value_border() and the renderers.
   */
  private Voxel _border[];
  
  public ConnectedPart(BitCube bc, Voxel seed)
  {
    _bc = bc; _seed = seed;
    _bb_min = new Point3i(); _bb_max = new Point3i();
    // One-element placeholder until trace() fills the border.
    _border = new Voxel[1];
  }// end ConnectedPart(BitCube, Voxel)
  
  /**
   * Breadth-first fill from the seed over 6-neighbours set in _bc. It collects the voxel count,
   * the min, max and mean of scaled values, the bounding box and the border. gotcha is shared
   * across calls and marks every voxel looked at, including neighbours outside the part. It
   * returns how many voxels this call newly marked. Progress advances on the running total: with
   * total_num 4000 and img_size 4096, the first tick comes after 96 new voxels.
   */
  public int trace(RegularGrid3i vc, PaddedBitCube gotcha, BitCube border_gotcha,
    RSThread rst, int total_num, int img_size)
	{
		int processed_voxel = total_num;
		Voxel v = new Voxel();
		Voxel n = new Voxel();
		N6Iterator n6i = new N6Iterator(_bc);
		VoxelQueue todo = new VoxelQueue(1024);
		todo.store(_seed._x, _seed._y, _seed._z);
		// Marked before the loop so a neighbour cannot queue the seed again. The seed itself is
		// not counted as processed.
		gotcha.setXYZ(_seed._x, _seed._y, _seed._z, true);
		_voxel_number = 0; _min = Integer.MAX_VALUE; _max = Integer.MIN_VALUE;
		_bb_min.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
		_bb_max.set(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		_mean = 0;
		ImageStack is = MasterControl.get_is();
		ArrayList<Voxel> border_list = new ArrayList<Voxel>();
		while (todo.size() != 0)
		{
			todo.fetch(v);
			int value = is.get_scaled_value(vc.get(v._x, v._y, v._z));
			_mean += value;
			if (value < _min)
				_min = value;
			if (value > _max)
				_max = value;
			if (v._x < _bb_min.x)
				_bb_min.x = v._x;
			if (v._y < _bb_min.y)
				_bb_min.y = v._y;
			if (v._z < _bb_min.z)
				_bb_min.z = v._z;
			if (v._x > _bb_max.x)
				_bb_max.x = v._x;
			if (v._y > _bb_max.y)
				_bb_max.y = v._y;
			if (v._z > _bb_max.z)
				_bb_max.z = v._z;
			n6i.init(v);
			while (n6i.next(n))
			{
				// border_gotcha records a voxel once, even when several of its neighbours lie
				// outside the part.
				if (!_bc.getXYZ(n._x, n._y, n._z) &&
					!border_gotcha.getXYZ(v._x, v._y, v._z))
				{
					border_gotcha.setXYZ(v._x, v._y, v._z, true);
					border_list.add(new Voxel(v));
				}
				// Neighbours outside the part are marked and counted too, but only those in _bc
				// are queued.
				if (!gotcha.getXYZ(n._x, n._y, n._z))
				{
					gotcha.setXYZ(n._x, n._y, n._z, true);
					processed_voxel ++;
					if (rst != null && processed_voxel % img_size == 0)
						rst.inc_progress_value(1);
					if (_bc.getXYZ(n._x, n._y, n._z))
						todo.store(new Voxel(n));
				}
			}
			_voxel_number ++;
		}
		// No division by zero: the seed is always fetched, so _voxel_number is at least 1.
		_mean /= _voxel_number;
		// The part touches the volume border when its bounding box reaches index 0 or the last
		// index on any axis.
		_touches_volume_border = (_bb_min.x == 0 || _bb_min.y == 0 || _bb_min.z == 0
			|| _bb_max.x == vc.get_dim_x() - 1 ||
			_bb_max.y == vc.get_dim_y() - 1 || _bb_max.z == vc.get_dim_z() - 1) ? true : false;
		_border = border_list.toArray(new Voxel[border_list.size()]);
		return processed_voxel - total_num;
	}// end trace(RegularGrid3i, PaddedBitCube, BitCube, RSThread, int, int)
  
  /** Detects the value border if there is any. 
   * @param vc Array with data values.
   * @param value Value to compare uniformly against all values.
   * @param compare Comparison mode for values.
   * @return True if value border was detected, false otherwise. */
  public boolean detect_value_border(RegularGrid3i vc, int value, CompareType compare)
  {
    // Compares raw vc values, not scaled ones as in trace(), of the 6-neighbours of each border
    // voxel. Needs trace() first, since it reads _border.
    int dim_x = _bc.get_dim_x(), dim_y = _bc.get_dim_y(), dim_z = _bc.get_dim_z();
    BitCube gotcha = new BitCube(dim_x, dim_y, dim_z);
    Voxel n = new Voxel();
    N6Iterator n6i = new N6Iterator(_bc);
    VoxelQueue todo = new VoxelQueue(1024);
    todo.store(_seed);
    gotcha.setXYZ(_seed._x, _seed._y, _seed._z, true);
    _touches_value_border = false;
    // The assignment inside each test sets the result, and the labelled break leaves both loops at
    // the first match.
    main_loop:
    for (int i = 0; i < _border.length && !_touches_value_border; i++)
    {
    	n6i.init(_border[i]);
    	while (n6i.next(n))
    	{
    		switch (compare)
    		{
	    		case LOWER:
	    			if (_touches_value_border = (vc.get(n._x, n._y, n._z) < value))
	    				break main_loop;
	    			break;
	    		case LOWER_OR_EQUALS:
	    			if (_touches_value_border = (vc.get(n._x, n._y, n._z) <= value))
	    				break main_loop;
	    			break;
	    		case EQUALS:
	    			if (_touches_value_border = (vc.get(n._x, n._y, n._z) == value))
	    				break main_loop;
	    			break;
	    		case GREATER_OR_EQUALS:
	    			if (_touches_value_border = (vc.get(n._x, n._y, n._z) >= value))
	    				break main_loop;
	    			break;
	    		case GREATER:
	        	if (_touches_value_border = (vc.get(n._x, n._y, n._z) > value))
	      			break main_loop;
	      		break;
    		}
    	}
    }
    return _touches_value_border;
  }// end detect_value_border(RegularGrid3i, int, CompareType)
  
  /** Deletes the voxels that belong to the part from the BitCube. */
  public void delete()
  {
    // Fill from the seed that clears the part's voxels in _bc, kept inside the box found by
    // trace(), so set voxels joined to the part only outside that box stay. The local gotcha
    // queues each voxel only once.
    BitCube gotcha = new BitCube(_bc.get_dim_x(), _bc.get_dim_y(), _bc.get_dim_z());
    Voxel n = new Voxel();
    N6Iterator n6i = new N6Iterator(_bc);
    VoxelQueue todo = new VoxelQueue(1024);
    Voxel v = new Voxel();
    todo.store(_seed);
    gotcha.setXYZ(_seed._x, _seed._y, _seed._z, true);
    while (todo.size() != 0)
    {
      todo.fetch(v);
      _bc.setXYZ(v._x, v._y, v._z, false);
      n6i.init(v);
      while (n6i.next(n))
      {
        if (_bc.getXYZ(n._x, n._y, n._z) && !gotcha.getXYZ(n._x, n._y, n._z)
            && n._x >= _bb_min.x && n._y >= _bb_min.y && n._z >= _bb_min.z
            && n._x <= _bb_max.x && n._y <= _bb_max.y && n._z <= _bb_max.z)
          todo.store(new Voxel(n));
        gotcha.setXYZ(n._x, n._y, n._z, true);
      }
    }
  }// end delete()
  
  public Voxel get_seed()
  {
    return _seed;
  }// end get_seed()
  
  public int get_voxel_number()
  {
    return _voxel_number;
  }// end get_voxel_number()
  
  public boolean touches_volume_border()
  {
    return _touches_volume_border;
  }// end touches_volume_border()
  
  public boolean touches_value_border()
  {
    return _touches_value_border;
  }// end touches_value_border()
  
  public AxisAlignedBoundingBox get_bb()
  {
    return _bb;
  }// end get_bb()
  
  public int get_min()
  {
    return _min;
  }// end get_min()
  
  public int get_max()
  {
    return _max;
  }// end get_max()
  
  public double get_mean()
  {
    return _mean;
  }// end get_mean()
  
  public Point3i get_bb_min()
  {
    return _bb_min;
  }// end get_bb_min()
  
  public Point3i get_bb_max()
  {
    return _bb_max;
  }// end get_bb_max()
  
  public Voxel[] get_border()
  {
  	return _border;
  }// end get_border()
}// end class ConnectedPart
