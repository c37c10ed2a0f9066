package misc.messages;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public interface WaitItem {
	int PENDING = 0;
	int RUNNING = 1;
	int DONE = 2;

	/**
	* Waits for the associated message to be processed by the recipient.
	* This method will not return before processing of the associated message is done.
	*
	* Iff you use urge=true and the recipient is a listener which wants the AWT-thread you must
	* be in the correct Thread (ie you must be the AWT-Thread); otherwise the urge is ignored.
	*
	* To ensure processing *in* the AWT-thread, don't call waitFor when not being in the AWT-thread.
	*
	* @param urge  Should the message be delivered forthwith?
	*/
	void waitFor(boolean urge);

	/**
	 * An empty MultiWait, so waitFor returns at once. Synchronous notification returns it.
	 */
	WaitItem DONT_WAIT = new MultiWait(Collections.unmodifiableSet(new HashSet<WaitItem>(0)));

	class MultiWait implements WaitItem {
		final Collection<WaitItem> items;
		
		public MultiWait(Collection<WaitItem> items) { this.items = items; }
		
		@Override
		public void waitFor(boolean urge) { waitFor(items, urge); }

		/**
		 * Waits for each item in turn. An exception from one item leaves the later ones unwaited.
		 */
		public static void waitFor(Collection<WaitItem> items, boolean urge) {
			for (WaitItem i : items)
				i.waitFor(urge);
		}
	}
}
