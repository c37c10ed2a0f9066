package main.seggen.dm.surface;

import java.util.LinkedList;

import main.ImageStack;
import main.Message;

import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * Storage for displayable surfaces
 */
public class SurfaceStorage extends YObservable implements YObserver {

	/**
	 * Message constant for when a surface is added
	 */
	public static final int M_ADD_SURFACE = Message.register_message("DMSurface added");
	
	/**
	 * Message constant for when a surface is deleted
	 */
	public static final int M_DEL_SURFACE = Message.register_message("DMSurface deleted");

	/**
	 * Message constant for when a surface is edited
	 */
	public static final int M_EDIT_SURFACE = Message.register_message("DMSurface edited");

	/**
	 * Message constant for when a surface is transformed
	 */
	public static final int M_TRANSFORMED_SURFACE = Message.register_message("DMSurface transformed");

	/**
	 * Message constant for when a surface is reset to original state
	 */
	public static final int M_RESET_SURFACE = Message.register_message("DMSurface resetted");
	
	
	/**
	 * The single instance is created on the first getInstance() call.
	 */
	private static SurfaceStorage _instance;
	
	private LinkedList<SurfaceAndMetadata> surfaces;
	
	/**
	 * Creates a new instance of {@link SurfaceStorage}
	 */
	private SurfaceStorage() {
		surfaces = new LinkedList<SurfaceAndMetadata>();
	}
	
	/**
	 * Gets the singleton instance of {@link SurfaceStorage}
	 * @return
	 */
	public static SurfaceStorage getInstance() {
		if(_instance == null) {
			_instance = new SurfaceStorage();
		}
		return _instance;
	}
	
	/**
	 * Adds a surface to the storage
	 * @param samd
	 */
	public void addSurface(SurfaceAndMetadata samd) {
		// The same object can be added more than once. Each add sends its own M_ADD_SURFACE.
		surfaces.add(samd);
		
		setChanged();
		notifyObservers(new Message(M_ADD_SURFACE,samd));
	}
	
	/**
	 * Removes a surface from the storage
	 * @param samd
	 */
	public void removeSurface(SurfaceAndMetadata samd) {
		
		// SurfaceAndMetadata does not override equals, so matching is by identity. Only the first
		// occurrence is removed, and nothing is sent if the object is not stored.
		if(surfaces.contains(samd)) {
			surfaces.remove(samd);
			
			setChanged();
			notifyObservers(new Message(M_DEL_SURFACE,samd));
		}
	}
	
	/**
	 * Tells the storage that a surface has been transformed
	 * @param samd
	 */
	public void transformedSurface(SurfaceAndMetadata samd) {
		// Notifications are sent only for surfaces held in this storage.
		if(surfaces.contains(samd)) {
			setChanged();
			notifyObservers(new Message(M_TRANSFORMED_SURFACE,samd));
		}
	}
	
	/**
	 * Tells the storage that a surface's name or type has been edited
	 * @param surface
	 */
	public void editedSurface(DMSurface surface) {
		setChanged();
		notifyObservers(new Message(M_EDIT_SURFACE,surface));
	}
	
	/**
	 * Get a {@link LinkedList} of all surfaces and metadata in the storage.
	 * @return A {@link LinkedList} of all {@link SurfaceAndMetadata} instances.
	 */
	public LinkedList<SurfaceAndMetadata> getSurfacesAndMetadata() {
		// This is the storage's own list. Changes made through it send no messages to observers.
		return surfaces;
	}
	
	@Override
	/**
	 * We are listening to clear messages.
	 */
	public void update(YObservable sender, Message m) {
		// Both clearing the image stack and starting a load empty the storage. Observers receive
		// no M_DEL_SURFACE for the removed surfaces.
		if(m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START) {
			// clear all surfaces in storage without notifying observers
			surfaces.clear();
		}
	}

	/**
	 * Tells the storage that a surface needs to be reset
	 * @param samd
	 */
	public void resetSurface(SurfaceAndMetadata samd) {
		// As with transforms, a reset is announced only for stored surfaces.
		if(surfaces.contains(samd)) {
			setChanged();
			notifyObservers(new Message(M_RESET_SURFACE,samd));
		}
		
	}	
}
