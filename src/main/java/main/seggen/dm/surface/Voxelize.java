/*
 * Static geometry helpers that turn lines and triangles into lists of integer voxels and answer
 * point, plane, ray and triangle questions with vecmath types. setLine walks a Bresenham-style
 * line along its dominant axis, and setTria chains three setLine calls for the edges. When filled,
 * setTria also scans the bounding box and keeps voxels whose barycentric coordinates fall inside
 * the triangle. setCircle filters a cube of voxels by closeness to a plane and by radius, and the
 * remaining methods compute plane distances, ray/plane hits, axis-angle rotations and
 * point-to-segment distance. No state is kept between calls, and methods that normalize vectors
 * first copy them with the vecmath copy constructor.
 */
package main.seggen.dm.surface;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import misc.Voxel;
import misc.linkedsurface.LinkedTriaSurface;

public class Voxelize {
	
	
	/**
	 * Returns every voxel from p1 to p2 inclusive, one per unit step of the axis with the largest
	 * span, so a line has that span plus one voxels. Equal endpoints yield a single voxel. Example
	 * (0,0,0) to (4,2,1) gives (0,0,0),(1,1,0),(2,1,1),(3,2,1),(4,2,1).
	 */
	public static ArrayList<Voxel> setLine(Point3i p1, Point3i p2){
		ArrayList<Voxel> ret = new ArrayList<Voxel>();
		
		// Ties in span go to x first, then y; z drives only when it is strictly the largest.
		if(( Math.abs( ( p2.x - p1.x ) ) >= Math.abs( ( p2.y - p1.y ) ) ) 	&&
			( Math.abs( ( p2.x - p1.x ) ) >= Math.abs( ( p2.z - p1.z ) ) )		){
			
			// Swapping makes the loop count upward; the swapped call picks the same branch because
			// spans are absolute values, so the recursion happens at most once.
			if( p1.x > p2.x )
				return setLine(p2, p1);
			
			int x = p1.x;
		    int deltax = p2.x - p1.x;
		    int y = p1.y;
		    int deltay = Math.abs( p2.y - p1.y );
		    int ysign = 1;
		    if( (p2.y - p1.y) < 0 )
		    	ysign = -1;
		    // Decision terms are doubled so they stay integer; with deltay=2 and deltax=4 this
		    // starts dy at 0, yinc1 at 4 and yinc2 at -4.
		    int dy = 2 * deltay - deltax;
		    int yinc1 = 2 * deltay;
		    int yinc2 = 2 * (deltay - deltax);
		    int z = p1.z;
		    int deltaz = Math.abs( p2.z - p1.z );
		    int zsign = 1;
		    if( (p2.z - p1.z) < 0 )
		    	zsign = -1;
		    int dz = 2 * deltaz - deltax;
		    int zinc1 = 2 * deltaz;
		    int zinc2 = 2 * (deltaz - deltax);
		    
		    ret.add(new Voxel(x, y, z));
		    
		    while( x < p2.x ){
		    		 x++;
		    		 // A negative term keeps the minor coordinate; otherwise the coordinate steps
		    		 // toward p2 and the term drops by twice the remaining gap.
		    		 if( dy < 0 ) 
		    			 dy += yinc1;
		    		 else{
		    			 dy +=yinc2;
		    			 y += ysign;
		    		 }
		    		 if( dz < 0 ) 
		    			 dz += zinc1;
		    		 else{
		    			 dz +=zinc2;
		    			 z += zsign;
		    		 }
		    		 ret.add(new Voxel(x, y, z));
		    }
		    
		    return ret;
		    
		}else if(( Math.abs( ( p2.y - p1.y ) ) >= Math.abs( ( p2.x - p1.x ) ) ) &&
				 ( Math.abs( ( p2.y - p1.y ) ) >= Math.abs( ( p2.z - p1.z ) ) ) ){
			// Same walk with y driving and x, z as minor axes.
			if( p1.y > p2.y )
				return setLine(p2, p1);
			
		    int y = p1.y;
		    int deltay = p2.y - p1.y;
		    int x = p1.x;
		    int deltax = Math.abs( p2.x - p1.x );
		    int xsign = 1;
		    if( (p2.x - p1.x) < 0 )
		    	xsign = -1;
		    int dx = 2 * deltax - deltay;
		    int xinc1 = 2 * deltax;
		    int xinc2 = 2 * (deltax - deltay);
		    int z = p1.z;
		    int deltaz = Math.abs( p2.z - p1.z );
		    int zsign = 1;
		    if( (p2.z - p1.z) < 0 )
		    	zsign = -1;
		    int dz = 2 * deltaz - deltay;
		    int zinc1 = 2 * deltaz;
		    int zinc2 = 2 * (deltaz - deltay);
			
		    ret.add(new Voxel(x, y, z));
		    
		    while( y < p2.y ){
		    		 y++;
		    		 if( dx < 0 ) 
		    			 dx += xinc1;
		    		 else{
		    			 dx +=xinc2;
		    			 x += xsign;
		    		 }
		    		 if( dz < 0 ) 
		    			 dz += zinc1;
		    		 else{
		    			 dz +=zinc2;
		    			 z += zsign;
		    		 }
		    		 ret.add(new Voxel(x, y, z));
		    }
		    return ret;
		}else{
			// Same walk with z driving and x, y as minor axes.
			if( p1.z > p2.z )
				return setLine(p2, p1);
			
		    int z = p1.z;
		    int deltaz = p2.z - p1.z;
		    int x = p1.x;
		    int deltax = Math.abs( p2.x - p1.x );
		    int xsign = 1;
		    if( (p2.x - p1.x) < 0 )
		    	xsign = -1;
		    int dx = 2 * deltax - deltaz;
		    int xinc1 = 2 * deltax;
		    int xinc2 = 2 * (deltax - deltaz);
		    int y = p1.y;
		    int deltay = Math.abs( p2.y - p1.y );
		    int ysign = 1;
		    if( (p2.y - p1.y) < 0 )
		    	ysign = -1;
		    int dy = 2 * deltay - deltaz;
		    int yinc1 = 2 * deltay;
		    int yinc2 = 2 * (deltay - deltaz);
			
		    ret.add(new Voxel(x, y, z));
		    
		    while( z < p2.z ){
		    		 z++;
		    		 if( dx < 0 ) 
		    			 dx += xinc1;
		    		 else{
		    			 dx +=xinc2;
		    			 x += xsign;
		    		 }
		    		 if( dy < 0 ) 
		    			 dy += yinc1;
		    		 else{
		    			 dy +=yinc2;
		    			 y += ysign;
		    		 }
		    		 ret.add(new Voxel(x, y, z));
		    }
		    return ret;
		}
	}
	
	public static ArrayList<Voxel> setTria(LinkedTriaSurface.LinkedTria lt, boolean filled){
		// Uses the point positions of the triangle's three corner nodes.
		return setTria(lt._a._p, lt._b._p, lt._c._p, filled);
	}
	
	public static ArrayList<Voxel> setTria(Point3d p1, Point3d p2, Point3d p3, boolean filled){
		// Casting truncates toward zero, so 2.9 becomes 2 and -0.5 becomes 0, rather than
		// rounding.
		Point3i p1i = new Point3i((int)p1.x, (int)p1.y, (int)p1.z);
		Point3i p2i = new Point3i((int)p2.x, (int)p2.y, (int)p2.z);
		Point3i p3i = new Point3i((int)p3.x, (int)p3.y, (int)p3.z);
		return setTria(p1i, p2i, p3i, filled);
	}
	
	public static ArrayList<Voxel> setTria(Point3i p1, Point3i p2, Point3i p3, boolean filled){
		ArrayList<Voxel> ret = new ArrayList<Voxel>();
		// The three edge lists are concatenated as they are, so shared corners appear twice, and
		// filled interior voxels may repeat edge voxels; the list is not deduplicated.
		ret.addAll(setLine(p1, p2));
		ret.addAll(setLine(p2, p3));
		ret.addAll(setLine(p3, p1));
		
		if(!filled)
			return ret;
		
		//find out bounding box...
		int min_x = Integer.MAX_VALUE, min_y = Integer.MAX_VALUE, min_z = Integer.MAX_VALUE, max_x = Integer.MIN_VALUE, max_y = Integer.MIN_VALUE, max_z = Integer.MIN_VALUE;
		
		List<Point3i> plist = new ArrayList<Point3i>();
		plist.add(p1);
		plist.add(p2);
		plist.add(p3);
		
		for(Point3i p : plist){
			if(p.x < min_x)
				min_x = p.x;
			if(p.x > max_x)
				max_x = p.x;
			if(p.y < min_y)
				min_y = p.y;
			if(p.y > max_y)
				max_y = p.y;
			if(p.z < min_z)
				min_z = p.z;
			if(p.z > max_z)
				max_z = p.z;
		}
		// v0 runs from p1 to p3 and v1 from p1 to p2; u weights v0 and v weights v1 in the
		// barycentric solve below.
		Vector3f v0 = new Vector3f(p3.x, p3.y, p3.z);
		v0.sub(new Vector3f(p1.x, p1.y, p1.z));
		Vector3f v1 = new Vector3f(p2.x, p2.y, p2.z);
		v1.sub(new Vector3f(p1.x, p1.y, p1.z));
		Vector3f v2 = new Vector3f();
		float dot00 = v0.dot(v0);
		float dot01 = v0.dot(v1);
		float dot11 = v1.dot(v1);
		// The denominator is the Gram determinant of v0 and v1, which is zero when the three
		// corners are collinear.
		float invDenom = 1/(dot00*dot11 -dot01*dot01);
		
		// Every voxel in the inclusive box is tested, so cost grows with the product of the three
		// extents.
		for(int x = min_x; x <= max_x; x++){
			for(int y = min_y; y <= max_y; y++){
				for(int z = min_z; z <= max_z; z++){
					v2.x = x;
					v2.y = y;
					v2.z = z;
					v2.sub(new Vector3f(p1.x, p1.y, p1.z));
					
					float dot02 = v0.dot(v2);
					float dot12 = v1.dot(v2);
					float u = (dot11*dot02 - dot01*dot12) * invDenom; 
					float v = (dot00*dot12 - dot01*dot02) * invDenom;
					
					// The first checks keep points whose projection lies in the triangle, u, v and
					// 1-u-v all non-negative; the last three require the point rebuilt from u and
					// v to lie within half a voxel of the tested voxel on each axis, which rejects
					// voxels off the triangle's plane.
					if(	  (u >= 0) && 
						  (v >= 0) && 
						  (1-u-v >= 0) &&
						  (u <= 1) &&
						  (v <= 1) &&
						  (1-u-v <= 1) &&
						  ( Math.abs(u*v0.z + v*v1.z - v2.z) <= 0.5f ) &&
						  ( Math.abs(u*v0.y + v*v1.y - v2.y) <= 0.5f ) &&
						  ( Math.abs(u*v0.x + v*v1.x - v2.x) <= 0.5f )		){
						ret.add(new Voxel(x, y, z));
					}	
				}
			}
		}
		return ret;	
	}
	
	public static List<Voxel> setCircle(Voxel center, Vector3d normal, double radius ){
		
		LinkedList<Voxel> ret = new LinkedList<Voxel>();
		
		Point3d p_center = new Point3d(center._x, center._y, center._z);
		// For radius 2.5 this gives 3, and the loops below cover center-3 through center+2 on each
		// axis because the upper bounds are exclusive.
		int i_radius = (int) Math.floor(radius) + 1;
		
		for( int z = center._z - i_radius; z < center._z + i_radius; z++ )
			for( int y = center._y - i_radius; y < center._y + i_radius; y++ )
				for( int x = center._x - i_radius; x < center._x + i_radius; x++ ){
					Point3d test = new Point3d(x,y,z);
					// Uses the default tolerance 0.5, which is half a voxel only when the normal
					// has unit length.
					if(	! Voxelize.pointInPlane(test, p_center, normal)  ){
						continue;
					}
					// Keeps voxels at distance up to and including the radius.
					if(	! (Math.abs(test.distance(p_center)) > radius) ){
						ret.add(new Voxel(x, y, z));
					}
				}
		return ret;
	}
	
	public static boolean pointInPlane(Point3d test, Point3d point_on_plane,
			Vector3d plane_normal) {
		return pointInPlane(test, point_on_plane, plane_normal, 0.5);
	}
	
	public static boolean pointInPlane(Point3d test, Point3d point_on_plane,
			Vector3d plane_normal, double accuracy) {
		Vector3d p = new Vector3d(point_on_plane);
		p.sub(test);
		
		// d is the signed distance divided by the normal's length; with normal (0,0,2), plane
		// point z=0 and test z=1, d is -2/4 = -0.5, which passes a 0.5 tolerance.
		double d = p.dot(plane_normal) / plane_normal.dot(plane_normal);
		
		if(	Math.abs(d) <= accuracy )
			return true;
		return false;
	}
	
	public static double distancePointPlane(Point3d test, Point3d point_on_plane,
			Vector3d plane_normal){
		
		Vector3d p = new Vector3d( (Point3d)point_on_plane.clone() );
		p.sub(test);
		double d = p.dot((Vector3d)plane_normal.clone()) / plane_normal.dot(plane_normal);
		
		// The sign flip makes the result positive when test lies on the side the normal points
		// toward.
		return d * -1.0;
	}
	
	public static double maxDistanceTriaFromPlane(LinkedTriaSurface.LinkedTria tria, Point3d point_on_plane,
			Vector3d plane_normal){
		// Starting at 0 means the result is never negative; if all corners lie behind the plane
		// the method returns 0.
		double ret = 0;
		
		if ( distancePointPlane(tria._a._p, point_on_plane, plane_normal) > ret )
			ret =  distancePointPlane(tria._a._p, point_on_plane, plane_normal);
		if ( distancePointPlane(tria._b._p, point_on_plane, plane_normal) > ret )
			ret =  distancePointPlane(tria._b._p, point_on_plane, plane_normal);
		if ( distancePointPlane(tria._c._p, point_on_plane, plane_normal) > ret )
			ret =  distancePointPlane(tria._c._p, point_on_plane, plane_normal);
		
		return ret;	
	}
	
	public static double minDistanceTriaFromPlane(LinkedTriaSurface.LinkedTria tria, Point3d point_on_plane,
			Vector3d plane_normal){
		// Starting at 0 means the result is never positive; if all corners lie in front of the
		// plane the method returns 0.
		double ret = 0;
		
		if ( distancePointPlane(tria._a._p, point_on_plane, plane_normal) < ret )
			ret =  distancePointPlane(tria._a._p, point_on_plane, plane_normal);
		if ( distancePointPlane(tria._b._p, point_on_plane, plane_normal) < ret )
			ret =  distancePointPlane(tria._b._p, point_on_plane, plane_normal);
		if ( distancePointPlane(tria._c._p, point_on_plane, plane_normal) < ret )
			ret =  distancePointPlane(tria._c._p, point_on_plane, plane_normal);
		
		return ret;	
		
	}
	
	public static void add_scaled_vector_to_point(Vector3d v, double scale_factor,
			Point3d store){
		// Adds in place to store; nothing is returned.
		store.x += scale_factor * v.x;
		store.y += scale_factor * v.y;
		store.z += scale_factor * v.z;
	}

	//ray - tria intersection; returns null if there is none
	public static Point3d hit_point_line_triangle(LinkedTriaSurface.LinkedTria tria, Vector3d normal, 
			Point3d p, Vector3d v){
		
		Vector3d tnormal = normal;
		
		//first normalize direction and normal vectors
		v = new Vector3d(v);
		v.normalize();
		tnormal = new Vector3d(tnormal);
		tnormal.normalize();
		
		//line and tria are parallel = no line/tria intersection
		Vector3d tmp = new Vector3d(p);
		tmp.sub(tria._a._p);
		
		// Only an exactly zero dot product counts as parallel.
		if(v.dot(tnormal) == 0)
			return null;
		
		//find last parameter of eq x = p + t * v for intersection point of line and tria plane
		double t = -1 * new Vector3d(tmp).dot(tnormal) / v.dot(tnormal);
		
		// Hits behind p are rejected; t equal to 0, with p on the plane, is accepted.
		if(t<0)
			return null;
		
		//init return value
		Point3d x = new Point3d(v);
		// Because v was normalized, t is the distance from p to the hit point.
		x.scale(t);
		x.add(p);
		
		//check whether x is inside tria or outside
		Vector3d ba = new Vector3d(tria._b._p);
		ba.sub(tria._a._p);
		
		Vector3d cb = new Vector3d(tria._c._p);
		cb.sub(tria._b._p);
		
		Vector3d ac = new Vector3d(tria._a._p);
		ac.sub(tria._c._p);
		
		Vector3d xa = new Vector3d(x);
		xa.sub(tria._a._p);
		Vector3d xb = new Vector3d(x);
		xb.sub(tria._b._p);
		Vector3d xc = new Vector3d(x);
		xc.sub(tria._c._p);
		
		// Each product is (edge) cross (x minus edge start); all three pointing along the normal
		// means x is inside for corners wound counterclockwise about the normal, and points on an
		// edge count as hits. With the opposite winding the signs flip and null is returned.
		ba.cross(ba, xa);
		cb.cross(cb, xb);
		ac.cross(ac, xc);
		
		if(ba.dot(tnormal) >= 0 && cb.dot(tnormal) >= 0 && ac.dot(tnormal) >= 0)
			return x;
		else
			return null;
	}
	
	public static Point3d hit_point_line_plane(Point3d line_p, Vector3d line_norm, 
				Point3d plane_p, Vector3d plane_norm){
		
		//first normalize direction and normal vectors
		line_norm = new Vector3d(line_norm);
		line_norm.normalize();
		
		plane_norm = new Vector3d(plane_norm);
		plane_norm.normalize();
		
		
		//line and plane are parallel = no line/plane intersection
		Vector3d tmp = new Vector3d(line_p);
		tmp.sub(plane_p);
		
		
		// Unlike the triangle test there is no check on the sign of t, so points behind line_p are
		// also returned.
		if( line_norm.dot(plane_norm) == 0)
			return null;
		
		//find last parameter of eq x = line_p + t * line_norm for intersection point of line and tria plane
		double t = -1 * new Vector3d(tmp).dot(plane_norm) / line_norm.dot(plane_norm);
		
		//init return value
		Point3d x = new Point3d(line_norm);
		x.scale(t);
		x.add(line_p);
		
		return x;
	}
	
	public static Vector3d orthoProjectionVectorOnPlane(Vector3d v, Vector3d plane_normal){
		// Casting a line from v along the normal onto the plane through the origin removes v's
		// normal component, giving v minus (v dot n) n for unit n.
		return new Vector3d( 	Voxelize.hit_point_line_plane( new Point3d(v), plane_normal, new Point3d(0, 0,0), plane_normal)	);
		
	}
	
	public static Vector3d rotateVectorAroundAxis(Vector3d v, Vector3d axis, double angle){
		v = new Vector3d(v);
		// v is normalized before rotating, so the result has unit length whatever v's length was.
		v.normalize();
		axis = new Vector3d(axis);
		axis.normalize();
		
		// Rows of the axis-angle (Rodrigues) rotation matrix for a unit axis and an angle in
		// radians.
		double r11 = Math.cos(angle) + axis.x * axis.x * ( 1 - Math.cos(angle) );
		double r12 = axis.x * axis.y * ( 1 - Math.cos(angle) ) - axis.z * Math.sin(angle);
		double r13 = axis.x * axis.z * ( 1 - Math.cos(angle) ) + axis.y * Math.sin(angle);
		
		double r21 = axis.y * axis.x * ( 1 - Math.cos(angle) ) + axis.z * Math.sin(angle);
		double r22 = Math.cos(angle) + axis.y * axis.y * ( 1 - Math.cos(angle) );
		double r23 = axis.y * axis.z * ( 1 - Math.cos(angle) ) - axis.x * Math.sin(angle);

		double r31 = axis.z * axis.x * ( 1 - Math.cos(angle) ) - axis.y * Math.sin(angle);
		double r32 = axis.z * axis.y * ( 1 - Math.cos(angle) ) + axis.x * Math.sin(angle);
		double r33 = Math.cos(angle) + axis.z * axis.z * ( 1 - Math.cos(angle) );

		Matrix3d rot = new Matrix3d(r11,r12,r13, r21,r22,r23, r31,r32,r33);
		
		rot.transform(v);
		
		return v;
	}
	
	public static Matrix4d rotationMatrixAroundAxis(Vector3d axis, double angle){
		
		axis = new Vector3d(axis);
		axis.normalize();
		
		double r11 = Math.cos(angle) + axis.x * axis.x * ( 1 - Math.cos(angle) );
		double r12 = axis.x * axis.y * ( 1 - Math.cos(angle) ) - axis.z * Math.sin(angle);
		double r13 = axis.x * axis.z * ( 1 - Math.cos(angle) ) + axis.y * Math.sin(angle);
		
		double r21 = axis.y * axis.x * ( 1 - Math.cos(angle) ) + axis.z * Math.sin(angle);
		double r22 = Math.cos(angle) + axis.y * axis.y * ( 1 - Math.cos(angle) );
		double r23 = axis.y * axis.z * ( 1 - Math.cos(angle) ) - axis.x * Math.sin(angle);

		double r31 = axis.z * axis.x * ( 1 - Math.cos(angle) ) - axis.y * Math.sin(angle);
		double r32 = axis.z * axis.y * ( 1 - Math.cos(angle) ) + axis.x * Math.sin(angle);
		double r33 = Math.cos(angle) + axis.z * axis.z * ( 1 - Math.cos(angle) );
		
		// Same rotation embedded in a homogeneous matrix with no translation.
		return new Matrix4d(r11,r12,r13,0, r21,r22,r23,0, r31,r32,r33,0, 0,0,0,1);
	}
	
	public static double distance_point_edge(LinkedTriaSurface.LinkedEdge le, Point3d p){
		return Math.sqrt(squared_distance_point_edge(le, p));
	}
	
	//squared distance between point and line segment
	public static double squared_distance_point_edge(LinkedTriaSurface.LinkedEdge le, Point3d p){
		
		// v is the edge direction from a to b, and w runs from a to p.
		Vector3d v = new Vector3d(le._b._p);
		v.sub(le._a._p);
		Vector3d w = new Vector3d(p);
		w.sub(le._a._p);
		
		double c1 = w.dot(v);
		// A projection parameter at or before a means a is the nearest point.
		if(c1 <= 0){
			Vector3d ret = new Vector3d(p);
			ret.sub(le._a._p);
			return ret.lengthSquared();
		}
		
		double c2 = v.dot(v);
		// c2 not above c1 means the projection falls at or past b, so b is nearest; a zero-length
		// edge is caught by the earlier branch because c1 is then 0.
		if(c2 <= c1){
			Vector3d ret = new Vector3d(p);
			ret.sub(le._b._p);
			return ret.lengthSquared();
		}
		
		// Example a=(0,0,0), b=(2,0,0), p=(1,1,0): c1=2, c2=4, b=0.5, foot (1,0,0), result 1.
		double b = c1 / c2;
		
		Point3d pb = new Point3d(v);
		pb.scale(b);
		pb.add(le._a._p);
		
		Vector3d ret = new Vector3d(p);
		ret.sub(pb);
		return ret.lengthSquared();
	}
}
