package main.seggen.dm.surface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import main.CoordinateConverter;
import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.surface.userdata.IndexDataHandler;
import main.seggen.dm.surface.userdata.NormalData;
import main.seggen.dm.surface.userdata.NormalDataHandler;

import misc.Voxel;
import misc.grid.BitCube;
import misc.linkedsurface.LinkedTriaSurface;

/**
 * Triangle surface that tells its user data handlers about each vertex, edge and face it adds or
 * removes. Add and delete notices are sent only after didLoad has run. A NormalDataHandler and the
 * IndexDataHandler singleton are always in the handler list.
 */
public class DMSurface extends LinkedTriaSurface   {
	public static final String RemoveInFrontOfPlaneName = "adjuster.removeInfrontOfPlane";
	private LinkedList<IUserDataHandler> _user_object_handler;
	private boolean _initialized;
	public Voxel _center;
	public HashMap<String, Label<LinkedTria> > _tria_labels = new HashMap<String, Label<LinkedTria> >();
	public HashMap<String, Label<LinkedVert> > _vert_labels = new HashMap<String, Label<LinkedVert> >();
	public HashMap<String, Label<LinkedEdge> > _edge_labels = new HashMap<String, Label<LinkedEdge> >();
	
	public String _type = "";
	public String _name = "";
	
	public DMSurface() {
    	super();
    	_initialized = false;
    	// The two default handlers go first, so they get every notice before any handler added
    	// later.
    	_user_object_handler = new LinkedList<IUserDataHandler>();
    	_user_object_handler.add(new NormalDataHandler());
    	_user_object_handler.add(IndexDataHandler.getInstance());
    }
    
    /**
     * Handlers of the two default types are ignored, because one of each is already registered.
     * Other handlers are not checked for duplicates.
     */
    public void addUserDataHandler(final IUserDataHandler udh) {
    	if (udh instanceof NormalDataHandler) return;
    	if (udh instanceof IndexDataHandler) return;
    	_user_object_handler.add(udh);
    	// A handler added after didLoad gets didInit at once, so it starts in the same state as
    	// the others.
    	if (_initialized) {
    		udh.didInit(this);
    	}
    }
    
    public Iterator<IUserDataHandler> getUserDataHandler() {
    	return _user_object_handler.iterator();
    }
    
    /**
     * Resets the list to the two default handlers. _initialized is left unchanged.
     */
    public void clearUserDataHandler() {
    	_user_object_handler = new LinkedList<IUserDataHandler>();
    	_user_object_handler.add(new NormalDataHandler());
    	_user_object_handler.add(IndexDataHandler.getInstance());
    }
    
    /**
     * Every handler gets didInit before _initialized turns true. Before that, add, delete and move
     * operations send no notices.
     */
    public void didLoad() {
    	for (IUserDataHandler uoHandler : _user_object_handler) {
    		uoHandler.didInit(this);
    	}
    	_initialized = true;
    }
    
    /**
     * Moves the vertex in place. Once initialized, handlers get the step and the offset that was
     * applied.
     */
    public void addToVertexPosition(final LinkedVert lv, final Vector3d update, final int step) {
    	lv.add(update);
    	if (_initialized) {
    		for (IUserDataHandler uoHandler : _user_object_handler) {
    			uoHandler.didChangeVert(step, this, lv, update);
    		}
    	}
    }
    
    public void voxelize(final BitCube bc) {
    	voxelize(bc, true);
    }
    
	/**
	 * Draws every triangle in grid coordinates into a new cube with the same dimensions. If
	 * filled, it flood fills from the barycenter of those shell voxels. The result then replaces
	 * the contents of bc.
	 */
	public void voxelize(final BitCube bc, boolean filled) {
		final CoordinateConverter cc_conv = CoordinateConverter.get_converter(MasterControl.get_is());
		
		//Fill our own bitcube with the triangle
		final ExtendedBitcube ebc = new ExtendedBitcube(bc.get_dim_x(), bc.get_dim_y(), bc.get_dim_z());
		for (LinkedTria lt : this._flist) {
			Point3d p1 = cc_conv.world_to_grid_p3d(lt._a._p);
			Point3d p2 = cc_conv.world_to_grid_p3d(lt._b._p);
			Point3d p3 = cc_conv.world_to_grid_p3d(lt._c._p);
			ebc.setTria(p1, p2, p3, true);
		}
		
		if (filled) {
			/**
			 * flood fill the cube at the center of mass of the surface voxels
			 */
			ebc.calc_bb();
			Point3d _myCube_center = CenterOfMassBC(ebc, ebc._bb_min[0],ebc._bb_max[0],ebc._bb_min[1],ebc._bb_max[1],ebc._bb_min[2],ebc._bb_max[2]);
			// CenterOfMassBC returns world coordinates, but floodFill expects a grid position.
			_myCube_center = cc_conv.world_to_grid_p3d(_myCube_center);
			Point3f _myCube_center_f = new Point3f((float)_myCube_center.x,(float)_myCube_center.y,(float)_myCube_center.z);
			ebc.floodFill(_myCube_center_f);
		}
		
		//return the flooded cube
		bc.copy_data_from(ebc);
	}
	
	/**
	 * Returns {minX, minY, minZ, maxX, maxY, maxZ} in world coordinates, each truncated toward
	 * zero (-0.7 becomes 0, 2.9 becomes 2). With no vertices the minima stay MAX_VALUE and the
	 * maxima MIN_VALUE.
	 */
	public int[] boundingBox() {
		int[] ret = new int[6];
		ret[0] = Integer.MAX_VALUE;
		ret[1] = Integer.MAX_VALUE;
		ret[2] = Integer.MAX_VALUE;
		ret[3] = Integer.MIN_VALUE;
		ret[4] = Integer.MIN_VALUE;
		ret[5] = Integer.MIN_VALUE;
		Point3d p;
		for ( LinkedVert lv : this._vlist) {
			p = lv._p;
			if ((int)p.x < ret[0]) ret[0] = (int)p.x;
			if ((int)p.x > ret[3]) ret[3] = (int)p.x;
			if ((int)p.y < ret[1]) ret[1] = (int)p.y;
			if ((int)p.y > ret[4]) ret[4] = (int)p.y;
			if ((int)p.z < ret[2]) ret[2] = (int)p.z;
			if ((int)p.z > ret[5]) ret[5] = (int)p.z;
		}
		
		return ret;
	}
	
	/**
	 * The order matters. Face normals come first, vertex normals are sums of the adjacent face
	 * normals, and edge normals are sums of the two vertex normals. Each sum is unweighted and
	 * then normalized.
	 */
	public void calc_normals() {
		Vector3d normal;
		for (LinkedTria face : this._flist) {
			normal = face.calc_normal();
			((NormalData)face.get_user_data(NormalData._DATA_ID)).normal = normal;
		}
		
		for (LinkedVert lv : this._vlist) {
			((NormalData)lv.get_user_data(NormalData._DATA_ID)).normal = new Vector3d();
			
			for (LinkedTria lt : lv._fp) {
				((NormalData)lv.get_user_data(NormalData._DATA_ID)).normal.add (((NormalData)lt.get_user_data(NormalData._DATA_ID)).normal );
			}
		
			((NormalData)lv.get_user_data(NormalData._DATA_ID)).normal.normalize ();
		}
		
		for (LinkedEdge le : this._elist) {
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal = new Vector3d();
			
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal.add(
					((NormalData)le._a.get_user_data(NormalData._DATA_ID)).normal
					);
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal.add(
					((NormalData)le._b.get_user_data(NormalData._DATA_ID)).normal 
					);
			
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal.normalize ();
		}
	}

	/**
	 * Removes all triangles in front of the specified plane. Moreover creates new faces
	 * closing the resulting opening.
	 * @param pointOnPlane
	 * @param planeNormal
	 */
	public void removeTriasInFrontOfPlaneAndClose(Point3d pointOnPlane, Vector3d planeNormal) {
		// Handlers see the begin and end notices around all the deletions and additions below.
		willBeginTransformation(this.RemoveInFrontOfPlaneName, null);

		LinkedList<LinkedTria> toBeDeleted = new LinkedList<LinkedTria>();
		// A triangle goes only if all three corners lie strictly on the positive side. Triangles
		// that touch or cross the plane stay. The triangles are collected first so that _flist is
		// not changed while it is being iterated.
		for (LinkedTria lt : this._flist) {
			if (
					Voxelize.distancePointPlane(lt._a._p, pointOnPlane, planeNormal) > 0 &&
					Voxelize.distancePointPlane(lt._b._p, pointOnPlane, planeNormal) > 0 &&
					Voxelize.distancePointPlane(lt._c._p, pointOnPlane, planeNormal) > 0
				) {
				toBeDeleted.add(lt);
			}
		}
		
		while (toBeDeleted.size() > 0) {
			this.del_face(toBeDeleted.removeFirst());
		}
		
		// search half edges
		LinkedList<LinkedEdge> halfEdges = new LinkedList<LinkedEdge>();
		// Any edge with fewer than two faces is taken, so edges that were open before the cut
		// count as well.
		for (LinkedEdge le : this._elist) {
			if (le._fp.size() < 2) {
				halfEdges.add(le);
			}
		}
		
		// calc so to say circle around the resulting hole.
		// this creates a new face which seems to be in the plane. But beware. One has to check if has really
		// closed the hole, as this is an heuristic if all points of the half edges lie behind the plane. 
		// Which is possible, if there are more then one holes.
		if (halfEdges.isEmpty()) {
			didEndTransformation(this.RemoveInFrontOfPlaneName, null);
			return;
		}
		Point3d heCenter = new Point3d();
		// A vertex shared by two open edges is added twice. Example: open edges A-B and B-C give
		// (A+2B+C)/4.
		for (LinkedEdge le : halfEdges) {
			heCenter.add(le._a._p);
			heCenter.add(le._b._p);
		}
		// centered vertex created as an average of all positions of the edges points. 
		heCenter.scale(1/((double)halfEdges.size() * 2));
		
		// this closes the hole if it is convex.
		LinkedVert heCenterVert = this.add_vert(heCenter);
		// Each open edge gets one fan triangle to the center vertex, running the edge opposite to
		// the face it still borders.
		for (LinkedEdge le : halfEdges) {
			if (le.compare_orientation ( le._fp.getFirst() )) {
				this.add_face ( le._b, le._a, heCenterVert);
			}
			else {
				this.add_face (le._a, le._b, heCenterVert);
			}
		}
		didEndTransformation(this.RemoveInFrontOfPlaneName, null);
	}
	
	
	public void willBeginTransformation(String handler, Object data) {
    	for (IUserDataHandler uoHandler : _user_object_handler) {
			uoHandler.willBeginTransformation(this, handler, data);
		}
    }
	
	public void didEndTransformation(String handler, Object data) {
    	for (IUserDataHandler uoHandler : _user_object_handler) {
    		uoHandler.didEndTransformation(this, handler, data);
    	}
    }
	
	@Override
	public LinkedVert add_vert(final Point3d p) {
		LinkedVert lv; 
		if (_vertex_hash.containsKey(p)) {
			lv = _vertex_hash.get(p);
		} else {
			Point3d new_point = new Point3d(p);
			lv = new LinkedVert (new_point);
			
			_vlist.add(lv);
			_vertex_hash.put(new_point, lv);
			
			if (_initialized) {
				for (IUserDataHandler uoHandler : _user_object_handler) {
					uoHandler.didAddVert(this, lv);
				}
			}
		}
		return lv;
	}
	
	@Override
	public LinkedEdge add_edge(final LinkedVert a, final LinkedVert b) {
		// An existing edge between a and b is returned without any notice.
		LinkedEdge re = find_edge(a, b);
		if (re == null) {
			re = new LinkedEdge (a, b);
			_elist.add(re);
			
			if (_initialized) {
				for (IUserDataHandler uoHandler : _user_object_handler) {
					uoHandler.didAddEdge(this, re);
				}
			}
		}
		return re;
	}
	
	@Override
	public LinkedTria add_face(final LinkedVert a, final LinkedVert b, final LinkedVert c) {
		LinkedTria lface = null;
		// Only the faces around a are searched, which is enough because every face through a, b
		// and c is attached to a.
		Iterator<LinkedTria> lfi = a._fp.iterator();
		while (lfi.hasNext()) {
			LinkedTria tria = lfi.next(); 
			if (tria.equals(a, b, c)) {
				lface = tria;
				break;
			}
		}
		if (lface == null) {
			lface = new LinkedTria (a, b, c);
			_flist.add(lface);
			
			if (_initialized) {
				for (IUserDataHandler uoHandler : _user_object_handler) {
					uoHandler.didAddTria(this, lface);
				}
			}
		}
		return lface;
	}
	
	@Override
	public void del_vert(final LinkedVert vert) {
		// Removes the vertex only if it has no edges and no faces, and only if the hash maps its
		// position to this exact object. Otherwise the call does nothing.
		if ( (vert._ep.size () == 0 && vert._fp.size () == 0) && 
				 _vertex_hash.get(vert._p) == vert ) 
		{
			if (_initialized) {
				for (IUserDataHandler uoHandler : _user_object_handler) {
					uoHandler.willDeleteVert(this, vert);
				}
			}
			
			_vlist.remove(vert);
	        _vertex_hash.remove(vert._p);
		}
	}
    
	@Override
	public void del_edge(final LinkedEdge edge) {
		// The check on _a's edge list makes a second call for the same edge do nothing.
		if ((edge._fp.size () == 0) && (edge._a._ep.contains(edge))) {
			if (_initialized) {
				for (IUserDataHandler uoHandler : _user_object_handler) {
					uoHandler.willDeleteEdge(this, edge);
				}
			}
			
			edge._a._ep.remove(edge);
			edge._b._ep.remove(edge);
			_elist.remove(edge);
			// An endpoint left with no edges is passed to del_vert, which still refuses it if
			// faces remain.
			if (edge._a._ep.size () == 0) {
				this.del_vert(edge._a);
			}
			if (edge._b._ep.size () == 0) {
				this.del_vert(edge._b);
			}
		}
	}
	
	@Override
	public void del_face (final LinkedTria face) {
		// The membership check makes repeated deletion a no-op. Handlers are notified while the
		// face is still fully linked.
		if (face._a._fp.contains(face)) {
			if (_initialized) {
				for (IUserDataHandler uoHandler : _user_object_handler) {
					uoHandler.willDeleteTria(this, face);
				}
			}
			
			// The face is unlinked from its edges and corners before the cascade, so del_edge and
			// del_vert find empty lists. Edges and vertices shared with other faces survive.
			face._ab._fp.remove(face);
			face._bc._fp.remove(face);
			face._ca._fp.remove(face);
			
			face._a._fp.remove(face);
			face._b._fp.remove(face);
			face._c._fp.remove(face);

			_flist.remove(face);
			this.del_edge(face._ab);
			this.del_edge(face._bc);
			this.del_edge(face._ca);
			this.del_vert(face._a);
			this.del_vert(face._b);
			this.del_vert(face._c);
        }
	}
	
	/**
	 * helper, calculates the barycenter of the set voxels of a BitCube.
	 * calculates the barycenter in a bounding box region specified by the input parameters.
	 * @param myCube
	 * @param xBegin x-value of first voxel (usualy bounding region of the 3D contour (bb_min[0])
	 * @param xEnd x-value of last voxel (usualy bounding region of the 3D contour (bb_max[0])
	 * @param yBegin y-value of first voxel (usualy bounding region of the 3D contour (bb_min[1])
	 * @param yEnd y-value of last voxel (usualy bounding region of the 3D contour (bb_max[1])
	 * @param zBegin z-value of first voxel (usualy bounding region of the 3D contour (bb_min[2])
	 * @param zEnd z-value of last voxel (usualy bounding region of the 3D contour (bb_max[2])
	 * @return the barycenter in world coordinates
	 */
	private Point3d CenterOfMassBC(BitCube myCube, int xBegin, int xEnd, int yBegin, int yEnd, int zBegin, int zEnd) {
		// The bounds are inclusive. With no set voxel in range, the origin is returned.
		CoordinateConverter cc_conv = CoordinateConverter.get_converter(MasterControl.get_is());

		Point3d centerOfMass = new Point3d(0,0,0);
		double registeredPoints = 0;
		for (int z = zBegin; z <= zEnd ; ++z) {
			for (int y = yBegin; y <= yEnd ; ++y) { 
				for (int x = xBegin; x <= xEnd ; ++x) {
					if (myCube.getXYZ(x, y, z)) {
						centerOfMass.add(cc_conv.grid_to_world_p3d(x, y, z));
						registeredPoints++;
					}
				}
			}
		}
		if (registeredPoints > 0) centerOfMass.scale(1/registeredPoints);
		return centerOfMass;
	}

	
	public Point3d CenterOfMass() {
		CoordinateConverter cc_conv = CoordinateConverter.get_converter(MasterControl.get_is());
		ImageStack is = MasterControl.get_is();
		
		//Fill our own bitcube with the triangle
		final BitCube bc = new BitCube(is.get_dim_x(), is.get_dim_y(), is.get_dim_z());
		final ExtendedBitcube ebc = new ExtendedBitcube(bc);
		for (LinkedTria lt : this._flist) {
			Point3d p1 = cc_conv.world_to_grid_p3d(lt._a._p);
			Point3d p2 = cc_conv.world_to_grid_p3d(lt._b._p);
			Point3d p3 = cc_conv.world_to_grid_p3d(lt._c._p);
			ebc.setTria(p1, p2, p3, true);
		}

		
		/**
		 * center of mass of the voxelized surface within its bounding box
		 */
		ebc.calc_bb();
		return CenterOfMassBC(ebc, ebc._bb_min[0],ebc._bb_max[0],ebc._bb_min[1],ebc._bb_max[1],ebc._bb_min[2],ebc._bb_max[2]);
	}

	public Point3d CenterOfMassOfVertices() {
		Point3d center = new Point3d();
		for (LinkedVert lv : this._vlist) {
			center.add(lv._p);
		}
		// Unweighted mean of vertex positions. With no vertices the factor is infinite and every
		// component becomes NaN.
		center.scale(1 / (double)this._vlist.size());
		return center;
    }
}
