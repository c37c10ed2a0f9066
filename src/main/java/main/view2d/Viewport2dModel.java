/*
 * Holds a 2D viewport's view mode, one active image index for each view mode, and the active
 * interaction listener, and tells observers with a typed Message when any of them changes. The
 * mode and image setters notify only when the value really changes; setting the listener always
 * notifies and sends the listener along in the message.
 */
package main.view2d;

import main.Message;

import misc.messages.YObservable;

public class Viewport2dModel extends YObservable {
	public static final int M_NEW_ACTIVE_IMAGE = Message.register_message("Viewport2dModel NewActiveImage");
	public static final int M_NEW_VIEW_MODE    = Message.register_message("Viewport2dModel NewViewMode");
	public static final int M_V2D_INTERACTIONLISTENER_CHANGED    = Message.register_message("Viewport2d InteractionListener changed");
	
	/**
	 * Indexed directly by view mode, so each mode value must be 0, 1 or 2.
	 */
	private final int[] _active = new int[3];
	private int _view_mode;
	
	private InteractionListener active_listener;
	public InteractionListener default_listener;
	public InteractionListener previous_listener;
	
	public void set_view_mode(int mode) {
		if(_view_mode != mode) {
			_view_mode = mode;
			setChanged();
			notifyObservers(new Message(M_NEW_VIEW_MODE, null));
		}
	}

	public int get_view_mode() {
		return _view_mode;
	}
	
	/**
	 * Writes the slot of the current view mode; the two-argument form can set the slot of another
	 * mode.
	 */
	public void set_active_image(int image) {
		if(_active[_view_mode] != image) {
			_active[_view_mode] = image;
			setChanged();
			notifyObservers(new Message(M_NEW_ACTIVE_IMAGE, null));
		}
	}
	
	public void set_active_image(int mode, int image) {
		if(_active[mode] != image) {
			_active[mode] = image;
			setChanged();
			notifyObservers(new Message(M_NEW_ACTIVE_IMAGE, null));
		}
	}
	
	public int get_active_image() {
		return _active[_view_mode];
	}
	
	public int get_active_image(int view_mode) {
		return _active[view_mode];
	}
	
	public void setActiveInteractionListener(InteractionListener listener) {
		active_listener = listener;
		setChanged();
		notifyObservers(new Message(M_V2D_INTERACTIONLISTENER_CHANGED, active_listener));
	}
	
	public InteractionListener getActiveInteractionListener() {
		return active_listener;
	}

	
}
