package main.view2d;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * One interaction mode of the 2D view. Viewport2d.setInteractionListener calls didEnd on the old
 * mode and willBegin on the new one, and attaches the new one to the image only for the input kinds
 * its needs* methods ask for. Every event handler does nothing unless a mode overrides it.
 */
public abstract class InteractionListener implements MouseListener, MouseMotionListener, KeyListener
{
	public void willBegin()
	{
	}

	public void didEnd()
	{
	}

	public boolean needsMouse()
	{
		return false;
	}

	public boolean needsMouseMotion()
	{
		return false;
	}

	public boolean needsKeyboard()
	{
		return false;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}
}
