/*
 * Keeps a NormalData normal on every vert, edge and triangle of a DMSurface. didInit attaches the
 * data to all elements and then calls the surface's calc_normals. Between willBeginTransformation
 * and didEndTransformation, the didAdd callbacks collect the new elements, and at the end only the
 * affected normals are recomputed. Triangles are recomputed first, then verts from their adjacent
 * triangles, then edges from their endpoint verts, because each level reads the previous one.
 * Deletions and vert moves trigger no update here.
 */
package main.seggen.dm.surface.userdata;

import java.util.LinkedList;

import javax.vecmath.Vector3d;

import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.IUserDataHandler;

import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class NormalDataHandler implements IUserDataHandler {

	/**
	 * Pending elements; cleared at the start of each transformation and processed at its end.
	 */
	private LinkedList<LinkedTria> added_trias = new LinkedList<LinkedTria>();
	private LinkedList<LinkedVert> added_verts;
	private LinkedList<LinkedEdge> added_edges = new LinkedList<LinkedEdge>();
	
	public NormalDataHandler() {
		added_verts = new LinkedList<LinkedVert>();
	}
	
	@Override
	public void didInit(DMSurface cs) {
		for(LinkedVert lv : cs._vlist)
			lv.set_user_data(NormalData._DATA_ID, new NormalData());
		for(LinkedTria lt : cs._flist)
			lt.set_user_data(NormalData._DATA_ID, new NormalData());
		for(LinkedEdge le : cs._elist)
			le.set_user_data(NormalData._DATA_ID, new NormalData());
		
		// Runs after the loops, so every element already carries a NormalData.
		cs.calc_normals();
	}

	@Override
	public void willBeginTransformation(DMSurface cs, String adjuster, Object data) {
		added_verts.clear();
		added_edges.clear();
		added_trias.clear();
	}

	@Override
	public void didEndTransformation(DMSurface cs, String adjuster, Object data) {
		//recalc trias
		for(LinkedTria lt : added_trias) {
			((NormalData)lt.get_user_data(NormalData._DATA_ID)).normal.set(lt.calc_normal());
			// The corners of new triangles are queued, so existing verts next to them are updated
			// too; a vert may be queued more than once.
			added_verts.add(lt._a);
			added_verts.add(lt._b);
			added_verts.add(lt._c);
		}
		
		//recalc verts
		for(LinkedVert lv : added_verts) {
			((NormalData)lv.get_user_data(NormalData._DATA_ID)).normal = new Vector3d();
			// A vert normal is the normalized sum of the normals of all triangles in lv._fp.
			for(LinkedTria lt : lv._fp)
				((NormalData)lv.get_user_data(NormalData._DATA_ID)).normal.add( ((NormalData)lt.get_user_data(NormalData._DATA_ID)).normal );
			
			// Edges of each recomputed vert are queued, since edge normals are built from their
			// endpoint vert normals.
			added_edges.addAll(lv._ep);
			
			((NormalData)lv.get_user_data(NormalData._DATA_ID)).normal.normalize();
		}
		
		//recalc edges
		for(LinkedEdge le : added_edges) {
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal           = new Vector3d();
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal.add( ((NormalData)le._a.get_user_data(NormalData._DATA_ID)).normal );
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal.add( ((NormalData)le._b.get_user_data(NormalData._DATA_ID)).normal );
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal.normalize();
		}
	}

	@Override
	public void willDeleteVert(DMSurface cs, LinkedVert lv) {
		// nothing to do here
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
		// New verts are queued so their normal is computed at the end of the transformation.
		lv.set_user_data(NormalData._DATA_ID, new NormalData());
		added_verts.add(lv);
	}

	@Override
	public void didAddEdge(DMSurface cs, LinkedEdge le) {
		le.set_user_data(NormalData._DATA_ID, new NormalData());
		added_edges.add(le);
	}

	@Override
	public void didAddTria(DMSurface cs, LinkedTria lt) {
		lt.set_user_data(NormalData._DATA_ID, new NormalData());
		added_trias.add(lt);
	}

	@Override
	public void didChangeVert(int step, DMSurface cs, LinkedVert lv, Vector3d force) {
		// nothing to do here
	}

}
