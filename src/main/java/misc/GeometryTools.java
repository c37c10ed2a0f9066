/*
 * Provides static helpers for squared point-to-triangle and point-to-segment distances in 3D, and
 * for axis-aligned bounding boxes. The triangle routine projects the point onto the plane and
 * tests whether the foot lies inside, using det on differences from sub. If the foot is outside,
 * it falls back to nearest-vertex and nearest-edge checks. Callers take square roots themselves,
 * as the tests do.
 */
package misc;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class GeometryTools {

    //---------------------
    // detreminante, equals Vector3d.dot(a, Vector3d.cross(b, n));
    // saves 1 Vector3d()
    //
    private static final double det
        (Tuple3d a, Tuple3d b, Tuple3d n) {

        return a.x * b.y * n.z + a.y * b.z * n.x + a.z * b.x * n.y
            - a.z * b.y * n.x - a.x * b.z * n.y - a.y * b.x * n.z;
    }

    /**
     * The result is a new Vector3d, which is why callers may cast it to Vector3d.
     */
    private static final Tuple3d sub(Tuple3d a, Tuple3d b) {
        Tuple3d result = new Vector3d();
        result.sub(a, b);
        return result;
    }

    // calculates the squared distance between a triangle in 3D and a point
    //
    public static final double calc_tria_point_dist_square
        (Point3d a, Point3d b, Point3d c, Point3d p) {

        Vector3d vec_n = new Vector3d();
        Point3d lotfuss = new Point3d();

        Vector3d delta_ab = new Vector3d(GeometryTools.sub(a, b));
        Vector3d detla_ac = new Vector3d(GeometryTools.sub(a, c));
        Vector3d delta_pa = new Vector3d(GeometryTools.sub(p, a));

        // The unit normal n is built from (a-b)x(a-c); dot_product is then the signed distance of
        // p from the plane, and lotfuss is p's foot on it. With a=(0,0,0), b=(0,1,0), c=(1,1,0), n
        // is (0,0,-1), and p=(0.25,0.25,1) gives dot_product -1 and foot (0.25,0.25,0).
        vec_n.cross(delta_ab, detla_ac);
        vec_n.normalize();

        double dot_product = vec_n.dot(delta_pa);

        Vector3d scaled_n = new Vector3d(vec_n);
        scaled_n.scale(dot_product);
        lotfuss.sub(p, scaled_n);

        // Each ba is twice the signed area of the foot and one edge, measured along n; all three
        // are non-negative exactly when the foot is inside or on the triangle. In the example the
        // foot lies on edge ac, so ba2 is 0 and the >= test still returns 1.
        double ba1 = GeometryTools.det
            (GeometryTools.sub(b, lotfuss),
             GeometryTools.sub(c, lotfuss),
             vec_n);

        double ba2 = GeometryTools.det
            (GeometryTools.sub(c, lotfuss),
             GeometryTools.sub(a, lotfuss),
             vec_n);

        double ba3 = GeometryTools.det
            (GeometryTools.sub(a, lotfuss),
             GeometryTools.sub(b, lotfuss),
             vec_n);


        if (dot_product > 0) {
            vec_n.scale(-1);
        }

        double dis_sqr = Double.MAX_VALUE;

        if (ba1 >= 0 && ba2 >= 0 && ba3 >= 0) {
            dis_sqr = dot_product * dot_product;
        }
        else {
            Vector3d delta_pc = new Vector3d(GeometryTools.sub(p, c));
            Vector3d delta_ba = new Vector3d(GeometryTools.sub(b, a));
            Vector3d delta_ca = new Vector3d(GeometryTools.sub(c, a));
            Vector3d delta_bc = new Vector3d(GeometryTools.sub(b, c));

            // l1 and l2 place p's projection along a->b and a->c, and l3 along c->b, with 0 and 1
            // at the edge ends. Example: p=(-1,-1,0) gives l1=-1 and l2=-1, so a is nearest and
            // the result is 2.
            double l1 = delta_pa.dot(delta_ba)  * (1/delta_ba.dot(delta_ba));
            double l2 = delta_pa.dot(delta_ca)  * (1/delta_ca.dot(delta_ca));
            double l3 = delta_pc.dot(delta_bc)  * (1/delta_bc.dot(delta_bc));

            if ((l1<=0) && (l2<=0)) {
                dis_sqr = ((Vector3d) GeometryTools.sub(a,p)).lengthSquared();
            }
            else if ((l1>=1) && (l3>=1)) {
                dis_sqr = ((Vector3d) GeometryTools.sub(b,p)).lengthSquared();
            }
            else if ((l2>=1) && (l3<=0)) {
                dis_sqr = ((Vector3d) GeometryTools.sub(c,p)).lengthSquared();
            }
            else {
                // Each edge whose parameter lies strictly between 0 and 1 offers its foot
                // distance, and the smallest wins; if none does, the result stays
                // Double.MAX_VALUE.
                if (l1 > 0 && l1 < 1) {
                    lotfuss = new Point3d(delta_ba);
                    lotfuss.scale(l1);
                    lotfuss.add(a);
                    Vector3d tmp = new Vector3d
                        (GeometryTools.sub(lotfuss, p));
                    dis_sqr = Math.min(dis_sqr, tmp.lengthSquared());
                }
                if (l2 > 0 && l2 < 1) {
                    lotfuss = new Point3d(delta_ca);
                    lotfuss.scale(l2);
                    lotfuss.add(a);
                    Vector3d tmp = new Vector3d
                        (GeometryTools.sub(lotfuss, p));
                    dis_sqr = Math.min(dis_sqr, tmp.lengthSquared());
                }
                if (l3 > 0 && l3 < 1) {
                    lotfuss = new Point3d(delta_bc);
                    lotfuss.scale(l3);
                    lotfuss.add(c);
                    Vector3d tmp = new Vector3d
                        (GeometryTools.sub(lotfuss, p));
                    dis_sqr = Math.min(dis_sqr, tmp.lengthSquared());
                }
            }
        }
        return dis_sqr;
    }

    /**
     * Clamps p's projection onto a->b: c1 <= 0 means a is nearest, c2 <= c1 means b is, and
     * otherwise the foot is a+(c1/c2)(b-a). Example: a=(0,0,0), b=(1,1,0), p=(0,1,0) give c1=1,
     * c2=2, foot (0.5,0.5,0) and 0.5. If a equals b, c1 is 0 and the first branch returns, so
     * there is no division by zero.
     */
    public static final double calc_edge_point_dist_square
        (Point3d a, Point3d b, Point3d p) {

        Vector3d v = new Vector3d(b);
        v.sub(a);
        Vector3d w = new Vector3d(p);
        w.sub(a);

        double c1 = w.dot(v);
        if ( c1 <= 0 ) {
            Vector3d ret = new Vector3d(p);
            ret.sub(a);
            return ret.lengthSquared();
        }
        double c2 = v.dot(v);
        if ( c2 <= c1 ) {
            Vector3d ret = new Vector3d(p);
            ret.sub(b);
            return ret.lengthSquared();
        }
        double s = c1 / c2;
        Point3d pb = new Point3d(v);
        pb.scale(s);
        pb.add(a);
        Vector3d ret = new Vector3d(p);
        ret.sub(pb);
        return ret.lengthSquared();
    }


    // Bound = [bb_min, bb_max]
    public static void calc_bb
        (Point3d[] pts, Point3d bb_min, Point3d bb_max) {

        // Writes the per-axis minima and maxima into the two given points; an empty array leaves
        // them unchanged.
        if (pts.length == 0) return;

        bb_min.set(pts[0]);
        bb_max.set(pts[0]);

        for (int i=1; i<pts.length; i++) {
            if (bb_min.x > pts[i].x) bb_min.x = pts[i].x;
            if (bb_min.y > pts[i].y) bb_min.y = pts[i].y;
            if (bb_min.z > pts[i].z) bb_min.z = pts[i].z;
            if (bb_max.x < pts[i].x) bb_max.x = pts[i].x;
            if (bb_max.y < pts[i].y) bb_max.y = pts[i].y;
            if (bb_max.z < pts[i].z) bb_max.z = pts[i].z;
        }
    }

}
