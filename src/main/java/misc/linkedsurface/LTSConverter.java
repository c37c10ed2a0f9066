/*
 * Copies triangles from an IndexedTriangleArray into a LinkedTriaSurface, optionally applying a
 * Transform3D to every corner first. Each run of three indices is read as one triangle. Its
 * corners are passed to add_vert, and the three returned vertices are passed to add_face.
 */
package misc.linkedsurface;

import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class LTSConverter {

    /**
     * @param ita data source
     */
    public static void ita_to_lts(IndexedTriangleArray ita, LinkedTriaSurface lts) {
        // A null or empty array leaves lts untouched.
        if (ita == null || ita.getIndexCount() == 0) return;
        // These three scratch points are refilled by getCoordinate for every triangle rather than
        // allocated per face.
        Point3d pa = new Point3d();
        Point3d pb = new Point3d();
        Point3d pc = new Point3d();
        int index_count = ita.getIndexCount();

        // Indices are taken in steps of three, so i, i+1 and i+2 form one face; e.g. 6 indices
        // give two faces.
        for (int i = 0; i < index_count; i += 3) {
            ita.getCoordinate(ita.getCoordinateIndex(i + 0), pa);
            ita.getCoordinate(ita.getCoordinateIndex(i + 1), pb);
            ita.getCoordinate(ita.getCoordinateIndex(i + 2), pc);

            LinkedVert la = lts.add_vert(pa);
            LinkedVert lb = lts.add_vert(pb);
            LinkedVert lc = lts.add_vert(pc);

            // The corner order a, b, c from the array is kept.
            lts.add_face(la, lb, lc);
        }
    }

    /**
     * @param ita data source
     * @param lts data dest
     * @param trans transform applied to each point
     */
    public static void ita_to_lts(IndexedTriangleArray ita, LinkedTriaSurface lts, Transform3D trans) {
        if (ita == null || ita.getIndexCount() == 0) return;
        Point3d pa = new Point3d();
        Point3d pb = new Point3d();
        Point3d pc = new Point3d();
        int index_count = ita.getIndexCount();

        for (int i = 0; i < index_count; i += 3) {
            ita.getCoordinate(ita.getCoordinateIndex(i + 0), pa);
            ita.getCoordinate(ita.getCoordinateIndex(i + 1), pb);
            ita.getCoordinate(ita.getCoordinateIndex(i + 2), pc);

            // The points are transformed in place after they are copied out, so only the surface
            // receives transformed coordinates.
            trans.transform(pa);
            trans.transform(pb);
            trans.transform(pc);

            LinkedVert la = lts.add_vert(pa);
            LinkedVert lb = lts.add_vert(pb);
            LinkedVert lc = lts.add_vert(pc);

            lts.add_face(la, lb, lc);
        }
    }
}
