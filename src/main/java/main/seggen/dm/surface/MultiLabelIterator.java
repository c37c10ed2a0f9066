package main.seggen.dm.surface;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Implements an {@link Iterator} interface (<E>) which loops over multiple
 * {@link Label}'s.
 * 
 * This iterator automatically loops over multiple {@link Label}s without the need
 * to see each label separately.
 * 
 * @param <E>
 */
public class MultiLabelIterator<E> implements Iterator<E> {

	/**
	 * Individual {@link Iterator}s of the current {@link Label}s.
	 */
	private LinkedList<Iterator<E>> iterators;
	
	/**
	 * Current index of the respective {@link Label} iterator.
	 */
	private int index;
	
	/**
	 * Creates a new instance of {@link MultiLabelIterator} from the given {@link List} of
	 * {@link Label}s
	 * @param labels
	 */
	public MultiLabelIterator(List<Label<E>> labels) {
		// init data structures
		iterators = new LinkedList<Iterator<E>>();
		// loads label iterators
		for(Label<E> label : labels) {
			// Each label's iterator is taken at construction. Changing a label's elements
			// afterwards can make that iterator fail.
			iterators.add(label.get_elements());
		}
		
		// init label iterator index
		index = 0;
	}
	
	@Override
	public boolean hasNext() {
		// hasNext moves index past exhausted iterators. next() relies on this and calls it
		// before reading an element.
		if(index>= iterators.size())
			return false;
		// skip exhausted label iterators
		Iterator<E> iter = iterators.get(index);
		// Empty labels are skipped here, including several in a row.
		while(iter.hasNext() == false) {
			index++;
			if(index >= iterators.size())
				return false;
			iter = iterators.get(index);
		};
		return true;
	}

	@Override
	public E next() {
		// termination check
		if(!hasNext())
			throw new NoSuchElementException();
		Iterator<E> iter = iterators.get(index);
		return iter.next();
	}

	@Override
	public void remove() {
		// Elements cannot be removed through this iterator.
		throw new UnsupportedOperationException();
	}

}
