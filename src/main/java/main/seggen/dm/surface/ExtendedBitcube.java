package main.seggen.dm.surface;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;

import misc.Voxel;
import misc.VoxelQueue;
import misc.grid.BitCube;
import misc.grid.N6Iterator;
import misc.linkedsurface.LinkedTriaSurface;

/**
 * Extended {@link BitCube} allowing for flood-fill and three-dimensional line drawing
 */
public class ExtendedBitcube extends BitCube {
	
	public ExtendedBitcube(BitCube bc) {
		super(bc);
	}
	
	public ExtendedBitcube(int x,int y,int z) {
		super(x,y,z);
	}
	
	/**
	 * Floodfills the BitCube starting at a given start point.
	 * @param start
	 */
	public void floodFill(Point3f start) {
		// The flood-fill queue gets a default capacity of 2000.
		floodFill(start, 2000);
	}
	
	/**
	 * Floodfills the BitCube starting at a given start point.
	 * @param start_3f
	 */
	public void floodFill(Point3f start_3f, int queueSize) {
		// The cast to int truncates toward zero, so 2.9 becomes 2 and -0.5 becomes 0.
		Voxel start = new Voxel((int)start_3f.x,(int)start_3f.y,(int)start_3f.z);
		// If the start voxel is already set, nothing is filled.
		if(getXYZ(start._x, start._y, start._z))
			return;
		
		N6Iterator _n6i = new N6Iterator(this);
		VoxelQueue vq = new VoxelQueue(queueSize);
		vq.store(start);
		
		// v first receives the fetched voxel and then each neighbour in turn. init must therefore
		// take the centre coordinates before the inner loop overwrites v.
		Voxel v = new Voxel();
		// apply floodfill algorithm
		while(vq.size()>0) {
			vq.fetch(v);
			_n6i.init(v._x, v._y, v._z);
			while(_n6i.next(v)) {
				if(!getXYZ(v._x, v._y, v._z)) {
					// A voxel is marked before it is queued, so each voxel enters the queue at
					// most once.
					setXYZ(v._x, v._y, v._z, true);
					vq.store(v);
				}
			}
		}
	}
	
	/**
	 * Draws a line to the BitCube
	 * @param p1
	 * @param p2
	 */
	public void setLine(Point3i p1, Point3i p2) {
		List<Voxel> voxels = Voxelize.setLine(p1, p2);
		for(Voxel v : voxels)
			setXYZ(v._x, v._y, v._z, true);
	}
	
	/**
	 * Draws a triangle to the BitCube
	 * @param p1
	 * @param p2
	 * @param p3
	 */
	public void setTria(Point3d p1, Point3d p2, Point3d p3, boolean filled) {
		// transfer coordinates
		Point3i p1i = new Point3i((int)p1.x,(int)p1.y,(int)p1.z);
		// Coordinates are truncated toward zero, like the seed point in floodFill.
		Point3i p2i = new Point3i((int)p2.x,(int)p2.y,(int)p2.z);
		Point3i p3i = new Point3i((int)p3.x,(int)p3.y,(int)p3.z);

		setTria(p1i,p2i,p3i,filled);
	}
	
	public void setTria(LinkedTriaSurface.LinkedTria lt, boolean filled) {
		Point3i p1 = new Point3i((int)lt._a._p.x,(int)lt._a._p.y,(int)lt._a._p.z);
		Point3i p2 = new Point3i((int)lt._b._p.x,(int)lt._b._p.y,(int)lt._b._p.z);
		Point3i p3 = new Point3i((int)lt._c._p.x,(int)lt._c._p.y,(int)lt._c._p.z);
		
		setTria(p1,p2,p3,filled);
	}
	
	public void setTria(Point3i p1, Point3i p2, Point3i p3, boolean filled) {
		// voxelize triangle
		// the filled argument selects a solid triangle or only its outline
		List<Voxel> voxels = Voxelize.setTria(p1, p2, p3, filled);

		// store voxels lying inside the cube
		for(Voxel v : voxels) {
			// Voxels outside the cube's bounds are dropped, so a triangle that extends past the
			// cube is clipped.
			if(v._x >= 0 && v._x < _dim_x && v._y >= 0 && v._y < _dim_y && v._z >= 0 && v._z < _dim_z)
				setXYZ(v._x, v._y, v._z, true);
		}
	}
}
