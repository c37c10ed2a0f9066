/*
 * Deforms 3D points with a uniform cubic B-spline free-form deformation driven by a lattice of
 * control points. The main constructor lays the lattice out so that it reaches one cell past each
 * image face, and passes every control point through an initial Transformation. transform then
 * blends the 4×4×4 control points around a point's cell. The grid is a flat array whose Point3f
 * objects are handed out by reference through get_grid, get_grid_point and the setters, so edits
 * there change later transforms directly. inc_resolution subdivides the lattice, replacing the
 * array and updating the counts and cell sizes together.
 */
package misc.transform;

import javax.vecmath.Point3f;
import javax.vecmath.Point3i;

public final class NonrigidTransformation implements Transformation
  {
    // ===========================================================
    // Fields
    // ===========================================================

    private float _dx, _dy, _dz; // Cell size
    /**
     * The cell size is the image size divided by n - 3, so each count must exceed 3; with nx = 20
     * and dim_x = 100 a cell is 100/17 ≈ 5.88. Each constructor overwrites these defaults.
     */
    private int _nx = 20, _ny = 20, _nz = 20; // Number of grid points in x,y,z direction

    /**
     * Control points stored flat with x varying fastest (see get_index); before the initial
     * transformation, grid index x sits at (x - 1) * dx, so index 1 is at 0 and index n - 2 is at
     * the image edge.
     */
    private Point3f[] _grid;
    /**
     * Image extent per axis; transform leaves points outside [0, dim) untouched, and
     * inc_resolution keeps these values while it recomputes the cell size.
     */
    private final int _dim_x, _dim_y, _dim_z; // Image size

    // ===========================================================
    // Constructors
    // ===========================================================

    /**
     * Copy constructor
     *
     * @param old
     */
    @SuppressWarnings("boxing")
    public NonrigidTransformation(final NonrigidTransformation old)
      {
        super();
        // Each Point3f is copied, so deforming the copy's grid leaves the original untouched.
        this._grid = new Point3f[old._grid.length];
        for (int i = 0; i < this._grid.length; i++)
          this._grid[i] = new Point3f(old._grid[i]);
        this._dx = old._dx;
        this._dy = old._dy;
        this._dz = old._dz;
        this._nx = old._nx;
        this._ny = old._ny;
        this._nz = old._nz;
        this._dim_x = old._dim_x;
        this._dim_y = old._dim_y;
        this._dim_z = old._dim_z;
      }

    /**
     * Constructor, which accepts a transformation which
     * is then used as initial configuration of the grid.
     *
     * @param dim_x
     * @param dim_y
     * @param dim_z
     * @param nx
     * @param ny
     * @param nz
     * @param before_trans
     */
    @SuppressWarnings("boxing")
    public NonrigidTransformation(	final int dim_x, 	final int dim_y, final int dim_z, 
    		final int nx,		final int ny, 	final int nz,
    		final Transformation before_trans)
      {
        super();
        this._dim_x = dim_x;
        this._dim_y = dim_y;
        this._dim_z = dim_z;
        this._nx = nx;
        this._ny = ny;
        this._nz = nz;
        // Cell i uses control points i through i + 3 in transform, so n points cover n - 3 cells;
        // for nx = 3 the float division yields infinity.
        this._dx = dim_x * 1.0f / (nx - 3);
        this._dy = dim_y * 1.0f / (ny - 3);
        this._dz = dim_z * 1.0f / (nz - 3);

        // The array is sized before create_grid, which fills every slot.
        this._grid = new Point3f[nx * ny * nz];
        this.create_grid(before_trans);
      }

    /**
     * Creates the grid from the image-size of the nonrigid space,
     * the number of grid points in each dimension and the transformation 
     * that should be used as inital configuration of the grid.
     * 
     * @param before_trans
     */
    private void create_grid(final Transformation before_trans)
      {
        // Every slot first gets its own Point3f, because get_grid_point below returns the stored
        // object and the loop writes into it in place.
        for (int i = 0; i < this._nx * this._ny * this._nz; i++)
          this._grid[i] = new Point3f();

        for (int x = 0; x < this._nx; x++)
          for (int y = 0; y < this._ny; y++)
            for (int z = 0; z < this._nz; z++)
              {
                final Point3f p = this.get_grid_point(x, y, z);
                // Index x lands at (x - 1) * dx: with nx = 20 and dim_x = 100, index 0 is at
                // -5.88, index 1 at 0 and index 18 at 100.
                p.x = x * this._dx - this._dx;
                p.y = y * this._dy - this._dy;
                p.z = z * this._dz - this._dz;

                // With an identity before_trans, transform later returns each in-image point
                // unchanged, because the B-spline weights reproduce evenly spaced positions
                // exactly.
                before_trans.transform(p);
              }

      }

    /**
     * This is an example how to transform the grid.
     */
    @SuppressWarnings("boxing")
	public void deform()
      {
        // Shifts six control points in the z = 2 layer (x 0..2, y 0..1) by -30 along x, changing
        // the shared grid objects in place.
        System.err.println("NonrigidTransformation::deform USING THE METHOD 'deform()' IS NOT A GOOD IDEA - IT's JUST FOR TESTING");
        Point3f point3f = this.get_grid_point(0, 0, 2);
        point3f.x = (float) (point3f.x - 30.0);

        final Point3f point3f1 = this.get_grid_point(1, 0, 2);
        point3f1.x = (float) (point3f1.x - 30.0);

        point3f = this.get_grid_point(2, 0, 2);
        point3f.x = (float) (point3f.x - 30.0);

        point3f = this.get_grid_point(0, 1, 2);
        point3f.x = (float) (point3f.x - 30.0);

        point3f = this.get_grid_point(1, 1, 2);
        point3f.x = (float) (point3f.x - 30.0);

        point3f = this.get_grid_point(2, 1, 2);
        point3f.x = (float) (point3f.x - 30.0);
      }

    /**
     * Prints all grid points.
     */
    @SuppressWarnings("boxing")
	public void print_grid()
      {
        for (int x = 0; x < this._nx; x++)
          for (int y = 0; y < this._ny; y++)
            for (int z = 0; z < this._nz; z++)
              {
                final Point3f p = this.get_grid_point(x, y, z);
                // The point's text is appended to the format string itself, so only the three
                // indices are format arguments.
                System.out.printf("(%d,%d,%d): " + p + "\n", x, y, z);
              }
      }

    // ===========================================================
    // Methods for/from superclass/interfaces
    // ===========================================================

    /**
     * Computes and returns the splines to interpolate the deformation for one dimension.
     * 
     * @param t
     * @return
     */
    private static final float[] computeSplines(final float t)
      {
        // These are uniform cubic B-spline weights for a fractional offset t in [0, 1), and they
        // sum to 1 for any t. At t = 0 they are 1/6, 4/6, 1/6, 0. At t = 0.5 they are about 0.021,
        // 0.479, 0.479, 0.021, so most of the weight falls on the middle two control points.
        final float[] B = new float[4];

        B[0] = (-1.0f * t * t * t + 3.0f * t * t - 3.0f * t + 1.0f) / 6.0f;
        B[1] = (3.0f * t * t * t - 6.0f * t * t + 4.0f) / 6.0f;
        B[2] = (-3.0f * t * t * t + 3.0f * t * t + 3.0f * t + 1.0f) / 6.0f;
        B[3] = (t * t * t) / 6.0f;

        return B;
      }

    @Override
    public void transform(final Point3f p)
      {
        float result_x = 0;
        float result_y = 0;
        float result_z = 0;

        // Points outside the image (or NaN) are left unchanged
        if (!(p.x >= 0 && p.x < this._dim_x && p.y >= 0 && p.y < this._dim_y && p.z >= 0 && p.z < this._dim_z))
          {
            return;
          }

        // Cell index per axis; the range check above keeps p non-negative, so the int cast is a
        // floor. With dx ≈ 5.88, p.x = 50 gives i = 8.
        final int i = (int) (p.x / this._dx);
        final int j = (int) (p.y / this._dy);
        final int k = (int) (p.z / this._dz);

        // Fractional position inside the cell, in [0, 1); p.x = 50 gives u ≈ 0.5.
        final float u = p.x / this._dx - i;
        final float v = p.y / this._dy - j;
        final float w = p.z / this._dz - k;

        final float[] u_splines = computeSplines(u);
        final float[] v_splines = computeSplines(v);
        final float[] w_splines = computeSplines(w);

        // Sums the 64 control points i..i+3, j..j+3, k..k+3, each weighted by the product of its
        // three per-axis weights; because those weights sum to 1, the result is a weighted average
        // of control-point positions.
        for (int l = 0; l < 4; l++)
          for (int m = 0; m < 4; m++)
            for (int n = 0; n < 4; n++)
              {
                final float factor = u_splines[l] * v_splines[m] * w_splines[n];

                result_x += factor * this.get_grid_point(i + l, j + m, k + n).x;
                result_y += factor * this.get_grid_point(i + l, j + m, k + n).y;
                result_z += factor * this.get_grid_point(i + l, j + m, k + n).z;
              }

        // The point is overwritten in place, so a caller that needs the original must copy it
        // first.
        p.x = result_x;
        p.y = result_y;
        p.z = result_z;
      }

    /**
     * Computes a valid index for the internal array with a specified x,y,z index
     * (x in first dimension, y in second and z in third) and the actual
     * grid dimension.
     * 
     * @param x Index in x-dimension
     * @param y Index in y-dimension
     * @param z Index in z-dimension
     * @return 
     */
    public int get_index(final int x, final int y, final int z)
      {
        // For nx = ny = 20, (1, 2, 3) maps to 3·400 + 2·20 + 1 = 1241. No per-axis range check is
        // done, so callers must keep each index below its count.
        return z * this._ny * this._nx + y * this._nx + x;
      }

    /**
     * Computes a valid index for the internal array with a specified x,y,z index
     * (x in first dimension, y in second and z in third) and a specified grid dimension.
     * 
     * @param x Index in x-dimension
     * @param y Index in y-dimension
     * @param z Index in z-dimension
     * @param nx
     * @param ny
     * @param nz
     *
     * @return
     */
    public int get_index(final int x, final int y, final int z, final int nx, final int ny, final int nz)
      {
        // Same layout against counts the caller gives; inc_resolution uses it to address the
        // enlarged grid while _nx, _ny and _nz still hold the old counts.
        return z * ny * nx + y * nx + x;
      }

    @Override
    public Point3f transform(final int x, final int y, final int z)
      {
        // Integer coordinates are turned into a fresh point and deformed, so nothing is shared
        // with the caller.
        final Point3f result = new Point3f(x, y, z);
        this.transform(result);
        return result;
      }

    /**
     * Returns the Point saved in the grid at a specified position.
     * @param x
     * @param y
     * @param z
     * @return
     */
    public Point3f get_grid_point(final int x, final int y, final int z)
      {
        // Returns the stored object itself, so changing its coordinates changes the deformation.
        return this._grid[this.get_index(x, y, z)];
      }

    /**
     * Returns the Point saved in the internal array at a specified position.
     * 
     * @param index
     * @return
     */
    public Point3f get_grid_point(final int index)
      {
        return this._grid[index];
      }

    public Point3f[] get_grid_points()
      {
        // Cloning the array copies only the references: callers can replace entries of the
        // returned array without affecting the grid, but the Point3f objects are still the grid's
        // own.
        return this._grid.clone();
      }

    /**
     * Sets a grid point of the internal grid to a 3D point.
     * @param x
     * @param y
     * @param z
     * @param new_point
     */
    public void set_grid_point(final int x, final int y, final int z, final Point3f new_point)
      {
        // Stores the given object without copying; later changes made through the caller's
        // reference move this control point.
        this._grid[this.get_index(x, y, z)] = new_point;
      }

    /**
     * Sets a grid point of the internal grid to a 3D point.
     * @param index
     * @param new_point
     */
    public void set_grid_point(final int index, final Point3f new_point)
      {
        this._grid[index] = new_point;
      }

    @Override
    public void invert()
      {
        // Only prints a message; the grid and therefore the mapping stay unchanged.
        System.err.println("NonrigidTransformation::invert CANNOT INVERT NON-RIGID REGISTRATION - DONT KNOW WHAT TO DO");
      }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Returns the dimension of the nonrigid grid.
     * 
     * @return
     */
    @SuppressWarnings("boxing")
	public Point3i get_grid_dim()
      {
        // Both size getters return new objects, so modifying the result does not change the counts
        // or cell sizes.
        return new Point3i(this._nx, this._ny, this._nz);
      }

    /**
     * Returns the sizes of the cells.
     * @return
     */
    @SuppressWarnings("boxing")
	public Point3f get_cell_size()
      {
        return new Point3f(this._dx, this._dy, this._dz);
      }

    /**
     * Returns a reference to the internal grid-deformation.
     * 
     * @return
     */
    public Point3f[] get_grid()
      {
        // Unlike get_grid_points, this returns the live array, so entries replaced in it replace
        // control points.
        return this._grid;
      }

    // ===========================================================
    // Private grid modification equations
    // ===========================================================

    private Point3f equation343XZ(	final int i, 
    		final int j, 
    		final int k)
    {
    	// Computes a new point at old row j in y and midway between i, i + 1 in x and k, k + 1 in
    	// z. The y weights are 1, 6, 1 and the x and z weights are equal halves. The four points
    	// at j - 1 and the four at j + 1 get weight 1 and the four at j get 6, which totals 32.
    	// Needs j ≥ 1.
    	Point3f result = new Point3f(this._grid[this.get_index(i, j - 1, k)]);
    	result.add(this._grid[this.get_index(i, j - 1, k + 1)]);
    	result.add(this._grid[this.get_index(i + 1, j - 1, k)]);
    	result.add(this._grid[this.get_index(i + 1, j - 1, k + 1)]);

    	result.add(this._grid[this.get_index(i, j + 1, k)]);
    	result.add(this._grid[this.get_index(i, j + 1, k + 1)]);
    	result.add(this._grid[this.get_index(i + 1, j + 1, k)]);
    	result.add(this._grid[this.get_index(i + 1, j + 1, k + 1)]);

    	Point3f p = new Point3f(this._grid[this.get_index(i, j, k)]);
    	p.add(this._grid[this.get_index(i, j, k + 1)]);
    	p.add(this._grid[this.get_index(i + 1, j, k)]);
    	p.add(this._grid[this.get_index(i + 1, j, k + 1)]);
    	p.scale(6);
    	result.add(p);

    	result.scale(1.0f / 32);

    	return result;
    }

    private Point3f equation343XY(	final int i,
    		final int j,
    		final int k)
    {
    	// Same pattern with z as the axis at an old index: layers k - 1 and k + 1 weigh 1 and
    	// layer k weighs 6, over x midpoints i..i + 1 and y midpoints j..j + 1, for a total of 32.
    	// Needs k ≥ 1.
    	Point3f result = new Point3f(this._grid[this.get_index(i, j, k - 1)]);
    	result.add(this._grid[this.get_index(i, j + 1, k - 1)]);
    	result.add(this._grid[this.get_index(i + 1, j, k - 1)]);
    	result.add(this._grid[this.get_index(i + 1, j + 1, k - 1)]);

    	result.add(this._grid[this.get_index(i, j, k + 1)]);
    	result.add(this._grid[this.get_index(i, j + 1, k + 1)]);
    	result.add(this._grid[this.get_index(i + 1, j, k + 1)]);
    	result.add(this._grid[this.get_index(i + 1, j + 1, k + 1)]);

    	Point3f p = new Point3f(this._grid[this.get_index(i, j, k)]);
    	p.add(this._grid[this.get_index(i, j + 1, k)]);
    	p.add(this._grid[this.get_index(i + 1, j, k)]);
    	p.add(this._grid[this.get_index(i + 1, j + 1, k)]);
    	p.scale(6);
    	result.add(p);

    	result.scale(1.0f / 32);

    	return result;
    }

    private Point3f equation343YZ(	final int i,
    		final int j,
    		final int k)
    {
    	// x sits at old index i with weights 1, 6, 1 over i - 1, i, i + 1, while y and z are
    	// midpoints; needs i ≥ 1, which inc_resolution checks.
    	Point3f result = new Point3f(this._grid[this.get_index(i - 1, j, k)]);
    	result.add(this._grid[this.get_index(i - 1, j, k + 1)]);
    	result.add(this._grid[this.get_index(i - 1, j + 1, k)]);
    	result.add(this._grid[this.get_index(i - 1, j + 1, k + 1)]);

    	result.add(this._grid[this.get_index(i + 1, j, k)]);
    	result.add(this._grid[this.get_index(i + 1, j, k + 1)]);
    	result.add(this._grid[this.get_index(i + 1, j + 1, k)]);
    	result.add(this._grid[this.get_index(i + 1, j + 1, k + 1)]);

    	Point3f p = new Point3f(this._grid[this.get_index(i, j, k)]);
    	p.add(this._grid[this.get_index(i, j, k + 1)]);
    	p.add(this._grid[this.get_index(i, j + 1, k)]);
    	p.add(this._grid[this.get_index(i, j + 1, k + 1)]);
    	p.scale(6);
    	result.add(p);

    	result.scale(1.0f / 32);

    	return result;
    }

    private Point3f equation344Z(	final int i,
    		final int j,
    		final int k)
    {
    	// z lies midway between k and k + 1, and x and y sit at old indices with 1, 6, 1 weights
    	// each. In each of the two z layers, the 4 diagonal neighbours weigh 1, the 4 edge
    	// neighbours weigh 6 and the centre weighs 36, so the total is 2 × (4 + 24 + 36) = 128.
    	Point3f result = new Point3f(this._grid[this.get_index(i - 1, j - 1, k)]);
    	result.add(this._grid[this.get_index(i - 1, j + 1, k)]);
    	result.add(this._grid[this.get_index(i + 1, j - 1, k)]);
    	result.add(this._grid[this.get_index(i + 1, j + 1, k)]);

    	result.add(this._grid[this.get_index(i - 1, j - 1, k + 1)]);
    	result.add(this._grid[this.get_index(i - 1, j + 1, k + 1)]);
    	result.add(this._grid[this.get_index(i + 1, j - 1, k + 1)]);
    	result.add(this._grid[this.get_index(i + 1, j + 1, k + 1)]);

    	Point3f p = new Point3f(this._grid[this.get_index(i - 1, j, k)]);
    	p.add(this._grid[this.get_index(i, j - 1, k)]);
    	p.add(this._grid[this.get_index(i + 1, j, k)]);
    	p.add(this._grid[this.get_index(i, j + 1, k)]);

    	p.add(this._grid[this.get_index(i - 1, j, k + 1)]);
    	p.add(this._grid[this.get_index(i, j - 1, k + 1)]);
    	p.add(this._grid[this.get_index(i + 1, j, k + 1)]);
    	p.add(this._grid[this.get_index(i, j + 1, k + 1)]);
    	p.scale(6);
    	result.add(p);

    	p = new Point3f(this._grid[this.get_index(i, j, k)]);
    	p.add(this._grid[this.get_index(i, j, k + 1)]);
    	p.scale(36);
    	result.add(p);

    	result.scale(1.0f / 128);

    	return result;
    }

    private Point3f equation344Y(final int i, final int j, final int k)
      {
        // Same as equation344Z with y as the midpoint axis between j and j + 1, and x and z at old
        // indices; needs i, k ≥ 1.
        Point3f result = new Point3f(this._grid[this.get_index(i - 1, j, k - 1)]);
        result.add(this._grid[this.get_index(i - 1, j, k + 1)]);
        result.add(this._grid[this.get_index(i + 1, j, k - 1)]);
        result.add(this._grid[this.get_index(i + 1, j, k + 1)]);

        result.add(this._grid[this.get_index(i - 1, j + 1, k - 1)]);
        result.add(this._grid[this.get_index(i - 1, j + 1, k + 1)]);
        result.add(this._grid[this.get_index(i + 1, j + 1, k - 1)]);
        result.add(this._grid[this.get_index(i + 1, j + 1, k + 1)]);

        Point3f p = new Point3f(this._grid[this.get_index(i - 1, j, k)]);
        p.add(this._grid[this.get_index(i, j, k - 1)]);
        p.add(this._grid[this.get_index(i + 1, j, k)]);
        p.add(this._grid[this.get_index(i, j, k + 1)]);

        p.add(this._grid[this.get_index(i - 1, j + 1, k)]);
        p.add(this._grid[this.get_index(i, j + 1, k - 1)]);
        p.add(this._grid[this.get_index(i + 1, j + 1, k)]);
        p.add(this._grid[this.get_index(i, j + 1, k + 1)]);
        p.scale(6);
        result.add(p);

        p = new Point3f(this._grid[this.get_index(i, j, k)]);
        p.add(this._grid[this.get_index(i, j + 1, k)]);
        p.scale(36);
        result.add(p);

        result.scale(1.0f / 128);

        return result;
      }

    private Point3f equation344X(final int i, final int j, final int k)
      {
        // x lies midway between i and i + 1, and y and z sit at old indices; the weights again
        // total 128. Needs j, k ≥ 1.
        Point3f result = new Point3f(this._grid[this.get_index(i, j - 1, k - 1)]);
        result.add(this._grid[this.get_index(i, j - 1, k + 1)]);
        result.add(this._grid[this.get_index(i, j + 1, k - 1)]);
        result.add(this._grid[this.get_index(i, j + 1, k + 1)]);

        result.add(this._grid[this.get_index(i + 1, j - 1, k - 1)]);
        result.add(this._grid[this.get_index(i + 1, j - 1, k + 1)]);
        result.add(this._grid[this.get_index(i + 1, j + 1, k - 1)]);
        result.add(this._grid[this.get_index(i + 1, j + 1, k + 1)]);

        Point3f p = new Point3f(this._grid[this.get_index(i, j - 1, k)]);
        p.add(this._grid[this.get_index(i, j, k - 1)]);
        p.add(this._grid[this.get_index(i, j + 1, k)]);
        p.add(this._grid[this.get_index(i, j, k + 1)]);

        p.add(this._grid[this.get_index(i + 1, j - 1, k)]);
        p.add(this._grid[this.get_index(i + 1, j, k - 1)]);
        p.add(this._grid[this.get_index(i + 1, j + 1, k)]);
        p.add(this._grid[this.get_index(i + 1, j, k + 1)]);
        p.scale(6);
        result.add(p);

        p = new Point3f(this._grid[this.get_index(i, j, k)]);
        p.add(this._grid[this.get_index(i + 1, j, k)]);
        p.scale(36);
        result.add(p);

        result.scale(1.0f / 128);

        return result;
      }

    private Point3f equation342(final int i, final int j, final int k)
      {
        // Midway in all three axes, this is the plain average of the eight corners of cell (i, j,
        // k). It reads no lower neighbour, so it is computed for every loop index.
        final Point3f result = new Point3f(this._grid[this.get_index(i, j, k)]);
        result.add(this._grid[this.get_index(i, j, k + 1)]);
        result.add(this._grid[this.get_index(i, j + 1, k)]);
        result.add(this._grid[this.get_index(i, j + 1, k + 1)]);
        result.add(this._grid[this.get_index(i + 1, j, k)]);
        result.add(this._grid[this.get_index(i + 1, j, k + 1)]);
        result.add(this._grid[this.get_index(i + 1, j + 1, k)]);
        result.add(this._grid[this.get_index(i + 1, j + 1, k + 1)]);

        result.scale(1.0f / 8);

        return result;
      }

    private Point3f equation345(final int i, final int j, final int k)
      {
        // Computes a new point at an old control point in all three axes by weighting the 3×3×3
        // neighbourhood with products of 1, 6, 1. The 8 corners get 1, the 12 edge neighbours 6,
        // the 6 face neighbours 36 and the centre 216.
        Point3f result = new Point3f(this._grid[this.get_index(i - 1, j - 1, k - 1)]);
        result.add(this._grid[this.get_index(i - 1, j + 1, k - 1)]);
        result.add(this._grid[this.get_index(i + 1, j - 1, k - 1)]);
        result.add(this._grid[this.get_index(i + 1, j + 1, k - 1)]);

        result.add(this._grid[this.get_index(i - 1, j - 1, k + 1)]);
        result.add(this._grid[this.get_index(i - 1, j + 1, k + 1)]);
        result.add(this._grid[this.get_index(i + 1, j - 1, k + 1)]);
        result.add(this._grid[this.get_index(i + 1, j + 1, k + 1)]);

        Point3f sum6 = new Point3f(this._grid[this.get_index(i - 1, j - 1, k)]);
        sum6.add(this._grid[this.get_index(i - 1, j + 1, k)]);
        sum6.add(this._grid[this.get_index(i + 1, j - 1, k)]);
        sum6.add(this._grid[this.get_index(i + 1, j + 1, k)]);

        sum6.add(this._grid[this.get_index(i - 1, j, k - 1)]);
        sum6.add(this._grid[this.get_index(i, j - 1, k - 1)]);
        sum6.add(this._grid[this.get_index(i + 1, j, k - 1)]);
        sum6.add(this._grid[this.get_index(i, j + 1, k - 1)]);

        sum6.add(this._grid[this.get_index(i - 1, j, k + 1)]);
        sum6.add(this._grid[this.get_index(i, j - 1, k + 1)]);
        sum6.add(this._grid[this.get_index(i + 1, j, k + 1)]);
        sum6.add(this._grid[this.get_index(i, j + 1, k + 1)]);
        sum6.scale(6);
        result.add(sum6);

        Point3f sum36 = new Point3f(this._grid[this.get_index(i, j, k - 1)]);
        sum36.add(this._grid[this.get_index(i, j, k + 1)]);
        sum36.add(this._grid[this.get_index(i - 1, j, k)]);
        sum36.add(this._grid[this.get_index(i, j - 1, k)]);
        sum36.add(this._grid[this.get_index(i + 1, j, k)]);
        sum36.add(this._grid[this.get_index(i, j + 1, k)]);
        sum36.scale(36);
        result.add(sum36);

        Point3f sum216 = new Point3f(this._grid[this.get_index(i, j, k)]);
        sum216.scale(216);
        result.add(sum216);

        // 8 + 72 + 216 + 216 = 512, so the weights sum to 1 and are symmetric about (i, j, k).
        result.scale(1.0f / 512);

        return result;
      }

    @SuppressWarnings("boxing")
	public void inc_resolution()
      {
        // The new count per axis is 2n - 3: 20 becomes 37, which gives 34 cells instead of 17, so
        // the cell size halves while the image size stays the same.
        final Point3f[] new_grid = new Point3f[(2 * this._nx - 3) * (2 * this._ny - 3) * (2 * this._nz - 3)];

        // i stops at nx - 2 because the formulas read i + 1. Old index i fills new index 2i - 1,
        // which is the same position, and the midpoint of old i and i + 1 fills 2i, so each new
        // index 0..2nx - 4 is written once.
        for (int i = 0; i < this._nx - 1; i++)
          for (int j = 0; j < this._ny - 1; j++)
            for (int k = 0; k < this._nz - 1; k++)
              {
                Point3f result;

                // Odd new indices need the old neighbours i - 1, j - 1, k - 1, so each formula
                // that sits on an old index along an axis is skipped when that loop index is 0.
                if (i != 0 && j != 0 && k != 0)
                  {
                    result = this.equation345(i, j, k);
                    new_grid[this.get_index(2 * i - 1, 2 * j - 1, 2 * k - 1, 2 * this._nx - 3, 2 * this._ny - 3, 2 * this._nz - 3)] = result;
                  }

                // Even in all three axes: the centre of the old cell spanning i..i + 1, j..j + 1,
                // k..k + 1.
                result = this.equation342(i, j, k);
                new_grid[this.get_index(2 * i, 2 * j, 2 * k, 2 * this._nx - 3, 2 * this._ny - 3, 2 * this._nz - 3)] = result;

                // Even in x, odd in y and z.
                if (j != 0 && k != 0)
                  {
                    result = this.equation344X(i, j, k);
                    new_grid[this.get_index(2 * i, 2 * j - 1, 2 * k - 1, 2 * this._nx - 3, 2 * this._ny - 3, 2 * this._nz - 3)] = result;
                  }

                if (i != 0 && k != 0)
                  {
                    result = this.equation344Y(i, j, k);
                    new_grid[this.get_index(2 * i - 1, 2 * j, 2 * k - 1, 2 * this._nx - 3, 2 * this._ny - 3, 2 * this._nz - 3)] = result;
                  }

                if (i != 0 && j != 0)
                  {
                    result = this.equation344Z(i, j, k);
                    new_grid[this.get_index(2 * i - 1, 2 * j - 1, 2 * k, 2 * this._nx - 3, 2 * this._ny - 3, 2 * this._nz - 3)] = result;
                  }

                // Odd in x only.
                if (i != 0)
                  {
                    result = this.equation343YZ(i, j, k);
                    new_grid[this.get_index(2 * i - 1, 2 * j, 2 * k, 2 * this._nx - 3, 2 * this._ny - 3, 2 * this._nz - 3)] = result;
                  }

                if (j != 0)
                  {
                    result = this.equation343XZ(i, j, k);
                    new_grid[this.get_index(2 * i, 2 * j - 1, 2 * k, 2 * this._nx - 3, 2 * this._ny - 3, 2 * this._nz - 3)] = result;
                  }

                if (k != 0)
                  {
                    result = this.equation343XY(i, j, k);
                    new_grid[this.get_index(2 * i, 2 * j, 2 * k - 1, 2 * this._nx - 3, 2 * this._ny - 3, 2 * this._nz - 3)] = result;
                  }
              }

        // The counts change only after the loop, because every equation call above reads the old
        // grid through get_index with the old _nx and _ny.
        this._nx = 2 * this._nx - 3;
        this._ny = 2 * this._ny - 3;
        this._nz = 2 * this._nz - 3;
        this._grid = new_grid;
        // Recomputed from the new counts: dim_x = 100 with nx now 37 gives 100/34 ≈ 2.94, half the
        // previous 5.88, which places new index m at (m - 1) * dx.
        this._dx = this._dim_x * 1.0f / (this._nx - 3);
        this._dy = this._dim_y * 1.0f / (this._ny - 3);
        this._dz = this._dim_z * 1.0f / (this._nz - 3);
      }

    /**
     * Current cell size along x, halved by each inc_resolution.
     */
    public float get_dx()
      {
        return this._dx;
      }

    public float get_dy()
      {
        return this._dy;
      }

    public float get_dz()
      {
        return this._dz;
      }
  }
