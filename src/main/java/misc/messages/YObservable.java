package misc.messages;

import java.util.ArrayList;
import java.util.Iterator;

import main.Message;

/**
* This class represents every object whose state can be observed by other objects.
* These objects are notified when the state of an observable object changed.
* 
 */
public class YObservable {
	public static final Object ANY_COMMENT = new Object();

	/**
	 * One entry per observer. Repeated adds with other comments gather here, so the observer still
	 * gets one delivery per notification.
	 */
	private static class Entry {
		YObserver obs;
		ArrayList<Object> comments = new ArrayList<Object>(1); // in most cases only one

		Entry(YObserver obs, Object comment) {
			this.obs = obs;
			comments.add(comment);
		}
		
		/**
		* @note The returned comment may be invalidated by adding or deleting comments for the contained observer.
		*/
		public Object getComment() {
			// A single comment is returned as itself; several are returned as the live list.
			return comments.size() == 1 ? comments.get(0) : comments;
		}
	}
	
	private final ArrayList<Entry> observers = new ArrayList<Entry>();

	private boolean changed;
	
	// Adds an observer to the set of observers.
	/**
	* @deprecated for a comment has to be passed.
	*/
	@Deprecated
	public void addObserver(final YObserver o) {
		addObserver(o, null);
	}

	// @CoEffect|ensures \old(countObservers()) == countObservers() || \result == true
	public boolean addObserver(final YObserver o, Object comment) {
		synchronized (observers) {
			for (Entry e : observers)
				if (e.obs.equals(o)) {
					System.err.println("Warning: Observer is added a second time! ");
					System.err.println("  Observer: " + o);
					System.err.println("  Comment:  " + comment);
					// Same observer with the same comment: nothing is added, and the result is
					// false.
					if (e.comments.contains(comment)) return false;
					e.comments.add(comment);
					return true;
				}
			observers.add(new Entry(o, comment));
		}
		return true;
	}
	
	// Deletes an observer from the set of observers of this object. 
	public void deleteObserver(final YObserver o) { deleteObserver(o, ANY_COMMENT); }

	// Deletes an observer from the set of observers of this object. 
	public boolean deleteObserver(final YObserver o, final Object comment) {
		synchronized (observers) {
			Iterator<Entry> i = observers.iterator();
			while (i.hasNext()) {
				Entry e = i.next();
				if (e.obs.equals(o)) {
					boolean found = e.comments.remove(comment);
					// ANY_COMMENT removes the entry with all its comments. Otherwise the entry
					// goes once its last comment is removed.
					if (comment == ANY_COMMENT || e.comments.isEmpty()) {
						i.remove();
						return true;
					}
					return found;
				}
			}
			return false;
		}
	}


	/* ***********************************************************
	* Notification
	**************************************************************/
	
	public void notifyObservers() { notifyObservers(null); }

	public void notifyObservers(Message arg) { notifyObservers(arg, false); }

	public WaitItem notifyObserversAsync() { return notifyObserversAsync(null); }

	public WaitItem notifyObserversAsync(Message arg) { return notifyObservers(arg, true); }

	public WaitItem notifyObservers(Message arg, boolean async) {
		return notifyObservers(arg, "no comment", async);
	}

	public WaitItem notifyObservers(Message arg, String comment, boolean async) {
	    if (async) {
	    	return notifyObserversAsync(arg, comment);
	    } else {
	    	notifyObservers(arg, comment);
	    	return WaitItem.DONT_WAIT;
	    }
	}


	public void notifyObservers(Message arg, String comment) {
		Entry[] calls;
		synchronized(observers) {
			// The flag is cleared before delivery, so one setChanged yields one notification.
			// Without a pending change, nothing is sent.
			if (!changed) return;
			changed = false;
			// Delivering from a copy, outside the lock, lets observers add or remove observers
			// during update.
			calls = observers.toArray(new Entry[observers.size()]);
		}
		for(Entry e : calls) { // there is no contention on the entry's fields
			MessageManager.deliver(this, arg, e.obs, e.getComment(), comment);
		}
	}

	public WaitItem notifyObserversAsync(Message arg, String comment) {
		if (!changed) return WaitItem.DONT_WAIT;
		ArrayList<WaitItem> wait = new ArrayList<WaitItem>(observers.size());
		synchronized(observers) {
			changed = false;
			for (Entry e : observers) {
				// Scheduling only enqueues, so holding the lock here does not run any recipient
				// under it.
				WaitItem w = MessageManager.schedule(this, arg, e.obs, e.getComment(), comment);
				wait.add(w);
			}
		}
		return new WaitItem.MultiWait(wait);
	}

	
	/* ***********************************************************
	* Observation state
	**************************************************************/

	// @CoEffect|ensures hasChanged() == true
	protected void setChanged() { changed = true; }

	// @CoEffect|ensures hasChanged() == false
	protected void clearChanged() { changed = false; }
	
	/**
	* Tells whether changes were made and are pending.
	* To process pending notifications invoke notifyObservers().
	*/
	public boolean hasChanged() {
		return changed;
	}

	public int countObservers() { return observers.size(); }
}
