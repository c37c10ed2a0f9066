/*
 * Checks trilinear sampling by setting one voxel at a time. Each sample is compared with that
 * voxel's value times its weight on every axis.
 */
package misc.grid.filter;

import org.junit.Test;

public class TrilinearFilterTest extends FilterAbstractTest {

   final int _index_offset_for_y_plus_1 = _volume.get_index_offset_for_y_plus_1();
   final int _index_offset_for_z_plus_1 = _volume.get_index_offset_for_z_plus_1();

   public TrilinearFilterTest() {
      super(2, 0f, FilterType.TRILINEAR, null);
   }
   
   @Test
   public void test_sample_at() {
      for (int i = 0; i < _volume.get_number_of_voxels(); i++) {
         // With a single voxel set, the expected sample is that voxel's contribution alone.
         reset_cube_and_set_voxel_value(i);
         test_sample_methods(get_expecter_for_index(i));
      }
   }

   private FilterValueExpecter get_expecter_for_index(final int index) {
      final float value_at_index = _volume.get(index);

      return new FilterValueExpecter() {
         @Override
         public float expect_at(double x, double y, double z) {
            final int index_x = (int) x;
            final int index_y = (int) y;
            final int index_z = (int) z;

            // Even index means the voxel sits at x = 0, odd means x = 1.
            final boolean x_equals_0 = (index % 2) == 0;

            // Inside a z slice, a remainder below the y stride places the voxel in row y = 0.
            final boolean y_equals_0 =
                  (((index % _index_offset_for_z_plus_1) - _index_offset_for_y_plus_1) < 0);

            // An index below the z stride places the voxel in slice z = 0.
            final boolean z_equals_0 = (index - _index_offset_for_z_plus_1) < 0;

            float x_weight = (float) x - index_x;
            float y_weight = (float) y - index_y;
            float z_weight = (float) z - index_z;

            // A voxel at 0 on an axis gets weight 1 - fraction, and one at 1 gets the fraction.
            // For example, x = 0.25 weighs 0.75 at x = 0 and 0.25 at x = 1.
            if (x_equals_0) {
               x_weight = 1.0f - x_weight;
            }

            if (y_equals_0) {
               y_weight = 1.0f - y_weight;
            }

            if (z_equals_0) {
               z_weight = 1.0f - z_weight;
            }

            return value_at_index * x_weight * y_weight * z_weight;
         }
      };
   }

   @Test
   public void test_get_filter_radius() {
      test_get_filter_radius(1);
   }

}
