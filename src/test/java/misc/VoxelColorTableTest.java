/*
 * Checks that the table has the requested length, that GREY entries match a grey ramp recomputed
 * in the test for two windows, and that PSEUDO colours clamp outside the window.
 */
package misc;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class VoxelColorTableTest {

    private VoxelColorTable _vct;
    private static int DIM = 2048;

    @Before
    public void init() {
        _vct = new VoxelColorTable(DIM);
    }

    @Test
    public void testVoxelColorTabl() {
        Assert.assertEquals(DIM, _vct._colors.length);
    }

    @Test
    public void testInit_roi_func() {
        // 355 - 100 = 255, so each step is exactly one and value i maps to i - min; i = 200
        // expects 0x64646464.
        int min = 100;
        int max = 355;
        _vct.init_roi_func(min, max, VoxelColorTable.VoxelColorMode.GREY);
        for (int i = 0; i < DIM; i++) {
            final int color;
            if (i < min) {
                color = 0;
            } else if (i > max) {
                color = 0xFFFFFFFF;
            } else {
                final int val = i - min;

                color = (val << 24) | (val << 16) | (val << 8) | val;

            }
            Assert.assertEquals(color, _vct._colors[i]);
        }

        min = 81;
        max = 253;
        _vct.init_roi_func(min, max, VoxelColorTable.VoxelColorMode.GREY);
        // A window of 172 values makes the steps fractional, so the expected value is truncated to
        // int.
        final double factor = 255.0 / (max - min);
        for (int i = 0; i < DIM; i++) {
            final int color;
            if (i < min) {
                color = 0;
            } else if (i > max) {
                color = 0xFFFFFFFF;
            } else {
                final int val = (int) ((i - min) * factor);
                color = (val << 24) | (val << 16) | (val << 8) | val;
            }
            Assert.assertEquals(color, _vct._colors[i]);
        }
    }

    @Test
    public void pseudo_colours_outside_the_window_take_the_end_colours() {
        // Index 0 clamps to pos 0 like index 100, and 300 clamps to max - min like 200, so their
        // colours match.
        _vct.init_roi_func(100, 200, VoxelColorTable.VoxelColorMode.PSEUDO);
        // The 2D view drops alpha, so below min the colour is that of min, above max that of max.
        Assert.assertEquals(_vct._colors[100] & 0xFFFFFF, _vct._colors[0] & 0xFFFFFF);
        Assert.assertEquals(_vct._colors[200] & 0xFFFFFF, _vct._colors[300] & 0xFFFFFF);
    }
}
