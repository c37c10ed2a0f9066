/*
 * Shrinks an image with an area-averaging box filter before handing it to another ScaleStrategy,
 * so the wrapped strategy mostly has to magnify or scale only slightly. paintScaled checks whether
 * either axis shrinks. If so, it builds a reduced TYPE_INT_ARGB copy through downscale and
 * rewrites the scale factors for that copy. It always ends by calling the wrapped strategy. The
 * source must be backed by an int data buffer, since its pixels are read straight from that array.
 */
package main.view2d;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class DownScaleStrategy implements ScaleStrategy {
    private final ScaleStrategy _upscale;

    public DownScaleStrategy(ScaleStrategy upscaleStrategy) {
        // Unwraps a nested DownScaleStrategy so the box filter is applied once, not twice.
        _upscale = (upscaleStrategy instanceof DownScaleStrategy) ? ((DownScaleStrategy) upscaleStrategy)._upscale : upscaleStrategy;
    }

    @Override
    public void paintScaled(BufferedImage target, BufferedImage source, float scale_x, float scale_y, float shift_x, float shift_y, boolean useAlpha) {
        // These are the target sizes in pixels, truncated. An axis that does not shrink is reset
        // to the source size below.
        int scaled_x = (int) (scale_x * source.getWidth());
        int scaled_y = (int) (scale_y * source.getHeight());

        if (scaled_x < source.getWidth() || scaled_y < source.getHeight()) {
            if (scaled_x < source.getWidth()) {
                if (scaled_x > 32) {
                    // Sizes above 32 are rounded down to a multiple of 16, so 100 becomes 96, and
                    // the remaining factor (here 100/96) is left to the wrapped strategy. A scale
                    // that makes a size 0 reaches downscale, where the integer division throws
                    // ArithmeticException.
                    scaled_x &= ~0xf;
                }
            } else {
                scaled_x = source.getWidth();
            }

            if (scaled_y < source.getHeight()) {
                if (scaled_y > 32) {
                    scaled_y &= ~0xf;
                }
            } else {
                scaled_y = source.getHeight();
            }

            // Turns the factors into target pixel sizes, then divides by the reduced size, so the
            // overall mapping is unchanged. For example, 1000 pixels at 0.1 become 96 pixels
            // painted at about 1.0417.
            scale_x *= source.getWidth();
            scale_y *= source.getHeight();
            source = downscale(source, scaled_x, scaled_y, useAlpha);
            scale_x /= (float) source.getWidth();
            scale_y /= (float) source.getHeight();
        }

        _upscale.paintScaled(target, source, scale_x, scale_y, shift_x, shift_y, useAlpha);
    }

    /**
     * Each output pixel averages a block of about xw by yw source pixels, with some blocks one
     * wider or taller to absorb the remainder. Both arrays are indexed row by row with a stride
     * equal to the image width.
     */
    private BufferedImage downscale(BufferedImage source, final int ret_dim_x, final int ret_dim_y, boolean useAlpha) {
        final int src_dim_x = source.getWidth();
        final int xw = source.getWidth() / ret_dim_x;
        final int yw = source.getHeight() / ret_dim_y;
        final BufferedImage ret = new BufferedImage(ret_dim_x, ret_dim_y, BufferedImage.TYPE_INT_ARGB);
        final int rem_x = src_dim_x - xw * ret_dim_x;
        final int rem_y = source.getHeight() - yw * ret_dim_y;
        final int rpix[] = ((DataBufferInt) ret.getRaster().getDataBuffer()).getData();
        final int spix[] = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();

        if (useAlpha) { // transparency component
            // ycounter gains rem_y per row and widens a block by one each time it reaches
            // ret_dim_y. Fewer than rem_y blocks are widened, so the blocks stay within the
            // source; the same scheme in x takes 10 columns into 4 as steps 2, 2, 3, 2.
            for (int ry = 0, sy = 0, ycounter = 0; ry < ret_dim_y; ++ry, ycounter += rem_y) {
                final int ystep;
                if (ycounter >= ret_dim_y) {
                    ystep = yw + 1;
                    ycounter -= ret_dim_y;
                } else ystep = yw;

                for (int rx = 0, sx = 0, xcounter = 0; rx < ret_dim_x; ++rx, xcounter += rem_x) {
                    final int xstep;
                    if (xcounter >= ret_dim_x) {
                        xstep = xw + 1;
                        xcounter -= ret_dim_x;
                    } else xstep = xw;

                    // colors are weighted by their alpha
                    float asum, rsum, bsum, gsum;
                    asum = rsum = bsum = gsum = 0;
                    // norm folds the division by 255 and by the block area together, so asum ends
                    // as the block's mean alpha in 0..1.
                    final float norm = 1 / (float) (255 * (ystep * xstep));
                    for (int i = 0; i < ystep; ++i)
                        for (int j = 0; j < xstep; ++j) {
                            int value = spix[(sy + i) * src_dim_x + sx + j];
                            float alpha;

                            alpha = ((value >> 24) & 0xff);
                            if (alpha != 0) {
                                alpha *= norm;
                                asum += alpha;
                                rsum += (((value >> 16) & 0xff) * alpha);
                                gsum += (((value >> 8) & 0xff) * alpha);
                                bsum += ((value & 0xff) * alpha);
                            }
                        }

                    sx += xstep;
                    // Colours are alpha-weighted means. For example, a 2x2 block of two opaque
                    // pixels with red 200 and 100 plus two transparent ones gives asum 0.5, red
                    // 150 and alpha 127. Fully transparent blocks are skipped and stay 0 in the
                    // new image.
                    if (asum != 0) {
                        float iasum = 1 / asum;
                        int a = (int) (asum * 255);
                        int r = (int) (rsum * iasum);
                        int g = (int) (gsum * iasum);
                        int b = (int) (bsum * iasum);
                        rpix[rx + ry * ret_dim_x] = (a << 24) | (r << 16) | (g << 8) | (b);
                    }
                }
                sy += ystep;
            }
        } else { // no transparency
            for (int ry = 0, sy = 0, ycounter = 0; ry < ret_dim_y; ++ry, ycounter += rem_y) {
                final int ystep;
                if (ycounter >= ret_dim_y) {
                    ystep = yw + 1;
                    ycounter -= ret_dim_y;
                } else ystep = yw;

                for (int rx = 0, sx = 0, xcounter = 0; rx < ret_dim_x; ++rx, xcounter += rem_x) {
                    final int xstep;
                    if (xcounter >= ret_dim_x) {
                        xstep = xw + 1;
                        xcounter -= ret_dim_x;
                    } else xstep = xw;

                    float rsum, bsum, gsum;
                    rsum = bsum = gsum = 0;
                    // This branch takes the plain mean of the block; source alpha is ignored and
                    // the result is opaque.
                    final float norm = 1 / (float) (ystep * xstep);
                    for (int i = 0; i < ystep; ++i)
                        for (int j = 0; j < xstep; ++j) {
                            int value = spix[(sy + i) * src_dim_x + sx + j];
                            rsum += (float) ((value >> 16) & 0xff);
                            gsum += (float) ((value >> 8) & 0xff);
                            bsum += (float) (value & 0xff);

                        }
                    sx += xstep;
                    int r = (int) (rsum * norm);
                    int g = (int) (gsum * norm);
                    int b = (int) (bsum * norm);

                    rpix[rx + ry * ret_dim_x] = (255 << 24) | (r << 16) | (g << 8) | (b);

                }
                sy += ystep;
            }
        }

        return ret;
    }
}
