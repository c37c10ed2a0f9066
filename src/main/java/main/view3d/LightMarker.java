package main.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
Abstract base of LightMarkers, which are simple wireframe representations of lights (of various
kinds) that can be placed in a Java3D scene graph.
*/

public abstract class LightMarker{

	/**
	Generates the appearance of the wireframe geometry: green, translucent lines.
	*/  
	public static Appearance make_wire_appearance(){
		// Translucent green wireframe, meant to be laid over a solid copy of the same geometry.
		Appearance r = new Appearance();
		ColoringAttributes catt = new ColoringAttributes();
		catt.setColor(0f, 1f, 0f);
				
		PolygonAttributes patt = new PolygonAttributes();
		// Draws only the triangle edges, so sphere and cone meshes show as wireframes.
		patt.setPolygonMode(PolygonAttributes.POLYGON_LINE);
		// Negative offsets pull the lines toward the viewer, so they win the depth test against
		// the solid copies of the same geometry, which the solid appearances push back with
		// positive offsets.
		patt.setPolygonOffset(-100f);
		patt.setPolygonOffsetFactor(-0.1f);
		r.setPolygonAttributes(patt);
		
		LineAttributes latt = new LineAttributes();
		r.setLineAttributes(latt);
				
		r.setPolygonAttributes(patt);
		TransparencyAttributes trap = new TransparencyAttributes();
		// Half transparent; NICEST asks for blended rather than screen-door transparency.
		trap.setTransparency(0.5f);
		trap.setTransparencyMode(TransparencyAttributes.NICEST);
		r.setTransparencyAttributes(trap);

		r.setColoringAttributes(catt);
		return r;
	}

	/** Generates an opaque appearance with a flat color, offset in depth.
	 * @param r The red component
	 * @param g The green component
	 * @param b The blue component
	 * @return An appearance object.
	 */
	public static Appearance make_solid_appearance(float r, float g, float b){
		Appearance ret = new Appearance();
		PolygonAttributes patt = new PolygonAttributes();
		// Positive offset pushes the surface back so a wireframe overlay at the same place stays
		// visible. Face culling keeps its default of back faces, so triangle winding decides which
		// side shows.
		patt.setPolygonOffset(10.0f);
		patt.setPolygonOffsetFactor(1.0f);
		ColoringAttributes catt = new ColoringAttributes();
		catt.setColor(r,g,b);
		ret.setColoringAttributes(catt);
		ret.setPolygonAttributes(patt);
		return ret;
	}

	/** Generates a translucent appearance with a flat color, no face culling
	 * and an offset in depth.
	 * @param r The red component
	 * @param g The green component
	 * @param b The blue component
	 * @param a The transparency
	 * @return An appearance object.
	 */
	public static Appearance make_solid_appearance(float r, float g, float b, float a){
		Appearance ret = new Appearance();
		PolygonAttributes patt = new PolygonAttributes();
		// Both sides are drawn, so the surface shows from inside and outside and triangle winding
		// does not matter.
		patt.setCullFace(PolygonAttributes.CULL_NONE);
		patt.setPolygonOffset(100.0f);
		patt.setPolygonOffsetFactor(0.1f);
		ColoringAttributes catt = new ColoringAttributes();
		catt.setColor(r,g,b);
		ret.setColoringAttributes(catt);
		TransparencyAttributes tatt = new TransparencyAttributes();
		tatt.setTransparencyMode(TransparencyAttributes.NICEST);
		// In Java3D 0 is opaque and 1 fully transparent, so 0.8 leaves the surface faint.
		tatt.setTransparency(a);
		ret.setTransparencyAttributes(tatt);
		ret.setPolygonAttributes(patt);
		return ret;
	}


	/* ==========================================================================
	 * Cone    
	 * ========================================================================== */
	
	private static TriangleArray _cone;
	private static LineArray _cone_lines;
	
	/**
	Generates the lines of the light beam cone.
	@return the cone line geometry.
	*/  
	public static Geometry get_cone_lines(){
		// Built on the first call and then shared by every marker. Apex at the origin, circles of
		// radius z at z = 0.1 to 1.0, 25 around by 10 up: 1000 vertices.
		if(_cone_lines == null){
			final int rings = 25, segments = 10;
			_cone_lines = new LineArray(4*rings*segments, GeometryArray.COORDINATES);
			Point3f point = new Point3f();
			for(int i = 0; i < rings; ++i)
				for(int j = 0; j < segments; ++j){
					// Each cell owns four slots. The off/off+1 pair is the arc at height j+1 from
					// ring i back to ring i-1, whose off+1 end is written by ring i-1 through off2
					// (wrapping at 25). The off+2/off+3 pair is the slant line from height j+1
					// down to j. Every slot is written exactly once.
					int off = (i*segments+j)*4, off2 = (((i+1)%rings)*segments+j)*4;
					double a = i*2*Math.PI/rings;
					float s = (float)Math.sin(a) * 1.00f;
					float c = (float)Math.cos(a) * 1.00f;
					float y = (j+1) / (float)segments;
					point.set(c*y, s*y, y);
					_cone_lines.setCoordinate(off, point);
					_cone_lines.setCoordinate(off2+1, point);
					_cone_lines.setCoordinate(off+2, point);
					y = j / (float)segments;
					point.set(c*y, s*y, y);
					_cone_lines.setCoordinate(off+3, point);
				}
		}
		return _cone_lines;
	}
		
	/**
	Generates the light beam cone's interior.
	@return the cone geometry.
	*/  
	public static Geometry get_cone(){
		// Unit cone, 150 vertices. Triangles 0-24 fan from the apex at the origin to the rim of
		// radius 1 at z = 1; triangles 25-49 fan from the base centre (0,0,1) to the same rim and
		// close the base.
		if(_cone == null){
			final int rings = 25;
			_cone = new TriangleArray(6*rings, GeometryArray.COORDINATES);
			Point3f point = new Point3f();
			for(int i = 0; i < rings; ++i){
				int off = i, off2 = ((i+1)%rings);
				double a = i*2*Math.PI/rings;
				float s = (float)Math.sin(a);
				float c = (float)Math.cos(a);
				point.set(c, s, 1.0f);
				_cone.setCoordinate(3*off, point);
				// Vertex 1 of each triangle is filled by the previous ring through off2, so
				// triangle i spans rim points i and i-1.
				_cone.setCoordinate(3*off2+1, point);
				_cone.setCoordinate(3*rings+3*off2, point);
				_cone.setCoordinate(3*rings+3*off+1, point);
				point.set(0.0f,0.0f,0.0f);
				_cone.setCoordinate(3*off+2, point);
				point.set(0.0f,0.0f,1.0f);
				_cone.setCoordinate(3*rings+3*off+2, point);
			}
		}
		return _cone;
	}
	
	
	
	/* ==========================================================================
	 * Arrow    
	 * ========================================================================== */
	
	private static IndexedTriangleArray _arrow;
	private static LineArray _arrow_lines;
	/** Number of segments around the arrow */
	static int n = 20;
	/** Shaft radius */
	static float d1 = 0.1f;
	/** Head radius */
	static float d2 = 0.3f;
	/** Height at which the shaft ends and the head begins */
	static float h = 0.61f;
	/** Offset applied to the arrow lines; every use is multiplied by zero. */
	private static float _epsilon = 0.0f;

	/**
	Generates the lines of the arrow.
	@return the arrow's lines - 10*n vertices.
	*/
	public static Geometry get_arrow_lines(){
		// Built once, so changing n, d1, d2 or h afterwards leaves the cached geometry as it is.
		// Five lines per segment: arcs of the base circle, shaft-top circle and head rim (slots
		// 0-5), the shaft side from z = 0 to h (6-7), and the head slant to the tip (8-9). With n
		// = 20 that is 200 vertices.
		if(_arrow_lines == null){
			_arrow_lines = new LineArray(10*n, GeometryArray.COORDINATES);
			Point3f point = new Point3f();
			for(int i = 0; i < n; ++i){
				int i2 = ((i+1)%n);
				double a = i*2*Math.PI/n;
				float s = (float)Math.sin(a)*(1.0f+0.0f*_epsilon);
				float c = (float)Math.cos(a)*(1.0f+0.0f*_epsilon);
				point.set(c*d1, s*d1, 0.0f*_epsilon);
				_arrow_lines.setCoordinate(0+10*i, point);
				_arrow_lines.setCoordinate(1+10*i2, point);
				_arrow_lines.setCoordinate(6+10*i, point);
				point.set(c*d1, s*d1, h-0.0f*_epsilon);
				_arrow_lines.setCoordinate(2+10*i, point);
				_arrow_lines.setCoordinate(3+10*i2, point);
				_arrow_lines.setCoordinate(7+10*i, point);
				point.set(c*d2, s*d2, h-0.0f*_epsilon);
				_arrow_lines.setCoordinate(4+10*i, point);
				_arrow_lines.setCoordinate(5+10*i2, point);
				_arrow_lines.setCoordinate(8+10*i, point);
				point.set(0.0f, 0.0f, 1.0f+0.0f*_epsilon);
				_arrow_lines.setCoordinate(9+10*i, point);
			}
		}
		return _arrow_lines;
	}	
	/**
	Generates the arrow
	@return the arrow geometry - it has 2+3*n
	vertices, giving 18*n=2*3*3*n indices (solid
	surfaces!). The arrow runs from the origin to (0,0,1).
	*/  
	public static Geometry get_arrow(){
		// Vertex 0 is the base centre and 1 the tip, then three per segment: shaft bottom, shaft
		// top and head rim. With n = 20 that gives 62 vertices and 360 indices, 18 per segment for
		// six triangles.
		if(_arrow == null){
			_arrow = new IndexedTriangleArray(2+3*n, GeometryArray.COORDINATES,
				2*3*3*n);
			Point3f point = new Point3f();
			point.set(0.0f,0.0f,0.0f);
			_arrow.setCoordinate(0, point);
			point.set(0.0f,0.0f,1.0f);
			_arrow.setCoordinate(1, point);
			for(int i = 0; i < n; ++i){
				double a = i*2*Math.PI/n;
				float s = (float)Math.sin(a);
				float c = (float)Math.cos(a);
				int i1 = 2+3*i, i2 = 2+3*((i+1)%n);
				point.set(c*d1, s*d1, 0.0f); _arrow.setCoordinate(i1, point);
				point.set(c*d1, s*d1, h); _arrow.setCoordinate(1+i1, point);
				point.set(c*d2, s*d2, h); _arrow.setCoordinate(2+i1, point);
				//base
				_arrow.setCoordinateIndex(3*6*i+1, 0);
				_arrow.setCoordinateIndex(3*6*i+0, i1);
				_arrow.setCoordinateIndex(3*6*i+2, i2);
				//shaft
				_arrow.setCoordinateIndex(3*6*i+3, i1);
				_arrow.setCoordinateIndex(3*6*i+4, i2);
				_arrow.setCoordinateIndex(3*6*i+5, i2+1);
				_arrow.setCoordinateIndex(3*6*i+7, i1);
				_arrow.setCoordinateIndex(3*6*i+6, i1+1);
				_arrow.setCoordinateIndex(3*6*i+8, i2+1);
				//underside of the head
				_arrow.setCoordinateIndex(3*6*i+9, i1+1);
				_arrow.setCoordinateIndex(3*6*i+10, i2+1);
				_arrow.setCoordinateIndex(3*6*i+11, i2+2);
				_arrow.setCoordinateIndex(3*6*i+13, i1+1);
				_arrow.setCoordinateIndex(3*6*i+12, i1+2);
				_arrow.setCoordinateIndex(3*6*i+14, i2+2);
				//head
				_arrow.setCoordinateIndex(3*6*i+15, i1+2);
				_arrow.setCoordinateIndex(3*6*i+16, i2+2);
				_arrow.setCoordinateIndex(3*6*i+17, 1);
			}
		}
		return _arrow;
	}


	/* ==========================================================================
	 * Basic    
	 * ========================================================================== */


	protected final BranchGroup _root = new BranchGroup();
/** Returns the root node, which is of Java3D <code>BranchGroup</code> type and can be used to
add it to a scene graph. */
	public BranchGroup get_root(){ return _root; } 
	/**
	Updates the state of the marker as the parameters of the light change.
	@param model the light model.
	@param eye the direction vector of the light.
	@param pos the point the light is aimed at.
	*/
	public abstract void set_light_marker_state(LightModel model, Vector3f eye, Point3f pos);
	
}
