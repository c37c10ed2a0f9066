/*
 * Builds a DMSurface from a Java 3D IndexedTriangleArray. Coordinates and coordinate indices are
 * copied out, every coordinate is added as a vertex in order, each consecutive index triple
 * becomes a face, and then the counts are printed.
 */
package main.seggen.dm.surface.loader;

import java.util.ArrayList;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;

import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

public class ITALoader {

	public static DMSurface loadIndexedTriangleArray(IndexedTriangleArray ita) {
		DMSurface ret = new DMSurface();
		set(ret, ita);
		return ret;
	}

	private static void set(DMSurface cs, IndexedTriangleArray shape) {
		Point3d[] vertices = new Point3d[shape.getVertexCount()];
		int[] indices = new int[shape.getIndexCount()];
		// getCoordinates fills the Point3d objects passed in, so each slot needs an instance
		// first.
		for (int c = 0; c < shape.getVertexCount(); c++)
			vertices[c] = new Point3d();
		shape.getCoordinates(0, vertices);
		shape.getCoordinateIndices(0, indices);
		set_lts(cs, vertices, indices);
	}

	private static void set_lts(DMSurface cs, Point3d[] vertices, int[] trias) {
		DMSurface lts = cs;
		ArrayList<LinkedTriaSurface.LinkedVert> lvertices = new ArrayList<LinkedTriaSurface.LinkedVert>();
		for (int i = 0; i < vertices.length; i++) {
			Point3d point = vertices[i];
			LinkedTriaSurface.LinkedVert lv = cs.add_vert(point);
			lvertices.add(lv);
		}
		// Leftover indices past the last full triple are ignored; for example, 7 indices give 2
		// faces.
		for (int i = 0; i < trias.length / 3; i++) {

			cs.add_face(lvertices.get(trias[i * 3 + 0]),
					lvertices.get(trias[i * 3 + 1]),
					lvertices.get(trias[i * 3 + 2]));
		}

		System.out.println("Verts: " + lts._vlist.size() + "\n"
				+ "Edges: " + lts._elist.size() + "\n"
				+ "Trias: " + lts._flist.size());
		System.out.println("EPC:   " + lts.calculate_epc());
	}

}
