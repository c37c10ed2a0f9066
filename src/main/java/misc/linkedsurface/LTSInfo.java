/*
 * Holds the result of checking a LinkedTriaSurface, as filled in by LTSValidator.validate. It
 * keeps edges with fewer or more than two triangles, triangles with a repeated corner, and
 * edge-length extremes and mean. get_text_description reads these together with the surface's own
 * list sizes.
 */
package misc.linkedsurface;

import java.util.LinkedList;

import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;

public class LTSInfo {

    public LinkedTriaSurface  _lts = null;

    public LinkedList<LinkedEdge> _ltwo_edges = new LinkedList<LinkedEdge>();
    public LinkedList<LinkedEdge> _gtwo_edges = new LinkedList<LinkedEdge>();
    public LinkedList<LinkedTria> _bad_triangles = new LinkedList<LinkedTria>();

    public LinkedEdge _shortest_edge = null;
    public LinkedEdge _longest_edge = null;
    /**
     * Holds the mean edge length once validate has divided the summed lengths by the edge count.
     */
    public double _medium_edge_length = 0;

    public LTSInfo(LinkedTriaSurface lts) { _lts = lts; }

    /**
     * This calls length() on _shortest_edge and _longest_edge, so both must be non-null. They
     * start null and are set only by validate.
     */
    public String get_text_description() {
        return "Vertices       : " + _lts._vlist.size() +"\n" +
                "Triangles      : " + _lts._flist.size() +"\n" +
                "Edges:         : " + _lts._elist.size() +"\n" +
                "Euler-Poincaré : " + _lts.calculate_epc() + "\n" + "\n" +
                "Bad Triangles  : " + _bad_triangles.size() + "\n" +
                "Bad Edges <2   : " + _ltwo_edges.size() +"\n" +
                "Bad Edges >2   : " + _gtwo_edges.size() +"\n" +
                "Shortest Edge  : " + _shortest_edge.length() + "\n" +
                "Longest Edge   : " + _longest_edge.length() + "\n" +
                "Medium Edge    : " + _medium_edge_length + "\n";
    }
}
