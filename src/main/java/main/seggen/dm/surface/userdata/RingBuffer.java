package main.seggen.dm.surface.userdata;

/**
 * Ring buffer for limiting size of history.
 * 
 * Allocates its storage once in the beginning; when full, the oldest entry is overwritten.
 */
public class RingBuffer<E> {

	private E items[];

	private int N = 0;
	private int first = 0;
	private int last = 0;

	/**
	 * Creates a new buffer with the given capacity.
	 */
	public RingBuffer(int capacity) {
		items = (E[]) new Object[capacity];
	}

	public boolean isEmpty() {
		if (N == 0)
			return true;
		return false;
	}

	public int size() {
		return N;
	}

	public void enqueue(E item) {
		items[last] = item;
		// last always points at the next slot to write. Once N would exceed the capacity, first
		// moves on to the oldest remaining entry. With capacity 3, after 4 enqueues first = 1 and
		// last = 1.
		last = (last + 1) % items.length;
		N++;
		if (N > items.length) {
			N = items.length;
			first = (first + 1) % items.length;
		}
	}

	/**
	 * Front of Queue
	 */
	public E getFirst() {
		if (items.length == 0)
			return null;
		return items[first];
	}

	/**
	 * Back of Queue
	 */
	public E getLast() {
		if (items.length == 0)
			return null;
		// The newest entry sits one slot before last and wraps to the end of the array when last
		// is 0.
		int lastIdx = last - 1;
		while (lastIdx < 0) {
			lastIdx += items.length;
		}
		lastIdx %= items.length;
		return items[lastIdx];
	}

}
