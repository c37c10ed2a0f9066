/*
 * Checks both distance routines of GeometryTools against hand-computed values, first in the z=0
 * plane and then after the same rotation is applied to every input. A rotation keeps distances, so
 * the expected values must not change. Results are square-rooted and compared within 0.01.
 */
package misc;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class GeometryToolsTest {

    @Test
    public void testCalcTriaPointDist() {

        Point3d a = new Point3d(0.0, 0.0, 0.0);
        Point3d b = new Point3d(0.0, 1.0, 0.0);
        Point3d c = new Point3d(1.0, 1.0, 0.0);

        // p1 and p2 lie one unit above and below (0.25,0.25,0), which is on edge ac, so the
        // boundary case and both sides of the plane are covered.
        Point3d p1 = new Point3d(0.25, 0.25, 1.0);
        double d1  = 1.0;

        Point3d p2 = new Point3d(0.25, 0.25, -1.0);
        double d2  = 1.0;

        // p3 lies outside the triangle in its plane, nearest to vertex a, at distance sqrt(2).
        Point3d p3 = new Point3d(-1.0, -1.0, 0.0);
        double d3  = Math.sqrt(2);

        double delta = 0.01;

        assertEquals(d1,
                     Math.sqrt(GeometryTools.calc_tria_point_dist_square(a,b,c,p1)),
                     delta);
        assertEquals(d2,
                     Math.sqrt(GeometryTools.calc_tria_point_dist_square(a,b,c,p2)),
                     delta);
        assertEquals(d3,
                     Math.sqrt(GeometryTools.calc_tria_point_dist_square(a,b,c,p3)),
                     delta);


        Transform3D t3d_move = new Transform3D();
        t3d_move.setTranslation(new Vector3d(1, 5, 3));
        Transform3D t3d_rot  = new Transform3D();
        t3d_rot.setRotation(new AxisAngle4d(3,3,3,Math.PI/4.0));
        // t3d copies t3d_rot, a turn of pi/4 about the axis (3,3,3).
        Transform3D t3d = new Transform3D(t3d_rot);
        t3d_rot.mul(t3d_move);

        t3d.transform(a);
        t3d.transform(b);
        t3d.transform(c);
        t3d.transform(p1);
        t3d.transform(p2);
        t3d.transform(p3);

        assertEquals(d1,
                     Math.sqrt(GeometryTools.calc_tria_point_dist_square(a,b,c,p1)),
                     delta);
        assertEquals(d2,
                     Math.sqrt(GeometryTools.calc_tria_point_dist_square(a,b,c,p2)),
                     delta);
        assertEquals(d3,
                     Math.sqrt(GeometryTools.calc_tria_point_dist_square(a,b,c,p3)),
                     delta);

    }

    @Test
    public void testEdgePointDist() {
        Point3d a = new Point3d(0.0, 0.0, 0.0);
        Point3d b = new Point3d(1.0, 1.0, 0.0);

        // p1 and p2 project onto the midpoint (0.5,0.5,0) from opposite sides, giving sqrt(0.5);
        // p3 lies behind a, so the clamped branch returns its distance to a.
        Point3d p1 = new Point3d(0.0, 1.0, 0.0);
        double d1  = Math.sqrt(0.5);

        Point3d p2 = new Point3d(1.0, 0.0, 0.0);
        double d2  = Math.sqrt(0.5);

        Point3d p3 = new Point3d(-1.0, -1.0, 0.0);
        double d3  = Math.sqrt(2);

        double delta = 0.01;

        assertEquals(d1,
                     Math.sqrt(GeometryTools.calc_edge_point_dist_square(a,b,p1)),
                     delta);
        assertEquals(d2,
                     Math.sqrt(GeometryTools.calc_edge_point_dist_square(a,b,p2)),
                     delta);
        assertEquals(d3,
                     Math.sqrt(GeometryTools.calc_edge_point_dist_square(a,b,p3)),
                     delta);


        Transform3D t3d_move = new Transform3D();
        t3d_move.setTranslation(new Vector3d(1, 5, 3));
        Transform3D t3d_rot  = new Transform3D();
        t3d_rot.setRotation(new AxisAngle4d(3,3,3,Math.PI/4.0));
        Transform3D t3d = new Transform3D(t3d_rot);
        t3d_rot.mul(t3d_move);

        // The same rotation moves the segment and all three points together.
        t3d.transform(a);
        t3d.transform(b);
        t3d.transform(p1);
        t3d.transform(p2);
        t3d.transform(p3);

        assertEquals(d1,
                     Math.sqrt(GeometryTools.calc_edge_point_dist_square(a, b, p1)),
                     delta);
        assertEquals(d2,
                     Math.sqrt(GeometryTools.calc_edge_point_dist_square(a, b, p2)),
                     delta);
        assertEquals(d3,
                     Math.sqrt(GeometryTools.calc_edge_point_dist_square(a, b, p3)),
                     delta);

    }
}
