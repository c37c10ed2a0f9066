/*
 * Lets the user place region-grow seeds on the 2D view. A left-button press turns the panel
 * position into a voxel: with Shift held it adds or removes that seed, otherwise it replaces the
 * seed. Releasing Space starts or stops region growing. A crosshair cursor is set both when the
 * interaction begins and when it ends.
 */
package main.view2d;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import main.ImageStack;
import main.MasterControl;
import main.seggen.SegGenRegionGrow;

import misc.Voxel;

public class SeedInteractionListener extends InteractionListener {
    private Viewport2d _v2d;

    public SeedInteractionListener(Viewport2d v2d) {
        _v2d = v2d;
    }

    @Override
    public void mousePressed(MouseEvent me) {

        int modifiers = me.getModifiersEx();
        // Uses the extended modifier mask, so the press counts whenever button 1 is down, even if
        // another button caused the event.
        if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0) {
            Voxel v = new Voxel();
            _v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v);
            ImageStack is = MasterControl.get_is();
            // The seed is a fresh Voxel built from v's coordinates rather than v itself.
            final Voxel seed = new Voxel(v._x, v._y, v._z);
            if (me.isShiftDown()) {
                is.add_or_remove_seed(seed);
            } else {
                is.set_seed(seed);
            }
        }
    }

    @Override
    public void willBegin() {
        _v2d.updateCursor(this, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), null, 0, 0);
    }

    @Override
    public void didEnd() {
        _v2d.updateCursor(this, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), null, 0, 0);
    }

    @Override
    public boolean needsMouse() {
        return true;
    }

    @Override
    public boolean needsKeyboard() {
        return true;
    }

    @Override
    public void keyReleased(KeyEvent ke) {
        if (ke.getKeyCode() == KeyEvent.VK_SPACE) {
            SegGenRegionGrow.start_stop();
        }
    }
}
