package main.seggen.dm.surface;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Container for labeled {@link LinkedTriaSurface} elements like 
 * {@link LinkedVert}, {@link LinkedTria} or {@link LinkedEdge}
 * @param <E>
 */
public class Label<E> {
	/** 
	 * String based ID of this label.
	 */
	public String id;
	
	/**
	 * Color to use for rendering the given label.
	 */
	public String color;
	
	/**
	 * Attribute list. Used for writing the file.
	 */
	public HashMap<String, String> attributes;
	
	/**
	 * Backing {@link HashSet} for fast element accessing.
	 */
	private HashSet<E>_e_set;
	
	/**
	 * Creates a new instance of Label with a <code>null</code> id and an empty color.
	 */
	public Label() {
		// attributes stays null here. DMSurfaceWriter then writes this label's tag without
		// attributes.
		id = null;
		color = "";
	}
	
	/**
	 * Creates a new instance of Label
	 * @param id
	 * @param color
	 */
	public Label(String id, String color) {
		this.id = id;
		this.color = color;
		// create attributes - this is used for writing the file
		this.attributes = new HashMap<String, String>();
		// These are copies of the values at construction time. Reassigning id or color later does
		// not change the written attributes.
		this.attributes.put("id", this.id);
		this.attributes.put("color", this.color);				
	}
	
	/**
	 * Checks if the given element is contained within the label
	 * @param e
	 * @return
	 */
	public boolean contains(E e) {
		// The element set is created on the first add_element call. Until then the label behaves
		// as empty.
		if(_e_set == null)
			return false;
		return _e_set.contains(e);
	}
	
	/**
	 * Gets an {@link Iterator} of all labeled elements
	 * @return
	 */
	public Iterator<E> get_elements() {
		if(_e_set == null)
			return Collections.<E>emptyList().iterator();
		return _e_set.iterator();
	}
	
	/**
	 * Add an element to the label.
	 * @param e
	 */
	public void add_element(E e) {
		if(_e_set == null)
			_e_set = new HashSet<E>();
		// Adding an element that is already present has no effect. Iteration order of the elements
		// is unspecified.
		_e_set.add(e);
	}

	/**
	 * Removes an element from the label
	 * @param e
	 */
	public void del_element(E e) {
		if(_e_set == null)
			return;
		_e_set.remove(e);
	}

	/**
	 * Removes all labeled elements from the label
	 */
	public void clear() {
		if(_e_set == null)
			return;
		_e_set.clear();
	}
}
