/*
 * Samples a grid by rounding each coordinate to the nearest voxel. It then reads that voxel's
 * value, its gradient or both, with no blending between neighbours.
 */
package misc.grid.filter;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3;
import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;
import misc.helper.Helper;

/**
 * Nearest neighbour interpolation
 *
 */
public final  class NearestNeighbourFilter extends AbstractFilter {

   private final RegularGrid3 _grid;

   NearestNeighbourFilter(RegularGrid3i volume, GradientFunction gradient_Function)
   {
      super(volume, gradient_Function);
      // The grid is cached here so that calculate_nearest_index can convert coordinates on every
      // sample.
      _grid = get_non_null_grid();
   }
   
   @Override
   public int get_filter_radius() {
      // Radius 0 means only the rounded voxel itself is read.
      return 0;
   }

   /**
    * Return nearest neighbour value.
    */
   @Override
   public float sample_grid_value_at(float x, float y, float z) {
      final int index = calculate_nearest_index(x, y, z);

      return _volume.get(index);
   }

   /**
    * Each axis is rounded separately with Helper.round, e.g. (1.4, 2.6, 0.0) becomes voxel (1, 3,
    * 0).
    */
   private int calculate_nearest_index(float x, float y, float z) {
      final int x_rounded = Helper.round(x);
      final int y_rounded = Helper.round(y);
      final int z_rounded = Helper.round(z);

      return _grid.coordinates_to_index(x_rounded, y_rounded, z_rounded);
   }

   /**
    * Return gradient calculated at nearest voxel.
    */
   @Override
   public void sample_gradient_at(float x, float y, float z, Vector3f gradient_return) {
      final int index = calculate_nearest_index(x, y, z);

      _gradient_function.gradient_at(index, gradient_return);
   }

   /**
    * Return nearest neighbour value and gradient.
    */
   @Override
   public float sample_grid_value_and_gradient_at(float x, float y, float z, Vector3f gradient_return) {
      // The index is computed once and used for both lookups, so the value and the gradient always
      // come from the same voxel.
      final int index = calculate_nearest_index(x, y, z);

      _gradient_function.gradient_at(index, gradient_return);
      return _volume.get(index);
   }
}
