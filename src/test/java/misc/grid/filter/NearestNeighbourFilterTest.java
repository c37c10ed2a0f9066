/*
 * Checks nearest-neighbour sampling on a grid where each voxel holds its own flat index. The
 * expected sample is therefore just the index of the rounded coordinates.
 */
package misc.grid.filter;

import misc.helper.Helper;

import org.junit.Before;
import org.junit.Test;

public class NearestNeighbourFilterTest extends FilterAbstractTest {

   public NearestNeighbourFilterTest() {
      super(2, 0.0f, FilterType.NEAREST_NEIGHBOUR, null);
   }

   @Before
   public void set_up() {
      for (int i = 0; i < _volume.get_number_of_voxels(); i++) {
         _volume.set(i, i);
      }
   }
   
   @Test
   public void test_sample_at() {
      test_sample_methods(new FilterValueExpecter() {
         @Override
         public float expect_at(double x, double y, double z) {
            int x_rounded = (int) Helper.round(x);
            int y_rounded = (int) Helper.round(y);
            int z_rounded = (int) Helper.round(z);
               
            // Uses strides 2 and 4, e.g. (0.7, 0.2, 1.1) rounds to (1, 0, 1) and expects 5.
            return x_rounded + 2 * y_rounded + 4 * z_rounded;
         }
      });
   }

   @Test
   public void test_get_filter_radius() {
      test_get_filter_radius(0);
   }
}
