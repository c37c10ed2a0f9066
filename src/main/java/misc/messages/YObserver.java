package misc.messages;

import main.Message;

/**
* This interface defines the update method through which messages are passed between two objects.
*/
public interface YObserver {
	/**
	* This method is called whenever the observed object is changed. An application calls an
	* #Observable's notifyObservers method to have all the object's observers notified of the
	* change.
	*
	* @param o  the sender of the message
	* @param arg  message specific information
	*/
	public void update(YObservable o, Message arg);
}
