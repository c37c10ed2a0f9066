/*
 * Holds the three vertex indices of one triangle in a public array that MarchingTable's rotations
 * rewrite in place.
 */
package misc;

public final class MarchingTriangle {
    public int[] _vi;

    public MarchingTriangle(final int vi_0,
                            final int vi_1,
                            final int vi_2) {
        _vi = new int[3];
        _vi[0] = vi_0;
        _vi[1] = vi_1;
        _vi[2] = vi_2;
    }
}
