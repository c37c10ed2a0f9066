package loader;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.ImageStack;

import misc.dicom.DiFile;
import misc.grid.MutableRegularGrid3i;

/**
 * This class provides the code to normalize a DICOM's 3d dimensions
 */
public class SpatConverter
{
	/** value out of bound */
	private static final int OUT_OF_BOUNDS = 0;
	
	// convenient precalculated values
	private Point3d _centroid; 
	/**
	 * Nonregular source grid; its dimensions are cached in the three int fields below.
	 */
	private MutableRegularGrid3i _vc_nonreg;
	private int _nonreg_dim_x, _nonreg_dim_y, _nonreg_dim_z; 
	private Matrix4d _m_nonreg_to_wk, _m_reg_to_nonreg;
	private Point3d _wk_bb_min,  _wk_bb_max;
	private Vector3d _reg_bb_dim;
	private double[] _reg_spacing = new double[3];
	
	/**
	 * Generates a new spatial converter
	 * @param vc_nonreg the voxel compound that holds the nonregular data
	 * @param di_files an aray of DICOM files
	 * @param di the DICOM info
	 */
	public SpatConverter(MutableRegularGrid3i vc_nonreg, DiFile[] di_files, ImageStack.DICOMInfo di)
	{	
		_centroid = new Point3d();
		_vc_nonreg = vc_nonreg;
		// The dimensions are cached because interpolate bounds-checks against them on every call.
		_nonreg_dim_x = _vc_nonreg.get_dim_x();
		_nonreg_dim_y = _vc_nonreg.get_dim_y();
		_nonreg_dim_z = _vc_nonreg.get_dim_z();
		// init reads _vc_nonreg, so it must run after that field is set.
		init(di_files, di);
	}
	
	/**
	 * get the calculated spacing for one specific axis
	 * @param i from 0 to 2 (x-axis, y-axis, z-axis)
	 * @return the spacing along that axis
	 */
	public double get_reg_spacing(int i)
	{
		// i outside 0..2 throws ArrayIndexOutOfBoundsException.
		return _reg_spacing[i];
	}
	
	/**
	 * internal initialization (normalization).
	 * @param di_files
	 * @param di
	 */
	private void init(DiFile[] di_files, ImageStack.DICOMInfo di)
	{	
		double[] nonreg_spacing = new double[3];
		// Orientation is read from the first file only, and every slice is treated as sharing it.
		double[][] iop = di_files[0].get_image_orientation_patient();
		System.arraycopy(di._pixel_spacing, 0, nonreg_spacing, 0, 3);
		int file_num = di_files.length;
				
		Vector3d t1 = new Vector3d(di_files[0].get_image_pos_patient());      // the first image position (t1)
		Vector3d tn = new Vector3d(di_files[file_num-1].get_image_pos_patient()); // the last image position (tn)
		Vector3d k = new Vector3d(t1);
		k.sub(tn);
		// k = (t1 - tn)/(1 - n) = (tn - t1)/(n - 1), the mean step between slice origins; for
		// example, z from 0 to 90 over 10 files gives 10 per slice. This needs at least two files.
		k.scale(1.0/(1-file_num));
				
		// transformation matrix from the non-regularized to the rectilinear world coordinate space
		_m_nonreg_to_wk = new Matrix4d(nonreg_spacing[0]*iop[0][0], nonreg_spacing[1]*iop[1][0], k.x, t1.x,
									   nonreg_spacing[0]*iop[0][1], nonreg_spacing[1]*iop[1][1], k.y, t1.y,
									   nonreg_spacing[0]*iop[0][2], nonreg_spacing[1]*iop[1][2], k.z, t1.z,
									   0.0, 0.0, 0.0, 1.0);
		Point3d p000 = new Point3d(0.0, 0.0, 0.0);
		_m_nonreg_to_wk.transform(p000);
		Point3d p111 = new Point3d(1.0, 1.0, 1.0);
		_m_nonreg_to_wk.transform(p111);
	
		// The translation cancels in p111 - p000, leaving per component the sum of the three
		// scaled axis columns. With axis-aligned orientation, pixel spacing 0.5 x 0.5 and a slice
		// step of 2, this gives (0.5, 0.5, 2).
		_reg_spacing[0] = Math.abs(p111.x - p000.x);
		_reg_spacing[1] = Math.abs(p111.y - p000.y);
		_reg_spacing[2] = Math.abs(p111.z - p000.z);
		
		// non-regularized rectilinear bounding box
		int nonreg_dimx = _vc_nonreg.get_dim_x();
		int nonreg_dimy = _vc_nonreg.get_dim_y();
		int nonreg_dimz = _vc_nonreg.get_dim_z();
		
		// non-regularized rectilinear bounding box corner points
		Point3d[] nonreg_corners = new Point3d[8];
		
		// Corners use the full dimensions, not dimension - 1, so the box reaches one voxel past
		// the last index.
		nonreg_corners[0] = new Point3d(0,0,0);
		nonreg_corners[1] = new Point3d(nonreg_dimx,0,0);
		nonreg_corners[2] = new Point3d(0,nonreg_dimy,0);
		nonreg_corners[3] = new Point3d(0,0,nonreg_dimz);
		nonreg_corners[4] = new Point3d(nonreg_dimx,nonreg_dimy,0);
		nonreg_corners[5] = new Point3d(0,nonreg_dimy,nonreg_dimz);
		nonreg_corners[6] = new Point3d(nonreg_dimx,nonreg_dimy,nonreg_dimz);
		nonreg_corners[7] = new Point3d(nonreg_dimx,0,nonreg_dimz);
		
		// regularized rectilinear bounding box
		_wk_bb_min = new Point3d(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
		// These start values are replaced by the first transformed corner.
		_wk_bb_max = new Point3d(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		
		// world coordinate space bounding box corner points
		for(int i = 0; i<nonreg_corners.length; i++)
		{
			// All eight corners are transformed because, with a rotated orientation, any of them
			// can be the extreme.
			_m_nonreg_to_wk.transform(nonreg_corners[i]);
			_wk_bb_min.x = Math.min(_wk_bb_min.x, nonreg_corners[i].x);
			_wk_bb_min.y = Math.min(_wk_bb_min.y, nonreg_corners[i].y);
			_wk_bb_min.z = Math.min(_wk_bb_min.z, nonreg_corners[i].z);
			_wk_bb_max.x = Math.max(_wk_bb_max.x, nonreg_corners[i].x);
			_wk_bb_max.y = Math.max(_wk_bb_max.y, nonreg_corners[i].y);
			_wk_bb_max.z = Math.max(_wk_bb_max.z, nonreg_corners[i].z);
		}
				
		_reg_bb_dim = new Vector3d(_wk_bb_max);
		_reg_bb_dim.sub(_wk_bb_min);
		// Extent over spacing plus one counts samples including both ends: an extent of 10 at
		// spacing 0.5 gives 21. The results are not rounded.
		_reg_bb_dim.x = _reg_bb_dim.x/_reg_spacing[0]+1;
		_reg_bb_dim.y = _reg_bb_dim.y/_reg_spacing[1]+1;
		_reg_bb_dim.z = _reg_bb_dim.z/_reg_spacing[2]+1;
		
		// transformation matrices
		Matrix4d m_trans = new Matrix4d(1,0,0,_wk_bb_min.x,
				                        0,1,0,_wk_bb_min.y,
				                        0,0,1,_wk_bb_min.z,
				                        0,0,0,1);
		Matrix4d m_scale = new Matrix4d(_reg_spacing[0],0,0,0,
				                        0,_reg_spacing[1],0,0,
				                        0,0,_reg_spacing[2],0,
				                        0,0,0,1);
		
		// Read right to left: a regular index is scaled by the spacing, shifted to the world box
		// minimum, then mapped by the inverse into nonregular voxel coordinates. vecmath mul(m)
		// sets this = this * m, so the order of the calls matters.
		_m_reg_to_nonreg = new Matrix4d(_m_nonreg_to_wk);
		_m_reg_to_nonreg.invert();								// world -> non-regularized
		_m_reg_to_nonreg.mul(m_trans);
		_m_reg_to_nonreg.mul(m_scale);							// regular -> world
	}	
	
	/**
	 * get the dimensions of the generated regular grid
	 * @return Vector3d with x,y,z dimension 
	 */
	public Vector3d get_dim()
	{
		// Returns the field itself, so changes made by the caller alter this converter.
		return _reg_bb_dim;
	}

	/**
	 * linear interpolation between two values
	 * @param x between 0 and 1 (how much)
	 * @param q00 value 1
	 * @param q01 value 2
	 * @return interpolated value
	 */
	public double lerp(double x, double q00, double q01)
	{
		// x = 0 gives q00 and x = 1 gives q01; x = 0.25 between 10 and 20 gives 12.5.
		return (1 - x)*q00 + x*q01;
	}
	
	/**
	 * Calculates the trilinear interpolation of 8 values (for 3d grids)
	 * @param x how much (x axis) between 0 and 1
	 * @param y how much (y axis) between 0 and 1
	 * @param z how much (z axis) between 0 and 1
	 * @param q000 value in the cube
	 * @param q001 value in the cube
	 * @param q010 value in the cube
	 * @param q011 value in the cube
	 * @param q100 value in the cube
	 * @param q101 value in the cube
	 * @param q110 value in the cube
	 * @param q111 value in the cube
	 * @return interpolated value between the 8 values of the cube
	 */
	public double tri_lerp(
		double x, double y, double z, 
		double q000, double q001, double q010, 
		double q011, double q100, double q101, 
		double q110, double q111)
	{
	    // Index bits are x, y, z in that order; z is blended first, then y, then x.
	    double z00 = lerp(z, q000, q001);
	    double z01 = lerp(z, q010, q011);
	    double z10 = lerp(z, q100, q101);
	    double z11 = lerp(z, q110, q111); 
	    
	    double r0 = lerp(y, z00, z01);
	    double r1 = lerp(y, z10, z11);
	    return  lerp(x, r0, r1);
	}
	
	/**
	 * trilinear interpolation technique to interpolate the value
	 * for a 3d coordinate on the generated regular grid
	 * @param x
	 * @param y
	 * @param z
	 * @return the interpolated value (0 if out of bounds)
	 */
	public int interpolate(int x, int y, int z)
	{
		int value = OUT_OF_BOUNDS;
		// One scratch point per converter is reused, so calls on one instance must not overlap.
		_centroid.set(x, y, z);
		_m_reg_to_nonreg.transform(_centroid);
		
		// Strict > 0 and < dim - 2 keep every neighbour at index + 1 inside the grid. Points lying
		// exactly on the lower faces also return OUT_OF_BOUNDS.
		if (!(   _centroid.x > 0 
				&& _centroid.y > 0 
				&& _centroid.z > 0
				&& _centroid.x < _nonreg_dim_x-2 
				&& _centroid.y < _nonreg_dim_y-2 
				&& _centroid.z < _nonreg_dim_z-2))
			
			return value;
		
		
		// Coordinates are positive here, so the int cast equals floor.
		int xmin = (int) _centroid.x;
		int ymin = (int) _centroid.y;
		int zmin = (int) _centroid.z;
		
		double weight_x = _centroid.x - (int) _centroid.x;
		double weight_y = _centroid.y - (int) _centroid.y;
		double weight_z = _centroid.z - (int) _centroid.z;
		
		int q000 = _vc_nonreg.get(xmin + 0, ymin + 0, zmin + 0);
		int q001 = _vc_nonreg.get(xmin + 0, ymin + 0, zmin + 1); 
		int q010 = _vc_nonreg.get(xmin + 0, ymin + 1, zmin + 0); 
	    int q011 = _vc_nonreg.get(xmin + 0, ymin + 1, zmin + 1); 
	    int q100 = _vc_nonreg.get(xmin + 1, ymin + 0, zmin + 0); 
	    int q101 = _vc_nonreg.get(xmin + 1, ymin + 0, zmin + 1); 
	    int q110 = _vc_nonreg.get(xmin + 1, ymin + 1, zmin + 0); 
	    int q111 = _vc_nonreg.get(xmin + 1, ymin + 1, zmin + 1);
	    
	    // Adding 0.5 before truncating rounds half up for non-negative results.
	    value = (int) (tri_lerp(
	    	weight_x, weight_y, weight_z, 
	    	q000, q001, q010, 
	    	q011, q100, q101, 
	    	q110, q111) + 0.5);

		return value;
	}
}
