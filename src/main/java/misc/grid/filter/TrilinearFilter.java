package misc.grid.filter;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;

/**
 * Trilinear interpolation - a linear blend in x, then y, then z.
 *
 */
public final class TrilinearFilter extends AbstractFilter {

   /**
    * These scratch vectors are overwritten on every gradient call, so one instance must not sample
    * from two threads at once.
    */
   private final Vector3f i1g = new Vector3f();
   private final Vector3f i2g = new Vector3f();
   private final Vector3f j1g = new Vector3f();
   private final Vector3f j2g = new Vector3f();
   private final Vector3f w1g = new Vector3f();
   private final Vector3f w2g = new Vector3f();

   TrilinearFilter(RegularGrid3i volume, GradientFunction gradient_function) {
      super(volume, gradient_function);
   }

   @Override
   public int get_filter_radius() {
      // The filter reads the voxel at the truncated coordinate and the one at +1 in each axis.
      return 1;
   }

   /**
    * Perform tri-linear interpolation of a grid value and gradient.
    */
   @Override
   public float sample_grid_value_and_gradient_at(float x, float y, float z, Vector3f gradient_return) {
      // Let: (x,y) = kth slice
      //      (x,y+1) = k+1th slice
      //          (z) = gradient vector associated with point
      //        x_wt     = weight in x,
      //        y_wt     = weight in y,
      //        z_wt     = weight in z,
      //           v     = value interpolated
      //           g     = gradient interpolated
      //
      //  (x,y) <-[  H1 ]-> (x+1,y)               <-[  H1 ]-> : linear interpolation in x,
      //    |               |                                   y and z same.
      //    |               |    <-[************]->             :
      //    |               |             linear interpolation in y, x and z same.
      //    |               |
      // (x,y+1)<-[  H2 ]->(x+1,y+1)
      //        <-[*************]->            linear interpolation in z, x and y same.
      //

      final int rx = (int) x;  // truncation
      // Truncation equals floor only for non-negative coordinates, and the +1 neighbours must lie
      // inside the grid.
      final int ry = (int) y;
      final int rz = (int) z;
      int index = _volume.coordinates_to_index(rx, ry, rz);

      // x1 weights the +1 neighbour. For x = 2.25, x1 = 0.25 and x2 = 0.75, giving 0.75*v[2] +
      // 0.25*v[3].
      final float x1 = x - rx; // interpolation in x
      final float x2 = 1.0f - x1;

      // Calculate H1 - linear interpolation of values between index and index+1
      float i1 = _volume.get(index) * x2 + _volume.get(index + 1) * x1;
      // The gradients are blended with the same x weight, so they stay consistent with the value.
      get_interpolated(index, index + 1, x1, i1g);

      // Calculate H2 - linear interpolation of values between index+yi and index+yi+1
      index += _index_offset_for_y_plus_1;
      // index now points at (rx, ry+1, rz).
      float i2 = _volume.get(index) * x2 + _volume.get(index + 1) * x1;
      get_interpolated(index, index + 1, x1, i2g);
      // Calculate H3 - linear interpolation of values between index+yi+zi and index+yi+zi1
      index += _index_offset_for_z_plus_1;
      // index now points at (rx, ry+1, rz+1), the far corner.
      float j2 = _volume.get(index) * x2 + _volume.get(index + 1) * x1;
      get_interpolated(index, index + 1, x1, j2g);

      // Calculate H4 - linear interpolation of values between index and index+zi
      index -= _index_offset_for_y_plus_1;
      // Stepping back in y reaches (rx, ry, rz+1), so the four x-edges are visited without
      // recomputing the index.
      float j1 = _volume.get(index) * x2 + _volume.get(index + 1) * x1;
      get_interpolated(index, index + 1, x1, j1g);

      final float y1 = y - ry;
      final float y2 = 1.0f - y1;

      // Calculate interpolation in y
      //   [interpolated along x, interpolated in y]
      final float w1 = i1 * y2 + i2 * y1;
      // w1 is the rz slice and w2 the rz+1 slice.
      final float w2 = j1 * y2 + j2 * y1;
      
      // interpolate gives (1-y1)*first + y1*second, the same weights used for the values.
      w1g.interpolate(i1g, i2g, y1);
      w2g.interpolate(j1g, j2g, y1);
      
      final float z1 = z - rz;
      final float z2 = 1.0f - z1;
      // The gradient is blended across z before the value is returned, so both come from one set
      // of weights.
      gradient_return.interpolate(w1g, w2g, z1);

      // Calculate interpolation in z
      //   [interpolated along x,x interpolated in y,y & interpolated in z]
      return w1 * z2 + w2 * z1;
   }

   /**
    * Perform tri-linear interpolation of a grid value
    */
   @Override
   public float sample_grid_value_at(float x, float y, float z) {
      
      final int rx = (int) x;  // truncation
      final int ry = (int) y;
      final int rz = (int) z;
      int index = _volume.coordinates_to_index(rx, ry, rz);

      final float x1 = x - rx; // interpolation in x
      final float x2 = 1.0f - x1;

      // Calculate H1 - linear interpolation of values between index and index+1
      float i1 = _volume.get(index) * x2 + _volume.get(index + 1) * x1;

      // Calculate H2 - linear interpolation of values between index+yi and index+yi+1
      index += _index_offset_for_y_plus_1;
      float i2 = _volume.get(index) * x2 + _volume.get(index + 1) * x1;
      
      // Calculate H3 - linear interpolation of values between index+yi+zi and index+yi+zi1
      index += _index_offset_for_z_plus_1;
      float j2 = _volume.get(index) * x2 + _volume.get(index + 1) * x1;

      // Calculate H4 - linear interpolation of values between index and index+zi
      index -= _index_offset_for_y_plus_1;
      float j1 = _volume.get(index) * x2 + _volume.get(index + 1) * x1;

      final float y1 = y - ry;
      final float y2 = 1.0f - y1;

      // Calculate interpolation in y
      //   [interpolated along x, interpolated in y]
      final float w1 = i1 * y2 + i2 * y1;
      final float w2 = j1 * y2 + j2 * y1;

      final float z1 = z - rz;
      final float z2 = 1.0f - z1;

      // Calculate interpolation in z
      //   [interpolated along x,x interpolated in y,y & interpolated in z]
      return w1 * z2 + w2 * z1;
   }

   /**
    * Perform tri-linear interpolation of a grid gradient
    */
   @Override
   public void sample_gradient_at(float x, float y, float z, Vector3f gradient_return) {
     
      final int rx = (int) x;  // truncation
      final int ry = (int) y;
      final int rz = (int) z;
      // The index comes from the gradient function's layout, but the y and z steps below are the
      // volume's, so the two layouts must match.
      int index = _gradient_function.coordinates_to_index(rx, ry, rz);

      final float x1 = x - rx; // interpolation in x
      
      // Calculate H1 - linear interpolation of values between index and index+1
      get_interpolated(index, index + 1, x1, i1g);

      // Calculate H2 - linear interpolation of values between index+yi and index+yi+1
      index += _index_offset_for_y_plus_1;
      get_interpolated(index, index + 1, x1, i2g);
      // Calculate H3 - linear interpolation of values between index+yi+zi and index+yi+zi1
      index += _index_offset_for_z_plus_1;
      get_interpolated(index, index + 1, x1, j2g);

      // Calculate H4 - linear interpolation of values between index and index+zi
      index -= _index_offset_for_y_plus_1;
      
      get_interpolated(index, index + 1, x1, j1g);

      final float y1 = y - ry;
      
      // Calculate interpolation in y
      //   [interpolated along x, interpolated in y]
      w1g.interpolate(i1g, i2g, y1);
      w2g.interpolate(j1g, j2g, y1);
      
      final float z1 = z - rz;
      
      // Calculate interpolation in z
      //   [interpolated along x,x interpolated in y,y & interpolated in z]
      gradient_return.interpolate(w1g, w2g, z1);
   }
}
