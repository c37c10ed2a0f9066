/*
 * Builds a lookup table that maps each integer value, used as an index, to a packed 32-bit colour
 * with alpha, red, green and blue from high byte to low. init_roi_func fills each entry from a
 * min/max window: GREY gives a linear grey ramp and PSEUDO a sine-based colour ramp with a linear
 * alpha. Both clamp indices outside the window to the end values.
 */
package misc;

public final class VoxelColorTable {

    private static double PI_2 = Math.PI / 2.0;
    /**
     * 2π minus π/4, that is 7π/4: the angle the pseudo ramp sweeps from min to max.
     */
    private static double SPEC = (2.0 * Math.PI) - PI_2 / 2.0;
    public int[] _colors; // todo maybe provide better mapping of ints to ubyte4?

    public enum VoxelColorMode {

        GREY,
        PSEUDO,
        CUSTOM;
    }

    public VoxelColorTable(final int dim) {
        _colors = new int[dim];
    }

    public final void init_roi_func(final int min, final int max, final VoxelColorMode color_mode) {
        if (color_mode == VoxelColorMode.GREY) {
            for (int i = 0; i < _colors.length; i++) {
                _colors[i] = create_grey_color(i, min, max);
            }
        } else if (color_mode == VoxelColorMode.PSEUDO) {
            for (int i = 0; i < _colors.length; i++) {
                _colors[i] = create_pseudo_color(i, min, max);
            }
        }
        // other modes leave the table unchanged
    }

    private final int create_pseudo_color(int pos, final int min, final int max) {

        final int alpha;
        if (pos < min) {
            alpha = 0;
        } else if (pos >= max) {
            alpha = 255;
        } else {
            // Subtraction binds tighter than the shift: min 100, max 200, pos 150 gives (50 << 8)
            // / 100 = 128.
            alpha = (pos - min << 8) / (max - min);
        }

        // Clamps pos to 0..max - min so values outside the window reuse the end colours.
        if (pos < min) {
            pos = 0;
        } else if (pos > max) {
            pos = max - min;
        } else {
            pos -= min;
        }

        // Channels share the angle 7π/4 * pos / (max - min), red shifted by π and green by π/2; at
        // pos 0 this gives red 127, green 0, blue 127.
        double red = Math.sin(SPEC / (max - min) * pos - Math.PI);
        red = (red + 1.0) / 2.0;
        if (red >= 0.0) {
            red = (int) (255.0 * red);
        } else {
            red = 0.0;
        }

        double green = Math.sin(SPEC / (max - min) * pos - PI_2);
        green = (green + 1.0) / 2.0;
        if (green >= 0.0) {
            green = (int) (255.0 * green);
        } else {
            green = 0.0;
        }

        double blue = Math.sin(SPEC / (max - min) * pos);
        blue = (blue + 1.0) / 2.0;
        if (blue >= 0.0) {
            blue = (int) (255.0 * blue);
        } else {
            blue = 0.0;
        }

        final int r = (int) Math.round(red);
        final int g = (int) Math.round(green);
        final int b = (int) Math.round(blue);

        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    private final int create_grey_color(final int pos, final int min, final int max) {
        final int grey;
        if (pos < min) {
            grey = 0;
        } else if (pos >= max) {
            grey = 255;
        } else {
            grey = (int) (255.0 * (pos - min) / (max - min));
        }

        // grey value is used for all four channels, alpha included
        return (grey << 24) | (grey << 16) | (grey << 8) | grey;
    }
}
