package main.seggen.atlas.similarity;

import java.util.concurrent.Callable;

import javax.media.j3d.Transform3D;

/** Interface to compute different possible Similarity-Measures */
public interface SimilarityMeasure extends Callable <SimilarityMeasure>
{
	/** computes the Measure
	 * @return the computation result
	 */
	public float compute();
	
	
	
	/** returns the joint entropy space of this similarity measure
	 * @return the joint entropy computer
     */
	public EntropieComputer get_joint_entropy();
	
	
	/** sets the transform on which the the measure works 
	 * @param trans the new new transform on which the the measure works
	 */
	public void set_transformation(Transform3D trans);
	
	/** returns the transform on which the the measure works 
	 * @return the transform on which the the measure works 
	 */
	public Transform3D get_transformation();
}
