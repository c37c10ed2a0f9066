/*
 * Static helpers that collect a LinkedTriaSurface vertex's neighbourhood by hop distance, and that
 * add a vertex to a DMSurface unless one already lies close by. An instance method also rotates
 * all vertices of a surface about a point given in grid coordinates.
 */
package main.seggen.dm.surface;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.CoordinateConverter;
import main.MasterControl;

import misc.linkedsurface.LinkedTriaSurface;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class DMSHelper {
	
	public static LinkedList<LinkedVert> getOneHopAwayIndices(LinkedVert start){
		return start.get_neighbours();
	}
	
	/**
	 * Returns the ring of vertices exactly `hops` steps away, found breadth-first. `prev` is the
	 * visited set and `last` is the current frontier. With hops 1 you get the direct neighbours.
	 * With hops 0 you get an empty list.
	 */
	public static LinkedList<LinkedVert> getOnlyNHopsAwayIndices(LinkedVert start, int hops){
		LinkedList<LinkedVert> prev = new LinkedList<LinkedVert>();
		LinkedList<LinkedVert> last = new LinkedList<LinkedVert>();
		
		last.add(start);
		prev.add(start);
		
		for (int c = 0; c < hops; c++){
			
			LinkedList<LinkedVert> this_round_found = new LinkedList<LinkedVert>();
			for (LinkedVert i : last){
				LinkedList<LinkedVert> ret = getOneHopAwayIndices(i);
				for (LinkedVert lv: ret){
					// LinkedList.contains is a linear scan, so cost grows with the square of the
					// visited count.
					if (!prev.contains(lv)){
						prev.add(lv);
						this_round_found.add(lv);
					}	
				}
			}
			
			last = this_round_found;
		}
		
		// Start can only still be in `last` when hops is 0, since it is put in `prev` first.
		if (last.contains(start)) last.remove(start);
		
		return last;
	}
	
	/**
	 * Returns the union of rings 1 through `hops`. The loop starts at 1, so hops of 0 and 1 both
	 * give just the direct neighbours.
	 */
	public static ArrayList<LinkedVert> getAllUpToNHopsAwayIndices(LinkedVert startindex, int hops){
		ArrayList<LinkedVert> ret = new ArrayList<LinkedVert>();
		ret.addAll(startindex.get_neighbours());
		
		for (int c = 1; c < hops; c++){
			ArrayList<LinkedVert> temp = new ArrayList<LinkedVert>(ret);
			for (LinkedVert lv: ret){
				for (LinkedVert ilv: lv.get_neighbours()){
					if(!temp.contains(ilv))
						temp.add(ilv);
				}
			}
			
			ret = temp;
		}
		
		return ret;
		
	}

	
	public static LinkedVert lvAddFuzzy(DMSurface cs, Point3d p) {
		return lvAddFuzzy(cs, p, 0.01);
	}
	
	/***
	 * 
	 * Adds a vertex to the cs except if a vertex exists within the given distance of p, then the existing vertex is used.
	 * 
	 * 
	 * @param cs
	 * @param p
	 * @param fuzziness
	 * @return the existing or newly added vertex
	 */
	public static LinkedVert lvAddFuzzy(DMSurface cs, Point3d p, double fuzziness) {
		// search p

		for (LinkedVert lv : cs._vlist) {
			Vector3d lvp = new Vector3d(lv._p);
			lvp.sub(p);
			if (lvp.length() < fuzziness)
				return lv;
		}

		return cs.add_vert(p);
	}
	
	
	public void rotate(LinkedTriaSurface lts, Vector3d axis, double angle, Point3d sp){

		//rotate around the given point
		CoordinateConverter cc_conv = CoordinateConverter.get_converter(MasterControl.get_is());
		sp = cc_conv.grid_to_world_p3d(sp);
		
		Matrix4d trans = new Matrix4d();
		trans.setIdentity();
		trans.setTranslation(new Vector3d(-sp.x,-sp.y,-sp.z));
		
		Matrix4d rm = Voxelize.rotationMatrixAroundAxis(axis, angle);

		Matrix4d trans_back = new Matrix4d();
		trans_back.setIdentity();
		trans_back.setTranslation(new Vector3d(sp.x,sp.y,sp.z));
		
		// m = T(sp)·R·T(−sp), so each vertex is moved so sp sits at the origin, rotated, and moved
		// back. The vertex at sp stays fixed.
		Matrix4d m = new Matrix4d(trans_back);
		m.mul(rm);
		m.mul(trans);
		
		
		for (LinkedVert lv : lts._vlist) {
			lv.transform(m);
		}
	}
	
	
}
