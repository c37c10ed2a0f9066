package main;

import javax.swing.JPanel;

import misc.messages.YObserverWantsAWTThread;

/**
 * A view on the ImageStack. The stack's messages also come from loader threads, so they are
 * delivered on the event thread.
 */
public abstract class Viewport extends JPanel implements YObserverWantsAWTThread
{
	/** Preferred size of a view; the minimum is a quarter of it. */
	public static final int DEF_WIDTH = 480;
	public static final int DEF_HEIGHT = 440;
}
