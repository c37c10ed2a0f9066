/*
 * Renders a linked triangle surface in Java 3D for inspection, tinting the triangles that LTSInfo
 * lists as bad and drawing markers over problem spots. The constructor builds a live scene graph
 * once, with empty shapes under two scaling transform groups and the needed write capabilities
 * set. set_model then fills those shapes from the model and rescales both groups, so it can be
 * called again to swap models. It also stores an IndexData on each vertex and triangle under
 * IndexData._DATA_ID, and reads the vertex ones back to build the triangle index array.
 * show_wireframe switches the shared polygon attributes between filled and line mode.
 */
package misc.linkedsurface;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class LTSValidatorCanvas extends Canvas3D
{
	/**
	 * Per-corner colors used by set_model: light gray for triangles not in LTSInfo._bad_triangles,
	 * pink for those that are.
	 */
	private static Color3f DEFAULT_TRIA_COLOR = new Color3f( 0.8f, 0.8f, 0.8f );
	private static Color3f BAD_TRIA_COLOR = new Color3f( 1.0f, 0.4f, 0.6f );

	/**
	 * Shared with _trias_ap; show_wireframe changes its mode on the live graph, which needs the
	 * ALLOW_MODE_WRITE capability set in create_scene.
	 */
	private PolygonAttributes _trias_poly_att;
	private Appearance _trias_ap;
	private Transform3D _tf_scale;
	private Transform3D _tf_scale2;
	/**
	 * Holds only the filled surface; _tg_scale2 holds the edge and point overlays, and set_model
	 * rewrites both transforms.
	 */
	private TransformGroup _tg_scale;
	private TransformGroup _tg_scale2;
	private Shape3D _shp_trias;
	private Shape3D _shp_ltwo_edges;
	private Shape3D _shp_gtwo_edges;
	private Shape3D _shp_bad_tria_vertices;
	private IndexedGeometryArray _ita_trias;
	private PointArray _pa_bad_tria_vertices;
	/**
	 * One color per triangle corner, three entries per triangle, in the same order as the
	 * coordinate indices.
	 */
	private Color3f[] _tria_colors;

	/**
	 * No Material is set, so the lines are unlit and take their color from ColoringAttributes.
	 */
	public Appearance create_line_ap( int width, Color3f col ) {
		Appearance ap = new Appearance();

		LineAttributes line_att = new LineAttributes();
		line_att.setLineWidth( width );
		ap.setLineAttributes( line_att );

		ColoringAttributes col_att = new ColoringAttributes();
		col_att.setColor( col );
		ap.setColoringAttributes( col_att );

		return ap;
	}

	/**
	 * Same as create_line_ap but for points, drawn 10 pixels wide so single vertices stand out.
	 */
	public Appearance create_point_ap( Color3f col ) {
		Appearance ap = new Appearance();

		PointAttributes point_att = new PointAttributes();
		point_att.setPointSize( 10.0f );
		ap.setPointAttributes( point_att );

		ColoringAttributes col_att = new ColoringAttributes();
		col_att.setColor( col );
		ap.setColoringAttributes( col_att );

		return ap;
	}

	/**
	 * Every shape starts with null geometry and ALLOW_GEOMETRY_WRITE, because addBranchGraph makes
	 * the graph live and set_model can only replace geometry on a live shape that has this
	 * capability.
	 */
	private void create_scene() {
		SimpleUniverse su = new SimpleUniverse( this );
		su.getViewingPlatform().setNominalViewingTransform();

		BranchGroup obj_root = new BranchGroup();

		// A bounding sphere of radius Double.MAX_VALUE keeps the orbit behavior and lights active
		// at any viewing distance.
		BoundingSphere _bounds = new BoundingSphere( new Point3d( 0.0, 0.0, 0.0 ), Double.MAX_VALUE );

		OrbitBehavior ob = new OrbitBehavior( this, 48 );
		ob.setSchedulingBounds( _bounds );
		su.getViewingPlatform().setViewPlatformBehavior( ob );

		_tf_scale = new Transform3D();
		_tg_scale = new TransformGroup( _tf_scale );
		// Required so set_model may call setTransform after the graph is live.
		_tg_scale.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
		_tf_scale2 = new Transform3D();
		_tg_scale2 = new TransformGroup( _tf_scale2 );
		_tg_scale2.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );

		_trias_ap = new Appearance();
		ColoringAttributes col_att = new ColoringAttributes();
		// Gouraud shading interpolates the per-corner colors and normals across each triangle.
		col_att.setShadeModel( ColoringAttributes.SHADE_GOURAUD );
		_trias_ap.setColoringAttributes( col_att );

		Material mat = new Material();
		mat.setAmbientColor( new Color3f( 0.2f, 0.2f, 0.2f ) );
		mat.setDiffuseColor( new Color3f( 0.7f, 0.7f, 0.7f ) );
		mat.setSpecularColor( new Color3f( 0.7f, 0.7f, 0.7f ) );
		_trias_ap.setMaterial( mat );

		_trias_poly_att = new PolygonAttributes();
		_trias_poly_att.setCapability( PolygonAttributes.ALLOW_MODE_WRITE );
		_trias_poly_att.setPolygonMode( PolygonAttributes.POLYGON_FILL );
		// CULL_NONE draws both sides, so open or inconsistently oriented surfaces stay visible
		// from either side.
		_trias_poly_att.setCullFace( PolygonAttributes.CULL_NONE );
		_trias_ap.setPolygonAttributes( _trias_poly_att );

		_shp_trias = new Shape3D( null, _trias_ap );
		_shp_trias.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );

		_shp_ltwo_edges = new Shape3D( null, create_line_ap( 2, new Color3f( 0.4f, 0.4f, 1.0f ) ) );
		_shp_ltwo_edges.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );

		_shp_gtwo_edges = new Shape3D( null, create_line_ap( 2, new Color3f( 1.0f, 0.4f, 0.4f ) ) );
		_shp_gtwo_edges.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );

		_shp_bad_tria_vertices =
			new Shape3D( null, create_point_ap( new Color3f( 1.0f, 0.1f, 0.1f ) ) );
		_shp_bad_tria_vertices.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );

		// Two directional lights from roughly opposite directions plus an ambient light, so faces
		// are lit from both sides.
		DirectionalLight light0 = new DirectionalLight( new Color3f( 1.0f, 1.0f, 1.0f ),
														new Vector3f( 1.0f, 0.0f, -1.0f ) );
		light0.setInfluencingBounds( _bounds );
		DirectionalLight light1 = new DirectionalLight( new Color3f( 1.0f, 1.0f, 1.0f ),
														new Vector3f( -0.5f, -0.2f, 1.0f ) );
		light1.setInfluencingBounds( _bounds );
		AmbientLight light2 = new AmbientLight( new Color3f( 0.5f, 0.5f, 0.5f ) );
		light2.setInfluencingBounds( _bounds );

		_tg_scale.addChild( _shp_trias );
		_tg_scale2.addChild( _shp_ltwo_edges );
		_tg_scale2.addChild( _shp_gtwo_edges );
		_tg_scale2.addChild( _shp_bad_tria_vertices );
		obj_root.addChild( light0 );
		obj_root.addChild( light1 );
		obj_root.addChild( light2 );
		obj_root.addChild( _tg_scale );
		obj_root.addChild( _tg_scale2 );

		su.addBranchGraph( obj_root );
	}

	public LTSValidatorCanvas() {
		super( SimpleUniverse.getPreferredConfiguration() );
		create_scene();
	}

	/**
	 * Rebuilds all geometry from model and lts_info. Triangle corners must be vertices of
	 * model._vlist, because their indices come from the IndexData stored on vertices in the first
	 * loop.
	 */
	public void set_model( LinkedTriaSurface model, LTSInfo lts_info ) {
		LinkedList<LinkedVert> vert_list = model._vlist;
		LinkedList<LinkedTria> tria_list = model._flist;
		LinkedList<LinkedEdge> edge_list = model._elist;

		int vert_idx = 0;
		// Min starts at the largest double and max at the most negative, so the first vertex sets
		// both.
		Vector3d bb_min = new Vector3d( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE );
		Vector3d bb_max = new Vector3d( -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE );
		Point3d verts[] = new Point3d[vert_list.size()];
		{
			Iterator<LinkedVert> lvi = vert_list.iterator();
			while ( lvi.hasNext() ) {
				LinkedVert lv = lvi.next();
				Point3d p = lv._p;

				// bounding box
				if ( bb_min.x > p.x )
					bb_min.x = p.x;
				if ( bb_min.y > p.y )
					bb_min.y = p.y;
				if ( bb_min.z > p.z )
					bb_min.z = p.z;

				if ( bb_max.x < p.x )
					bb_max.x = p.x;
				if ( bb_max.y < p.y )
					bb_max.y = p.y;
				if ( bb_max.z < p.z )
					bb_max.z = p.z;

				// The index is the vertex's position in verts, read back below when filling trias.
				IndexData idx = new IndexData( vert_idx );
				lv.set_user_data( IndexData._DATA_ID, idx );
				verts[vert_idx] = p;
				vert_idx++;
			}
		}

		int tria_idx = 0;
		int trias[] = new int[tria_list.size() * 3];
		_tria_colors = new Color3f[trias.length];
		{
			Iterator<LinkedTria> lti = tria_list.iterator();
			while ( lti.hasNext() ) {
				LinkedTria lt = lti.next();
				// The stored index is tria_idx, the offset of the triangle's first corner in
				// trias, so the third triangle gets 6, not 2.
				IndexData idx = new IndexData( tria_idx );
				lt.set_user_data( IndexData._DATA_ID, idx );
				int a = ( (IndexData) ( lt._a.get_user_data( IndexData._DATA_ID ) ) )._i;
				int b = ( (IndexData) ( lt._b.get_user_data( IndexData._DATA_ID ) ) )._i;
				int c = ( (IndexData) ( lt._c.get_user_data( IndexData._DATA_ID ) ) )._i;
				trias[tria_idx + 0] = a;
				trias[tria_idx + 1] = b;
				trias[tria_idx + 2] = c;

				if ( lts_info._bad_triangles.contains( lt ) ) {
					_tria_colors[tria_idx + 0] = BAD_TRIA_COLOR;
					_tria_colors[tria_idx + 1] = BAD_TRIA_COLOR;
					_tria_colors[tria_idx + 2] = BAD_TRIA_COLOR;
				} else {
					_tria_colors[tria_idx + 0] = DEFAULT_TRIA_COLOR;
					_tria_colors[tria_idx + 1] = DEFAULT_TRIA_COLOR;
					_tria_colors[tria_idx + 2] = DEFAULT_TRIA_COLOR;
				}
				tria_idx += 3;
			}
		}

		// Identity indices give corner k color k, so each triangle keeps its own color even where
		// vertices are shared.
		int color_indices[] = new int[trias.length];
		for ( int i = 0; i < color_indices.length; i++ )
			color_indices[i] = i;

		GeometryInfo gi = new GeometryInfo( GeometryInfo.TRIANGLE_ARRAY );
		gi.setCoordinates( verts );
		gi.setCoordinateIndices( trias );
		gi.setColors( _tria_colors );
		gi.setColorIndices( color_indices );
		NormalGenerator ng = new NormalGenerator();
		// Adjacent faces whose normals differ by more than 60 degrees keep separate normals, so
		// sharp edges stay sharp while gentler bends are smoothed.
		ng.setCreaseAngle( Math.PI / 3.0f );
		ng.generateNormals( gi );

		_ita_trias = gi.getIndexedGeometryArray();
		// Lets the per-corner colors be rewritten while the geometry is live.
		_ita_trias.setCapability( GeometryArray.ALLOW_COLOR_WRITE );
		_shp_trias.setGeometry( _ita_trias );

		// Three points per bad triangle; a corner shared by several bad triangles is added once
		// for each. With none, the geometry is cleared so markers from an earlier model disappear.
		if ( lts_info._bad_triangles.size() > 0 ) {
			_pa_bad_tria_vertices = new PointArray( lts_info._bad_triangles.size() * 3, PointArray.COORDINATES );
			Iterator<LinkedTria> lti = lts_info._bad_triangles.iterator();
			int bad_tria_counter = 0;
			while ( lti.hasNext() ) {
				LinkedTria lt = lti.next();
				_pa_bad_tria_vertices.setCoordinate( bad_tria_counter++, new Point3d( lt._a._p ) );
				_pa_bad_tria_vertices.setCoordinate( bad_tria_counter++, new Point3d( lt._b._p ) );
				_pa_bad_tria_vertices.setCoordinate( bad_tria_counter++, new Point3d( lt._c._p ) );
			}
			_shp_bad_tria_vertices.setGeometry( _pa_bad_tria_vertices );
		} else
			_shp_bad_tria_vertices.setGeometry( null );

		// Edges whose _fp list has fewer than two entries go to ltwo (blue), those with more than
		// two to gtwo (red); edges with exactly two are not drawn. Endpoints are added in pairs,
		// so each list always has an even count.
		LinkedList<Point3d> ltwo = new LinkedList<Point3d>();
		LinkedList<Point3d> gtwo = new LinkedList<Point3d>();
		{
			Iterator<LinkedEdge> eli = edge_list.iterator();
			while ( eli.hasNext() ) {
				LinkedEdge edge = eli.next();
				if ( edge._fp.size() < 2 ) {
					ltwo.add( edge._a._p );
					ltwo.add( edge._b._p );
				} else if ( edge._fp.size() > 2 ) {
					gtwo.add( edge._a._p );
					gtwo.add( edge._b._p );
				}

			}
		}

		if ( ltwo.size() > 0 ) {
			LineArray la_ltwo = new LineArray( ltwo.size(), LineArray.COORDINATES );
			Iterator<Point3d> pi = ltwo.iterator();
			int idx = 0;
			while ( pi.hasNext() ) {
				// Reading two points per pass is safe because they were added in pairs; LineArray
				// treats each consecutive pair as one segment.
				la_ltwo.setCoordinate( idx++, pi.next() );
				la_ltwo.setCoordinate( idx++, pi.next() );
			}
			_shp_ltwo_edges.setGeometry( la_ltwo );
		} else
			_shp_ltwo_edges.setGeometry( null );

		if ( gtwo.size() > 0 ) {
			LineArray la_gtwo = new LineArray( gtwo.size(), LineArray.COORDINATES );
			Iterator<Point3d> pi = gtwo.iterator();
			int idx = 0;
			while ( pi.hasNext() ) {
				la_gtwo.setCoordinate( idx++, pi.next() );
				la_gtwo.setCoordinate( idx++, pi.next() );
			}
			_shp_gtwo_edges.setGeometry( la_gtwo );
		} else
			_shp_gtwo_edges.setGeometry( null );

		double dx = bb_max.x - bb_min.x;
		double dy = bb_max.y - bb_min.y;
		double dz = bb_max.z - bb_min.z;
		{
			// Scales the largest extent to 1 and moves the box center to the origin. Example: x
			// spans 2 to 6, y and z span 0 to 1, so dx = 4, s1 = 0.25, the x translation is -0.25
			// * 4 = -1, and x maps to -0.5..0.5.
			double s1 = 1.0 / Math.max( dx, Math.max( dy, dz ) );
			double[] mat_scale =
				new double[] { s1, 0.0, 0.0, 0.0, 0.0, s1, 0.0, 0.0, 0.0, 0.0, s1, 0.0, 0.0, 0.0, 0.0, 1.0 };
			Transform3D t1 = new Transform3D( mat_scale );
			t1.setTranslation( new Vector3d( -s1 * ( bb_min.x + dx / 2.0 ), -s1 * ( bb_min.y + dy / 2.0 ), -s1
								* ( bb_min.z + dz / 2.0 ) ) );
			_tg_scale.setTransform( t1 );
		}

		{
			// small scale factor for bad tria points, and lines to prevent z-fighting
			double s2 = 1.005 / Math.max( dx, Math.max( dy, dz ) );
			// With the same box s2 = 0.25125, so the overlays lie 0.5% farther from the center
			// than the surface.
			double[] mat_scale2 =
				new double[] { s2, 0.0, 0.0, 0.0, 0.0, s2, 0.0, 0.0, 0.0, 0.0, s2, 0.0, 0.0, 0.0, 0.0, 1.0 };
			Transform3D t2 = new Transform3D( mat_scale2 );
			t2.setTranslation( new Vector3d( -s2 * ( bb_min.x + dx / 2.0 ), -s2 * ( bb_min.y + dy / 2.0 ), -s2
								* ( bb_min.z + dz / 2.0 ) ) );
			_tg_scale2.setTransform( t2 );
		}
	}

	/**
	 * Only the surface changes mode; the edge and point overlays use their own appearances.
	 */
	public void show_wireframe( boolean wire ) {
		if ( wire )
			_trias_poly_att.setPolygonMode( PolygonAttributes.POLYGON_LINE );
		else
			_trias_poly_att.setPolygonMode( PolygonAttributes.POLYGON_FILL );
	}
}
