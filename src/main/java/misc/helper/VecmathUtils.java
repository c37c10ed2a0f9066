package misc.helper;

import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

public class VecmathUtils {

	/**
	 * Checks if the position represented by x, y, z, matches the Point3i.
	 * 
	 * @param p
	 *            the point to check against
	 * @param x, y, z
	 *            the position
	 * @return true if the positions are equal
	 */
	public static boolean point_equals_position(Point3i p, int x, int y, int z) {
		// All three coordinates must match.
		if (x == p.x && y == p.y && z == p.z)
			return true;

		return false;
	}
	
	/**
	 * Performs a scalar multiplication and adds the resulting vector to a given vector.
	 * 
	 * @param v
	 *            the vector used as multiplicator
	 * @param scale_factor 
	 * 			  the scale factor
	 * @param store
	 * 			  the vector in which the result is stored
	 */
	public static void add_scaled_vectors(Vector3f v, float scale_factor, Vector3f store) {
		// Adds into store instead of overwriting it: store (1,1,1), v (2,0,0), factor 3 gives
		// (7,1,1).
		store.x += scale_factor * v.x;
		store.y += scale_factor * v.y;
		store.z += scale_factor * v.z;
	}
	
	/**
	 * Performs a vector addition which is scaled before the addition is performed.
	 * 
	 * @param v1
	 * 			  the first vector used in the addition
	 * @param v2
	 *            the second vector used
	 * @param weight 
	 * 			  the scale factor
	 * @param store
	 * 			  the vector in which the result is stored
	 */
	public static void add_scaled_vectors(Vector3f v1, Vector3f v2, float weight, Vector3f store) {
		// Weight 0 gives v1, 1 gives v2, and 0.5 gives the midpoint. Store is overwritten, and it
		// may be v1 or v2 because each component is read before it is written.
		float one_minus_weight = 1 - weight;
		store.x = (v1.x * one_minus_weight) + (v2.x * weight);
		store.y = (v1.y * one_minus_weight) + (v2.y * weight);
		store.z = (v1.z * one_minus_weight) + (v2.z * weight);
	}
	
}
