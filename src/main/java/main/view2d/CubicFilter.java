/*
 * Resamples a packed ARGB pixel array at a fractional position with a separable 4x4 cubic kernel
 * shaped by the parameters b and c. Each sampling call first fills the per-axis weight arrays
 * through pre_calc. It then sums the 16 neighbouring pixels, each weighted by the product of an x
 * weight and a y weight. Because those weight arrays are instance fields overwritten on every
 * call, calls on one instance must not overlap. sample bounds-checks every read through get_check,
 * while sample_unsafe and sample_noAlpha index the array directly.
 */
package main.view2d;

public class CubicFilter implements Filter {
    private final static float NORMALIZATION = 1 / 6.0f;

    private final float _inner_3, _inner_2, _inner_0;
    private final float _outer_3, _outer_2, _outer_1, _outer_0;

    @Override
    public int safe_max_x() {
        return 2;
    }

    @Override
    public int safe_max_y() {
        return 2;
    }

    @Override
    public int safe_min_x() {
        return -2;
    }

    @Override
    public int safe_min_y() {
        return -2;
    }

    /**
     * Cubic filter with the shape parameters b and c
     */
    public CubicFilter(final float b, final float c) {
        // These are piecewise cubic coefficients, already divided by 6: the inner set is for
        // distances in [0,1) and the outer set for [1,2). Both pieces give b/6 at distance 1, so
        // the kernel is continuous there.
        _inner_3 = (12 - 9 * b - 6 * c) * NORMALIZATION;
        _inner_2 = (-18 + 12 * b + 6 * c) * NORMALIZATION;
        _inner_0 = (6 - 2 * b) * NORMALIZATION;
        _outer_3 = (-b - 6 * c) * NORMALIZATION;
        _outer_2 = (6 * b + 30 * c) * NORMALIZATION;
        _outer_1 = (-12 * b - 48 * c) * NORMALIZATION;
        _outer_0 = (8 * b + 24 * c) * NORMALIZATION;
    }

    /**
     * The Filterfunction with some kind of Horner schema optimization
     */
    public float h(final float x) {
        // Expects a non-negative distance. There is no abs, so a negative x takes the inner
        // branch, and an x of 2 or more is not cut to zero.
        return (x < 1) ? h_inner(x) : h_outer(x);
    }

    public float h_outer(final float x) {
        return ((_outer_3 * x + _outer_2) * x + _outer_1) * x + _outer_0;
    }

    public float h_inner(final float x) {
        // The inner piece has no linear term, so one multiply by x*x replaces a full Horner step.
        return (_inner_3 * x + _inner_2) * x * x + _inner_0;
    }

    // performance optimization
    private void pre_calc(final float[] h_store, final float p, final float i) {
        h_store[0] = h_outer(p - i);
        h_store[1] = h_inner(p - (i + 1.f));
        h_store[2] = h_inner(i + 2.f - p);
        h_store[3] = h_outer(i + 3.f - p);
    }

    // Arrays for precalculations 
    private final float _hx[] = new float[4];
    private final float _hy[] = new float[4];

    @Override
    public int sample(float px, float py, int data[], int lineWidth) {
        // (int) truncates toward zero, so ix is one left of the floor only for non-negative
        // positions, which the piece choice in pre_calc relies on.
        final int ix = (int) px - 1;
        final int iy = (int) py - 1;

        pre_calc(_hx, px, ix);
        pre_calc(_hy, py, iy);

        float asum, rsum, gsum, bsum;
        asum = rsum = gsum = bsum = 0.f;
        float yfactor;

        for (int cy = 0; cy < 4; ++cy) {
            yfactor = _hy[cy];
            for (int cx = 0; cx < 4; ++cx) {
                // Out-of-range reads return a pixel with alpha 0, which the alpha test below
                // skips, so missing neighbours drop out of both the weight sum and the colour
                // sums.
                int value = get_check(data, ix + cx, iy + cy, lineWidth);

                float alpha = ((value >> 24) & 0xff);
                if (alpha != 0) {
                    // Weighting by alpha/255 times the kernel weight makes the colour sums
                    // alpha-premultiplied. Dividing by asum below turns them back into plain
                    // colour.
                    alpha *= _hx[cx] * yfactor / 255;
                    asum += alpha;
                    rsum += alpha * ((value >> 16) & 0xff);
                    gsum += alpha * ((value >> 8) & 0xff);
                    bsum += alpha * (value & 0xff);
                }

            }
        }

        // Cubic weights can be negative, so asum can be zero or below. Zero returns transparent
        // black instead of dividing by it, and a negative sum ends as alpha 0 through clamp.
        if (asum == 0) return 0;
        final float iasum = 1 / asum;

        int a = clamp(255.f * asum);
        int r = clamp(rsum * iasum);
        int g = clamp(gsum * iasum);
        int b = clamp(bsum * iasum);

        return ((a) << 24) | ((r) << 16) | ((g) << 8) | (b);
    }

    /**
     * Truncates toward zero, then limits to 0..255: 255.7 gives 255 and -3.2 gives 0. This is
     * needed because negative lobes and overshoot can leave the byte range.
     */
    private static int clamp(float f) {
        final int r = (int) f;
        return (r < 0) ? 0 : (r > 255) ? 255 : r;
    }

    @Override
    public int sample_noAlpha(float px, float py, int[] data, int lineWidth) {
        final int ix = (int) px - 1;
        final int iy = (int) py - 1;

        final int index_base = ix + iy * lineWidth;

        pre_calc(_hx, px, ix);
        pre_calc(_hy, py, iy);

        float factor, rsum, gsum, bsum;
        rsum = gsum = bsum = 0.f;
        float yfactor;

        // offset advances one full row per cy, which assumes row-major packing with stride
        // lineWidth.
        for (int cy = 0, offset = index_base; cy < 4; ++cy, offset += lineWidth) {
            yfactor = _hy[cy];

            for (int cx = 0; cx < 4; ++cx) {
                int index = offset + cx;
                int value = data[index];

                factor = yfactor * _hx[cx];
                rsum += factor * ((value >> 16) & 0xff);
                gsum += factor * ((value >> 8) & 0xff);
                bsum += factor * (value & 0xff);
            }
        }

        int r = clamp(rsum);
        int g = clamp(gsum);
        int b = clamp(bsum);

        return (255 << 24) | (r << 16) | (g << 8) | (b);
    }

    @Override
    public int sample_unsafe(float px, float py, int[] data, int lineWidth) {
        final int ix = (int) px - 1;
        final int iy = (int) py - 1;

        final int index_base = ix + iy * lineWidth;

        pre_calc(_hx, px, ix);
        pre_calc(_hy, py, iy);

        float asum, rsum, gsum, bsum;
        asum = rsum = gsum = bsum = 0.f;
        float yfactor;

        for (int cy = 0, offset = index_base; cy < 4; ++cy, offset += lineWidth) {
            yfactor = _hy[cy];

            for (int cx = 0; cx < 4; ++cx) {
                int index = offset + cx;
                int value = data[index];

                float alpha = ((value >> 24) & 0xff);
                if (alpha != 0) {
                    alpha *= _hx[cx] * yfactor / 255;
                    asum += alpha;
                    rsum += alpha * ((value >> 16) & 0xff);
                    gsum += alpha * ((value >> 8) & 0xff);
                    bsum += alpha * (value & 0xff);
                }
            }
        }

        if (asum == 0) return 0;
        final float iasum = 1 / asum;

        int a = clamp(255.f * asum);
        int r = clamp(rsum * iasum);
        int g = clamp(gsum * iasum);
        int b = clamp(bsum * iasum);

        return ((a) << 24) | ((r) << 16) | ((g) << 8) | (b);
    }

    /**
     * x is checked against the row width so a column overflow cannot wrap into the next row. Rows
     * below the image are caught by the index test against data.length. The default pixel has
     * alpha 0.
     */
    private static int get_check(int data[], int x, int y, int line) {
        final int def = 0x00_ff_ff_ff;

        if (x < 0 || x >= line || y < 0) return def;

        final int index = y * line + x;

        return (index >= 0 && index < data.length) ? data[index] : def;
    }
}
