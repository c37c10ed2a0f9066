package misc.grid.filter;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3;
import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;
import misc.helper.Helper;

/**
 * Windowed sinc kernels.
 * Weighting function: w(x) = (1 + cos(pi * x / m)) * sinc(4.0 * x / m)
 *
 *
 * For 8 neighbours it seems we IMPLICITLY assume the center of the voxel to be the integers.
 * E.g. we use the samples at 0.5, 1.5, .. instead.
 * Technically, a correction could be made by scaling x and m by 9.0/8.0.
 */
@SuppressWarnings("unused")
public final class WindowedSincFilter extends AbstractFilter {

   /**
    * Radius 2 gives 4 taps per axis and 64 taps in all.
    */
   private final int _filter_radius = 2;
   /** Real 'x' value of extreme elements of weighting functions. */
   private final double _pi_div_xm;      // pi / m
   /**
    * With x_m = 2 both factors equal 2 here, so the window is pi/2 and the sinc argument is 2x.
    */
   private final double _four_div_xm;   // division of 4 by x_m
   private final int[] _index_offsets;

   /**
    * These vectors are reused on every call, so one instance must not sample from two threads at
    * once.
    */
   private final Vector3f sum_x_gradient = new Vector3f();
   private final Vector3f sum_y_gradient = new Vector3f();
   
   private final float[] _x_weights = new float[4];
   private final float[] _y_weights = new float[4];
   private final float[] _z_weights = new float[4];

   WindowedSincFilter(RegularGrid3i volume, GradientFunction gradientFunction) {
      super(volume, gradientFunction);
      
      // (x_m = m arbitrary parameter, we use x_m = n)
      //
      //  pi
      //  -----
      //   x_m
      final double x_m = 2.0;
      // Because cos(pi) = -1, the window reaches zero at distance 2, which is the filter radius.
      _pi_div_xm = Math.PI / x_m;

      _four_div_xm = 4.0 / x_m;

      // The offsets are built once. Their x-fastest order must match the loop nesting in the
      // samplers.
      final RegularGrid3 grid = get_non_null_grid();
      // We use images from -1 to +2  - ie 4*4*4 grid from origin.
      _index_offsets = IndexOffsetCalculator.calculate_index_offsets(grid, get_filter_radius());
   }

   @Override
   public int get_filter_radius() {
      return _filter_radius;
   }

   /**
    * Evaluates a windowed sinc weighting function.
    */
   public float weighting_function(float x) {
      // The weights are not normalised. w(0) = 2, w(1) = sin(2)/2, about 0.45, and w(2) = 0.
      // Callers divide by the weight sum.
      return (float) ((1.0 + Math.cos(x * _pi_div_xm)) * sinc(x * _four_div_xm));
   }

   private double sinc(double x) {
      // Exact zero occurs when the sample lies on a tap, and this avoids computing 0/0.
      if (x == 0.0) {
         return 1.0;
      } else {
         return Math.sin(x) / x;
      }
   }

   /**
    * Calculate 4 h values for one of x,y,z.
    */
   private void evaluate_filter_for_one_dimension(float f, float f_rounded_down, float h_storage[]) {
       // The taps sit at floor-1 up to floor+2. The function is even, so arguments are written to
       // stay positive. For f = 2.25 the distances are 1.25, 0.25, 0.75 and 1.75.
       h_storage[0] = weighting_function(f - f_rounded_down);
       h_storage[1] = weighting_function(f - (f_rounded_down + 1.0f));
       h_storage[2] = weighting_function((f_rounded_down + 2.0f) - f);
       h_storage[3] = weighting_function((f_rounded_down + 3.0f) - f);
   }
   
   /**
    * Interpolated grid value and gradient for layer of 16 at 'index_base'.
    * Also calculated normalisation value, defensively.
    */

   @Override
   public float sample_grid_value_and_gradient_at(float x, float y, float z, Vector3f gradient_return) {
      // Relies on values ranging from -1 to +2 relative to 'index_base'
      final int x_rounded_down = (int) x - 1;
      final int y_rounded_down = (int) y - 1;
      final int z_rounded_down = (int) z - 1;

      // The base voxel is at floor-1 in each axis, so floor(x) - 1 must be at least 0 and floor(x)
      // + 2 must lie inside the grid.
      final int index_base = _volume.coordinates_to_index(x_rounded_down, y_rounded_down, z_rounded_down);

      evaluate_filter_for_one_dimension(x, x_rounded_down, _x_weights);
      evaluate_filter_for_one_dimension(y, y_rounded_down, _y_weights);
      evaluate_filter_for_one_dimension(z, z_rounded_down, _z_weights);

      // k advances in the same x-fastest order the offsets were built in, so this loop nesting
      // must stay as it is.
      int k = 0;

      float sum = 0;
      gradient_return.set(0, 0, 0);
      // norm ends up as the product of the three per-axis weight sums.
      float norm = 0;

      for (int cz = 0; cz < 4; cz++) {
         float sum_y = 0;
         sum_y_gradient.set(0, 0, 0);
         float norm_y = 0;

         for (int cy = 0; cy < 4; cy++) {
            float sum_x = 0;
            sum_x_gradient.set(0, 0, 0);
            float norm_x = 0;

            for (int cx = 0; cx < 4; cx++) {
               // Each offset is relative to index_base, so no coordinate conversion is needed per
               // tap.
               final int index = index_base + _index_offsets[k];  // pre-calculate
               sum_x          += _volume.get(index) * _x_weights[cx];
               add_scaled_gradient(index, _x_weights[cx], sum_x_gradient);
               norm_x         += _x_weights[cx];

               k++;
            }
            sum_y          += sum_x * _y_weights[cy];
            add_scaled_vector(sum_y_gradient, sum_x_gradient, _y_weights[cy]);
            norm_y         += (norm_x * _y_weights[cy]);
         }
         sum  += (sum_y * _z_weights[cz]);
         add_scaled_vector(gradient_return, sum_y_gradient, _z_weights[cz]);
         norm += (norm_y * _z_weights[cz]);
      }

      // Ensure weights sum to 1.
      norm = 1.0f / norm;
      // Dividing by norm undoes the scale of the raw weights. Weights beyond about 1.57 voxels are
      // negative, so the sum can overshoot and is clamped below.
      sum *= norm;
      gradient_return.scale(norm);
      
      // Ensure result is in range 0.0 -> _max_voxel_value.
      return Helper.clamp(sum, 0.0f, _max_voxel_value);
   }

   @Override
   public float sample_grid_value_at(float x, float y, float z) {
      // Relies on values ranging from -1 to +2 relative to 'index_base'
      final int x_rounded_down = (int) x - 1;
      final int y_rounded_down = (int) y - 1;
      final int z_rounded_down = (int) z - 1;

      final int index_base = _volume.coordinates_to_index(x_rounded_down, y_rounded_down, z_rounded_down);

      evaluate_filter_for_one_dimension(x, x_rounded_down, _x_weights);
      evaluate_filter_for_one_dimension(y, y_rounded_down, _y_weights);
      evaluate_filter_for_one_dimension(z, z_rounded_down, _z_weights);

      int k = 0;

      float sum = 0;
      float norm = 0;

      for (int cz = 0; cz < 4; cz++) {
         float sum_y = 0;
         float norm_y = 0;

         for (int cy = 0; cy < 4; cy++) {
            float sum_x = 0;
            float norm_x = 0;

            for (int cx = 0; cx < 4; cx++) {
               final int index = index_base +  _index_offsets[k];  // pre-calculate
               sum_x          += _volume.get(index) * _x_weights[cx];
               norm_x         += _x_weights[cx];
               k++;
            }
            sum_y          += sum_x * _y_weights[cy];
            norm_y         += (norm_x * _y_weights[cy]);
         }
         sum  += (sum_y * _z_weights[cz]);
         norm += (norm_y * _z_weights[cz]);
      }

      // Ensure weights sum to 1.
      norm = 1.0f / norm;
      sum *= norm;
      // Ensure result is in range 0.0 -> _max_voxel_value.
      
      return Helper.clamp(sum, 0.0f, _max_voxel_value);
   }
   
   @Override
   public void sample_gradient_at(float x, float y, float z, Vector3f gradient_return) {
      // Relies on values ranging from -1 to +2 relative to 'index_base'
      final int x_rounded_down = (int) x - 1;
      final int y_rounded_down = (int) y - 1;
      final int z_rounded_down = (int) z - 1;

      // The index comes from the gradient function's layout, but the offsets were built from the
      // volume's grid, so the two layouts must match.
      final int index_base = _gradient_function.coordinates_to_index(x_rounded_down, y_rounded_down, z_rounded_down);

      evaluate_filter_for_one_dimension(x, x_rounded_down, _x_weights);
      evaluate_filter_for_one_dimension(y, y_rounded_down, _y_weights);
      evaluate_filter_for_one_dimension(z, z_rounded_down, _z_weights);

      int k = 0;

      gradient_return.set(0, 0, 0);
      float norm = 0;

      for (int cz = 0; cz < 4; cz++) {
         sum_y_gradient.set(0, 0, 0);
         float norm_y = 0;

         for (int cy = 0; cy < 4; cy++) {
            sum_x_gradient.set(0, 0, 0);
            float norm_x = 0;

            for (int cx = 0; cx < 4; cx++) {
               final int index = index_base +  _index_offsets[k];  // pre-calculate
               add_scaled_gradient(index, _x_weights[cx], sum_x_gradient);
               norm_x         += _x_weights[cx];
               k++;
            }
            add_scaled_vector(sum_y_gradient, sum_x_gradient, _y_weights[cy]);
            norm_y         += (norm_x * _y_weights[cy]);
         }
         add_scaled_vector(gradient_return, sum_y_gradient, _z_weights[cz]);
         norm += (norm_y * _z_weights[cz]);
      }

      // Make sure weights sum to 1.
      norm = 1.0f / norm;
      // Unlike the value, the gradient is normalised but never clamped.
      gradient_return.scale(norm);
   }
}
