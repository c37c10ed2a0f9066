/*
 * Builds a Java 3D IndexedTriangleArray from a DMSurface, holding vertex positions converted to
 * grid coordinates, one unit normal per vertex and three indices per triangle, optionally with a
 * colour attribute. getITA picks between two builders: one places each vertex at the index stored
 * in its IndexData, the other numbers vertices by their position in the surface's vertex list.
 * Both read the vertex normals from NormalData, which calc_normals fills, so those must be
 * computed before conversion.
 */
package main.seggen.dm.surface;

import java.util.ArrayList;
import java.util.Iterator;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.CoordinateConverter;
import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.surface.userdata.IndexDataHandler;
import main.seggen.dm.surface.userdata.NormalData;

import misc.linkedsurface.IndexData;
import misc.linkedsurface.LinkedTriaSurface;

public class DMSurfaceToITA {
	/**
	 * Returns the indexed build as soon as any registered handler is an IndexDataHandler; the
	 * non-indexed build runs only when none is registered.
	 */
	public static IndexedTriangleArray getITA(final DMSurface dms, final boolean color) {
		Iterator<IUserDataHandler> iter = dms.getUserDataHandler();
		IUserDataHandler handler;
		while (iter.hasNext()) {
			handler = iter.next();
			if (handler instanceof IndexDataHandler) {
				return calc_indexed(dms, color); 
			}
		}
		return calc_nonindexed(dms, color);
	}
	
	/**
	 * Vertex i of the result is the i-th entry of dms._vlist, so normals and coordinates share one
	 * ordering and one index array.
	 */
	private static IndexedTriangleArray calc_nonindexed(DMSurface dms, final boolean color) {
		ImageStack is = MasterControl.get_is();
		CoordinateConverter cc_conv = CoordinateConverter.get_converter(is);
		
		ArrayList<Point3d> _vertices 		= new ArrayList<Point3d>();
		ArrayList<LinkedTriaSurface.LinkedVert> _verticeslv 	= new ArrayList<LinkedTriaSurface.LinkedVert>();
		ArrayList<Vector3f> _normals 		= new ArrayList<Vector3f>();
		ArrayList<Integer> _trias 			= new ArrayList<Integer>();  
		
		Vector3f vtnf;
		
		for (LinkedTriaSurface.LinkedVert lv : dms._vlist) {
        	_verticeslv.add(lv);
        	Vector3d tn = ((NormalData)lv.get_user_data(NormalData._DATA_ID)).normal;
			// The normal is mapped into grid space like the positions and renormalised, since that
			// mapping can change its length.
			vtnf = cc_conv.world_to_grid_v3f(tn);
			vtnf.normalize ();
        	_normals.add(vtnf);
        }
        int ind;
        for (LinkedTriaSurface.LinkedTria lf : dms._flist) {
        	// indexOf is a linear search, so this loop costs faces times vertices; a vertex
        	// missing from the list yields -1, which is still stored after the message.
        	ind = _verticeslv.indexOf(lf._a);
        	if (ind < 0) System.err.println("negative index");
        	_trias.add(ind);
        	ind = _verticeslv.indexOf(lf._b);
        	if (ind < 0) System.err.println("negative index");
        	_trias.add(ind);
        	ind = _verticeslv.indexOf(lf._c);
        	if (ind < 0) System.err.println("negative index");
        	_trias.add(ind);
        }
        for (int c = 0; c < _verticeslv.size(); ++c) {
    		_vertices.add(new Point3d()); 			// just to prepare the elements
    	}
        for (int c = 0; c < _verticeslv.size(); ++c) {
        	_vertices.set(c, cc_conv.world_to_grid_p3d (_verticeslv.get(c)._p));
        }
        /**
    	 * convert all the array lists into plain java arrays
    	 */
        int indices[]           = new int[_trias.size()];
    	Vector3f normals[]    = new Vector3f[_normals.size()];
    	Point3d vertices[]		= new Point3d[_vertices.size()];
    	// A surface without faces yields null, so callers must handle a null geometry.
    	if (indices.length == 0) {
    		return null;
    	}
    	
    	IndexedTriangleArray itageom;
    	// With color, a COLOR_3 attribute is allocated and made readable and writable, but no
    	// colours are set here; they are left for the caller to write later.
    	if (color) {
    		itageom = new IndexedTriangleArray(vertices.length, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS | IndexedTriangleArray.COLOR_3, indices.length);
        	itageom.setCapability(IndexedTriangleArray.ALLOW_COLOR_WRITE);
    		itageom.setCapability(IndexedTriangleArray.ALLOW_COLOR_READ);
    	} else {
    		itageom = new IndexedTriangleArray(vertices.length, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, indices.length);
    	}
    	
    	for ( int c=0; c < _vertices.size(); ++c) {
    		normals[c] = _normals.get(c);
    		vertices[c] = _vertices.get(c);
    	}
    	for (int c=0; c < _trias.size(); ++c) {
        	indices[c] = _trias.get(c);
        }
    	
        itageom.setNormals(0, normals);
        itageom.setCoordinates(0, vertices);
        itageom.setCoordinateIndices(0, indices);
        // Normals are stored per vertex in the same order as coordinates, so the coordinate
        // indices serve as normal indices too.
        itageom.setNormalIndices(0, indices);
        if (color) {
        	itageom.setColorIndices(0, indices);
        }
        
        return itageom;
	}
	
	private static IndexedTriangleArray calc_indexed(DMSurface dms, final boolean add_color) {
		ImageStack is = MasterControl.get_is();
		CoordinateConverter cc_conv = CoordinateConverter.get_converter(is);
		
		// The arrays need one slot for every index up to the largest one assigned, so their length
		// is max_idx + 1.
		int max_idx = IndexDataHandler.getInstance().getMaxIndex(dms);
		
        int indices[]           = new int[dms._flist.size() * 3];
    	Vector3f normals[]    	= new Vector3f[max_idx + 1];
    	Point3d vertices[]		= new Point3d[max_idx + 1];
    	
    	// Every slot starts as a zero point and zero normal, so an index that no current vertex
    	// uses still holds a non-null entry when the arrays are handed to the geometry.
    	for (int i = 0; i < max_idx + 1; ++i) {
        	normals[i] = new Vector3f();
        	vertices[i] = new Point3d();
        }
    	
    	if (indices.length == 0) {
    		return null;
    	}
    	IndexedTriangleArray itageom;
    	if (add_color) {
    		itageom = new IndexedTriangleArray(vertices.length, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS | IndexedTriangleArray.COLOR_3, indices.length);
    		itageom.setCapability(IndexedTriangleArray.ALLOW_COLOR_WRITE);
    		itageom.setCapability(IndexedTriangleArray.ALLOW_COLOR_READ);
    	} else {
    		itageom = new IndexedTriangleArray(vertices.length, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, indices.length);
    	}
    	
    	int idx;
    	NormalData nd;
        IndexData id;
        LinkedTriaSurface.LinkedVert lv;
        LinkedTriaSurface.LinkedTria lt;
    	for (int i = 0; i < dms._vlist.size(); i++) {
        	lv = dms._vlist.get(i);
        	id = (IndexData)lv.get_user_data(IndexData._DATA_ID);
        	idx = id._i;
        	// Each vertex is written at its stored index idx, not at its list position i; two
        	// vertices sharing an index would overwrite each other.
        	vertices[idx] = cc_conv.world_to_grid_p3d(lv._p);
        	nd = (NormalData)lv.get_user_data(NormalData._DATA_ID);
        	normals[idx] = cc_conv.world_to_grid_v3f(nd.normal);
        	normals[idx].normalize();
        }
    	
    	for (int c=0; c < dms._flist.size(); ++c) {
    		lt = dms._flist.get(c);
    		id = (IndexData)lt._a.get_user_data(IndexData._DATA_ID);
        	// Face c fills indices 3c to 3c+2, for example face 2 fills slots 6, 7 and 8, keeping
        	// the a, b, c order so the winding is unchanged.
        	indices[c * 3] = id._i;
        	id = (IndexData)lt._b.get_user_data(IndexData._DATA_ID);
        	indices[c * 3 + 1] = id._i;
        	id = (IndexData)lt._c.get_user_data(IndexData._DATA_ID);
        	indices[c * 3 + 2] = id._i;
        }
    	
        itageom.setNormals(0, normals);
        itageom.setCoordinates(0, vertices);
        itageom.setCoordinateIndices(0, indices);
        itageom.setNormalIndices(0, indices);
        if (add_color) {
        	itageom.setColorIndices(0, indices);
        }
        
        return itageom;
	}
}
