/*
 * Speeds up nearest-element queries on a LinkedTriaSurface by cutting its bounding box, along its
 * longest axis, into equal-width slabs called stripes. Each vertex goes into the stripe holding
 * its point. Each triangle and edge goes into every stripe between the lowest and highest stripe
 * of its corners. A query maps its point to a stripe and scans only nearby stripes linearly. The
 * buckets are filled when the search is built, so update_search_index must run again after the
 * surface changes.
 */
package misc.linkedsurface;

import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import misc.GeometryTools;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class LTSStripeSearch {

    /**
     * One bucket list per stripe for each element kind; all are replaced whenever the index is
     * rebuilt.
     */
    private final ArrayList<LinkedVert>[] _vert_stripes;
    private final ArrayList<LinkedTria>[] _tria_stripes;
    private final ArrayList<LinkedEdge>[] _edge_stripes;

    private final LinkedTriaSurface _lts;

    private final Point3d _bb_min;
    private final Point3d _bb_max;
    /**
     * _bb_dim is the box extent along the chosen axis, and _mode records which axis
     * get_block_index projects onto.
     */
    private double _bb_dim;
    private int _mode;
    private static final int MODE_X = 0;
    private static final int MODE_Y = 1;
    private static final int MODE_Z = 2;
    private final int _stripe_num;

    public LTSStripeSearch(LinkedTriaSurface lts) {
        _stripe_num = 20;
        _vert_stripes = new ArrayList[_stripe_num];
        _tria_stripes = new ArrayList[_stripe_num];
        _edge_stripes = new ArrayList[_stripe_num];

        _bb_min = new Point3d();
        _bb_max = new Point3d();

        _lts = lts;
        // The index is built immediately, so lts must already hold its geometry.
        update_search_index();
    }

    public LTSStripeSearch(LinkedTriaSurface lts, int stripe_num) {
        _stripe_num = stripe_num;
        _vert_stripes = new ArrayList[_stripe_num];
        _tria_stripes = new ArrayList[_stripe_num];
        _edge_stripes = new ArrayList[_stripe_num];

        _bb_min = new Point3d();
        _bb_max = new Point3d();

        _lts = lts;
        update_search_index();
    }

    /**
     * This is subtracted before truncation so a point on the box maximum maps to the last stripe
     * instead of one past it.
     */
    private static double SOMETHING_SMALL = 1e-6;

    /**
     * Scales the offset from the box minimum along the chosen axis to 0.._stripe_num and
     * truncates. E.g. 20 stripes over x 0..10: x=10 gives 19.999999, so 19; x=2.5 gives 4.999999,
     * so 4, meaning a point on an inner boundary falls into the lower stripe. x=0 gives -0.000001,
     * which truncates to 0. Points outside the box can give indices outside the range.
     */
    private int get_block_index(Point3d p) {
        int index;
        if(_mode == MODE_X) {
            index =
                    (int)(((_stripe_num*(p.x-_bb_min.x))/(_bb_dim))-SOMETHING_SMALL );
        } else if(_mode == MODE_Y) {
            index =
                    (int)(((_stripe_num*(p.y-_bb_min.y))/(_bb_dim))-SOMETHING_SMALL );
        } else {
            index =
                    (int)(((_stripe_num*(p.z-_bb_min.z))/(_bb_dim))-SOMETHING_SMALL );
        }
        return index;
    }

    public void update_search_index() {
        for(int i = 0; i < _vert_stripes.length; i++) {
            _vert_stripes[i] = new ArrayList<LinkedVert>();
        }

        for(int i = 0; i < _tria_stripes.length; i++) {
            _tria_stripes[i] = new ArrayList<LinkedTria>();
        }

        for(int i = 0; i < _edge_stripes.length; i++) {
            _edge_stripes[i] = new ArrayList<LinkedEdge>();
        }

        _lts.calc_bb(_bb_min, _bb_max);
        double dim_x = (_bb_max.x - _bb_min.x);
        double dim_y = (_bb_max.y - _bb_min.y);
        double dim_z = (_bb_max.z - _bb_min.z);
        _bb_dim = Math.max(Math.max(dim_x, dim_y), dim_z);

        // Ties go to x, then y, so a cube uses x.
        if(_bb_dim == dim_x) {
            _mode = MODE_X;
        } else if( _bb_dim == dim_y) {
            _mode = MODE_Y;
        } else {
            _mode = MODE_Z;
        }
        int index; int indexa; int indexb; int indexc;
        int min_index; int max_index;

        for(LinkedVert lv : _lts._vlist) {
            index = get_block_index(lv._p);
            _vert_stripes[index].add(lv);
        }

        for(LinkedTria lt : _lts._flist) {
            indexa = get_block_index(lt._a._p);
            indexb = get_block_index(lt._b._p);
            indexc = get_block_index(lt._c._p);

            min_index = Math.min(Math.min(indexa,indexb),indexc);
            max_index = Math.max(Math.max(indexa,indexb),indexc);

            // A triangle whose corners lie in stripes 3 and 5 is added to 3, 4 and 5. One triangle
            // can therefore sit in several buckets, which does not change a minimum search.
            for(int i = min_index; i <= max_index; i++) {
                _tria_stripes[i].add(lt);
            }
        }

        for(LinkedEdge le : _lts._elist) {
            indexa = get_block_index(le._a._p);
            indexb = get_block_index(le._b._p);

            min_index = Math.min(indexa,indexb);
            max_index = Math.max(indexa,indexb);

            // Edges are spread the same way over the stripes between their two ends.
            for(int i = min_index; i <= max_index; i++) {
                _edge_stripes[i].add(le);
            }
        }
    }

    public LinkedVert find_closest_vert(Point3d p) {
        LinkedVert result = null;
        int index = get_block_index(p);
        // Clamping lets a query point outside the box still search the end stripe.
        index = index <= 0 ? 0 : index;
        index = index >= _stripe_num-1 ? _stripe_num-1 : index;

        // The window grows outward until each side reaches a non-empty stripe or the array end. It
        // is then widened by one more stripe each way, since the nearest vertex may lie just
        // across a boundary. E.g. from stripe 7, with 6 and 7 empty and 5 and 8 filled, the window
        // becomes 4..9.
        int min_index = index;
        int max_index = index;
        while((_vert_stripes[min_index].size() == 0) && (min_index > 0)) min_index--;
        while((_vert_stripes[max_index].size() == 0) && (max_index < _stripe_num-1)) max_index++;

        if(min_index > 0) min_index--;
        if(max_index < _stripe_num-1) max_index++;

        LinkedVert lv;
        Vector3d v;
        double dist_sqr;
        double min_dist_sqr = Double.MAX_VALUE;

        for(int i = min_index; i <= max_index; i++) {
            for(int j = 0; j < _vert_stripes[i].size(); j++){
                v = new Vector3d(p);
                lv =  _vert_stripes[i].get(j);
                v.sub(lv._p);
                dist_sqr = v.lengthSquared();
                // The strict comparison keeps the first vertex found when distances tie. The
                // result stays null if the window holds no vertex.
                if(dist_sqr < min_dist_sqr) {
                    result = lv;
                    min_dist_sqr = dist_sqr;
                }
            }
        }

        return result;
    }

    /**
     * Unlike the vertex search, this scans only the query stripe and its immediate neighbours
     * without skipping empty stripes. It returns null when those stripes hold no triangle.
     */
    public LinkedTria find_closest_tria(Point3d p) {
        LinkedTria result = null;
        int index = get_block_index(p);
        index = index <= 0 ? 0 : index;
        index = index >= _stripe_num-1 ? _stripe_num-1 : index;

        // At stripe 0 the window is 0..1; at the last stripe of 20 it is 18..19.
        int min_index = index <= 0 ? 0 : index-1;
        int max_index = index >= _stripe_num-1 ? _stripe_num-1 : index+1;

        LinkedTria lt;

        double dist_sqr;
        double min_dist_sqr = Double.MAX_VALUE;

        for(int i = min_index; i <= max_index; i++) {
            for(int j = 0; j < _tria_stripes[i].size(); j++){
                lt =  _tria_stripes[i].get(j);
                dist_sqr = GeometryTools.calc_tria_point_dist_square(
                        lt._a._p, lt._b._p, lt._c._p, p);
                if(dist_sqr < min_dist_sqr) {
                    result = lt;
                    min_dist_sqr = dist_sqr;
                }
            }
        }

        return result;
    }

    /**
     * Uses the same three-stripe window as find_closest_tria, ranked by squared point-to-segment
     * distance.
     */
    public LinkedEdge find_closest_edge(Point3d p) {
        LinkedEdge result = null;
        int index = get_block_index(p);
        index = index <= 0 ? 0 : index;
        index = index >= _stripe_num-1 ? _stripe_num-1 : index;
        int min_index = index <= 0 ? 0 : index-1;
        int max_index = index >= _stripe_num-1 ? _stripe_num-1 : index+1;

        LinkedEdge le;
        double dist_sqr;
        double min_dist_sqr = Double.MAX_VALUE;

        for(int i = min_index; i <= max_index; i++) {
            for(int j = 0; j < _edge_stripes[i].size(); j++){
                le =  _edge_stripes[i].get(j);
                dist_sqr = GeometryTools.calc_edge_point_dist_square(
                        le._a._p, le._b._p, p);
                if(dist_sqr < min_dist_sqr) {
                    result = le;
                    min_dist_sqr = dist_sqr;
                }
            }
        }

        return result;
    }
}
