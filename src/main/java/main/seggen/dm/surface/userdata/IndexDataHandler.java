/*
 * Gives each vert of a DMSurface a compact integer index, stored as IndexData user data. For each
 * surface it keeps the highest index in use and a list of freed indices. A single shared instance
 * from getInstance keeps this bookkeeping per surface. didInit numbers the verts 0 to n-1.
 * Deleting a vert either lowers the maximum or frees its index, and an added vert takes the oldest
 * freed index or else maximum + 1.
 */
package main.seggen.dm.surface.userdata;

import java.util.HashMap;
import java.util.LinkedList;

import javax.vecmath.Vector3d;

import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.IUserDataHandler;

import misc.linkedsurface.IndexData;
import misc.linkedsurface.LinkedTriaSurface;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class IndexDataHandler implements IUserDataHandler {

	/**
	 * Freed indices per surface, reused in the order they were freed.
	 */
	private HashMap<DMSurface, LinkedList<Integer>>	free_indices		= new HashMap<DMSurface, LinkedList<Integer>>();
	/**
	 * Highest index assigned per surface; -1 for a surface initialized with no verts.
	 */
	private HashMap<DMSurface, Integer>				max_index			= new HashMap<DMSurface, Integer>();

	/**
	 * Lazily created on the first getInstance call; the constructor is private, so this is the
	 * only instance.
	 */
	private static IndexDataHandler					_instance			= null;
	public static IndexDataHandler getInstance() {
		if (_instance == null) {
			_instance = new IndexDataHandler();
		}
		return _instance;
	}

	private IndexDataHandler() {
	}

	/**
	 * Resets the index bookkeeping for the given surface and numbers its verts from zero.
	 */
	@Override
	public void didInit(DMSurface cs) {
		if (free_indices.containsKey(cs))
			free_indices.remove(cs);
		if (max_index.containsKey(cs))
			max_index.remove(cs);

		free_indices.put(cs, new LinkedList<Integer>());
		for (int i = 0; i < cs._vlist.size(); i++) {
			LinkedTriaSurface.LinkedVert lv = cs._vlist.get(i);
			lv.set_user_data(IndexData._DATA_ID, new IndexData(i));
		}
		// An empty surface stores -1, so its first added vert gets index 0.
		max_index.put(cs, cs._vlist.size() - 1);
	}

	@Override
	public void willBeginTransformation(DMSurface cs, String adjuster, Object data) {
		// nothing to do here
	}

	@Override
	public void didEndTransformation(DMSurface cs, String adjuster, Object data) {
		// nothing to do here
	}

	@Override
	public void willDeleteVert(DMSurface cs, LinkedVert lv) {
		if (free_indices.containsKey(cs)) {
			// Example: with indices 0..4, deleting index 4 lowers the maximum to 3, while deleting
			// index 2 adds 2 to the free list.
			if (((IndexData) lv.get_user_data(IndexData._DATA_ID))._i == max_index.get(cs)) {
				max_index.put(cs, ((IndexData) lv.get_user_data(IndexData._DATA_ID))._i - 1);
			} else {
				free_indices.get(cs).add(((IndexData) lv.get_user_data(IndexData._DATA_ID))._i);
			}
		} else {
			System.err.println("unkown surface in indexhandler");
		}
	}

	@Override
	public void willDeleteEdge(DMSurface cs, LinkedEdge le) {
		// nothing to do here
	}

	@Override
	public void willDeleteTria(DMSurface cs, LinkedTria lt) {
		// nothing to do here
	}

	@Override
	public void didAddVert(DMSurface cs, LinkedVert lv) {
		if (max_index.containsKey(cs)) {
			// Example: with free list [2, 7], the new vert gets 2 and the list becomes [7].
			if (free_indices.get(cs).size() > 0) {
				int idx = free_indices.get(cs).removeFirst();
				lv.set_user_data(IndexData._DATA_ID, new IndexData(idx));
			} else {
				int max_idx = max_index.get(cs);
				lv.set_user_data(IndexData._DATA_ID, new IndexData(max_idx + 1));
				max_index.put(cs, max_idx + 1);
			}
		} else {
			System.err.println("unkown surface in indexhandler");
		}
	}

	@Override
	public void didAddEdge(DMSurface cs, LinkedEdge le) {
		// nothing to do here
	}

	@Override
	public void didAddTria(DMSurface cs, LinkedTria lt) {
		// nothing to do here
	}

	@Override
	public void didChangeVert(int step, DMSurface cs, LinkedVert lv, Vector3d force) {
		// nothing to do here
	}

	/**
	 * An unknown surface yields 0, the same value as a surface whose highest index is 0.
	 */
	public int getMaxIndex(DMSurface cs) {
		if (max_index.containsKey(cs))
			return max_index.get(cs);
		else
			return 0;
	}

}
