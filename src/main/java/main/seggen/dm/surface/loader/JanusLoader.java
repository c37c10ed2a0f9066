/*
 * Builds a DMSurface from the triangle mesh that
 * GeometryImport.read_indexed_tria_from_janus_input_stream reads from a stream. The four-argument
 * loadInputStream does the work, and the shorter overloads fill in an identity matrix, unit scale
 * or the origin as center before delegating to it. set copies the coordinates and index triples
 * out of the IndexedTriangleArray and applies the matrix and then the per-axis scale to each
 * vertex. set_lts then offsets each vertex by center and adds the vertices, followed by the faces,
 * to the surface.
 */
package main.seggen.dm.surface.loader;

import java.io.InputStream;
import java.util.ArrayList;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.seggen.dm.surface.DMSurface;

import misc.GeometryImport;
import misc.linkedsurface.LinkedTriaSurface;

public class JanusLoader
{
	/*********************************************************************************************
	 * PUBLIC STATIC METHODS
	 ********************************************************************************************/
	public static DMSurface loadInputStream( InputStream is, Point3d center, Vector3d scale, Matrix3d trans )
	{
		DMSurface ret = new DMSurface();
		IndexedTriangleArray ita = GeometryImport.read_indexed_tria_from_janus_input_stream( is );

		// A failed read discards the new surface and returns null, so callers of every overload
		// must check for null.
		if( ita == null )
		{
			System.err.println( "Cannot load intial shape" );
			return null;
		}

		JanusLoader.set( ret, ita, center, scale, trans );
		return ret;
	}

	public static DMSurface loadInputStream( InputStream is, Point3d center, Vector3d scale )
	{
		Matrix3d trans = new Matrix3d();
		trans.setIdentity();

		return loadInputStream( is, center, scale, trans );
	}

	public static DMSurface loadInputStream( InputStream is, Point3d center )
	{
		Matrix3d trans = new Matrix3d();
		trans.setIdentity();

		return loadInputStream( is, center, new Vector3d( 1, 1, 1 ), trans );
	}

	public static DMSurface loadInputStream( InputStream is, Vector3d scale )
	{
		Matrix3d trans = new Matrix3d();
		trans.setIdentity();

		return loadInputStream( is, new Point3d( 0, 0, 0 ), scale, trans );
	}

	public static DMSurface loadInputStream( InputStream is )
	{
		Matrix3d trans = new Matrix3d();
		trans.setIdentity();

		return loadInputStream( is, new Point3d( 0, 0, 0 ), new Vector3d( 1, 1, 1 ), trans );
	}

	/*********************************************************************************************
	 * PRIVATE STATIC METHODS
	 ********************************************************************************************/
	private static void set( DMSurface cs, final IndexedTriangleArray _shape, Point3d center, Vector3d scale, Matrix3d transform )
	{
		final Point3d[] vertices = new Point3d[_shape.getVertexCount()];
		final int[] indices = new int[_shape.getIndexCount()];

		// getCoordinates writes into the Point3d objects already in the array, so each slot is
		// allocated first.
		for( int c = 0; c < _shape.getVertexCount(); c++ )
			vertices[c] = new Point3d();
		_shape.getCoordinates( 0, vertices );
		_shape.getCoordinateIndices( 0, indices );

		for( Point3d p : vertices )
		{
			// The matrix is applied before the scale, so the scale acts along world axes. For
			// example, a matrix mapping x to y with scale (2,1,1) takes (1,0,0) to (0,1,0), which
			// the scale then leaves unchanged.
			transform.transform( p );

			p.x *= scale.x;
			p.y *= scale.y;
			p.z *= scale.z;
		}

		set_lts( cs, vertices, indices, center );
	}

	private static void set_lts( DMSurface cs, Point3d[] _vertices, int[] _trias, Point3d center )
	{
		DMSurface lts = cs;
		ArrayList<LinkedTriaSurface.LinkedVert> lvertices = new ArrayList<LinkedTriaSurface.LinkedVert>();
		LinkedTriaSurface.LinkedVert lv;

		for( int i = 0; i < _vertices.length; i++ )
		{
			Point3d pd = _vertices[i];
			// The center is added after the transform and scale, so it is never scaled. This also
			// changes the vertex array in place.
			pd.add( center );
			lv = cs.add_vert( pd );
			lvertices.add( lv );
		}

		// Indices are read as consecutive triples, and a trailing remainder of one or two indices
		// is ignored. lvertices is filled in the same order as _vertices, so index i names the
		// surface vertex added for vertex i, and an out-of-range index makes ArrayList.get throw.
		for( int i = 0; i < _trias.length / 3; i++ )
			cs.add_face( lvertices.get( _trias[i * 3 + 0] ), lvertices.get( _trias[i * 3 + 1] ), lvertices.get( _trias[i * 3 + 2] ) );
		// Normals need the surface's user data, which exists only after didLoad; the caller computes
		// them then, as for the other loaders.

		System.out.println( "Verts: " + lts._vlist.size() + "\n" + "Edges: " + lts._elist.size() + "\n" + "Trias: " + lts._flist.size() );
		System.out.println( "EPC:   " + lts.calculate_epc() );
	}
}
