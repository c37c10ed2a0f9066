package misc.messages;

import java.io.PrintStream;

import javax.swing.SwingUtilities;

import main.Message;

public class MessageManager {

	/**
	* An entry in the message queue.
	*/
	static class MsgInfo implements WaitItem {
		/**
		 * Moves PENDING → RUNNING → DONE. The switch to RUNNING happens under this MsgInfo's own
		 * lock, so the recipient runs only once.
		 */
		volatile int status = PENDING;
		// constant
		Object recComment;
		// constant
		Object msgComment;
		// constant
		YObservable sender;
		// constant
		Message message;
		// constant
		YObserver recipient;
		// constant
		MsgInfo stackPrev;
		/**
		 * Both links are null while not enqueued; isEnqueued tests queueNext alone.
		 */
		MsgInfo queueNext;
		MsgInfo queuePrev;
		
		public MsgInfo(YObservable sender, Message message, YObserver recipient,
				Object recComment, Object msgComment, MsgInfo stackPrev) {
			this.sender = sender;
			this.message = message;
			this.recipient = recipient;
			this.recComment = recComment;
			this.stackPrev = stackPrev;
			this.msgComment = msgComment;
			this.queuePrev = this.queueNext = null;
		}
		
		/**
		 * Sentinel constructor: an empty circular list points at itself.
		 */
		MsgInfo() {
			queuePrev = queueNext = this;
		}
		
		@Override
		public void waitFor(boolean urge) {
			boolean needEnqueue;
			synchronized (queue) {
				needEnqueue = !urge && status == PENDING && !isEnqueued();
			}
			if (needEnqueue) {
				synchronized (queue) {
					enqueue();
				}
				MessageManager.scheduleWorker();
			}

			// An urged delivery from outside the EDT falls back to a plain wait, so the worker
			// delivers it on the EDT.
			if (recipient instanceof YObserverWantsAWTThread) {
			  if (urge)
				if (!SwingUtilities.isEventDispatchThread()) {
					urge = false;
					System.err.println("Warning: Urgent delivery of message "
									   + "conflicts with EDT-wish of recipient!");
				}
			}

			// On the EDT the worker cannot run while this thread waits, so the message runs here.
			if (!urge && SwingUtilities.isEventDispatchThread())
				urge = true;

			synchronized (this) {
				// Without urge, this waits until the worker has finished. With urge, it waits only
				// while another thread is running the message.
				while (!urge && status == PENDING || status == RUNNING) {
					synchronized (queue) {
						// könnte sein, daß Handler dequeued werden.
						// zB bei IndexingTasks, die abgebrochen werden
						if (!isEnqueued()) {
							enqueue();
						}
					}
					try {
						synchronized (this) { wait(); }
						assert status == DONE;
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (status == DONE) return;
				status = RUNNING;
			}
			assert urge;
			// The stack is restored in finally, so nested deliveries keep the caller's chain for
			// printStackTrace.
			MsgInfo backup = stack.get();
			try {
				stack.set(this);
				recipient.update(sender, message);
			}
			catch(RuntimeException t) {
				throw t;
			}
			catch(Error e) {
				throw e;
			}
			finally {
				stack.set(backup);
				synchronized (this) {
					status = DONE;
					this.notifyAll();
				}
				// An urged delivery may still sit in the queue. Removing it spares the worker a
				// pass over a message that is already DONE.
				synchronized(queue) {
					if (isEnqueued()) dequeue();
				}
			}
		}

		/**
		 * Unlike waitFor, exceptions from the recipient are printed and not rethrown.
		 */
		void simplyDeliver() {
			MsgInfo backup = stack.get();
			try {
				stack.set(this);
				status = RUNNING;
				recipient.update(sender, message);
			}
			catch(RuntimeException t) {
				t.printStackTrace();
			}
			catch(Error e) {
				e.printStackTrace();
			}
			finally {
				stack.set(backup);
				status = DONE;
			}
		}
	  
		/**
		* Check whether this message information is enqueued.
		* Pre: Lock on queue is hold.
		*/
		boolean isEnqueued() {
			assert Thread.holdsLock(queue);
			if (queueNext != null) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		* Check whether this is a queue head, i.e. the start/end of the queue.
		*/
		boolean isQueueHead() {
			if (this == queue) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		* Dequeue this information from the message queue.
		* Pre: Lock on queue is hold. Does nothing if the information is not enqueued.
		*/
		public void dequeue() {
			assert Thread.holdsLock(queue);
			if (!isEnqueued()) return;
			queueNext.queuePrev = queuePrev;
			queuePrev.queueNext = queueNext;
			queuePrev = queueNext = null;
		}
		
		/**
		* Enqueue this information at the end of the message queue.
		* Pre: Lock on queue is hold. Does nothing if the information is already enqueued.
		*/
		public void enqueue() {
			assert Thread.holdsLock(queue);
			
			if (isEnqueued())
				return;
			
			queueNext = queue;
			queuePrev = queue.queuePrev;
			queueNext.queuePrev = queuePrev.queueNext = this;
		}
		
		/**
		* Print the message stack.
		*/
		public void printStackTrace(PrintStream to) {
			to.println("  From: "+sender);
			to.println("  To: "+recipient);
			to.println("  Connection comment: "+recComment);
			to.println("  Message comment: "+msgComment);
			to.println("  Message: "+message);
			if (stackPrev != null)
				{ to.println("Caused by: "); stackPrev.printStackTrace(to); }
		}
	}
	
	static Runnable worker = new Runnable() {
		
		@Override
		public void run() {
			// Here this is worker, the lock that scheduleWorker uses. Clearing the flag before
			// draining means a message enqueued during this run schedules a further run.
			synchronized (this) {
				workerScheduled = false;
			}
			while (true) {
				MsgInfo i;
				synchronized (queue) {
					// Drains in FIFO order until only the sentinel remains. Each message is
					// dequeued under the lock, then delivered outside it.
					i = queue.queueNext;
					if (i == queue) return;
					i.dequeue();
				}
				i.waitFor(true);
			}
		}
	};
	static boolean workerScheduled;
	
	/**
	* This is the queue of pending messages.
	* @invariant  let Q = [ el0, el1, ..., eln ] is a linked list of MsgInfo elements then
	*       for all (exists i >= 0) ( eli.queueNext == el(i + 1) && eli.queuePrev == el(i - 1) )
	* @invariant  queue.isQueueHead()
	*/
	static final MsgInfo queue = new MsgInfo();

	/**
	* This is the currently executing message information's stack.
	* Used to provide nested message information's and only nested messages.
	* This stack is per thread (thread local).
	*/
	static final ThreadLocal<MsgInfo> stack = new ThreadLocal<MsgInfo>();
	
	/**
	* Schedule a message to a recipient.
	* @return a WaitItem object which can be used to wait for processing to finish.
	*
	* @param sender Who is the sender of the message?
	* @param message What message is to be sent?
	* @param recipient Who should receive the message?
	* @param recComment Why does him the sender call?
	* @param msgComment What does the sender want him to know?
	* */
	public static WaitItem schedule(YObservable sender, Message message, YObserver recipient,
									Object recComment, Object msgComment) {
		return schedule(new MsgInfo(sender, message, recipient, recComment, msgComment,
									stack.get()));
	}

	/**
	* Processes the message within the Swing thread, no matter if urgent.
	* This can be used to implement updates of GUI objects. Iff this is called from the Swing
	* thread, the process will be done instantly. Otherwise it will be queued and processed
	* by the Swing thread.
	* This method will not return until processing finished in either case.
	*/
	public static void processInSwing(YObservable sender, Message message, YObserver recipient,
									  Object recComment, Object msgComment) {
		// On the EDT the message runs at once. Otherwise it is queued, and this call blocks until
		// the EDT has processed it.
		if (SwingUtilities.isEventDispatchThread())
			deliver(sender, message, recipient, recComment, msgComment);
		else
			schedule(new MsgInfo(sender, message, recipient, recComment, msgComment, stack.get()))
				.waitFor(false);
	}

	/**
	* Deliver a message to a recipient.
	*
	* @param sender Who is the sender of the message?
	* @param message What message is to be sent?
	* @param recipient Who should receive the message?
	* @param recComment Why does him the sender call?
	* @param msgComment What does the sender want him to know?
	*/
	public static void deliver(YObservable sender, Message message, YObserver recipient,
							   Object recComment, Object msgComment) {
		if (recipient instanceof YObserverWantsAWTThread)
			if (!SwingUtilities.isEventDispatchThread()) {
				processInSwing(sender, message, recipient, recComment, msgComment);
				return;
			}
		new MsgInfo(sender, message, recipient, recComment, msgComment, stack.get())
			.simplyDeliver();
	}

	
	/**
	* Print the message stack of the current thread.
	*/
	public static void printStackTrace(PrintStream to) {
		MsgInfo top = stack.get();
		if (top == null)
			to.println("no message stack available.");
		else
			top.printStackTrace(to);
	}
	
	/**
	* Print the message stack of the current thread.
	*/
	public static void printStackTrace() {
		printStackTrace(System.err);
	}
	
	
	static WaitItem schedule(MsgInfo msgInfo) {
		synchronized (queue) {
			msgInfo.enqueue();
		}
		scheduleWorker();
		return msgInfo;
	}
	
	private static void scheduleWorker() {
		// Keeps at most one pending invokeLater of the worker.
		synchronized (worker) {
			if (!workerScheduled) {
				workerScheduled = true;
				SwingUtilities.invokeLater(worker);
			}
		}
	}
	
}
