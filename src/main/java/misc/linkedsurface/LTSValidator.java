/*
 * Walks a surface's edge list and triangle list once each and returns an LTSInfo. The info records
 * edges not used by exactly two triangles, triangles with a repeated corner vertex, and the
 * shortest, longest and mean edge lengths.
 */
package misc.linkedsurface;

import java.util.Iterator;

import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;

public class LTSValidator {

    public static LTSInfo validate(LinkedTriaSurface lts) {
        LTSInfo lts_info = new LTSInfo(lts);

        // The trackers compare squared lengths, while the mean sums real lengths.
        double shortest_edge_length = Double.MAX_VALUE;
        // Because this starts at the smallest positive normal double, a zero-length edge never
        // becomes the longest.
        double longest_edge_length = Double.MIN_NORMAL;
        double length_squared;

        Iterator<LinkedEdge> leit = lts._elist.iterator();
        while(leit.hasNext()) {
            LinkedEdge edge = leit.next();
            if(edge._fp.size() < 2) {
                // Edge with fewer than two triangles
                lts_info._ltwo_edges.add(edge);
            } else if(edge._fp.size() > 2) {
                // Edge with too many triangles
                lts_info._gtwo_edges.add(edge);
            }

            length_squared = edge.length_squared();
            if(length_squared < shortest_edge_length) {
                lts_info._shortest_edge = edge;
                shortest_edge_length = length_squared;
            }

            if(length_squared > longest_edge_length) {
                lts_info._longest_edge = edge;
                longest_edge_length = length_squared;
            }

            lts_info._medium_edge_length += Math.sqrt(length_squared);
        }

        // Turns the sum into a mean; e.g. lengths 1, 2 and 3 give 2.
        lts_info._medium_edge_length /= (double)lts._elist.size();

        Iterator<LinkedTria> ltit = lts._flist.iterator();
        while(ltit.hasNext()) {
            LinkedTria tria = ltit.next();

            // Compares vertex references, not positions, so distinct vertices at the same point do
            // not mark a triangle.
            if(tria._a == tria._b || tria._a == tria._c || tria._b == tria._c){
                lts_info._bad_triangles.add(tria);
            }
        }
        return lts_info;
    }

    /**
     * Only the static validate is meant to be used.
     */
    private LTSValidator() { }
}
