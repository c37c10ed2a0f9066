/*
 * Defines painting a source image into a target under a per-axis scale and shift, with a nested
 * implementation that delegates to Java2D.
 */
package main.view2d;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public interface ScaleStrategy {
    void paintScaled(final BufferedImage target, final BufferedImage source, final float scale_x, final float scale_y, final float shift_x, final float shift_y, final boolean useAlpha);

    static class Java2DScaleStrategy implements ScaleStrategy {
        public final Object _interpolation_function;

        public Java2DScaleStrategy(final Object interpolation) {
            // Rejects any value that is not an interpolation hint value with
            // IllegalArgumentException, so a bad value fails at construction rather than at paint
            // time.
            if (interpolation == null || !RenderingHints.KEY_INTERPOLATION.isCompatibleValue(interpolation)) {
                throw new IllegalArgumentException("Not a valid interpolation mode");
            }

            _interpolation_function = interpolation;
        }

        @Override
        public void paintScaled(BufferedImage target, BufferedImage source, float scale_x, float scale_y, float shift_x, float shift_y, boolean useAlpha) {
            Graphics2D g = target.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, _interpolation_function);
            // Translating before scaling places source pixel (u, v) at (shift_x + scale_x * u,
            // shift_y + scale_y * v). useAlpha plays no part in this implementation.
            g.translate(shift_x, shift_y);
            g.scale(scale_x, scale_y);
            g.drawImage(source, 0, 0, null);
            g.dispose();
        }
    }

}
