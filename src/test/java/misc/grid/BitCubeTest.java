/*
 * Tests a boolean voxel grid, BitCube, by comparing what its bulk operations write against plain
 * per-voxel reads through getXYZ. set_up builds a fixed 32x32x64 cube holding three set voxels,
 * plus ten cubes with seeded random sizes, and keeps the sizes in _test_dims so the loops can walk
 * each cube. JUnit makes a new instance for each test method, so the Random is reseeded with 42
 * every time, and each test draws the same dimension list before its own random draws. Most tests
 * first call randomize_cube, which sets about a tenth of the voxels and then refreshes the
 * bounding box.
 */
package misc.grid;

import java.util.Random;

import javax.vecmath.Point3i;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("all")
public class BitCubeTest {
  /**
   * Bounds for the random cube sizes; set_up adds MIN_DIM, nextInt(MAX_DIM - MIN_DIM) and one, so
   * each side lies in 11..100 (draw 0 gives 11, draw 89 gives 100).
   */
  private static int MIN_DIM = 10;
  
  private static int MAX_DIM = 100;
  
  /**
   * Parallel to _test_dims: cube i was built from row i, which holds its x, y and z sizes, so
   * loops can use the row instead of asking the cube.
   */
  private BitCube[] _test_cubes;
  
  private int[][] _test_dims;
  
  /**
   * Fixed seed, so failures repeat with the same sizes and voxel patterns.
   */
  Random _r = new Random(42);
  
  private final int _dim_x = 32;
  
  private final int _dim_y = 32;
  
  private final int _dim_z = 64;
  
  /**
   * The three voxels set in _bc: the origin, a middle point and the far corner, so testIndexGet
   * covers the first, an inner and the last index.
   */
  private final Point3i vp1 = new Point3i(0, 0, 0);
  
  private final Point3i vp2 = new Point3i(16, 16, 32);
  
  private final Point3i vp3 = new Point3i((this._dim_x - 1), (this._dim_y - 1), (this._dim_z - 1));
  
  private BitCube _bc;
  
  @Before
  public void set_up() {
    // Only these three voxels are set in _bc, which testIndexGet relies on when it expects every
    // other index to read 0.
    this._bc = new BitCube(this._dim_x, this._dim_y, this._dim_z);
    this.set_cube_point_visible(this._bc, this.vp1);
    this.set_cube_point_visible(this._bc, this.vp2);
    this.set_cube_point_visible(this._bc, this.vp3);
    this._test_cubes = new BitCube[10];
    this._test_dims = new int[10][3];
    for (int i = 0; (i < 10); i++) {
      {
        this._test_dims[i][0] = ((BitCubeTest.MIN_DIM + this._r.nextInt((BitCubeTest.MAX_DIM - BitCubeTest.MIN_DIM))) + 1);
        this._test_dims[i][1] = ((BitCubeTest.MIN_DIM + this._r.nextInt((BitCubeTest.MAX_DIM - BitCubeTest.MIN_DIM))) + 1);
        this._test_dims[i][2] = ((BitCubeTest.MIN_DIM + this._r.nextInt((BitCubeTest.MAX_DIM - BitCubeTest.MIN_DIM))) + 1);
        this._test_cubes[i] = new BitCube(this._test_dims[i][0], this._test_dims[i][1], this._test_dims[i][2]);
      }
    }
  }
  
  /**
   * Draws dim_x*dim_y*dim_z/10 random coordinates and sets each one; repeated draws hit the same
   * voxel, so slightly fewer than a tenth may end up set. For a 20x30x40 cube that is 2400 draws.
   * Existing set voxels are never cleared here.
   */
  public void randomize_cube(final BitCube bc) {
    final int dim_x = bc.get_dim_x();
    final int dim_y = bc.get_dim_y();
    final int dim_z = bc.get_dim_z();
    for (int j = 0; (j < (((dim_x * dim_y) * dim_z) / 10)); j++) {
      {
        final int x = this._r.nextInt(dim_x);
        final int y = this._r.nextInt(dim_y);
        final int z = this._r.nextInt(dim_z);
        bc.setXYZ(x, y, z, true);
      }
    }
    // Refreshes the bounding box after the writes; testTranslate reads _bb_min and _bb_max of a
    // copy, and the stored box is only exact after this call.
    bc.calc_bb();
  }
  
  @Test
  public void testBitCube() {
    for (int i = 0; (i < this._test_cubes.length); i++) {
      {
        Assert.assertEquals(this._test_dims[i][0], this._test_cubes[i].get_dim_x());
        Assert.assertEquals(this._test_dims[i][1], this._test_cubes[i].get_dim_y());
        Assert.assertEquals(this._test_dims[i][2], this._test_cubes[i].get_dim_z());
      }
    }
  }
  
  private void set_cube_point_visible(final BitCube c, final Point3i p) {
    c.setXYZ(p.x, p.y, p.z, true);
  }
  
  /**
   * Checks that linear-index get matches the x-fastest layout z*dim_x*dim_y + y*dim_x + x, which
   * is the formula coordinates_to_index in AbstractRegularGrid3i uses.
   */
  @Test
  public void testIndexGet() {
    // For 32x32x64 the indices are 0 for vp1, 32*1024 + 16*32 + 16 = 33296 for vp2, and 63*1024 +
    // 31*32 + 31 = 65535 for vp3, the last of the 65536 voxels.
    final int idx_1 = ((this.vp1.z * this._dim_x) * this._dim_y) + (this.vp1.y * this._dim_x) + this.vp1.x;
    final int idx_2 = ((this.vp2.z * this._dim_x) * this._dim_y) + (this.vp2.y * this._dim_x) + this.vp2.x;
    final int idx_3 = ((this.vp3.z * this._dim_x) * this._dim_y) + (this.vp3.y * this._dim_x) + this.vp3.x;
    for (int i = 0; (i < ((this._dim_x * this._dim_y) * this._dim_z)); i++) {
      {
        if (((i == idx_1) || (i == idx_2)) || (i == idx_3)) {
          Assert.assertEquals(("at index " + Integer.valueOf(i)), 1L, this._bc.get(i));
        } else {
          Assert.assertEquals(("at index " + Integer.valueOf(i)), 0L, this._bc.get(i));
        }
      }
    }
  }
  
  /**
   * Writes a random bit to every voxel in x-fastest order and reads it back at once, so each read
   * follows its own write.
   */
  @Test
  public void testSetAndGet() {
    for (int i = 0; (i < 10); i++) {
      {
        for (int z = 0; (z < this._test_dims[i][2]); z++) {
          {
            for (int y = 0; (y < this._test_dims[i][1]); y++) {
              {
                for (int x = 0; (x < this._test_dims[i][0]); x++) {
                  {
                    final boolean value = ((this._r.nextInt(2)) > 0);
                    this._test_cubes[i].setXYZ(x, y, z, value);
                    Assert.assertEquals(Boolean.valueOf(value), Boolean.valueOf(this._test_cubes[i].getXYZ(x, y, z)));
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * The target has the same size as the source, so copy_data_from(source) is expected to reproduce
   * every voxel at the same coordinates.
   */
  @Test
  public void testCopyDataFrom() {
    for (int i = 0; (i < 10); i++) {
      {
        this.randomize_cube(this._test_cubes[i]);
        final BitCube bc_copy = new BitCube(this._test_dims[i][0], this._test_dims[i][1], this._test_dims[i][2]);
        bc_copy.copy_data_from(this._test_cubes[i]);
        for (int z = 0; (z < this._test_dims[i][2]); z++) {
          {
            for (int y = 0; (y < this._test_dims[i][1]); y++) {
              {
                for (int x = 0; (x < this._test_dims[i][0]); x++) {
                  {
                    Assert.assertEquals(Boolean.valueOf(this._test_cubes[i].getXYZ(x, y, z)), Boolean.valueOf(bc_copy.getXYZ(x, y, z)));
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Clears a four-voxel band on all six faces, then translates and checks that each voxel inside
   * the old bounding box now reads at its shifted position.
   */
  @Test
  public void testTranslate() {
    // The border is cleared on the x, y and z faces. The shifts below range from -3 to 4, so set
    // voxels stay inside those axes after translate.
    final int border_width = 4;
    for (int i = 0; (i < 10); i++) {
      {
        this.randomize_cube(this._test_cubes[i]);
        for (int z = 0; (z < this._test_dims[i][2]); z++) {
          {
            for (int y = 0; (y < this._test_dims[i][1]); y++) {
              {
                for (int b = 0; (b < border_width); b++) {
                  {
                    this._test_cubes[i].setXYZ(b, y, z, false);
                    this._test_cubes[i].setXYZ(((this._test_dims[i][0] - b) - 1), y, z, false);
                  }
                }
              }
            }
          }
        }
        for (int y = 0; (y < this._test_dims[i][1]); y++) {
          {
            for (int x = 0; (x < this._test_dims[i][0]); x++) {
              {
                for (int b = 0; (b < border_width); b++) {
                  {
                    this._test_cubes[i].setXYZ(x, y, b, false);
                    this._test_cubes[i].setXYZ(x, y, ((this._test_dims[i][2] - b) - 1), false);
                  }
                }
              }
            }
          }
        }
        for (int z = 0; (z < this._test_dims[i][2]); z++) {
          {
            for (int x = 0; (x < this._test_dims[i][0]); x++) {
              {
                for (int b = 0; (b < border_width); b++) {
                  {
                    this._test_cubes[i].setXYZ(x, b, z, false);
                    this._test_cubes[i].setXYZ(x, ((this._test_dims[i][1] - b) - 1), z, false);
                  }
                }
              }
            }
          }
        }
        this._test_cubes[i].calc_bb();
        // The copy is taken before translate, so it keeps the unshifted voxels and the bounding
        // box calc_bb computed after the border was cleared.
        final BitCube bc_copy = new BitCube(this._test_cubes[i]);
        // border_width - nextInt(8) gives 4 for draw 0 and -3 for draw 7.
        final int shift_x = (border_width - this._r.nextInt((border_width * 2)));
        final int shift_y = (border_width - this._r.nextInt((border_width * 2)));
        final int shift_z = (border_width - this._r.nextInt((border_width * 2)));
        this._test_cubes[i].translate(shift_x, shift_y, shift_z);
        // Walks the box of the unshifted copy, so only the region that held set voxels is
        // compared, and every shifted coordinate stays inside the cube.
        for (int z = bc_copy._bb_min[2]; (z < bc_copy._bb_max[2]); z++) {
          {
            for (int y = bc_copy._bb_min[1]; (y < bc_copy._bb_max[1]); y++) {
              {
                for (int x = bc_copy._bb_min[0]; (x < bc_copy._bb_max[0]); x++) {
                  {
                    Assert.assertEquals(Boolean.valueOf(this._test_cubes[i].getXYZ((x + shift_x), (y + shift_y), (z + shift_z))), Boolean.valueOf(bc_copy.getXYZ(x, y, z)));
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * The target is twice as large on each axis so that the shifted copy of the full source fits
   * inside it.
   */
  @Test
  public void testCopyDataFromShift() {
    for (int i = 0; (i < 10); i++) {
      {
        final BitCube bc_shifted_copy = new BitCube((this._test_dims[i][0] * 2), (this._test_dims[i][1] * 2), (this._test_dims[i][2] * 2));
        this.randomize_cube(this._test_cubes[i]);
        // Clears the target before the copy, so any voxel the copy does not write reads false.
        bc_shifted_copy.clear();
        // Shift is nextInt(dim/10); for sizes 11..100 that divisor is 1..10, so shifts are 0..9
        // and a side of 11 always gets shift 0. Since shift < dim, x + shift stays below 2*dim.
        final int shift_x = this._r.nextInt((this._test_dims[i][0] / 10));
        final int shift_y = this._r.nextInt((this._test_dims[i][1] / 10));
        final int shift_z = this._r.nextInt((this._test_dims[i][2] / 10));
        bc_shifted_copy.copy_data_from(this._test_cubes[i], shift_x, shift_y, shift_z);
        for (int z = 0; (z < this._test_dims[i][2]); z++) {
          {
            for (int y = 0; (y < this._test_dims[i][1]); y++) {
              {
                for (int x = 0; (x < this._test_dims[i][0]); x++) {
                  {
                    Assert.assertEquals(Boolean.valueOf(this._test_cubes[i].getXYZ(x, y, z)), Boolean.valueOf(bc_shifted_copy.getXYZ((x + shift_x), (y + shift_y), (z + shift_z))));
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * After clear every voxel must read false, whatever randomize_cube set before.
   */
  @Test
  public void testClear() {
    for (int i = 0; (i < 10); i++) {
      {
        this.randomize_cube(this._test_cubes[i]);
        this._test_cubes[i].clear();
        for (int z = 0; (z < this._test_dims[i][2]); z++) {
          {
            for (int y = 0; (y < this._test_dims[i][1]); y++) {
              {
                for (int x = 0; (x < this._test_dims[i][0]); x++) {
                  {
                    Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(this._test_cubes[i].getXYZ(x, y, z)));
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Inverts a same-size copy and expects each voxel to read the opposite of the source.
   */
  @Test
  public void testInvert() {
    for (int i = 0; (i < 10); i++) {
      {
        this.randomize_cube(this._test_cubes[i]);
        BitCube bc_invert = new BitCube(this._test_dims[i][0], this._test_dims[i][1], this._test_dims[i][2]);
        bc_invert.copy_data_from(this._test_cubes[i]);
        bc_invert.invert();
        for (int z = 0; (z < this._test_dims[i][2]); z++) {
          {
            for (int y = 0; (y < this._test_dims[i][1]); y++) {
              {
                for (int x = 0; (x < this._test_dims[i][0]); x++) {
                  {
                    // Prints the cube size and the coordinates of a voxel that did not flip, just
                    // before the assertion below fails on it.
                    if ((this._test_cubes[i].getXYZ(x, y, z) == bc_invert.getXYZ(x, y, z))) {
                      System.out.println((((((((Integer.valueOf(this._test_dims[i][0]) + " ") + Integer.valueOf(this._test_dims[i][1])) + " ") + Integer.valueOf(this._test_dims[i][2])) + " ") + "")));
                      System.out.println((((("x=" + Integer.valueOf(x)) + "  y=") + Integer.valueOf(y)) + "  z=") + Integer.valueOf(z));
                    }
                    Assert.assertEquals(Boolean.valueOf(this._test_cubes[i].getXYZ(x, y, z)), Boolean.valueOf((!bc_invert.getXYZ(x, y, z))));
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * add on two random cubes of equal size is expected to give the voxel-wise OR.
   */
  @Test
  public void testAdd() {
    for (int i = 0; (i < 10); i++) {
      {
        final BitCube bc = new BitCube(this._test_dims[i][0], this._test_dims[i][1], this._test_dims[i][2]);
        final BitCube bc_result = new BitCube(this._test_dims[i][0], this._test_dims[i][1], this._test_dims[i][2]);
        this.randomize_cube(this._test_cubes[i]);
        this.randomize_cube(bc);
        bc_result.copy_data_from(this._test_cubes[i]);
        bc_result.add(bc);
        for (int z = 0; (z < this._test_dims[i][2]); z++) {
          {
            for (int y = 0; (y < this._test_dims[i][1]); y++) {
              {
                for (int x = 0; (x < this._test_dims[i][0]); x++) {
                  {
                    Assert.assertEquals(Boolean.valueOf((this._test_cubes[i].getXYZ(x, y, z) || bc.getXYZ(x, y, z))), Boolean.valueOf(bc_result.getXYZ(x, y, z)));
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * del is expected to keep a voxel only where the first cube is set and the second is not, that
   * is a AND NOT b.
   */
  @Test
  public void testDel() {
    for (int i = 0; (i < 10); i++) {
      {
        final BitCube bc = new BitCube(this._test_dims[i][0], this._test_dims[i][1], this._test_dims[i][2]);
        final BitCube bc_result = new BitCube(this._test_dims[i][0], this._test_dims[i][1], this._test_dims[i][2]);
        this.randomize_cube(this._test_cubes[i]);
        this.randomize_cube(bc);
        bc_result.copy_data_from(this._test_cubes[i]);
        bc_result.del(bc);
        for (int z = 0; (z < this._test_dims[i][2]); z++) {
          {
            for (int y = 0; (y < this._test_dims[i][1]); y++) {
              {
                for (int x = 0; (x < this._test_dims[i][0]); x++) {
                  {
                    Assert.assertEquals(Boolean.valueOf((this._test_cubes[i].getXYZ(x, y, z) && (!bc.getXYZ(x, y, z)))), Boolean.valueOf(bc_result.getXYZ(x, y, z)));
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Checks both calc_bb forms; the cube is fresh from set_up, so only the voxels set here can
   * define the box.
   */
  @Test
  public void testBB() {
    for (int i = 0; (i < 10); i++) {
      {
        // Start at the extreme int values so the first drawn coordinate replaces them;
        // voxels_to_set is at least 11*11*11/10 = 133, so the loop always runs.
        int min_z = Integer.MAX_VALUE;
        int min_y = Integer.MAX_VALUE;
        int min_x = Integer.MAX_VALUE;
        int max_z = Integer.MIN_VALUE;
        int max_y = Integer.MIN_VALUE;
        int max_x = Integer.MIN_VALUE;
        int voxels_to_set = (((this._test_dims[i][0] * this._test_dims[i][1]) * this._test_dims[i][2]) / 10);
        for (int j = 0; (j < voxels_to_set); j++) {
          {
            final int x = this._r.nextInt(this._test_dims[i][0]);
            final int y = this._r.nextInt(this._test_dims[i][1]);
            final int z = this._r.nextInt(this._test_dims[i][2]);
            if ((x < min_x)) {
              min_x = x;
            }
            if ((x > max_x)) {
              max_x = x;
            }
            if ((y < min_y)) {
              min_y = y;
            }
            if ((y > max_y)) {
              max_y = y;
            }
            if ((z < min_z)) {
              min_z = z;
            }
            if ((z > max_z)) {
              max_z = z;
            }
            this._test_cubes[i].setXYZ(x, y, z, true);
          }
        }
        this._test_cubes[i].calc_bb();
        // The expected max equals the largest set coordinate, so calc_bb keeps _bb_max inclusive
        // rather than one past the end.
        Assert.assertEquals(min_x, this._test_cubes[i]._bb_min[0]);
        Assert.assertEquals(min_y, this._test_cubes[i]._bb_min[1]);
        Assert.assertEquals(min_z, this._test_cubes[i]._bb_min[2]);
        Assert.assertEquals(max_x, this._test_cubes[i]._bb_max[0]);
        Assert.assertEquals(max_y, this._test_cubes[i]._bb_max[1]);
        Assert.assertEquals(max_z, this._test_cubes[i]._bb_max[2]);
        // A second batch of voxels extends the running min and max, which still include the first
        // batch's bounds.
        for (int j = 0; (j < voxels_to_set); j++) {
          {
            final int x = this._r.nextInt(this._test_dims[i][0]);
            final int y = this._r.nextInt(this._test_dims[i][1]);
            final int z = this._r.nextInt(this._test_dims[i][2]);
            if ((x < min_x)) {
              min_x = x;
            }
            if ((x > max_x)) {
              max_x = x;
            }
            if ((y < min_y)) {
              min_y = y;
            }
            if ((y > max_y)) {
              max_y = y;
            }
            if ((z < min_z)) {
              min_z = z;
            }
            if ((z > max_z)) {
              max_z = z;
            }
            this._test_cubes[i].setXYZ(x, y, z, true);
          }
        }
        // The six-argument form receives the bounds of both batches and must leave them in _bb_min
        // and _bb_max.
        this._test_cubes[i].calc_bb(min_x, min_y, min_z, max_x, max_y, max_z);
        Assert.assertEquals(min_x, this._test_cubes[i]._bb_min[0]);
        Assert.assertEquals(min_y, this._test_cubes[i]._bb_min[1]);
        Assert.assertEquals(min_z, this._test_cubes[i]._bb_min[2]);
        Assert.assertEquals(max_x, this._test_cubes[i]._bb_max[0]);
        Assert.assertEquals(max_y, this._test_cubes[i]._bb_max[1]);
        Assert.assertEquals(max_z, this._test_cubes[i]._bb_max[2]);
      }
    }
  }
  
  /**
   * Mirrors three copies along axis 0, 1 and 2 and checks that each maps coordinate c to dim - 1 -
   * c on x, y and z in turn.
   */
  @Test
  public void testMirror() {
    for (int i = 0; (i < 10); i++) {
      {
        final int dim_x = this._test_cubes[i].get_dim_x();
        final int dim_y = this._test_cubes[i].get_dim_y();
        final int dim_z = this._test_cubes[i].get_dim_z();
        this.randomize_cube(this._test_cubes[i]);
        final BitCube bc_mirror_x = new BitCube(dim_x, dim_y, dim_z);
        final BitCube bc_mirror_y = new BitCube(dim_x, dim_y, dim_z);
        final BitCube bc_mirror_z = new BitCube(dim_x, dim_y, dim_z);
        bc_mirror_x.copy_data_from(this._test_cubes[i]);
        bc_mirror_y.copy_data_from(this._test_cubes[i]);
        bc_mirror_z.copy_data_from(this._test_cubes[i]);
        bc_mirror_x.mirror(0);
        bc_mirror_y.mirror(1);
        bc_mirror_z.mirror(2);
        for (int z = 0; (z < dim_z); z++) {
          {
            for (int y = 0; (y < dim_y); y++) {
              {
                for (int x = 0; (x < dim_x); x++) {
                  {
                    // With dim_x 20, the voxel at x = 0 must appear at x = 19 in the x mirror, and
                    // x = 19 at x = 0.
                    Assert.assertEquals(Boolean.valueOf(this._test_cubes[i].getXYZ(x, y, z)), Boolean.valueOf(bc_mirror_x.getXYZ(((dim_x - x) - 1), y, z)));
                    Assert.assertEquals(Boolean.valueOf(this._test_cubes[i].getXYZ(x, y, z)), Boolean.valueOf(bc_mirror_y.getXYZ(x, ((dim_y - y) - 1), z)));
                    Assert.assertEquals(Boolean.valueOf(this._test_cubes[i].getXYZ(x, y, z)), Boolean.valueOf(bc_mirror_z.getXYZ(x, y, ((dim_z - z) - 1))));
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
