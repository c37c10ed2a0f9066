/*
 * Integrates one ray between parameters t0 and t1; implementations choose how.
 */
package raycaster;

interface RayStrategy {
	
	public void cast_ray(Ray ray, float t0, float t1);

}
