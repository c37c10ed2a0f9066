package main.seggen.dm.surface;

import javax.vecmath.Vector3d;

import misc.linkedsurface.LinkedTriaSurface;

/**
 * Interface with methods that can be fired on DMSurface events.
 */
public interface IUserDataHandler {	
	/**
	 * Called after the DMSurface is constructed
	 * @param cs
	 */
	void didInit(DMSurface cs);
	
	/**
	 * Called before the DMSurface is transformed
	 */
	void willBeginTransformation(DMSurface cs,String type, Object user_data);

	/**
	 * Called after the DMSurface had been transformed
	 */
	void didEndTransformation(DMSurface cs,String type, Object user_data);

	/**
	 * Called before a vertex is deleted
	 * @param cs
	 * @param v
	 */
	void willDeleteVert(DMSurface cs,LinkedTriaSurface.LinkedVert v);
	
	/**
	 * Called before an edge is deleted
	 * @param cs
	 * @param e
	 */
	void willDeleteEdge(DMSurface cs,LinkedTriaSurface.LinkedEdge e);
	
	/**
	 * Called before a triangle is deleted
	 * @param cs
	 * @param t
	 */
	void willDeleteTria(DMSurface cs,LinkedTriaSurface.LinkedTria t);
		
	/**
	 * Called after a vertex had been added
	 * @param cs
	 * @param v
	 */
	void didAddVert(DMSurface cs,LinkedTriaSurface.LinkedVert v);

	/**
	 * Called after an edge had been added
	 * @param cs
	 * @param e
	 */
	void didAddEdge(DMSurface cs,LinkedTriaSurface.LinkedEdge e);

	/**
	 * Called after a triangle had been added
	 * @param cs
	 * @param t
	 */
	void didAddTria(DMSurface cs,LinkedTriaSurface.LinkedTria t);

	/**
	 * Called after an existing vertex had been modified
	 * @param action_id
	 * @param cs
	 * @param v
	 * @param delta
	 */
	void didChangeVert(int action_id,DMSurface cs,LinkedTriaSurface.LinkedVert v,Vector3d delta);
}
