/*
 * Holds a ray as a base point and a unit direction, together with per-ray render state: an
 * accumulated RGBA colour, a termination flag and two per-segment flag arrays. set_render_context
 * must run before init, because it sizes the segment arrays from the context's segment count. init
 * then resets the colour, the flag and the arrays for a new direction. render_interval passes the
 * ray and its colour to the render context, which adds into the colour and reports termination;
 * get_color blends the result over a background.
 */
package raycaster;

import java.util.Arrays;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public final class Ray {
	// base of the ray
	private final Point3f _base = new Point3f();
	// direction of the ray
	private final Vector3f _dir = new Vector3f();
	
	private RenderContext _render_context;
	
	public Ray(Point3f base, Vector3f dir) {
		_base.set(base);
		_dir.set(dir);
		// The direction is kept at unit length so that eval's t is a distance in world units.
		_dir.normalize();
	}
	
	public Ray() {
		
	}
	
	public Point3f get_base() {
		return _base;
	}
	
	public Vector3f get_dir() {
		return _dir;
	}
	
	public void set(Point3f base, Vector3f dir) {
		_base.set(base);
		_dir.set(dir);
		_dir.normalize();
	}
	
	/**
	 * Given distance <code>t</code> from the base, store the resulting point <code>base + t * direction</code>
	 * in <code>p</code>.
	 * 
	 * @param t   the distance from the base
	 * @param p   output parameter to store the result 
	 */
	public void eval(float t, Point3f p) {
		// p = t * _dir + _base
		p.scaleAdd(t, _dir, _base);
	}
		
	public void transform(Transform3D trans)
	{
		trans.transform( _base );
		trans.transform( _dir );
		// The base is transformed as a point and the direction as a vector, so a translation moves
		// only the base; scaling can change the direction's length, so it is normalised again.
		_dir.normalize();
	}
	
	private boolean 		_terminated = false;
	private final Color4f	_color		= new Color4f();
	private boolean[]		_inside_segment; 
	private boolean[]		_segment_surface_traversed; 

	public final void set_render_context( RenderContext	render_context )
	{
		_render_context = render_context;
		
		int segment_count = _render_context.get_segment_settings().get_segment_count();
		
		_inside_segment 		    = new boolean[ segment_count ];
		_segment_surface_traversed 	= new boolean[ segment_count ];
	}
	
	public final void render_interval( float t_min, float t_max )
	{
		// The flag is overwritten with the context's result for this interval alone.
		_terminated = _render_context.render_interval( this, t_min, t_max, _color );
	}
	
	public final boolean is_terminated()
	{
		return _terminated;
	}
	
	public final void get_color( Color4f result_color, final Color4f background )
	{		
		// Over-compositing of the accumulated colour, treated as premultiplied, onto the
		// background: result = colour + (1 - alpha) * background. For example, alpha 0.75 lets a
		// quarter of the background through.
		result_color.scaleAdd( 1.0f - _color.w, background, _color );
	}
	
	public final void set_base( Point3f new_base )
	{
		_base.set( new_base );
	}
	
	public final void init( Vector3f dir )
	{	
		// Only the direction is reset here; the base is set separately through set_base.
		_dir.normalize( dir );
		
		_color.set( 0.0f, 0.0f, 0.0f, 0.0f );
		_terminated = false;
		
		Arrays.fill( _inside_segment,      			false );
		Arrays.fill( _segment_surface_traversed, 	false );
	}
	
	public final boolean has_traversed_segment_surface( int i )
	{
		return _segment_surface_traversed[ i ];
	}

	public final void set_inside_segment( int i )
	{
		// The surface flag is raised only on an outside-to-inside change; a later sample that is
		// still inside clears it, so it is true only for the sample where the ray entered.
		if ( _inside_segment[ i ] )
		{
			_segment_surface_traversed[ i ] = false;
		}
		else
		{
			_segment_surface_traversed[ i ] = true;		
		}
		
		_inside_segment[ i ] = true;
	}
	
	public final void set_outside_segment( int i )
	{
		// Mirror of set_inside_segment: the flag is raised only on the inside-to-outside change.
		if ( _inside_segment[ i ] )
		{
			_segment_surface_traversed[ i ] = true;
		}
		else
		{
			_segment_surface_traversed[ i ] = false;		
		}
		
		_inside_segment[ i ] = false;
	}
	
	/**
	 * Result holder for box_intersection; dir and base are scratch arrays overwritten on every
	 * call.
	 */
	public static class BoxIntersection
	{
		float _near;
		float _far;
		
		float[] dir = new float[ 3 ];
		float[] base = new float[ 3 ];

		public BoxIntersection( float near, float far )
		{
			_near = near;
			_far  = far;
		}
		
		public BoxIntersection()
		{
 			_far  = 0.0f;
			_near = 0.0f;
		}
		
		public float get_near()
		{
			return _near;
		}
		
		public float get_far()
		{
			return _far;
		}
	}
	
	public boolean box_intersection( float[] 			box_min, 
			   						 float[] 			box_max, 
			   						 Ray.BoxIntersection intersection )
	{
		float t_near = Float.NEGATIVE_INFINITY; // or -FLT_MAX
		float t_far  = Float.POSITIVE_INFINITY; // or FLT_MAX;
	
		intersection.dir[ 0 ] = _dir.x;
		intersection.dir[ 1 ] = _dir.y;
		intersection.dir[ 2 ] = _dir.z;
		
		intersection.base[ 0 ] = _base.x;
		intersection.base[ 1 ] = _base.y;
		intersection.base[ 2 ] = _base.z;
		
		final float EPSILON = 0.00001f;

		for (int i=0; i < 3; i ++)
		{
			// The ray is parallel to this pair of planes, so it can hit only if the base already
			// lies between them, whatever t is.
			if (Math.abs(intersection.dir[i]) < EPSILON)
			{
				if ( intersection.base[i] < box_min[ i ] ||	intersection.base[i] > box_max[ i ] )
				{
					return false;
				}
			}
			else
			{
				// Parameters where the ray meets the min and max planes, swapped if needed so that
				// t1 is the entry and t2 the exit.
				float t1 = (box_min[ i ] - intersection.base[i] ) / intersection.dir[i];
				float t2 = (box_max[ i ] - intersection.base[i] ) / intersection.dir[i];
			
				if (t1 > t2)
				{
					float tmp = t1;
					t1 = t2;
					t2 = tmp;
				}
				
				if (t1 > t_near)
				{
					t_near = t1;
				}
				
				if (t2 < t_far)
				{
					t_far = t2;
				}
				
				// An entry after the exit means the per-axis intervals do not overlap.
				if (t_near > t_far)
				{
					return false;
				}
				
				// The whole box lies behind the base; t_near can still be negative when the base
				// is inside the box.
				if (t_far < 0.0f)
				{
					return false;
				}
			}
		}
		
		// Written only on success, so a false return leaves earlier values in place; if all three
		// axes are parallel and the base is inside, near and far stay at the two infinities.
		intersection._near = t_near;
		intersection._far = t_far;
		
		return true;
	}
}
