package misc.messages;

/**
* Marks an YObserver that "wants" to be processed by the AWT thread.
*/
public interface YObserverWantsAWTThread extends YObserver { }
