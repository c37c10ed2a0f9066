/*
 * Interaction mode on a 2D viewport for positioning a segment. A left-button drag translates the
 * Segment by the voxel difference between successive pointer positions. Keys W/S/A/D, R/F and Q/E
 * forward to the PlacementController as translate, resize and rotate calls, and Shift selects the
 * overloads that take an explicit second argument of 1 or 1.0. mousePressed records the anchor
 * voxel from which mouseDragged measures its first delta, so a drag depends on the preceding
 * press. The crosshair cursor is set both when the mode begins and when it ends.
 */
package main.seggen.dm.surface.placement;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import main.Segment;
import main.view2d.InteractionListener;
import main.view2d.Viewport2d;

import misc.Voxel;

public class PlacementInteractionListener extends InteractionListener
{
	/**********************************************************************************************
	 * MEMBERS
	 *********************************************************************************************/
	private Viewport2d v2d;
	/**
	 * These hold the voxel under the pointer at the last press or applied drag step, which is the
	 * origin of the next translation delta.
	 */
	private int _last_x, _last_y, _last_z;
	/**
	 * This is the time of the last applied drag step and is used to throttle translations.
	 * Starting at 0 lets the first drag step through.
	 */
	private long _last_time = 0;
	private Segment seg;
	private PlacementController pc;

	/**********************************************************************************************
	 * CONSTRUCTION / INITIALIZATION
	 *********************************************************************************************/
	public PlacementInteractionListener( Viewport2d v2d, Segment seg, PlacementController pc )
	{
		this.v2d = v2d;
		this.seg = seg;
		this.pc = pc;
	}

	/**********************************************************************************************
	 * PUBLIC METHODS
	 *********************************************************************************************/
	/**********************************************************************************************
	 * LISTENER
	 *********************************************************************************************/
	@Override
	public void mousePressed( MouseEvent me )
	{
		int modifiers = me.getModifiersEx();
		if( ( modifiers & MouseEvent.BUTTON1_DOWN_MASK ) != 0 )
		{
			Voxel v = new Voxel();
			v2d.convert_panel_pos_to_voxel( me.getX(), me.getY(), v );
			_last_x = v._x;
			_last_y = v._y;
			_last_z = v._z;
		}
		// The magnifier is updated on every press, whatever button is used.
		v2d.update_magnifier_position();
	}

	@Override
	public void mouseDragged( MouseEvent me )
	{
		int modifiers = me.getModifiersEx();
		if( ( modifiers & MouseEvent.BUTTON1_DOWN_MASK ) != 0 )
		{
			Voxel v = new Voxel();
			v2d.convert_panel_pos_to_voxel( me.getX(), me.getY(), v );

			// Drag events within 10 ms of the last applied step are skipped without updating the
			// anchor, so their motion is folded into the next applied step. For example, with the
			// anchor at x=5, an event at x=6 after 4 ms is skipped and one at x=8 after 12 ms
			// translates by 3.
			if( System.currentTimeMillis() - _last_time > 10 )
			{
				_last_time = System.currentTimeMillis();
				// The delta is in whole voxels and goes straight to the segment, bypassing the
				// PlacementController.
				seg.translate( v._x - _last_x, v._y - _last_y, v._z - _last_z );

				_last_x = v._x;
				_last_y = v._y;
				_last_z = v._z;
			}
		}
		v2d.update_magnifier_position();
		v2d.repaint();
	}

	@Override
	public void willBegin()
	{
		v2d.updateCursor( this, Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR ), null, 0, 0 );
	}

	@Override
	public void didEnd()
	{
		v2d.updateCursor( this, Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR ), null, 0, 0 );
	}

	@Override
	public boolean needsKeyboard()
	{
		// Returning true from this and the next two methods declares that this mode wants
		// keyboard, mouse-button and mouse-motion events.
		return true;
	}

	@Override
	public boolean needsMouse()
	{
		return true;
	}

	@Override
	public boolean needsMouseMotion()
	{
		return true;
	}

	@Override
	public void keyPressed( KeyEvent e )
	{
		// Keys not listed here are ignored.
		switch( e.getKeyCode() )
		{
			/* Pos */
			case KeyEvent.VK_W:
				if( e.isShiftDown() )
					pc.translate( PlacementController.Direction.UP, 1 );
				else
					pc.translate( PlacementController.Direction.UP );
				break;
			case KeyEvent.VK_S:
				if( e.isShiftDown() )
					pc.translate( PlacementController.Direction.DOWN, 1 );
				else
					pc.translate( PlacementController.Direction.DOWN );
				break;
			case KeyEvent.VK_A:
				if( e.isShiftDown() )
					pc.translate( PlacementController.Direction.LEFT, 1 );
				else
					pc.translate( PlacementController.Direction.LEFT );
				break;
			case KeyEvent.VK_D:
				if( e.isShiftDown() )
					pc.translate( PlacementController.Direction.RIGHT, 1 );
				else
					pc.translate( PlacementController.Direction.RIGHT );
				break;
			/* Size */
			case KeyEvent.VK_R:
				// R and F differ only in the first argument passed to resize, 1 versus 0. Q and E
				// pass 0 and 1 to rotate in the same way.
				if( e.isShiftDown() )
					pc.resize( 1, 1.0 );
				else
					pc.resize( 1 );
				break;
			case KeyEvent.VK_F:
				if( e.isShiftDown() )
					pc.resize( 0, 1.0 );
				else
					pc.resize( 0 );
				break;
			/* Rotation */
			case KeyEvent.VK_Q:
				if( e.isShiftDown() )
					pc.rotate( 0, 1.0 );
				else
					pc.rotate( 0 );
				break;
			case KeyEvent.VK_E:
				if( e.isShiftDown() )
					pc.rotate( 1, 1.0 );
				else
					pc.rotate( 1 );
				break;
		}
	}
}
