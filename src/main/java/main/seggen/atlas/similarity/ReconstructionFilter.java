package main.seggen.atlas.similarity;

import javax.vecmath.Point3f;

/**
 * interface for Reconstruction
 */
public interface ReconstructionFilter 
{
	/** sample a gray value from the source texture
	 *  @param sample_point the point to be samples
	 * @return  the value of the sampled voxelpoint
	 */
	float sample(Point3f sample_point);
	/** same as sample but without check 
	 * @param  sample_point the point to be samples
	 * @return the sample - unsafe !
	 */
	public float sample_unsafe(Point3f sample_point);
}
