/*
 * Builds a DMSurface approximating a sphere by tessellating a Java 3D Sphere primitive and copying
 * its triangle strips into surface faces. Each strip vertex goes through DMSHelper.lvAddFuzzy on
 * the surface being built. Afterwards every surface vertex is shifted by center. If the
 * primitive's geometry is not a TriangleStripArray, the method returns an empty surface rather
 * than null.
 */
package main.seggen.dm.surface.loader;

import com.sun.j3d.utils.geometry.Sphere;

import javax.media.j3d.Geometry;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Point3d;

import main.seggen.dm.surface.DMSHelper;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

public class SphereLoader
{
	/*********************************************************************************************
	 * PUBLIC STATIC METHODS
	 ********************************************************************************************/
	public static DMSurface loadSphere( double radius, Point3d center )
	{
		DMSurface ret = new DMSurface();

		//TODO use parameter s i z e
		final double sx = 1, sy = 1, sz = 1;
		double max = Math.max( sx, sy );
		max = Math.max( max, sz );
		// The division count is radius * 5 * max, truncated to int. With the fixed unit sizes,
		// radius 10 gives 50 divisions.
		final Sphere sph = new Sphere( (float) radius, 16, (int) ( radius * 5 * max ), null );
		final Geometry g = sph.getShape().getGeometry();
		System.out.println( g.getClass().toString() );

		if( g.getClass() == TriangleStripArray.class )
		{
			final TriangleStripArray tsa = (TriangleStripArray) g;
			int vertexCounts[] = new int[tsa.getNumStrips()];
			tsa.getStripVertexCounts( vertexCounts );
			int init_ind = tsa.getInitialVertexIndex();

			for( int s = 0; s < tsa.getNumStrips(); s++ )
			{
				Point3d p1 = new Point3d(), p2 = new Point3d(), p3 = new Point3d();
				tsa.getCoordinate( init_ind, p1 );
				tsa.getCoordinate( init_ind + 1, p2 );

				LinkedTriaSurface.LinkedVert lv1 = DMSHelper.lvAddFuzzy( ret, p1 ), lv2 = DMSHelper.lvAddFuzzy( ret, p2 ), lv3;

				// From the third vertex of a strip onward, each vertex forms a triangle with the
				// previous two. Odd positions are emitted reversed to keep a consistent winding.
				// For a strip v0..v3, c=2 adds (v0,v1,v2) and c=3 adds (v3,v2,v1).
				for( int c = 2; c < vertexCounts[s]; c++ )
				{
					tsa.getCoordinate( init_ind + c, p3 );
					lv3 = DMSHelper.lvAddFuzzy( ret, p3 );
					if( c % 2 == 0 )
						ret.add_face( lv1, lv2, lv3 );
					else
						ret.add_face( lv3, lv2, lv1 );

					p1 = p2;
					p2 = p3;

					lv1 = lv2;
					lv2 = lv3;
				}
				// Strips are stored back to back, so the next strip starts right after this one's
				// vertex count.
				init_ind += vertexCounts[s];
			}

			// The shift is applied once per surface vertex after all faces exist. With sx, sy and
			// sz fixed at 1, the scale call has no effect.
			for( LinkedTriaSurface.LinkedVert lv : ret._vlist )
			{
				lv.scale( sx, sy, sz );
				lv.add( center );
			}

			System.out.println( "Verts: " + ret._vlist.size() + "\n" + "Edges: " + ret._elist.size() + "\n" + "Trias: " + ret._flist.size() );
			System.out.println( "EPC:   " + ret.calculate_epc() );
		}
		else
		{
			System.err.println( g.getClass() + " unsupported for inital sphere" );
		}

		return ret;
	}
}
