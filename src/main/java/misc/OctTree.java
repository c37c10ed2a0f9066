package misc;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.vecmath.Point3f;

/**
 * Points are kept twice: in _points and in the tree's nodes. A point outside the root bounds goes
 * to _outside. Once _outside holds NODE_MAX points, the root bounds grow to cover them and the
 * whole tree is rebuilt from _points.
 */
public final class OctTree // doesn't maintain bounds on insertion..
{
    private OctNode _root; // root of the octree
    // outside box is used when find_node() cant place point in node..
    // outside will contain points that lie outside of previous bounding volume.
    // when outside fills up, the bounds are recalculated
    final OctNode _outside;
    /**
     * recalculate() reinserts from this list, so a point must be appended here exactly once,
     * before it enters any node.
     */
    private final LinkedList<OctPoint> _points; // every point ever added to the tree

    /**
     * Applies to leaves and to _outside alike. A leaf splits and _outside triggers recalculate().
     */
    private final int NODE_MAX; // number of points that triggers a split

    public OctTree() {
        _outside = new OctNode();
        _root = new OctNode();
        _points = new LinkedList<>();
        NODE_MAX = 100;
    }

    /**
     * Only the root's bounds and center change here. Nodes already created by a split keep their
     * extents.
     */
    public void set_bbmin(final Point3f v) {
        _root._bbmin = v;
        _root.calc_center();
    }

    public void set_bbmax(final Point3f v) {
        _root._bbmax = v;
        _root.calc_center();
    }

    public void add(final Point3f v) {
        add(v, null);
    }

    public class OctPoint {
        public Point3f _v;
        public Object _data;

        public OctPoint() {
            _v = null;
            _data = null;
        }

        public OctPoint(final Point3f v) {
            _v = v;
            _data = null;
        }

        public OctPoint(final Point3f v, final Object data) {
            _v = v;
            _data = data;
        }
    }

    /**
     * Appending to _points before inserting lets recalculate() reach this point later.
     */
    public void add(final Point3f v, final Object data) {
        final OctPoint p = new OctPoint(v, data);
        _points.add(p);
        add(p); // insert into the tree..
    }

    /**
     * This overload does not touch _points. recalculate() depends on that, because it reinserts
     * through here and would otherwise duplicate every entry.
     */
    public void add(final OctPoint p) {
        final OctNode node = find_node(p._v, _root);
        node.add(p);
        // The test runs after every single add, so the count reaches exactly NODE_MAX before any
        // further insertion.
        if (node._points.size() == NODE_MAX)
        {
            if (node == _outside) {
                recalculate();
            } else {
                split_node(node);
            }
        }
    }

    // Find the point in the tree
    public OctPoint find(final Point3f v) {
        final OctNode node = find_node(v, _root);
        // Now, check in the node
        return node.find(v);
    }

    /**
     * The old root's bbmin/bbmax objects are widened in place and handed to the new root. After
     * this, every point in _points lies inside the root bounds.
     */
    private void recalculate() {
        final Point3f bbmin = _root._bbmin;
        final Point3f bbmax = _root._bbmax;

        _outside.calc_bb();

        if (_outside._bbmin.x < bbmin.x) {
            bbmin.x = _outside._bbmin.x;
        }
        if (_outside._bbmin.y < bbmin.y) {
            bbmin.y = _outside._bbmin.y;
        }
        if (_outside._bbmin.z < bbmin.z) {
            bbmin.z = _outside._bbmin.z;
        }
        if (_outside._bbmax.x > bbmax.x) {
            bbmax.x = _outside._bbmax.x;
        }
        if (_outside._bbmax.y > bbmax.y) {
            bbmax.y = _outside._bbmax.y;
        }
        if (_outside._bbmax.z > bbmax.z) {
            bbmax.z = _outside._bbmax.z;
        }

        // All old nodes are discarded. Reinsertion below may split the new nodes again.
        _root = new OctNode();

        // store new bounds in the octtree
        _root._bbmin = bbmin;
        _root._bbmax = bbmax;
        _root.calc_center();

        // iterate through _points and insert,,
        final ListIterator<OctPoint> li = _points.listIterator();
        // The do-while needs at least one element. The list is never empty here, because _outside
        // holds NODE_MAX points that are also in _points.
        do {
            // Use the list pointer to grab the next POINT
            final OctPoint p = li.next();
            add(p);
        } while (li.hasNext());
        // Clearing after reinsertion is harmless: with the grown bounds, find_node() never returns
        // _outside for these points.
        _outside._points.clear();
    }

    // Sub-divide the specified node (ONLY works for LEAF nodes)
    private void split_node(final OctNode node)
    {
        // Child index bits: 4 selects the upper x half, 2 the upper y half and 1 the upper z half.
        // For example, 6 is upper x, upper y, lower z. find_node() computes the same index.
        node._next = new OctNode[8]; // allocate links  

        int i;
        // Setup the initial children extents
        for (i = 0; i < 8; i++) // create links for all, even if not used
        {
            // The child starts with default bounds. Every axis is overwritten below before
            // calc_center().
            node._next[i] = new OctNode(node);
            if (i < 4) {
                node._next[i]._bbmin.x = node._bbmin.x;
                node._next[i]._bbmax.x = node._bbcenter.x;
            } else {
                node._next[i]._bbmin.x = node._bbcenter.x;
                node._next[i]._bbmax.x = node._bbmax.x;
            }
            if (i == 0 || i == 1 || i == 4 || i == 5) {
                node._next[i]._bbmin.y = node._bbmin.y;
                node._next[i]._bbmax.y = node._bbcenter.y;
            } else {
                node._next[i]._bbmin.y = node._bbcenter.y;
                node._next[i]._bbmax.y = node._bbmax.y;
            }
            if (i % 2 == 0) {
                node._next[i]._bbmin.z = node._bbmin.z;
                node._next[i]._bbmax.z = node._bbcenter.z;
            } else {
                node._next[i]._bbmin.z = node._bbcenter.z;
                node._next[i]._bbmax.z = node._bbmax.z;
            }
            node._next[i].calc_center();
        }

        node._leaf = false; // so find_node() descends into the children
        final ListIterator<OctPoint> li = node._points.listIterator();
        // The node holds NODE_MAX points here, so next() always has an element on the first pass.
        do {
            // Use the list pointer to grab the next POINT
            final OctPoint p = li.next();
            // Starting at node keeps each point inside this subtree. It also passes the root
            // bounds test, since it was placed in the tree before.
            final OctNode new_node = find_node(p._v, node);

            // Children are filled directly, so no split check happens here.
            new_node.add(p);

        } while (li.hasNext());
        node._points.clear(); // no longer a leaf, points moved to children..
    }

    // Find the leaf node containing v, or the outside node if v lies outside the tree bounds
    private OctNode find_node(final Point3f v, final OctNode start) {
        // Out of tree
        if (v.x < _root._bbmin.x || v.y < _root._bbmin.y || v.z < _root._bbmin.z || v.x > _root._bbmax.x
                || v.y > _root._bbmax.y || v.z > _root._bbmax.z) {
            // The bounds test is inclusive: a point exactly on the root's faces counts as inside.
            return _outside;
        }

        OctNode node = start;

        // Start at the provided node, and traverse down the tree until we
        // find a leaf containing the point..
        while (!(node._leaf))
        {
            // Goto the next level down..
            // child index: +x adds 4, +y adds 2, +z adds 1
            int node_index = 0;
            // A coordinate equal to the center goes to the upper half.
            if (v.x >= node._bbcenter.x) {
                node_index = 4;
            }
            if (v.y >= node._bbcenter.y) {
                node_index += 2;
            }
            if (v.z >= node._bbcenter.z) {
                node_index += 1;
            }
            node = node._next[node_index];
        }

        return node;
    }

    public class OctNode {

        public OctNode[] _next; // 8 children once split
        public OctNode _parent;
        public LinkedList<OctPoint> _points;
        public Point3f _bbmin;
        public Point3f _bbmax;
        public Point3f _bbcenter;
        public boolean _leaf;

        public OctNode() {
            this(null);
        }

        public OctNode(final OctNode parent) {
            _parent = parent;
            _points = new LinkedList<>();
            _bbmin = new Point3f(-1.0f, -1.0f, -1.0f);
            _bbmax = new Point3f(1.0f, 1.0f, 1.0f);
            // center is a derived property
            _bbcenter = new Point3f(0, 0, 0);
            _leaf = true;
            _next = null;
        }

        public void add(final OctPoint p) {
            _points.add(p);
        }

        // Find a point in the node
        public OctPoint find(final Point3f v) {
            // Matching is by object identity. A new Point3f with equal coordinates is not found.
            if (_points.size() > 0)
            {
                final ListIterator<OctPoint> li = _points.listIterator();
                do {
                    // Use the list pointer to grab the next POINT
                    final OctPoint p = li.next();
                    // Is this the POINT we are looking for? same reference?
                    if (p._v == v) {
                        return p;
                    }
                } while (li.hasNext());
            }
            return null;
        }

        // sets initial values from the first point, and iterates through _points
        // to find the bounding box of the node's points

        public void calc_bb() {
            // With no points, the previous bounds and center are kept.
            if (_points.size() > 0)
            {
                final ListIterator<OctPoint> li = _points.listIterator();
                Point3f v = li.next()._v; // grab first one from structure so we can test values..
                // Copies, so widening the box never alters a stored point.
                _bbmin = new Point3f(v); // initial min=max
                _bbmax = new Point3f(v);
                while (li.hasNext()) {
                    v = li.next()._v;
                    if (v.x < _bbmin.x) {
                        _bbmin.x = v.x;
                    }
                    if (v.y < _bbmin.y) {
                        _bbmin.y = v.y;
                    }
                    if (v.z < _bbmin.z) {
                        _bbmin.z = v.z;
                    }
                    if (v.x > _bbmax.x) {
                        _bbmax.x = v.x;
                    }
                    if (v.y > _bbmax.y) {
                        _bbmax.y = v.y;
                    }
                    if (v.z > _bbmax.z) {
                        _bbmax.z = v.z;
                    }
                }
                calc_center();
            }
        }

        /**
         * center = min + (max - min) / 2. For example, min -1 and max 3 give 1.
         */
        public void calc_center() {
            _bbcenter = new Point3f(_bbmax);
            _bbcenter.sub(_bbmin);
            _bbcenter.scale(0.5f);
            _bbcenter.add(_bbmin);
        }
    }

    /**
     * Counts every point added, including those still waiting in _outside.
     */
    public int size() {
        return _points.size();
    }

    /**
     * True only for the same Point3f instance that was added.
     */
    public boolean containsVector(final Point3f v) {
        final OctNode node = find_node(v, _root);
        // Now, check in the node
        if (node.find(v) != null) {
            return true;
        }
        return false;
    }
}
