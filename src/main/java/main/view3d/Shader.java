package main.view3d;

import javax.vecmath.Color4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A chain of shaders; each one adds its contribution to the colors and is implemented
 * by concrete subclasses of this class.
 */

public abstract class Shader{
	/**
	 * Next shader in the chain, or null at the end. It is fixed at construction, so a chain is
	 * rebuilt rather than relinked.
	 */
	public final Shader _next;
	
	public Shader(Shader next){ _next = next; }

	/**
	 * Must return a copy of this shader linked to the given next.
	 */
	public abstract Shader copy(Shader next);
	public static Shader copy_all(Shader s){
		if(s == null)
			return null;
		// Copies the tail first and hands it to the head's copy, keeping the order; recursion
		// depth equals chain length.
		return s.copy(copy_all(s._next));
	}
	/**
	 * Calls <code>calculate_halfway</code> for all shaders in the chain.
	 * Shaders which do not use halfway vectors do nothing in this call.
	 * @param s The first shader in the list.
	 * @param dir the direction passed to every shader.
	 */
	public static void calculate_halfway_all(Shader s, Vector3f dir){
		for(; s!=null; s = s._next)
			s.calculate_halfway(dir);
	}
	public void calculate_halfway(Vector3f dir){};
	
	/**
	 * Calls <code>shade</code> for all shaders in the chain, each adding to the colors.
	 * @param s The first shader in the list.
	 * @param normal the surface normal
	 * @param point the shaded point
	 * @param ambi the ambient color
	 * @param diff the diffuse color
	 * @param spec the specular color
	 * @param spec_exp the specular exponent
	 * @param flip_normal whether the normal may be flipped
	 */
	public static void shade_all(Shader s, Vector3f normal, Point3f point,
			Color4f ambi, Color4f diff, Color4f spec, float spec_exp, boolean flip_normal)
	{
		for(; s != null; s = s._next)
			s.shade(normal, point, ambi, diff, spec, spec_exp, flip_normal);
	}
	public abstract void shade(Vector3f normal, Point3f point,
			Color4f ambi, Color4f diff, Color4f spec, float spec_exp, boolean flip_normal);
	
	/**
	 * Calls <code>mark</code> for all shaders in the chain.
	 * @param s The first shader in the list.
	 * @param _sample_color
	 * @param point
	 */
	public static void mark_all(Shader s, Color4f _sample_color, Point3f point){
		for(; s != null; s = s._next)
			s.mark(_sample_color, point);
	}
	/**
	 * Marks a sampled color at a point. Does nothing by default.
	 */
	public void mark(Color4f _sample_color, Point3f point){}		
	
	public static String toString_all(Shader s){
		StringBuilder b = new StringBuilder();
		for(; s != null; s = s._next)
			b.append(s).append('\n');
		return b.toString();
	}
	
	/**
	 * Adds the diffuse and specular contributions of a light to the colors (Phong model).
	 * @param r Intensity of incoming light.
	 * @param g
	 * @param b
	 * @param normal The face's normal vector.
	 * @param dir The direction of the light.
	 * @param hw_x The halfway vector.
	 * @param hw_y
	 * @param hw_z
	 * @param spec_exp The specular exponent.
	 * @param diff The diffuse color, added to.
	 * @param spec The specular color, added to.
	 */
	static final void phong(float r, float g, float b, Vector3f normal,
			Vector3f dir, float hw_x, float hw_y, float hw_z, float spec_exp,
			Color4f diff, Color4f spec, boolean flip)
	{
		// Lambert term, clamped to zero for faces turned away from the light.
		float i_diff = normal.dot(dir);
		// Cosine between the normal and the halfway vector, which is passed as separate
		// components.
		float s = normal.x*hw_x + normal.y*hw_y + normal.z*hw_z;
		if(flip && i_diff < 0){ s*=-1; i_diff*=-1; }
		i_diff = Math.max(i_diff, 0);
		float i_spec = pow_approx(s, spec_exp);
		// Colors are accumulated, not set; alpha is never touched.
		diff.x += r*i_diff; diff.y += g*i_diff; diff.z += b*i_diff;
		// A negative s gives a negative result, e.g. s = -0.5 with n = 10 gives -0.5/14.5 ≈
		// -0.034, hence the clamp.
		i_spec = Math.max(i_spec, 0.0F);	
		spec.x += r*i_spec; spec.y += g*i_spec; spec.z += b*i_spec;
	}
	
	/** Cheap approximation of x raised to the power n */
	protected static float pow_approx(float x, float n){
		// Exactly 0 at x = 0 and exactly 1 at x = 1 for any n. For x in [0,1] and n > 0 the
		// denominator n(1-x)+x stays positive. For x = 0.5 and n = 10 it gives 0.5/5.5 ≈ 0.091,
		// against 0.5^10 ≈ 0.001, so highlights spread wider than with Math.pow.
		return x / (n - n*x + x);
	}
}
