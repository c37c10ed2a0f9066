package main.seggen.atlas.similarity;

import javax.vecmath.Point3f;

import misc.grid.RegularGrid3i;

/**
 * Filter to get the nearest neighborhood 
 */
public final class NearestNeighbourhoodFilter implements ReconstructionFilter 
{
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
 
	/** voxel cube */
	private final RegularGrid3i _vc;
	/** dimension in x*/
	private final int _dim_x;
	/** dimension in y*/
	private final int _dim_y;
	/** dimension in z*/
	private final int _dim_z;
	
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// constructor
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Constructor.  
	 * @param image_cube	the image voxel cube
	 */
	public NearestNeighbourhoodFilter(RegularGrid3i image_cube) 
	{ 
		_vc = image_cube; 
		// Stores the highest valid index rather than the size, so the bounds check below is
		// inclusive.
		_dim_x = image_cube.get_dim_x() - 1;
		_dim_y = image_cube.get_dim_y() - 1;
		_dim_z = image_cube.get_dim_z() - 1;
	}

	@Override
	public float sample(Point3f sample_point) 
	{   
		// Adding 0.5 and flooring rounds to the nearest index. Coordinates from -0.5 up to just
		// below 0.5 land on index 0.
		int x = (int)Math.floor(sample_point.x + 0.5);
		int y = (int)Math.floor(sample_point.y + 0.5);
		int z = (int)Math.floor(sample_point.z + 0.5);
		        
		int result;
		if(	x < 0 || x > _dim_x 
				|| y < 0 || y > _dim_y 
				|| z < 0 || z > _dim_z) 
		{
			// Points outside the image count as grey value 0.
			result = 0;
		}
		else 
			result = _vc.get(x, y, z);
		
		return result;
	}
	
	/** same as sample but without check 
	 * @return the sample - unsafe !
	 */
	@Override
	public float sample_unsafe(Point3f sample_point)
	{   
		int x = (int)(sample_point.x + 0.5);
		int y = (int)(sample_point.y + 0.5);
		int z = (int)(sample_point.z + 0.5);
		         
		 // No bounds check. The caller must keep the rounded point inside the cube.
		 return  _vc.get(x, y, z);
	}
}
