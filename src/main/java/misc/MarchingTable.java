/*
 * Builds marching-cubes lookup tables that map each of the 256 ways of marking the 8 corners of a
 * unit cube to triangles over the 12 edge midpoints. The static initializer fills the point
 * coordinates and the two rotation maps, then calls build, which feeds 14 base cases and their
 * complements through roll_dice. roll_dice turns each case through a series of cube orientations
 * with h_rot and v_rot and converts each rotated corner set into a table index. set_lookup then
 * stores the rotated triangles, but only at indices that are still empty. build fills _lookup_old
 * and then _lookup_new the same way, except that in _lookup_new the complements of cases 3, 6 and
 * 7 get other triangles.
 */
package misc;

import javax.vecmath.Point3f;

/**
 * A holder of static data only: every table is filled when the class initializes, and the
 * constructor is private.
 */
public final class MarchingTable {


    // Vertices are built as follows:
    // 0 1 2 3 are the midpoints of the lower side
    // 4 5 6 7 are the midpoints of the vertical sides
    // 8 9 10 11 are the midpoints of the upper side
    // 12 to 19 are the corners of the cube

    // The lookup tables are indexed by the corner bit pattern;
    // each entry lists the vertex indices of the triangles of that case.
    public static int[][] _lookup_old;
    public static int[][] _lookup_new;
    /**
     * The working table that roll_dice and set_lookup write into. build points it at a fresh array
     * of 256 empty entries for each table, so length 0 means nothing is stored yet. Entries 0 and
     * 255 stay empty: rotations never change how many corners are marked, and no case string marks
     * none or all eight.
     */
    private static int[][] _lookup;


    // _v holds the coordinates of the 20 points.
    // _hnext maps each point to its image under a 90 deg. rotation around the y-axis,
    // _vnext maps each point to its image under a 90 deg. vertical rotation.
    public static Point3f[] _v;
    private static int[] _hnext = new int[20];
    private static int[] _vnext = new int[20];

    static {
        // Midpoints 0 to 11 have one coordinate 0.5 and the others 0 or 1. Corners 12 to 15 lie at
        // y = 0, and 16 to 19 sit above them at y = 1 in the same order.
        _v = new Point3f[20];
        _v[ 0] = new Point3f(0.5f, 0.0f, 0.0f);
        _v[ 1] = new Point3f(1.0f, 0.0f, 0.5f);
        _v[ 2] = new Point3f(0.5f, 0.0f, 1.0f);
        _v[ 3] = new Point3f(0.0f, 0.0f, 0.5f);
        _v[ 4] = new Point3f(0.0f, 0.5f, 0.0f);
        _v[ 5] = new Point3f(1.0f, 0.5f, 0.0f);
        _v[ 6] = new Point3f(1.0f, 0.5f, 1.0f);
        _v[ 7] = new Point3f(0.0f, 0.5f, 1.0f);
        _v[ 8] = new Point3f(0.5f, 1.0f, 0.0f);
        _v[ 9] = new Point3f(1.0f, 1.0f, 0.5f);
        _v[10] = new Point3f(0.5f, 1.0f, 1.0f);
        _v[11] = new Point3f(0.0f, 1.0f, 0.5f);
        _v[12] = new Point3f(0.0f, 0.0f, 0.0f);
        _v[13] = new Point3f(1.0f, 0.0f, 0.0f);
        _v[14] = new Point3f(1.0f, 0.0f, 1.0f);
        _v[15] = new Point3f(0.0f, 0.0f, 1.0f);
        _v[16] = new Point3f(0.0f, 1.0f, 0.0f);
        _v[17] = new Point3f(1.0f, 1.0f, 0.0f);
        _v[18] = new Point3f(1.0f, 1.0f, 1.0f);
        _v[19] = new Point3f(0.0f, 1.0f, 1.0f);
    }
    static {
        // _hnext cycles 0,1,2,3 and 4,5,6,7 and 8,9,10,11 and 12,13,14,15 and 16,17,18,19, so four
        // applications map every point back to itself; e.g. corner 12 (0,0,0) goes to 13 (1,0,0).
        _hnext[0] = 1;
        _hnext[1] = 2;
        _hnext[2] = 3;
        _hnext[3] = 0;
        _hnext[4] = 5;
        _hnext[5] = 6;
        _hnext[6] = 7;
        _hnext[7] = 4;
        _hnext[8] = 9;
        _hnext[9] = 10;
        _hnext[10] = 11;
        _hnext[11] = 8;
        _hnext[12] = 13;
        _hnext[13] = 14;
        _hnext[14] = 15;
        _hnext[15] = 12;
        _hnext[16] = 17;
        _hnext[17] = 18;
        _hnext[18] = 19;
        _hnext[19] = 16;
        
        // _vnext cycles 0,8,10,2 and 1,5,9,6 and 3,4,11,7 and 12,16,19,15 and 13,17,18,14, each of
        // length four, so four v_rot calls restore every index; e.g. corner 12 (0,0,0) goes to 16
        // (0,1,0).
        _vnext[0] = 8;
        _vnext[1] = 5;
        _vnext[2] = 0;
        _vnext[3] = 4;
        _vnext[4] = 11;
        _vnext[5] = 9;
        _vnext[6] = 1;
        _vnext[7] = 3;
        _vnext[8] = 10;
        _vnext[9] = 6;
        _vnext[10] = 2;
        _vnext[11] = 7;
        _vnext[12] = 16;
        _vnext[13] = 17;
        _vnext[14] = 13;
        _vnext[15] = 12;
        _vnext[16] = 19;
        _vnext[17] = 18;
        _vnext[18] = 14;
        _vnext[19] = 15;
        
        // build must run last because roll_dice reads _hnext and _vnext; static blocks run in
        // source order, so both maps are complete by then.
        build();
    }


    // get position in lookup-table
    private static final int get_lookup_pos(final String v_str) {
        // Sets bit i for each '1' at char i, so char 0 is the lowest bit; e.g. "10000000" gives 1
        // and "00000001" gives 128. The string needs at least 8 characters.
        int pos = 0;
        for (int i = 7; i >= 0; i--) {
            if (v_str.charAt(i) == '1') {
                pos |= 1 << i;
            }
        }
        // Only bits 0 to 7 can be set, so the mask leaves a value in 0..255 unchanged.
        pos &= 0xFF;
        return pos;
    }

    /**
     * Flattens the triangles into index triples, triangle k at slots 3k to 3k+2. It copies the
     * ints, so later in-place rotations of trias leave the stored entry as it is; e.g. one
     * triangle (0,4,3) gives {0,4,3}.
     */
    private static final void set_lookup(final int pos, final MarchingTriangle[] trias) {
        _lookup[pos] = new int[trias.length * 3];
        for (int k = 0; k < trias.length; k++) {
            _lookup[pos][k * 3 + 0] = trias[k]._vi[0];
            _lookup[pos][k * 3 + 1] = trias[k]._vi[1];
            _lookup[pos][k * 3 + 2] = trias[k]._vi[2];
        }
    }


    // returns the indices of the corner points marked '1' in the string
    private static final int[] str_to_points(final String v_str) {
        // Two passes over the string: the first counts the '1's to size the array, the second
        // fills it.
        int sum = 0;
        int pos = 0;

        // count the marked corners
        for (int i = 7; i >= 0; i--) {
            if (v_str.charAt(i) == '1') {
                sum++;
            }
        }
        final int[] points = new int[sum];
        for (int i = 7; i >= 0; i--) {
            if (v_str.charAt(i) == '1') {
                // Char i stands for corner 19 - i, and since i runs downward the result comes out
                // in ascending corner order; e.g. "00000011" gives {12, 13}.
                points[pos] = 19 - i;
                pos++;
            }
        }
        
        return points;
    }


    // builds the corner string from the given corner point indices
    private static final String points_to_str(final int[] points) {
        // Writes char k as '1' when corner 12 + k is in points, the reverse of the order
        // str_to_points reads, so points_to_str(str_to_points(s)) is s reversed; e.g. {12} gives
        // "10000000". Every table index passes through this method, so bit k of an index means
        // corner 12 + k is marked.
        String v_str = new String();
        for (int j = 7; j >= 0; j--) {
            int i = 0;
            while ((i < points.length) && (points[i] != 19 - j)) {
                i++;
            }
            if (i == points.length) {
                v_str += "0";
            } else {
                v_str += "1";
            }
        }

        return v_str;
    }


    // modifies list 'points' of points and list 'trias' of triangles.
    // Performs the actual rotation.
    private static final void h_rot(final int[] points, final MarchingTriangle[] trias) {
        
        // Rewrites every point index and every triangle vertex index in place through _hnext, so
        // the caller's arrays hold the rotated case afterwards.
        for (int i = 0; i < points.length; i++) {
            points[i] = _hnext[points[i]];
        }
        for (int i = 0; i < trias.length; i++) {
            trias[i]._vi[0] = _hnext[trias[i]._vi[0]];
            trias[i]._vi[1] = _hnext[trias[i]._vi[1]];
            trias[i]._vi[2] = _hnext[trias[i]._vi[2]];
        }
    }

    /**
     * Works like h_rot but maps through _vnext; it is public and also changes the passed arrays in
     * place.
     */
    public static final void v_rot(final int[] points, final MarchingTriangle[] trias) {
        
        for (int i = 0; i < points.length; i++) {
            points[i] = _vnext[points[i]];
        }
        for (int i = 0; i < trias.length; i++) {
            trias[i]._vi[0] = _vnext[trias[i]._vi[0]];
            trias[i]._vi[1] = _vnext[trias[i]._vi[1]];
            trias[i]._vi[2] = _vnext[trias[i]._vi[2]];
        }
    }


    // roll the dice, rotate the Marching Triangle Case
    public static final void roll_dice(final StringBuffer v_str_orig,
                                       final MarchingTriangle[] trias_orig) {
        // change rotation from left to right
        final MarchingTriangle[] trias = new MarchingTriangle[trias_orig.length];
        // The copies have vertices 1 and 2 swapped, which reverses each triangle's winding and
        // leaves trias_orig untouched by the rotations below; e.g. (0,3,4) becomes (0,4,3).
        for (int k = 0; k < trias.length; k++) {
            trias[k] = new MarchingTriangle(trias_orig[k]._vi[0],
                                            trias_orig[k]._vi[2],
                                            trias_orig[k]._vi[1]);
        }
                                            
        
        // copy the corner string
        String v_str = new String(v_str_orig);
        // Corner indices of the case, rotated in step with trias so that both always describe the
        // same orientation.
        int[] v_points = str_to_points(v_str);

        // go through 4 vertical rotations for each of the
        // 4 horizontal ones and write each new case
        // into the right place of the lookup table
        for (int hori = 0; hori < 4; hori++) {
            // Each map is made of 4-cycles, so after four v_rot calls points and triangles are
            // back where this inner loop began, and after four outer passes the sweep ends in the
            // starting orientation. Along the way it looks up every combination of h horizontal
            // then v vertical quarter turns, with h and v from 0 to 3.
            for (int verti = 0; verti < 4; verti++) {
                v_str = points_to_str(v_points);
                // get position in lookup-table
                final int pos = get_lookup_pos(v_str);
                // write if current triangle case is unique
                if (_lookup[pos].length == 0) {
                    // Only an empty entry is written, so the first case and orientation to reach
                    // an index keep it; repeated orientations are ignored. Worked: for case 1,
                    // "00000001" gives points {12}, then "10000000" and index 1, which gets
                    // {0,4,3}.
                    set_lookup(pos, trias);
                }
                // vertical rotation
                v_rot(v_points, trias);
            }
            // horizontal rotation
            h_rot(v_points, trias);
        }
        // be careful in that order
        h_rot(v_points, trias);
        v_rot(v_points, trias);
        // After the first sweep the state equals the original, so this second sweep starts from
        // the original turned by one h_rot and then one v_rot, which lets it reach orientations
        // the first sweep may not.
        for (int hori = 0; hori < 4; hori++) {
            for (int verti = 0; verti < 4; verti++) {
                v_str = points_to_str(v_points);
                final int pos = get_lookup_pos(v_str);
                // write if current triangle case is unique
                if (_lookup[pos].length == 0) {
                    set_lookup(pos, trias);
                }
                // vertical rotation
                v_rot(v_points, trias);
            }
            // horizontal rotation
            h_rot(v_points, trias);
        }
    }


    /**
     * Returns new triangles with vertices 0 and 1 swapped and leaves the input untouched.
     * roll_dice then swaps vertices 1 and 2, so a complement ends as a cyclic shift of the base
     * order: (0,3,4) becomes (3,0,4), then (3,4,0). That keeps the base winding, while the base
     * case itself is stored reversed as (0,4,3).
     */
    private static final MarchingTriangle[] invert_trias(final MarchingTriangle[] trias) {
        final MarchingTriangle[] inv_trias = new MarchingTriangle[trias.length];
        
        for (int k = 0; k < trias.length; k++) {
            final int a = trias[k]._vi[0];
            final int b = trias[k]._vi[1];
            final int c = trias[k]._vi[2];

            inv_trias[k] = new MarchingTriangle(b, a, c);
        }

        return inv_trias;
    }


    /**
     * Corner pattern of each of the 14 base cases, with char i marking corner 19 - i; e.g. case 3
     * "00100001" marks corners 17 and 12. Any other number gives null.
     */
    public static final StringBuffer get_case_str(final int mc_case) {
        switch (mc_case) {
        case 1: return new StringBuffer("00000001");
        case 2: return new StringBuffer("00000011");
        case 3: return new StringBuffer("00100001");
        case 4: return new StringBuffer("01000001");
        case 5: return new StringBuffer("00001110");
        case 6: return new StringBuffer("01000011");
        case 7: return new StringBuffer("01010010");
        case 8: return new StringBuffer("00001111");
        case 9: return new StringBuffer("10001101");
        case 10: return new StringBuffer("01010101");
        case 11: return new StringBuffer("01001101");
        case 12: return new StringBuffer("00011110");
        case 13: return new StringBuffer("10100101");
        case 14: return new StringBuffer("10001110");
        }
        return null;
    }

    public static final StringBuffer get_inv_case_str(final int mc_case) {
        final StringBuffer str = get_case_str(mc_case);
        // Flips every character to get the complementary corner set; e.g. case 1 "00000001"
        // becomes "11111110", which marks every corner but 12. build passes only 1 to 14, the
        // numbers for which get_case_str returns a pattern.
        final StringBuffer inv_str = new StringBuffer(str);

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '0') {
                inv_str.setCharAt(i, '1');
            } else {
                inv_str.setCharAt(i, '0');
            }
        }

        return inv_str;
    }


    /**
     * Triangles of each base case, in the winding before roll_dice reverses it; numbers outside 1
     * to 14 give null.
     */
    private static final MarchingTriangle[] get_case_trias(final int mc_case) {
        MarchingTriangle[] trias = null;
        
        switch (mc_case) {
        case 1: {
            trias = new MarchingTriangle[1];
            // Case 1 marks corner 12 alone, and this triangle joins midpoints 0, 3 and 4, which
            // lie on the three edges meeting at that corner.
            trias[0] = new MarchingTriangle(0, 3, 4); 
            break;
        }
        case 2: {
            trias = new MarchingTriangle[2];
            trias[0] = new MarchingTriangle(5, 3, 4); 
            trias[1] = new MarchingTriangle(3, 5, 1);
            break;
        }
        case 3: {
            trias = new MarchingTriangle[2];
            trias[0] = new MarchingTriangle(0, 3, 4);
            trias[1] = new MarchingTriangle(8, 9, 5);
            break;
        }
        case 4: {
            trias = new MarchingTriangle[2];
            trias[0] = new MarchingTriangle(0, 3, 4); 
            trias[1] = new MarchingTriangle(6, 9, 10);
            break;
        }
        case 5: {
            trias = new MarchingTriangle[3];
            trias[0] = new MarchingTriangle(0, 5, 3); 
            trias[1] = new MarchingTriangle(7, 3, 5); 
            trias[2] = new MarchingTriangle(5, 6, 7);
            break;
        }
        case 6: {
            trias = new MarchingTriangle[3];
            trias[0] = new MarchingTriangle(3, 4, 5);
            trias[1] = new MarchingTriangle(5, 1, 3);
            trias[2] = new MarchingTriangle(6, 9, 10); 
            break;
        }
        case 7: {
            trias = new MarchingTriangle[3];
            trias[0] = new MarchingTriangle(0, 5, 1);
            trias[1] = new MarchingTriangle(4, 11, 8);
            trias[2] = new MarchingTriangle(9, 10, 6);
            break;
        }
        case 8: {
            trias = new MarchingTriangle[2];
            trias[0] = new MarchingTriangle(4, 5, 6);
            trias[1] = new MarchingTriangle(6, 7, 4); 
            break;
        }
        case 9: {
            trias = new MarchingTriangle[4];
            trias[0] = new MarchingTriangle(10, 11, 4); 
            trias[1] = new MarchingTriangle(4, 0, 10); 
            trias[2] = new MarchingTriangle(6, 10, 0); 
            trias[3] = new MarchingTriangle(0, 1, 6);
            break;
        }
        case 10: {
            trias = new MarchingTriangle[4];
            trias[0] = new MarchingTriangle(0, 3, 8);
            trias[1] = new MarchingTriangle(11, 8, 3);
            trias[2] = new MarchingTriangle(1, 9, 2); 
            trias[3] = new MarchingTriangle(10, 2, 9); 
            break;
        }
        case 11: {
            trias = new MarchingTriangle[4];
            trias[0] = new MarchingTriangle(0, 7, 4);
            trias[1] = new MarchingTriangle(7, 0, 9); 
            trias[2] = new MarchingTriangle(1, 9, 0);
            trias[3] = new MarchingTriangle(9, 10, 7);
            break;
        }
        case 12: {
            trias = new MarchingTriangle[4];
            trias[0] = new MarchingTriangle(8, 4, 11);
            trias[1] = new MarchingTriangle(0, 5, 3); 
            trias[2] = new MarchingTriangle(7, 3, 5); 
            trias[3] = new MarchingTriangle(5, 6, 7);
            break;
        }
        case 13: {
            trias = new MarchingTriangle[4];
            trias[0] = new MarchingTriangle(0, 3, 4); 
            trias[1] = new MarchingTriangle(5, 8, 9); 
            trias[2] = new MarchingTriangle(7, 10, 11);
            trias[3] = new MarchingTriangle(2, 1, 6);
            break;
        }
        case 14: {
            trias = new MarchingTriangle[4];
            trias[0] = new MarchingTriangle(3, 0, 11); 
            trias[1] = new MarchingTriangle(6, 11, 0); 
            trias[2] = new MarchingTriangle(0, 5, 6);
            trias[3] = new MarchingTriangle(11, 6, 10); 
            break;
        }
        default:
            break;
        }

        return trias;
    }
    

    /**
     * Public, so calling it again rebuilds both tables and replaces the _lookup_old and
     * _lookup_new references; it needs _hnext and _vnext filled.
     */
    public static final void build() {

        // old table
        _lookup = new int[256][0];
        
        // Base cases run first, so because writes go to empty entries only, they keep any index
        // that a complement would also reach.
        for (int i = 1; i < 15; i++) {
            roll_dice(get_case_str(i),
                      get_case_trias(i));
        }       
        for (int i = 1; i < 15; i++) {
            roll_dice(get_inv_case_str(i),
                      invert_trias(get_case_trias(i)));
        }       
        // _lookup_old keeps this array. _lookup then gets a fresh one, so filling the new table
        // leaves the old one intact.
        _lookup_old = _lookup;

        // new table
        _lookup = new int[256][0];
        for (int i = 1; i < 15; i++) {
            roll_dice(get_case_str(i),
                      get_case_trias(i));
        }       
        for (int i = 1; i < 15; i++) {
            switch (i) {
            // The complement of case 3 uses the same six midpoints 0, 3, 4, 5, 8 and 9, but joins
            // them into one connected sheet of four triangles instead of two separate ones. These
            // go in without invert_trias, so only roll_dice's swap applies.
            case 3: {
                final MarchingTriangle[] trias = new MarchingTriangle[4];
                trias[0] = new MarchingTriangle(8, 4, 3); 
                trias[1] = new MarchingTriangle(3, 9, 8); 
                trias[2] = new MarchingTriangle(9, 3, 5); 
                trias[3] = new MarchingTriangle(0, 5, 3);
                roll_dice(get_inv_case_str(i),
                          trias);
                break;
            }
            // The complement of case 6 joins the seven midpoints of case 6 with five triangles
            // into one piece, where case 6 has two pieces.
            case 6: {
                final MarchingTriangle[] trias = new MarchingTriangle[5];
                trias[0] = new MarchingTriangle(3, 5, 4); 
                trias[1] = new MarchingTriangle(5, 3, 9); 
                trias[2] = new MarchingTriangle(10, 9, 3); 
                trias[3] = new MarchingTriangle(3, 6, 10);
                trias[4] = new MarchingTriangle(6, 3, 1);
                roll_dice(get_inv_case_str(i),
                          trias);
                break;
            }
            // The complement of case 7 has four connected triangles over midpoints 0, 1, 4, 6, 10
            // and 11 plus the separate triangle (9,5,8). That makes two pieces, where case 7 has
            // three single triangles.
            case 7: {
                final MarchingTriangle[] trias = new MarchingTriangle[5];
                trias[0] = new MarchingTriangle(4, 0, 11); 
                trias[1] = new MarchingTriangle(10, 11, 0); 
                trias[2] = new MarchingTriangle(0, 6, 10); 
                trias[3] = new MarchingTriangle(6, 0, 1);
                trias[4] = new MarchingTriangle(9, 5, 8);
                roll_dice(get_inv_case_str(i),
                          trias);
                break;
            }
            // Every other complement reuses the base triangles reversed by invert_trias, as in the
            // old table.
            default: {
                roll_dice(get_inv_case_str(i),
                          invert_trias(get_case_trias(i)));
                break;
            }
            }
        }
        _lookup_new = _lookup;


    }


    private MarchingTable() { return; }
};
