/*
 * Holds a level-set function phi and a matching speed array on a flat, x-fastest grid, and builds,
 * measures and rebuilds phi inside an inclusive bounding box. Phi starts either as a union of seed
 * spheres, negative within the radius of a seed, or from a binary mask set to -1 inside, +1
 * outside and 0 on the front. After that, callers read and write phi and speed per voxel, use the
 * curvature and speed routines for an evolution step, and call reinitialize_distances2d/3d with
 * the current front to restore signed distances. Most methods have a 3d path and a 2d path that
 * works in the z=0 slice, picked by the is_3d flag from the last init. The box, sizes and strides
 * set at init bound all loops, and the stencil routines return 0 near the box faces instead of
 * reading outside it.
 */
package main.seggen.levelset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import misc.Voxel;
import misc.VoxelQueue;
import misc.grid.BitCube;
import misc.grid.BitMask;

public final class DistanceFunction {

  /**
   * Signed level-set values, negative inside the object. Each init reallocates the array
   * zero-filled, so voxels outside the box stay 0 unless written through set_dist.
   */
  private double[] _phi;
  /**
   * Per-voxel speed in the same layout as _phi. Only callers fill it, through set_speed, and each
   * init resets it to zero.
   */
  private double[] _speed;
  private int _x_size;
  private int _y_size;
  private int _z_size;
  /**
   * The linear index is x*_dx + y*_dy + z*_dz. On a 256x256 grid, voxel (3,2,1) maps to 3 + 512 +
   * 65536 = 66051.
   */
  private int _dx; // should be 1
  private int _dy; // should be _x_size
  private int _dz; // should be _x_size * _y_size
  private double _x_spacing;
  private double _y_spacing;
  private double _z_spacing;
  /**
   * Selects the 3d path or the z=0-slice path, and every init sets it again.
   */
  private boolean _is_3d=false; // initialized to do 2d computations
  /**
   * Inclusive corner coordinates of the region that all loops scan. Both ends are visited, so a
   * box from 0 to 10 covers 11 voxels per axis.
   */
  private int [] _bb_min;
  private int [] _bb_max;
  /**
   * Slice the 2d data came from: the first seed's z or image_number. A 3d init leaves it
   * unchanged.
   */
  private int _index_2d; // valid when not 3d

  /**
   * Copies the first three entries, so later changes to the caller's arrays do not move the box.
   * Both arrays need at least three entries.
   */
  private void init_bb_arrays(int [] bb_min, int[] bb_max)
  {
    _bb_min=new int[3];
    _bb_max = new int[3];
    
    for(int i=0; i<3; ++i)
      {
	_bb_min[i]=bb_min[i];
	_bb_max[i]=bb_max[i];
      }
  }
  
  /**
   * Sets sizes and strides, allocates fresh phi and speed arrays, copies the box and fills phi
   * from the seeds. In 2d the seed list must be non-empty, because getFirst throws on an empty
   * LinkedList.
   */
  private void init(LinkedList<Voxel> seeds, int radius, int x_size, int y_size, int z_size,
		    double x_spacing, double y_spacing, double z_spacing, int [] bb_min, int[] bb_max, boolean is_3d)
  {
    _is_3d=is_3d;
    _x_size=x_size;
    _y_size=y_size;
    _z_size=z_size;

    if(!is_3d)
      _index_2d=seeds.getFirst()._z;
    
    _dx=1;
    _dy=_x_size;
    _dz=_x_size * _y_size;
    // The full volume is allocated even in 2d, where this class indexes the z=0 slice.
    _phi = new double[_dz * _z_size]; // this will create the 3d vector
    _speed = new double[_dz * _z_size]; // the speed function
    _is_3d=is_3d;
    _x_spacing=x_spacing;
    _y_spacing=y_spacing;
    _z_spacing=z_spacing;
    
    // The box must be copied before generate_distances runs, because that method loops over it.
    init_bb_arrays(bb_min, bb_max);
    
    generate_distances(seeds, radius);
  }
  
  /**
   * Builds phi from a binary mask: -1 where the mask is set, +1 elsewhere, then 0 on voxels the
   * front test picks. In 2d, mask slice image_number is written into phi slice 0.
   */
  private void init(BitCube bc, int image_number,  int x_size, int y_size, int z_size,
		    double x_spacing, double y_spacing, double z_spacing, int [] bb_min, int[] bb_max, boolean is_3d)
  {
    _is_3d=is_3d;
    _x_size=x_size;
    _y_size=y_size;
    _z_size=z_size;
    
    _dx=1;
    _dy=_x_size;
    _dz=_x_size * _y_size;
    _phi = new double[_dz * _z_size]; // this will create the 3d vector
    _speed = new double[_dz * _z_size]; // the speed function

    _x_spacing=x_spacing;
    _y_spacing=y_spacing;
    _z_spacing=z_spacing;

    init_bb_arrays(bb_min, bb_max);
    
    if(is_3d)
      {
	// compute initial level set function
	for(int z=_bb_min[2]; z<=_bb_max[2]; ++z)
	  for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	    for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
	      if(bc.getXYZ(x,y,z))
		set_dist(x,y,z,-1.0);
	      else
		set_dist(x,y,z,1.0);

	// This second pass runs after every box voxel has its sign. Only negative voxels become 0, and
	// the test looks only for positive neighbors, so zeroing during the scan does not change later
	// results.
	for(int z=_bb_min[2]; z<=_bb_max[2]; ++z)
	  for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	    for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
	      if( is_front3d(x,y,z) )
		set_dist(x,y,z,0.0);

      }
    else
      {
	// compute initial level set function
	_index_2d=image_number; // save original image index
	
	for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	  for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
	    if(bc.getXYZ(x,y,image_number))
	      set_dist(x,y,0,-1.0);
	    else
	      set_dist(x,y,0,1.0);

	for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	  for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
	    if( is_front2d(x,y) )
	      set_dist(x,y,0,0.0);

      }

  }

  /**
   * Builds phi as the union of seed spheres of the given radius.
   */
  public DistanceFunction(LinkedList<Voxel> seeds, int radius, int x_size, int y_size, int z_size,
			  double x_spacing, double y_spacing, double z_spacing,
			  int [] bb_min, int[] bb_max, boolean is_3d)
  {
    init(seeds, radius, x_size, y_size, z_size, x_spacing, y_spacing, z_spacing, bb_min, bb_max, is_3d);
  }
  
  /**
   * Builds phi from the mask volume, or from one mask slice in 2d.
   */
  public DistanceFunction(BitCube bc, int image_number, int x_size, int y_size, int z_size,
			  double x_spacing, double y_spacing, double z_spacing, 
			  int [] bb_min, int[] bb_max, boolean is_3d)
  {
    init(bc, image_number, x_size, y_size, z_size, x_spacing, y_spacing, z_spacing, bb_min, bb_max, is_3d);
  }

  /**
   * Replaces all state as a fresh construction would, including a new zeroed speed array.
   */
  public void reinitialize_distance_function(LinkedList<Voxel> seeds, int radius, int x_size, int y_size, int z_size,
			  double x_spacing, double y_spacing, double z_spacing,
			  int [] bb_min, int[] bb_max, boolean is_3d)
  {
    init(seeds, radius, x_size, y_size, z_size, x_spacing, y_spacing, z_spacing, bb_min, bb_max, is_3d);
  }
  
  /**
   * Same as the seed variant, but with a mask as the source.
   */
  public void reinitialize_distance_function(BitCube bc, int image_number, int x_size, int y_size, int z_size,
			  double x_spacing, double y_spacing, double z_spacing, 
			  int [] bb_min, int[] bb_max, boolean is_3d)
  {
    init(bc, image_number, x_size, y_size, z_size, x_spacing, y_spacing, z_spacing, bb_min, bb_max, is_3d);
  }

  /**
   * For each box voxel, writes the smallest value, over all seeds, of the spacing-weighted
   * Euclidean distance to the seed minus radius, so phi is negative inside the union of spheres.
   * Example with spacing 1, radius 3 and one seed at (5,5,5): voxel (5,5,9) gets 4-3=1, and the
   * seed voxel gets -3. The 2d path ignores the seed's z and writes slice 0. With no seeds, every
   * box voxel keeps Integer.MAX_VALUE.
   */
  public void generate_distances(LinkedList<Voxel> seeds, int radius)
  {
    // Start value that every seed distance must undercut; the variable is then reused as scratch
    // below.
    double dist=Integer.MAX_VALUE;
    if(is_3d())
      {
	for(int z=_bb_min[2]; z<=_bb_max[2]; ++z)
	  for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	    for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
	      set_dist(x,y,z,dist);
    
	Iterator<Voxel> si=seeds.iterator();
    
	while(si.hasNext())
	  {
	    Voxel seed=si.next();
	    double zz;
	    double yy;
	    double xx;
	    
	    for(int z=_bb_min[2]; z<=_bb_max[2]; ++z)
	      {
		// Squared offsets are formed in int and then scaled by the squared spacing, so distances
		// are in physical units and radius is subtracted in those same units.
		zz=(z-seed._z)*(z-seed._z)*(_z_spacing*_z_spacing);
		for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
		  {
		    yy=(y-seed._y)*(y-seed._y)*(_y_spacing*_y_spacing);
		    for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
		      {
			xx=(x-seed._x)*(x-seed._x)*(_x_spacing*_x_spacing);
			if( get_dist(x,y,z)  > ( Math.sqrt( xx+yy+zz ) - radius ) )
			  {
			    dist=Math.sqrt( xx+yy+zz ) - radius;
			    set_dist(x,y,z,dist);
			  }
		      }
		  }
	      }
	  }
      }
    else
      {
	// 2d level set
	for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	  for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
	    set_dist(x,y,0,dist);
    
	Iterator<Voxel> si=seeds.iterator();
    
	while(si.hasNext())
	  {
	    Voxel seed=si.next();
	    double yy;
	    double xx;
	    
	    for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	      {
		yy=(y-seed._y)*(y-seed._y)*(_y_spacing*_y_spacing);
		for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
		  {
		    xx=(x-seed._x)*(x-seed._x)*(_x_spacing*_x_spacing);
		    if( get_dist(x,y,0)  > ( Math.sqrt( xx+yy ) - radius ) )
		      {
			dist=Math.sqrt( xx+yy ) - radius;
			set_dist(x,y,0,dist);
		      }
		  }
	      }
	  }
      }
  }

  /**
   * True when phi is 0, or phi is negative and the voxel lies on a box face, or phi is negative
   * and any of the 26 neighbors is positive. For a negative voxel the face test runs first, so
   * neighbor reads happen only for voxels strictly inside the box, and positive voxels never read
   * neighbors.
   */
  public boolean is_front3d(int x,int y,int z)
  {
    int pos = x + y * _dy + z * _dz;
    if( _phi[pos]==0.0 || (_phi[pos]<0 && (x==_bb_min[0] || y==_bb_min[1] || z==_bb_min[2] || x==_bb_max[0] || y==_bb_max[1] || z==_bb_max[2])) ||
	(_phi[pos]<0 && ( _phi[pos+_dx]>0 || _phi[pos+_dy]>0 || _phi[pos+_dz]>0 ||
			  _phi[pos-_dx]>0 || _phi[pos-_dy]>0 || _phi[pos-_dz]>0 ||
			  _phi[pos+_dx+_dy]>0 || _phi[pos+_dx-_dy]>0 || _phi[pos+_dx+_dz]>0 || _phi[pos+_dx-_dz]>0 ||
			  _phi[pos-_dx+_dy]>0 || _phi[pos-_dx-_dy]>0 || _phi[pos-_dx+_dz]>0 || _phi[pos-_dx-_dz]>0 ||
			  _phi[pos+_dy+_dz]>0 || _phi[pos-_dy+_dz]>0 || _phi[pos+_dy-_dz]>0 || _phi[pos-_dy-_dz]>0 ||
			  _phi[pos+_dx+_dy+_dz]>0 || _phi[pos+_dx+_dy-_dz]>0 || _phi[pos+_dx-_dy+_dz]>0 || _phi[pos+_dx-_dy-_dz]>0 ||
			  _phi[pos-_dx+_dy+_dz]>0 || _phi[pos-_dx+_dy-_dz]>0 || _phi[pos-_dx-_dy+_dz]>0 || _phi[pos-_dx-_dy-_dz]>0 ) ) )
      return true;
    else
      return false;
  }

  /**
   * Same rule in slice 0, using the 8 in-plane neighbors.
   */
  public boolean is_front2d(int x,int y)
  {
    int pos = x + y * _dy;
    if( _phi[pos]==0.0 || (_phi[pos]<0 && (x==_bb_min[0] || y==_bb_min[1] || x==_bb_max[0] || y==_bb_max[1])) ||
	(_phi[pos]<0 && ( _phi[pos+_dx]>0 || _phi[pos+_dy]>0 || 
			  _phi[pos-_dx]>0 || _phi[pos-_dy]>0 ||
			  _phi[pos+_dx+_dy]>0 || _phi[pos+_dx-_dy]>0 ||
			  _phi[pos-_dx+_dy]>0 || _phi[pos-_dx-_dy]>0 ) ) )
      return true;
    else
      return false;
  }

  /**
   * No range check beyond the array's own bounds; the 2d paths in this class pass z=0.
   */
  public double get_dist(int x, int y, int z)
  {
    return _phi[ _dz * z + y * _dy + x];
  }

  public void set_dist(int x, int y, int z, double value)
  {
    _phi[ _dz * z + y * _dy + x] = value;
  }

  /**
   * Returns the backing array itself, so writes through it change this function.
   */
  public double[] get_dist()
  {
    return _phi;
  }

  public double get_speed(int x, int y, int z)
  {
    return _speed[ _dz * z + y * _dy + x];
  }

  public void set_speed(int x, int y, int z, double value)
  {
    _speed[ _dz * z + y * _dy + x] = value;
  }

  public double[] get_speed()
  {
    return _speed;
  }
  
  /**
   * Mean-curvature expression of phi: a numerator built from first and second derivatives, divided
   * by |grad phi|^3, all in grid units with spacing not applied. It needs two voxels of margin, so
   * with a box of 0..10, x must lie in 2..8 or 0 is returned. A zero gradient also gives 0 instead
   * of a division by zero.
   */
  public double compute_curvature3d(int x, int y, int z)
  {
    // there's enough space for a stencil? then compute curv or return 0.0
    if(x+2>_bb_max[0] || y+2>_bb_max[1] | z+2>_bb_max[2] | x<=_bb_min[0]+1 | y<=_bb_min[1]+1 | z<=_bb_min[2]+1)
      return 0.0;

    int pos = x + y * _dy + z * _dz;
    
    // central differences
    double phi_x = (_phi[pos+_dx]-_phi[pos-_dx])*0.5;
    double phi_y = (_phi[pos+_dy]-_phi[pos-_dy])*0.5;
    double phi_z = (_phi[pos+_dz]-_phi[pos-_dz])*0.5;

    // Second derivatives use neighbors two steps away divided by 4, which is what applying the
    // halved central difference twice gives.
    double phi_xx = (_phi[pos+_dx+_dx]+_phi[pos-_dx-_dx]-2.0*_phi[pos])*0.25;
    double phi_yy = (_phi[pos+_dy+_dy]+_phi[pos-_dy-_dy]-2.0*_phi[pos])*0.25;
    double phi_zz = (_phi[pos+_dz+_dz]+_phi[pos-_dz-_dz]-2.0*_phi[pos])*0.25;
      
    // Mixed derivatives use the four diagonal neighbors, equal to applying the x and y central
    // differences in turn.
    double phi_xy = (_phi[pos + _dx + _dy] - _phi[pos + _dx - _dy] - _phi[pos - _dx + _dy] + _phi[pos - _dx - _dy])*0.25;
    double phi_xz = (_phi[pos + _dx + _dz] - _phi[pos + _dx - _dz] - _phi[pos - _dx + _dz] + _phi[pos - _dx - _dz])*0.25;
    double phi_yz = (_phi[pos + _dy + _dz] - _phi[pos + _dy - _dz] - _phi[pos - _dy + _dz] + _phi[pos - _dy - _dz])*0.25;
    
    double k_top = phi_xx*(phi_y*phi_y+phi_z*phi_z)+phi_yy*(phi_x*phi_x+phi_z*phi_z)+phi_zz*(phi_x*phi_x+phi_y*phi_y)
      -2.0*(phi_x*phi_y*phi_xy+phi_x*phi_z*phi_xz+phi_y*phi_z*phi_yz);
    
    // The squared gradient, cubed under the root, gives |grad phi|^3.
    double k_bot = Math.sqrt((phi_x*phi_x+phi_y*phi_y+phi_z*phi_z)*
			     (phi_x*phi_x+phi_y*phi_y+phi_z*phi_z)*
			     (phi_x*phi_x+phi_y*phi_y+phi_z*phi_z));
    double k;
    if(k_bot==0.0)
      k=0.0;
    else
      k=k_top / k_bot;
    
    return k;
  }

  /**
   * The 2d version in slice 0 computes (phi_xx phi_y^2 + phi_yy phi_x^2 - 2 phi_x phi_y phi_xy) /
   * |grad phi|^3, with the same two-voxel margin and zero-gradient rule.
   */
  public double compute_curvature2d(int x, int y)
  {
    // there's enough space for a stencil? then compute curv or return 0.0
    if(x+2>_bb_max[0] || y+2>_bb_max[1] || x<=_bb_min[0]+1 || y<=_bb_min[1]+1)
      return 0.0;

    // grab recurring index
    int pos = x + y * _dy;
    
    // central differences
    double phi_x = (_phi[pos+_dx]-_phi[pos-_dx])*0.5;
    double phi_y = (_phi[pos+_dy]-_phi[pos-_dy])*0.5;
    double phi_xx = (_phi[pos+_dx+_dx]+_phi[pos-_dx-_dx]-2.0*_phi[pos])*0.25;
    double phi_yy = (_phi[pos+_dy+_dy]+_phi[pos-_dy-_dy]-2.0*_phi[pos])*0.25;
    
    double phi_xy = (_phi[pos + _dx + _dy] - _phi[pos + _dx - _dy] - _phi[pos - _dx + _dy] + _phi[pos - _dx - _dy])*0.25;

    double k_top = phi_xx*phi_y*phi_y + phi_yy*phi_x*phi_x - 2.0*(phi_x*phi_y*phi_xy);
    double k_bot = Math.sqrt((phi_x*phi_x+phi_y*phi_y)*(phi_x*phi_x+phi_y*phi_y)*(phi_x*phi_x+phi_y*phi_y));
    
    double k;
    if(k_bot==0.0)
      k=0.0;
    else
      k=k_top / k_bot;
    
    return k;
  }

  // eps is the weight given to the curv term. edgestop is the result of an edge detection function
  public double compute_speed3d(int x, int y, int z, double eps, double edgestop)
  {
    // grab recurring index
    int pos = x + y * _dy + z * _dz;
    // there's enough space for a stencil? then compute speed or return 0.0
    if(x+1>_bb_max[0] || y+1>_bb_max[1] || z+1>_bb_max[2] || x<=_bb_min[0] || y<=_bb_min[1] || z<=_bb_min[2])
      return 0.0;
    
    // Upwind one-sided differences: backward differences keep only their positive part and forward
    // differences only their negative part. It needs one voxel of margin (x in 1..9 for a box of
    // 0..10), or 0 is returned before any of these reads. Example along x with phi 2, 1, 0 at x-1,
    // x, x+1: mx_max = max(-1,0) = 0 and mx_min = min(-1,0) = -1, adding 1 to the sum under F_a's
    // root.
    double mx_max = Math.max( _phi[pos] - _phi[pos-_dx], 0.0 );
    double mx_min = Math.min( _phi[pos+_dx] - _phi[pos], 0.0 );
    double my_max = Math.max( _phi[pos] - _phi[pos-_dy], 0.0 );
    double my_min = Math.min( _phi[pos+_dy] - _phi[pos], 0.0 );
    double mz_max = Math.max( _phi[pos] - _phi[pos-_dz], 0.0 );
    double mz_min = Math.min( _phi[pos+_dz] - _phi[pos], 0.0 );
    
    // Undivided central differences feed only the gradient factor of the curvature term, where 0.5
    // scales their squared sum inside the root. Voxels one step from a face pass the margin test
    // here but get curvature 0, so only edgestop*F_a remains there.
    double mx = _phi[pos+_dx] - _phi[pos-_dx];
    double my = _phi[pos+_dy] - _phi[pos-_dy];
    double mz = _phi[pos+_dz] - _phi[pos-_dz];
    
    // base propagation term
    double F_a = Math.sqrt(mx_max*mx_max + mx_min*mx_min + my_max*my_max + my_min*my_min + mz_max*mz_max + mz_min*mz_min);
    
    // now Fg = -eps * k * |Gradphi| geometric speed term with curvature computed above
    double F_g = (-eps * compute_curvature3d(x,y,z) * Math.sqrt((mx*mx + my*my + mz*mz) * 0.5));

    // finally the whole speed function
    return edgestop * ( F_a + F_g );
  }

  // eps is the weight given to the curv term. edgestop is the result of an edge detection function
  public double compute_speed2d(int x, int y, double eps, double edgestop)
  {
    // grab recurring index
    int pos = x + y * _dy;

    // there's enough space for a stencil? then compute speed or return 0.0
    if(x+1>_bb_max[0] || y+1>_bb_max[1] || x<=_bb_min[0] || y<=_bb_min[1])
      return 0.0;
    
    // The 2d form in slice 0 uses the same one-voxel margin. F_a is never negative, so with
    // edgestop >= 0 only the curvature term can make the result negative.
    double mx_max = Math.max( _phi[pos] - _phi[pos-_dx], 0.0 );
    double mx_min = Math.min( _phi[pos+_dx] - _phi[pos], 0.0 );
    double my_max = Math.max( _phi[pos] - _phi[pos-_dy], 0.0 );
    double my_min = Math.min( _phi[pos+_dy] - _phi[pos], 0.0 );
    
    double mx = _phi[pos+_dx] - _phi[pos-_dx];
    double my = _phi[pos+_dy] - _phi[pos-_dy];
    
    // base propagation term
    double F_a = Math.sqrt(mx_max*mx_max + mx_min*mx_min + my_max*my_max + my_min*my_min);
    
    // now Fg = -eps * k * |Gradphi| geometric speed term with curvature computed above
    double F_g = (-eps * compute_curvature2d(x,y) * Math.sqrt((mx*mx + my*my) * 0.5));
    
    // finally the whole speed function
    return edgestop * ( F_a + F_g );
  }

  public boolean is_3d()
  {
    return _is_3d;
  }

  /**
   * Scans only the box and returns {min, max} of phi. The start values are Integer.MAX_VALUE and
   * MIN_VALUE, so an empty box returns them in reversed order.
   */
  public double[] compute_min_max_dist()
  {
    double dist[] = new double[2];
    double max_dist=Integer.MIN_VALUE;
    double min_dist=Integer.MAX_VALUE;
    int pos; // linear position in _phi
    
    if(_is_3d)
      {
	for(int z=_bb_min[2]; z<=_bb_max[2]; ++z)
	  for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	    {
	      // Row start index; stepping by _dx then walks along x without recomputing the full
	      // index.
	      pos = z * _dz + y * _dy + _bb_min[0];
	      for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
		{
		  if(_phi[pos]>max_dist)
		    max_dist = _phi[pos];
		  if(_phi[pos]<min_dist)
		    min_dist = _phi[pos];
		  
		  pos+=_dx; // that should always be 1
		}
	    }
      }
    else
      {
	for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	  {
	    pos = y * _dy + _bb_min[0];
	    for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
	      {
		if(_phi[pos]>max_dist)
		  max_dist = _phi[pos];
		if(_phi[pos]<min_dist)
		  min_dist = _phi[pos];
		
		pos+=_dx; // that should always be 1
	      }
	  }
      }
    
    
    dist[0]=min_dist;
    dist[1]=max_dist;
    
    return dist;
  }

  /**
   * Returns the stored box arrays themselves, so changing them changes every later loop bound.
   */
  public int[] get_min()
  {
    return _bb_min;
  }
  
  public int[] get_max()
  {
    return _bb_max;
  }
  
  /**
   * Scans the entire speed array, not just the box. Zeros outside the box, or in slices other than
   * 0 in 2d, count toward the minimum and maximum.
   */
  public double[] compute_min_max_speed()
  {
    double dist[] = new double[2];
    double max_dist=Integer.MIN_VALUE;
    double min_dist=Integer.MAX_VALUE;
    
    for(int i=0; i < _speed.length; ++i)
      {
	if(_speed[i]>max_dist)
	  max_dist = _speed[i];
	if(_speed[i]<min_dist)
	  min_dist = _speed[i];
      }

    dist[0]=min_dist;
    dist[1]=max_dist;
    
    return dist;
  }

  /**
   * Scans only the listed voxels, and the 2d path reads slice 0 whatever the voxel's z. An empty
   * list returns {Integer.MAX_VALUE, Integer.MIN_VALUE}.
   */
  public double[] compute_min_max_speed(ArrayList<Voxel> narrow_band)
  {
    double dist[] = new double[2];
    double max_dist=Integer.MIN_VALUE;
    double min_dist=Integer.MAX_VALUE;

    if(is_3d())
      {
	for(int i=0; i<narrow_band.size(); ++i)
	  {
	    Voxel v = narrow_band.get(i);
	    if(get_speed(v._x, v._y, v._z)>max_dist)
	      max_dist = get_speed(v._x, v._y, v._z);
	    if(get_speed(v._x, v._y, v._z)<min_dist)
	      min_dist = get_speed(v._x, v._y, v._z);
	  }
      }
    else
      {
	for(int i=0; i<narrow_band.size(); ++i)
	  {
	    Voxel v = narrow_band.get(i);
	    if(get_speed(v._x, v._y, 0 )>max_dist)
	      max_dist = get_speed(v._x, v._y, 0);
	    if(get_speed(v._x, v._y, 0)<min_dist)
	      min_dist = get_speed(v._x, v._y, 0);
	  }
      }

    dist[0]=min_dist;
    dist[1]=max_dist;
    
    return dist;
  }

  public int get_2d_index()
  {
    return _index_2d; // helper for 2d lsets
  }

  // front is allowed to be the narrow band but doesn't have to be
  public void reinitialize_distances2d(ArrayList<Voxel> front, boolean use_fast_reinit)
  {
    // Fast mode runs a breadth-first sweep from the front over 4-neighbors in the box. Each
    // reached voxel gets its parent's new value plus the step spacing if its old value was
    // nonnegative, and minus it otherwise. Example with x spacing 1: the front voxel at x=5 is set
    // to 0, x=6 with an old value of 0.3 becomes 1, and x=7 then becomes 2. Voxels that the sweep
    // cannot reach inside the box keep their old values.
    if(use_fast_reinit)
      {
	LinkedList <Voxel> todo= new LinkedList <Voxel> ();
	// Visited marks are set before a voxel is queued, so each voxel enters the queue at most once
	// and keeps the first value it is given.
	BitMask _gotcha = new BitMask(_x_size, _y_size);

	for(int f=0; f<front.size(); ++f)
	  {
	    Voxel v = front.get(f);
	    todo.add( v );
	    _gotcha.setXY( v._x, v._y, true );
	    set_dist(v._x, v._y, v._z, 0.0);
	  }
	
	while(!todo.isEmpty())
	  {
	    // poll takes the oldest entry, so voxels are expanded in order of step count from the
	    // front.
	    Voxel next=todo.poll();
	    // The box test comes first, so neighbors past the box edge are never read or written.
	    if( next._x < _bb_max[0] && !_gotcha.getXY(next._x+1,next._y) )
	      {
		if( get_dist(next._x+1,next._y,0) >= 0.0 )
		  set_dist( next._x+1, next._y, 0, get_dist(next._x,next._y,0) + 1.0*_x_spacing );
		else
		  set_dist( next._x+1, next._y, 0, get_dist(next._x,next._y,0) - 1.0*_x_spacing );
		_gotcha.setXY(next._x+1, next._y, true );
		todo.add(new Voxel(next._x+1, next._y, 0 ) );
	      }
	    
	    if( next._x > _bb_min[0] && !_gotcha.getXY(next._x-1,next._y) )
	      {
		if( get_dist(next._x-1,next._y,0) >= 0.0 )
		  set_dist( next._x-1, next._y, 0, get_dist(next._x,next._y,0) + 1.0*_x_spacing );
		else
		  set_dist( next._x-1, next._y, 0, get_dist(next._x,next._y,0) - 1.0*_x_spacing );
		_gotcha.setXY(next._x-1, next._y, true );
		todo.add(new Voxel(next._x-1, next._y, 0 ) );
	      }
	    
	    if( next._y < _bb_max[1] && !_gotcha.getXY(next._x,next._y+1) )
	      {
		if( get_dist(next._x,next._y+1,0) >= 0.0 )
		  set_dist( next._x, next._y+1, 0, get_dist(next._x,next._y,0) + 1.0*_y_spacing );
		else
		  set_dist( next._x, next._y+1, 0, get_dist(next._x,next._y,0) - 1.0*_y_spacing );
		_gotcha.setXY(next._x, next._y+1, true );
		todo.add(new Voxel(next._x, next._y+1, 0 ) );
	      }
	    
	    if( next._y > _bb_min[1] && !_gotcha.getXY(next._x,next._y-1) )
	      {
		if( get_dist(next._x,next._y-1,0) >= 0.0 )
		  set_dist( next._x, next._y-1, 0, get_dist(next._x,next._y,0) + 1.0*_y_spacing );
		else
		  set_dist( next._x, next._y-1, 0, get_dist(next._x,next._y,0) - 1.0*_y_spacing );
		_gotcha.setXY(next._x, next._y-1, true);
		todo.add(new Voxel(next._x, next._y-1, 0 ) );
	      }
	  }
      }
    else
      {
	// Exact mode: remember which voxels were negative, reset the box to Integer.MAX_VALUE, keep
	// the smallest squared spacing-weighted distance to any front voxel, then restore the sign
	// with a square root. Cost grows as front size times box size.
	BitMask negative = new BitMask(_x_size, _y_size);
	
	for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	  for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
	    {
	      // Zero counts as nonnegative, so a voxel that is not on the front and holds exactly 0
	      // ends up with a positive distance.
	      if(get_dist(x,y,0) < 0.0)
		negative.setXY(x,y, true );
	      
	      set_dist(x,y,0,Integer.MAX_VALUE);
	    }
	
	Iterator<Voxel> fi=front.iterator();
	Voxel fv;
	double yy;
	double dist_sqr;
	double xsxs = _x_spacing * _x_spacing;
	
	while(fi.hasNext())
	  {
	    fv=fi.next();
	    
	    for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	      {
		yy=(y-fv._y)*(y-fv._y)*(_y_spacing*_y_spacing);
		
		for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
		  {
		    // Example with unit spacing: front voxel (3,4) and voxel (6,8) give 9 + 16 = 25, later
		    // turned into 5 or -5.
		    dist_sqr=yy+(x-fv._x)*(x-fv._x)*xsxs;
		    if(dist_sqr<get_dist(x,y,0))
		      set_dist(x,y,0,dist_sqr);
		  }
	      }
	  }
	
	for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	  for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
	    {
	      // With an empty front the box keeps Integer.MAX_VALUE, so magnitudes become about 46341.
	      if(negative.getXY(x,y))
		set_dist(x,y,0,-Math.sqrt(get_dist(x,y,0)));
	      else
		set_dist(x,y,0,Math.sqrt(get_dist(x,y,0)));
	    }
      }
  }

  public void reinitialize_distances3d(ArrayList<Voxel> front, boolean use_fast_reinit)
  {
    if(use_fast_reinit)
      {
	// Fast mode mirrors the 2d sweep over the six face neighbors, using each axis's spacing for
	// its steps.
	VoxelQueue todo= new VoxelQueue(1024);
	// Visited marks cover the whole grid and are indexed by absolute coordinates.
	BitCube _gotcha = new BitCube(_x_size, _y_size, _z_size);
	
	for(int f=0; f<front.size(); ++f)
	  {
	    Voxel v = front.get(f);
	    todo.store( v );
	    _gotcha.setXYZ( v._x, v._y, v._z, true );
	    set_dist(v._x, v._y, v._z, 0.0);
	  }
	
	// propagate distances outwards from the front in breadth-first order
	Voxel next=new Voxel();
	while(todo.size() != 0)
	  {
	    // The single Voxel allocated above is reused for every fetched entry instead of allocating
	    // one per step.
	    todo.fetch(next);
	    if( next._x < _bb_max[0] && !_gotcha.getXYZ(next._x+1,next._y, next._z) )
	      {
		if( get_dist(next._x+1,next._y, next._z) >= 0.0 )
		  set_dist( next._x+1, next._y, next._z, get_dist(next._x,next._y, next._z) + 1.0*_x_spacing );
		else
		  set_dist( next._x+1, next._y, next._z, get_dist(next._x,next._y, next._z) - 1.0*_x_spacing );
		_gotcha.setXYZ(next._x+1, next._y, next._z, true );
		todo.store(next._x+1, next._y, next._z );
	      }
	    
	    if( next._x > _bb_min[0] && !_gotcha.getXYZ(next._x-1,next._y, next._z) )
	      {
		if( get_dist(next._x-1,next._y, next._z) >= 0.0 )
		  set_dist( next._x-1, next._y, next._z, get_dist(next._x,next._y, next._z) + 1.0*_x_spacing );
		else
		  set_dist( next._x-1, next._y, next._z, get_dist(next._x,next._y, next._z) - 1.0*_x_spacing );
		_gotcha.setXYZ(next._x-1, next._y, next._z, true );
		todo.store(next._x-1, next._y, next._z );
	      }
	    
	    if( next._y < _bb_max[1] && !_gotcha.getXYZ(next._x,next._y+1, next._z) )
	      {
		if( get_dist(next._x,next._y+1, next._z) >= 0.0 )
		  set_dist( next._x, next._y+1, next._z, get_dist(next._x,next._y, next._z) + 1.0*_y_spacing );
		else
		  set_dist( next._x, next._y+1, next._z, get_dist(next._x,next._y, next._z) - 1.0*_y_spacing );
		_gotcha.setXYZ(next._x, next._y+1, next._z, true );
		todo.store(next._x, next._y+1, next._z );
	      }
	    
	    if( next._y > _bb_min[1] && !_gotcha.getXYZ(next._x,next._y-1, next._z) )
	      {
		if( get_dist(next._x,next._y-1, next._z) >= 0.0 )
		  set_dist( next._x, next._y-1, next._z, get_dist(next._x,next._y, next._z) + 1.0*_y_spacing );
		else
		  set_dist( next._x, next._y-1, next._z, get_dist(next._x,next._y, next._z) - 1.0*_y_spacing );
		_gotcha.setXYZ(next._x, next._y-1, next._z, true);
		todo.store(next._x, next._y-1, next._z );
	      }
	    
	    // z steps use the z spacing, so on an anisotropic grid a z neighbor shifts the value by
	    // _z_spacing rather than _x_spacing.
	    if( next._z < _bb_max[2] && !_gotcha.getXYZ(next._x,next._y, next._z+1) )
	      {
		if( get_dist(next._x,next._y, next._z+1) >= 0.0 )
		  set_dist( next._x, next._y, next._z+1, get_dist(next._x,next._y, next._z) + 1.0*_z_spacing );
		else
		  set_dist( next._x, next._y, next._z+1, get_dist(next._x,next._y, next._z) - 1.0*_z_spacing );
		_gotcha.setXYZ(next._x, next._y, next._z+1, true);
		todo.store(next._x, next._y, next._z+1 );
	      }
	    
	    if( next._z > _bb_min[2] && !_gotcha.getXYZ(next._x,next._y, next._z-1) )
	      {
		if( get_dist(next._x,next._y, next._z-1) >= 0.0 )
		  set_dist( next._x, next._y, next._z-1, get_dist(next._x,next._y, next._z) + 1.0*_z_spacing );
		else
		  set_dist( next._x, next._y, next._z-1, get_dist(next._x,next._y, next._z) - 1.0*_z_spacing );
		_gotcha.setXYZ(next._x, next._y, next._z-1, true);
		todo.store(next._x, next._y, next._z-1 );
	      }
	  }
      }
    else
      {
	// Exact mode works as in 2d, with z added to the squared distance.
	BitCube negative = new BitCube(_x_size, _y_size, _z_size);
	
	for(int z=_bb_min[2]; z<=_bb_max[2]; ++z)
	  for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	    for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
	      {
		if(get_dist(x,y,z) < 0.0)
		  negative.setXYZ(x,y,z, true );
		
		set_dist(x,y,z,Integer.MAX_VALUE);
	      }
	
	Iterator<Voxel> fi=front.iterator();
	Voxel fv;
	double yy;
	double dist_sqr;
	double xsxs = _x_spacing * _x_spacing;
	double zz;
	double yy_zz;

	while(fi.hasNext())
	  {
	    fv=fi.next();
	    for(int z=_bb_min[2]; z<=_bb_max[2]; ++z)
	      {
		zz=(z-fv._z)*(z-fv._z)*(_z_spacing*_z_spacing);
		for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
		  {
		    yy=(y-fv._y)*(y-fv._y)*(_y_spacing*_y_spacing);
		    // yy+zz is fixed for a whole x row, so it is summed once per row.
		    yy_zz=yy+zz;
		    for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
		      {
			dist_sqr=yy_zz+(x-fv._x)*(x-fv._x)*xsxs;
			if(dist_sqr<get_dist(x,y,z))
			  set_dist(x,y,z,dist_sqr);
		      }
		  }
	      }
	  }

	for(int z=_bb_min[2]; z<=_bb_max[2]; ++z)
	  for(int y=_bb_min[1]; y<=_bb_max[1]; ++y)
	    for(int x=_bb_min[0]; x<=_bb_max[0]; ++x)
	      {
		// The sign comes from the mask recorded before the reset, since the box now holds only
		// squared distances.
		if(negative.getXYZ(x,y,z))
		  set_dist(x,y,z,-Math.sqrt(get_dist(x,y,z)));
		else
		  set_dist(x,y,z,Math.sqrt(get_dist(x,y,z)));
	      }
      }
  }

  
}
