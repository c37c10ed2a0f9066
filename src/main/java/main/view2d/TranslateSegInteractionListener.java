/*
 * Moves the temporary selection segment by whole voxels as the left button drags across a 2D
 * viewport. A press records the voxel under the pointer. Each drag works out the new voxel and,
 * when more than 10 ms have passed since the last move, translates the segment by the difference
 * and makes the new voxel the reference. Drags inside that interval leave the reference as it is,
 * so their motion is folded into the next applied delta.
 */
package main.view2d;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import main.MasterControl;
import main.Segment;
import main.tools.ToolSegGen;

import misc.Voxel;

public class TranslateSegInteractionListener extends InteractionListener {
	
	private Viewport2d _v2d;
    private int        _last_x, _last_y, _last_z;
	private long _last_time = 0;
	
	public TranslateSegInteractionListener(Viewport2d v2d) {
		_v2d = v2d;
	}

	public void mousePressed(MouseEvent me) {
		int modifiers = me.getModifiersEx();
		if((modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
			Voxel v = new Voxel();
			_v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v);
			_last_x = v._x;
			_last_y = v._y;
			_last_z = v._z;
		}
		_v2d.update_magnifier_position();
	}
	
	@Override
	public void mouseDragged(MouseEvent me) {
		int modifiers = me.getModifiersEx();
		if((modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
			Voxel v = new Voxel();
			_v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v);
			if(System.currentTimeMillis() - _last_time > 10) {
				_last_time = System.currentTimeMillis();
				Segment seg = MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME);
				// For example, a reference of (10,20,5) and a pointer at (13,20,5) give
				// translate(3,0,0).
				seg.translate(v._x-_last_x, v._y-_last_y, v._z-_last_z);
				_last_x = v._x;
				_last_y = v._y;
				_last_z = v._z;
			}
		}
		_v2d.update_magnifier_position();
		_v2d.repaint();
	}
	
	@Override
	public void willBegin() {
		_v2d.updateCursor(this, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), null,0,0);
	}
	
	@Override
	public void didEnd() {
		_v2d.updateCursor(this, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), null,0,0);
	}

	@Override
	public boolean needsMouse()       {return true;}
	@Override
	public boolean needsMouseMotion() {return true;}
}
