package main;

import java.util.HashMap;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import misc.Voxel;

/**
 * This class tries to encapsulate all needed coordinate conversion
 * @todo make it more generic, if you want to support more than DICOM
 */
public class CoordinateConverter
{
	/** reference to a DICOM info */
	private ImageStack.DICOMInfo _di_info;
	
	/** hash map for existing converter */
	private static HashMap<ImageStack, CoordinateConverter> _cc_map 
		= new HashMap<ImageStack, CoordinateConverter>();
	
	/** private constructor */
	private CoordinateConverter(){}
	
	/**
	 * private constructor needed for initialization.
	 * @param is image stack that gets associated the converter.
	 */
	private CoordinateConverter(ImageStack is)
	{
		// The converter keeps this reference for its whole life, and every conversion scales by
		// its _pixel_spacing.
		_di_info = is.get_dicom_info();
	}
	
	/**
	 * Get an existing or create a new coordinate converter.
	 * @param is image stack is needed for the DICOM info
	 * @return reference to the existing or created coordinate converter
	 */
	public static CoordinateConverter get_converter(ImageStack is)
	{
		// One converter per image stack, created on the first request. Entries are never removed
		// from the map.
		CoordinateConverter cc_conv = _cc_map.get(is);
		if (cc_conv == null)
		{
			cc_conv = new CoordinateConverter(is);
			_cc_map.put(is, cc_conv);
		}
		return cc_conv;
	}
	
	/**
	 * grid point to world point
	 * @param x
	 * @param y
	 * @param z
	 * @return converted Point3f
	 */
	public Point3f grid_to_world_p3f(int x, int y, int z)
	{
		// Grid to world is a pure per-axis scale by the pixel spacing, with no origin offset or
		// orientation: spacing (0.5, 0.5, 2) maps grid (10, 4, 3) to (5, 2, 6).
		return new Point3f(
				(float) (x*_di_info._pixel_spacing[0]),
				(float) (y*_di_info._pixel_spacing[1]),
				(float) (z*_di_info._pixel_spacing[2]));
	}
	
	/**
	 * grid point to world point
	 * @param x
	 * @param y
	 * @param z
	 * @return converted Point3f
	 */
	public Point3f grid_to_world_p3f(float x, float y, float z)
	{
		// The result is narrowed to float after the double multiply, so large coordinates lose
		// precision.
		return new Point3f(
				(float) (x*_di_info._pixel_spacing[0]),
				(float) (y*_di_info._pixel_spacing[1]),
				(float) (z*_di_info._pixel_spacing[2]));
	}
	
	/**
	 * grid point to world point
	 * @param x
	 * @param y
	 * @param z
	 * @return converted Point3f
	 */
	public Point3f grid_to_world_p3f(double x, double y, double z)
	{
		return new Point3f(
				(float) (x*_di_info._pixel_spacing[0]),
				(float) (y*_di_info._pixel_spacing[1]),
				(float) (z*_di_info._pixel_spacing[2]));
	}

	/**
	 * grid vector to world vector
	 * @param x
	 * @param y
	 * @param z
	 * @return converted vector
	 */
	public Vector3f grid_to_world_v3f(int x, int y, int z)
	{
		// Points and vectors use the same formula, since there is no translation to leave out for
		// vectors.
		return new Vector3f(
				(float) (x*_di_info._pixel_spacing[0]),
				(float) (y*_di_info._pixel_spacing[1]),
				(float) (z*_di_info._pixel_spacing[2]));
	}
	
	/**
	 * grid vector to world vector
	 * @param x
	 * @param y
	 * @param z
	 * @return converted vector
	 */
	public Vector3f grid_to_world_v3f(float x, float y, float z)
	{
		return new Vector3f(
				(float) (x*_di_info._pixel_spacing[0]),
				(float) (y*_di_info._pixel_spacing[1]),
				(float) (z*_di_info._pixel_spacing[2]));
	}
	
	/**
	 * grid vector to world vector
	 * @param x
	 * @param y
	 * @param z
	 * @return converted vector
	 */
	public Vector3f grid_to_world_v3f(double x, double y, double z)
	{
		return new Vector3f(
				(float) (x*_di_info._pixel_spacing[0]),
				(float) (y*_di_info._pixel_spacing[1]),
				(float) (z*_di_info._pixel_spacing[2]));
	}
	
	/**
	 * grid point to world point
	 * @param x
	 * @param y
	 * @param z
	 * @return converted Point3d
	 */
	public Point3d grid_to_world_p3d(int x, int y, int z)
	{
		// The double variants are never narrowed to float.
		return new Point3d(
				x*_di_info._pixel_spacing[0],
				y*_di_info._pixel_spacing[1],
				z*_di_info._pixel_spacing[2]);
	}
	
	/**
	 * grid point to world point
	 * @param x
	 * @param y
	 * @param z
	 * @return converted Point3d
	 */
	public Point3d grid_to_world_p3d(double x, double y, double z)
	{
		return new Point3d(
				x*_di_info._pixel_spacing[0],
				y*_di_info._pixel_spacing[1],
				z*_di_info._pixel_spacing[2]);
	}
	
	/**
	 * grid vector to world vector
	 * @param x
	 * @param y
	 * @param z
	 * @return converted vector
	 */
	public Vector3d grid_to_world_v3d(int x, int y, int z)
	{
		return new Vector3d(
				x*_di_info._pixel_spacing[0],
				y*_di_info._pixel_spacing[1],
				z*_di_info._pixel_spacing[2]);
	}
	
	/**
	 * grid vector to world vector
	 * @param x
	 * @param y
	 * @param z
	 * @return converted vector
	 */
	public Vector3d grid_to_world_v3d(double x, double y, double z)
	{
		return new Vector3d(
				x*_di_info._pixel_spacing[0],
				y*_di_info._pixel_spacing[1],
				z*_di_info._pixel_spacing[2]);
	}
	
	/**
	 * grid point to world point
	 * @param vox voxel
	 * @return converted Point3f
	 */
	public Point3f grid_to_world_p3f(Voxel vox)
	{
		// Delegates with the voxel's coordinate fields, so the overload chosen follows their
		// declared type.
		return grid_to_world_p3f(vox._x,vox._y,vox._z);
	}
	
	/**
	 * grid point to world point
	 * @param p3f  point 
	 * @return converted Point3f
	 */
	public Point3f grid_to_world_p3f(Point3f p3f)
	{
		return grid_to_world_p3f(p3f.x,p3f.y,p3f.z);
	}
	
	/**
	 * grid point to world point
	 * @param p3d 
	 * @return converted Point3f
	 */
	public Point3f grid_to_world_v3f(Point3d p3d)
	{
		// Despite the v3f name, this takes a Point3d and returns a Point3f, the same as
		// grid_to_world_p3f on its coordinates.
		return grid_to_world_p3f(p3d.x,p3d.y,p3d.z);
	}
	
	/**
	 * grid vector to world vector
	 * @param vox voxel 
	 * @return converted vector
	 */
	public Vector3f grid_to_world_v3f(Voxel vox)
	{
		return grid_to_world_v3f(vox._x,vox._y,vox._z);
	}
	
	/**
	 * grid vector to world vector
	 * @param v3f 
	 * @return converted vector
	 */
	public Vector3f grid_to_world_v3f(Vector3f v3f)
	{
		return grid_to_world_v3f(v3f.x,v3f.y,v3f.z);
	}
	
	/**
	 * grid vector to world vector
	 * @param v3d 
	 * @return converted vector
	 */
	public Vector3f grid_to_world_v3f(Vector3d v3d)
	{
		return grid_to_world_v3f(v3d.x,v3d.y,v3d.z);
	}
	
	/**
	 * grid point to world point
	 * @param vox voxel
	 * @return converted Point3d
	 */
	public Point3d grid_to_world_p3d(Voxel vox)
	{
		return grid_to_world_p3d(vox._x,vox._y,vox._z);
	}
	
	/**
	 * grid point to world point
	 * @param p3d  point 
	 * @return converted Point3d
	 */
	public Point3d grid_to_world_p3d(Point3d p3d)
	{
		return grid_to_world_p3d(p3d.x,p3d.y,p3d.z);
	}
	
	/**
	 * grid vector to world vector
	 * @param vox voxel 
	 * @return converted vector
	 */
	public Vector3d grid_to_world_v3d(Voxel vox)
	{
		return grid_to_world_v3d(vox._x,vox._y,vox._z);
	}
	
	/**
	 * grid vector to world vector
	 * @param v3d 
	 * @return converted vector
	 */
	public Vector3d grid_to_world_v3d(Vector3d v3d)
	{
		return grid_to_world_v3d(v3d.x,v3d.y,v3d.z);
	}
	
	
	/**
	 * world point to grid point
	 * @param x
	 * @param y
	 * @param z
	 * @return converted Point3f
	 */
	public Point3f world_to_grid_p3f(int x, int y, int z)
	{
		// Spacing is a double, so int inputs still divide in floating point. A zero spacing yields
		// infinity or NaN rather than an exception.
		return new Point3f(
				(float) (x/_di_info._pixel_spacing[0]),
				(float) (y/_di_info._pixel_spacing[1]),
				(float) (z/_di_info._pixel_spacing[2]));
	}
	
	/**
	 * world point to grid point
	 * @param x
	 * @param y
	 * @param z
	 * @return converted Point3f
	 */
	public Point3f world_to_grid_p3f(float x, float y, float z)
	{
		return new Point3f(
				(float) (x/_di_info._pixel_spacing[0]),
				(float) (y/_di_info._pixel_spacing[1]),
				(float) (z/_di_info._pixel_spacing[2]));
	}
	
	/**
	 * world point to grid point
	 * @param x
	 * @param y
	 * @param z
	 * @return converted Point3f
	 */
	public Point3f world_to_grid_p3f(double x, double y, double z)
	{
		// Inverse of the grid scale: world (5, 2, 6) with spacing (0.5, 0.5, 2) gives grid (10, 4,
		// 3). Results are not rounded to whole indices.
		return new Point3f(
				(float) (x/_di_info._pixel_spacing[0]),
				(float) (y/_di_info._pixel_spacing[1]),
				(float) (z/_di_info._pixel_spacing[2]));
	}

	/**
	 * world vector to grid vector
	 * @param x
	 * @param y
	 * @param z
	 * @return converted vector
	 */
	public Vector3f world_to_grid_v3f(int x, int y, int z)
	{
		return new Vector3f(
				(float) (x/_di_info._pixel_spacing[0]),
				(float) (y/_di_info._pixel_spacing[1]),
				(float) (z/_di_info._pixel_spacing[2]));
	}
	
	/**
	 * world vector to grid vector
	 * @param x
	 * @param y
	 * @param z
	 * @return converted vector
	 */
	public Vector3f world_to_grid_v3f(float x, float y, float z)
	{
		return new Vector3f(
				(float) (x/_di_info._pixel_spacing[0]),
				(float) (y/_di_info._pixel_spacing[1]),
				(float) (z/_di_info._pixel_spacing[2]));
	}
	
	/**
	 * world vector to grid vector
	 * @param x
	 * @param y
	 * @param z
	 * @return converted vector
	 */
	public Vector3f world_to_grid_v3f(double x, double y, double z)
	{
		return new Vector3f(
				(float) (x/_di_info._pixel_spacing[0]),
				(float) (y/_di_info._pixel_spacing[1]),
				(float) (z/_di_info._pixel_spacing[2]));
	}
	
	/**
	 * world point to grid point
	 * @param x
	 * @param y
	 * @param z
	 * @return converted Point3d
	 */
	public Point3d world_to_grid_p3d(int x, int y, int z)
	{
		return new Point3d(
				x/_di_info._pixel_spacing[0],
				y/_di_info._pixel_spacing[1],
				z/_di_info._pixel_spacing[2]);
	}
	
	/**
	 * world point to grid point
	 * @param x
	 * @param y
	 * @param z
	 * @return converted Point3d
	 */
	public Point3d world_to_grid_p3d(double x, double y, double z)
	{
		return new Point3d(
				x/_di_info._pixel_spacing[0],
				y/_di_info._pixel_spacing[1],
				z/_di_info._pixel_spacing[2]);
	}

	/**
	 * world vector to grid vector
	 * @param x
	 * @param y
	 * @param z
	 * @return converted vector
	 */
	public Vector3d world_to_grid_v3d(int x, int y, int z)
	{
		return new Vector3d(
				x/_di_info._pixel_spacing[0],
				y/_di_info._pixel_spacing[1],
				z/_di_info._pixel_spacing[2]);
	}
	
	/**
	 * world vector to grid vector
	 * @param x
	 * @param y
	 * @param z
	 * @return converted vector
	 */
	public Vector3d world_to_grid_v3d(double x, double y, double z)
	{
		return new Vector3d(
				x/_di_info._pixel_spacing[0],
				y/_di_info._pixel_spacing[1],
				z/_di_info._pixel_spacing[2]);
	}
	
	/**
	 * world point to grid point
	 * @param vox voxel
	 * @return converted Point3f
	 */
	public Point3f world_to_grid_p3f(Voxel vox)
	{
		return world_to_grid_p3f(vox._x,vox._y,vox._z);
	}
	
	/**
	 * world point to grid point
	 * @param p3f  point 
	 * @return converted Point3f
	 */
	public Point3f world_to_grid_p3f(Point3f p3f)
	{
		return world_to_grid_p3f(p3f.x,p3f.y,p3f.z);
	}
	
	/**
	 * world point to grid point
	 * @param p3d 
	 * @return converted Point3f
	 */
	public Point3f world_to_grid_p3f(Point3d p3d)
	{
		// Takes a Point3d but narrows the result to a Point3f.
		return world_to_grid_p3f(p3d.x,p3d.y,p3d.z);
	}
	
	/**
	 * world vector to grid vector
	 * @param vox voxel 
	 * @return converted vector
	 */
	public Vector3f world_to_grid_v3f(Voxel vox)
	{
		return world_to_grid_v3f(vox._x,vox._y,vox._z);
	}
	
	/**
	 * world vector to grid vector
	 * @param v3f 
	 * @return converted vector
	 */
	public Vector3f world_to_grid_v3f(Vector3f v3f)
	{
		return world_to_grid_v3f(v3f.x,v3f.y,v3f.z);
	}
	
	/**
	 * world vector to grid vector
	 * @param v3d 
	 * @return converted vector
	 */
	public Vector3f world_to_grid_v3f(Vector3d v3d)
	{
		return world_to_grid_v3f(v3d.x,v3d.y,v3d.z);
	}
	
	/**
	 * world point to grid point
	 * @param vox voxel
	 * @return converted Point3d
	 */
	public Point3d world_to_grid_p3d(Voxel vox)
	{
		return world_to_grid_p3d(vox._x,vox._y,vox._z);
	}
	
	/**
	 * world point to grid point
	 * @param p3d  point 
	 * @return converted Point3d
	 */
	public Point3d world_to_grid_p3d(Point3d p3d)
	{
		return world_to_grid_p3d(p3d.x,p3d.y,p3d.z);
	}
	
	/**
	 * world vector to grid vector
	 * @param vox voxel 
	 * @return converted vector
	 */
	public Vector3d world_to_grid_v3d(Voxel vox)
	{
		return world_to_grid_v3d(vox._x,vox._y,vox._z);
	}
	
	/**
	 * world vector to grid vector
	 * @param v3d 
	 * @return converted vector
	 */
	public Vector3d world_to_grid_v3d(Vector3d v3d)
	{
		return world_to_grid_v3d(v3d.x,v3d.y,v3d.z);
	}
}
