/*
 * Runs volume operations on the current image stack's voxel cube: mirroring along an axis, 3D
 * Gaussian smoothing, iterative nonlinear diffusion, and generating a synthetic test pattern. Each
 * public method starts a VCOperationThread whose my_run fetches the ImageStack from MasterControl,
 * casts its voxel cube to MutableRegularGrid3i and writes results back into that cube in place.
 * While it works, each one updates a progress measure and sends M_FILTER3D_STEP messages to the
 * stack. For diffusion, the private calculate_nld_change computes per-voxel changes into a
 * separate cube, and the caller then adds them to the volume and clamps the result.
 */
package misc.helper;

import main.ImageStack;
import main.MasterControl;
import main.Message;

import misc.grid.MutableRegularGrid3i;
import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;

import threads.VCOperationThread;

/**
 * This class is just a collection of operations on voxel cubes.
 */
public class VolumeOperations {

   /**
    * Mode values for mirror; any mode other than MIRROR_X or MIRROR_Y takes the z branch.
    */
   public final static int MIRROR_X = 0;
   public final static int MIRROR_Y = 1;
   public final static int MIRROR_Z = 2;

   public static void mirror(final int mode) {
      new VCOperationThread(null, true) {
         @Override
         public void my_run() {
            ImageStack is = MasterControl.get_is();
            MutableRegularGrid3i vc = (MutableRegularGrid3i) is.get_voxel_cube();

            set_label("mirroring voxel data");

            int dim_x = is.get_dim_x();
            int dim_y = is.get_dim_y();
            int dim_z = is.get_dim_z();
            if (mode == MIRROR_X) {
               // half_x is the last index on the lower side that gets swapped. For dim_x = 4 it is
               // 1, giving the swaps 0↔3 and 1↔2. For dim_x = 5 it is 2, so the middle voxel is
               // swapped with itself and stays unchanged.
               int half_x = (dim_x % 2 == 0) ? dim_x / 2 - 1 : dim_x / 2;
               // Progress advances once per z slice, and one step message is sent for each
               // completed slice.
               init_progress_measure("mirroring ...", 0, dim_z, 0);
               for (int z = 0; z < dim_z; z++) {
                  for (int y = 0; y < dim_y; y++) {
                     for (int x = 0; x <= half_x; x++) {
                        int tmp = vc.get(x, y, z);
                        vc.set(x, y, z, vc.get(dim_x - x - 1, y, z));
                        vc.set(dim_x - x - 1, y, z, tmp);
                     }
                  }
                  is.send_message(new Message(ImageStack.M_FILTER3D_STEP, null));
                  set_progress_val(z);
               }
            }
            else if (mode == MIRROR_Y) {
               // Same pairing rule as for x, applied to y. The outer loop runs over x, so progress
               // counts x columns.
               int half_y = (dim_y % 2 == 0) ? dim_y / 2 - 1 : dim_y / 2;
               init_progress_measure("mirroring ...", 0, dim_x, 0);
               for (int x = 0; x < dim_x; x++) {
                  for (int z = 0; z < dim_z; z++) {
                     for (int y = 0; y <= half_y; y++) {
                        int tmp = vc.get(x, y, z);
                        vc.set(x, y, z, vc.get(x, dim_y - y - 1, z));
                        vc.set(x, dim_y - y - 1, z, tmp);
                     }
                  }
                  is.send_message(new Message(ImageStack.M_FILTER3D_STEP, null));
                  set_progress_val(x);
               }
            }
            else {
               // Same pairing rule, applied to z, with progress again counted over x.
               int half_z = (dim_z % 2 == 0) ? dim_z / 2 - 1 : dim_z / 2;
               init_progress_measure("mirroring ...", 0, dim_x, 0);
               for (int x = 0; x < dim_x; x++) {
                  for (int y = 0; y < dim_y; y++) {
                     for (int z = 0; z <= half_z; z++) {
                        int tmp = vc.get(x, y, z);
                        vc.set(x, y, z, vc.get(x, y, dim_z - z - 1));
                        vc.set(x, y, dim_z - z - 1, tmp);
                     }
                  }
                  is.send_message(new Message(ImageStack.M_FILTER3D_STEP, null));
                  set_progress_val(x);
               }
            }
         }
      }.start();
   }

   public static void compute_gaussian3D(final int n, final double sigma) {
      new VCOperationThread(null, true) {
         @Override
         public void my_run() {
            ImageStack is = MasterControl.get_is();
            MutableRegularGrid3i vc = (MutableRegularGrid3i) is.get_voxel_cube();

            set_label("gauss3d ...");

            // The kernel is built in a cube of side n centred on mid. For n = 5, mid = 2 and the
            // offsets run from -2 to 2. Each weight is exp(-r²/(4·sigma)) scaled by 1/sqrt(sigma).
            double[][][] gauss = new double[n][n][n];
            int mid = (n - 1) / 2;
            for (int i = 0; i < n; i++) {
               for (int j = 0; j < n; j++) {
                  for (int k = 0; k < n; k++) {
                     double tmp = -((i - mid) * (i - mid) + (j - mid) * (j - mid) + (k - mid) * (k - mid)) / (4.0 * sigma);
                     gauss[i][j][k] = 1.0 / Math.sqrt(sigma) * Math.exp(tmp);
                  }
               }
            }

            // The kernel is normalised so its weights sum to 1, which makes the 1/sqrt(sigma)
            // factor cancel. A region of constant value keeps that value after filtering.
            double sum = 0;
            for (int i = 0; i < n; i++) {
               for (int j = 0; j < n; j++) {
                  for (int k = 0; k < n; k++) {
                     sum += gauss[i][j][k];
                  }
               }
            }
            for (int i = 0; i < n; i++) {
               for (int j = 0; j < n; j++) {
                  for (int k = 0; k < n; k++) {
                     gauss[i][j][k] = gauss[i][j][k] / sum;
                  }
               }
            }

            int dim_x = vc.get_dim_x();
            int dim_y = vc.get_dim_y();
            int dim_z = vc.get_dim_z();
            {
               // The original values are copied first and all reads use this snapshot. Without the
               // copy, voxels already overwritten in this pass would feed into their neighbours'
               // sums.
               VoxelCube vc_old = new VoxelCube(vc);
               // Only voxels at least n12 from every face are filtered, so the whole kernel stays
               // inside the volume. The border shell of width n12 keeps its original values.
               int n12 = (n - 1) / 2;
               init_progress_measure("gauss ...", n12, (dim_z - n12), n12);
               for (int z = n12; z < dim_z - n12; z++) {
                  for (int y = n12; y < dim_y - n12; y++) {
                     for (int x = n12; x < dim_x - n12; x++) {
                        double new_value = 0.0;
                        for (int gz = 0; gz < n; gz++) {
                           for (int gy = 0; gy < n; gy++) {
                              for (int gx = 0; gx < n; gx++) {
                                 new_value += gauss[gx][gy][gz] * vc_old.get((x - mid + gx), (y - mid + gy), (z - mid + gz));
                              }
                           }
                        }
                        // The weighted sum is rounded to the nearest integer before it is stored.
                        vc.set(x, y, z, (int) Math.round(new_value));
                     }
                  }
                  set_progress_val(z);
                  is.send_message(new Message(ImageStack.M_FILTER3D_STEP, null));
               }
            }
         }
      }.start();
   }

   /**
    * Computes the non-linear diffusion change on a voxel cube and stores it
    * in dvdt. The method implements the d -> div(D grad d) diffusion approach
    * using interpolated gradients.
    *
    * @param vc the voxel data
    * @param dvdt receives the change per voxel
    * @param dt time step
    * @param es edge sensitivity
    * @param eds edge diffusion strength
    * @param ced coherence enhancing factor
    * @param wx width in x
    * @param wy width in y
    * @param wz width in z
    * @param dx relative spacing in x
    * @param dy relative spacing in y
    * @param dz relative spacing in z
    */
   private static void calculate_nld_change(final RegularGrid3i vc, MutableRegularGrid3i dvdt, final double dt, final double es, final double eds, final double ced, final int wx, final int wy, final int wz, final double dx, final double dy, final double dz) {
      // define the diffusion tensor elements and the t*g elements
      double txx;
      // These hold the six distinct entries of the symmetric diffusion tensor and the
      // tensor-times-gradient flux terms. They are reassigned for every voxel.
      double txy;
      double txz;
      double tyy;
      double tyz;
      double tzz;
      double tgp00_x;
      double tgm00_x;
      double tg0p0_y;
      double tg0m0_y;
      double tg00p_z;
      double tg00m_z;

      for (int z = 0; z < wz; z++) { // vertical z
         // At a border the missing neighbour is replaced by the inner neighbour, which reflects
         // the volume. For wz = 10 and z = 9, both zp and zm are 8, so the central z gradient
         // there is 0.
         int zp = (z < wz - 1) ? z + 1 : z - 1;
         int zm = (z > 0) ? z - 1 : z + 1;
         for (int y = 0; y < wy; y++) { // depth y
            int yp = (y < wy - 1) ? y + 1 : y - 1;
            int ym = (y > 0) ? y - 1 : y + 1;
            for (int x = 0; x < wx; x++) { // width x
               int xp = (x < wx - 1) ? x + 1 : x - 1;
               int xm = (x > 0) ? x - 1 : x + 1;

               double v000 = vc.get(x, y, z);

               double vp00 = vc.get(xp, y, z);
               double vm00 = vc.get(xm, y, z);
               double v0p0 = vc.get(x, yp, z);
               double v0m0 = vc.get(x, ym, z);
               double v00p = vc.get(x, y, zp);
               double v00m = vc.get(x, y, zm);

               // Central differences scaled by the relative spacing give the gradient at the voxel
               // itself. This gradient sets both the diffusivity and the tensor's principal
               // direction.
               double g000_x = (vp00 - vm00) / (2 * dx);
               double g000_y = (v0p0 - v0m0) / (2 * dy);
               double g000_z = (v00p - v00m) / (2 * dz);

               // principal axis of diffusion
               double cx = g000_x;
               double cy = g000_y;
               double cz = g000_z;

               // gradq is the squared gradient magnitude used below for the diffusivity.
               double cxq = cx * cx;
               double cyq = cy * cy;
               double czq = cz * cz;
               double gradq = cxq + cyq + czq;

               // Cauchy parameter determination
               double diff = eds / (1.0f + gradq * es) + (1.0f - eds);

               // diff = eds/(1 + gradq·es) + (1 - eds). When gradq = 0, diff = 1. When eds = 1 and
               // gradq·es = 1, diff = 0.5, so strong edges diffuse less. Below the 1e-40 threshold
               // the normalisation is skipped, which avoids dividing by a zero magnitude, and a
               // diagonal tensor of 0.5·diff is used.
               if (gradq <= 1e-40) {
                  // no gradient -> isotropic diffusion
                  txx = tyy = tzz = 0.5f * diff;
                  txy = txz = tyz = 0;
               }
               else {
                  // After normalising c, the tensor is I − (1 − ced)·c·cᵀ, scaled by diff. Along
                  // the gradient this gives ced·diff and perpendicular to it diff. With ced = 0,
                  // nothing diffuses across the edge.
                  gradq = 1.0f / gradq;
                  double inorm = Math.sqrt(gradq);
                  cx *= inorm;
                  cy *= inorm;
                  cz *= inorm;

                  // tensor built from the normalized gradient direction
                  txx = 1.0f - cx * cx * (1.0f - ced);
                  txy = 0.0f - cx * cy * (1.0f - ced);
                  txz = 0.0f - cx * cz *(1.0f - ced);
                  tyy = 1.0f - cy * cy *(1.0f - ced);
                  tyz = 0.0f - cy * cz *(1.0f - ced);
                  tzz = 1.0f - cz * cz *(1.0f - ced);

                  // scale with the diffusivity
                  txx *= diff;
                  txy *= diff;
                  txz *= diff;
                  tyy *= diff;
                  tyz *= diff;
                  tzz *= diff;
               }

               // setup the neighbour values for a proper estimation of the gradient vectors
               // order p: pp, mp, mm, pm
               double vpp0 = vc.get(xp, yp, z);
               // Diagonal neighbours are needed for the cross-axis components of the gradients at
               // the half-step faces.
               double vmp0 = vc.get(xm, yp, z);
               double vpm0 = vc.get(xp, ym, z);
               double vmm0 = vc.get(xm, ym, z);
               double v0pp = vc.get(x, yp, zp);
               double v0mp = vc.get(x, ym, zp);
               double v0pm = vc.get(x, yp, zm);
               double v0mm = vc.get(x, ym, zm);
               double vp0p = vc.get(xp, y, zp);
               double vp0m = vc.get(xp, y, zm);
               double vm0p = vc.get(xm, y, zp);
               double vm0m = vc.get(xm, y, zm);

               // gradients at the positive and negative half steps
               double gp00_x = (vp00 - v000) / (dx);
               double gp00_y = (vpp0 + v0p0 - vpm0 - v0m0) / (4 * dy);
               double gp00_z = (vp0p + v00p - vp0m - v00m) / (4 * dz);

               // The minus-side axis components are negated so that they are also (v000 −
               // vm00)/dx, pointing in the positive axis direction. The difference of the two face
               // fluxes then forms a second difference.
               double gm00_x = -(vm00 - v000) / (dx);
               double gm00_y = (vmp0 + v0p0 - vmm0 - v0m0) / (4 * dy);
               double gm00_z = (vm0p + v00p - vm0m - v00m) / (4 * dz);

               double g0p0_y = (v0p0 - v000) / (dy);
               double g0p0_z = (v0pp + v00p - v0pm - v00m) / (4 * dz);
               double g0p0_x = (vpp0 + vp00 - vmp0 - vm00) / (4 * dx);

               double g0m0_y = -(v0m0 - v000) / (dy);
               double g0m0_z = (v0mp + v00p - v0mm - v00m) / (4 * dz);
               double g0m0_x = (vpm0 + vp00 - vmm0 - vm00) / (4 * dx);

               double g00p_z = (v00p - v000) / (dz);
               double g00p_x = (vp0p + vp00 - vm0p - vm00) / (4 * dx);
               double g00p_y = (v0pp + v0p0 - v0mp - v0m0) / (4 * dy);

               double g00m_z = -(v00m - v000) / (dz);
               double g00m_x = (vp0m + vp00 - vm0m - vm00) / (4 * dx);
               double g00m_y = (v0pm + v0p0 - v0mm - v0m0) / (4 * dy);

               // multiply the tensor with the gradient vectors
               tgp00_x = txx * gp00_x + txy * gp00_y + txz * gp00_z;
               // Each face needs only the tensor row of its own axis, because only that flux
               // component crosses the face.
               tgm00_x = txx * gm00_x + txy * gm00_y + txz * gm00_z;

               tg0p0_y = txy * g0p0_x + tyy * g0p0_y + tyz * g0p0_z;
               tg0m0_y = txy * g0m0_x + tyy * g0m0_y + tyz * g0m0_z;

               tg00p_z = txz * g00p_x + tyz * g00p_y + tzz * g00p_z;
               tg00m_z = txz * g00m_x + tyz * g00m_y + tzz * g00m_z;

               // Calculation of the divergence through interpolated gradient vectors
               double diverg = (tgp00_x - tgm00_x) / dx + (tg0p0_y - tg0m0_y) / dy + (tg00p_z - tg00m_z) / dz;

               // The divergence of the fluxes times dt is the explicit step. The int cast
               // truncates toward zero, so any change with magnitude below 1 is stored as 0. The
               // method reads only vc and writes only dvdt, so the order in which voxels are
               // visited does not affect the result.
               double change = diverg * dt;

               dvdt.set(x, y, z, (int) change);
            } // for all x
         } // for all y
      } // for all z
   }

   public static void compute_nonlinear_diffusion(final int n, final double dt, final double es, final double eds, final double ced) {
      new VCOperationThread(null, true) {
         @Override
         public void my_run() {
            ImageStack is = MasterControl.get_is();
            MutableRegularGrid3i vc = (MutableRegularGrid3i) is.get_voxel_cube();

            // Spacings are divided by the smallest one, so the finest axis gets 1. For spacings
            // 0.5, 0.5 and 2.0, the values become 1, 1 and 4.
            double mins = is.get_min_spacing();
            double d_x = is.get_x_spacing() / mins;
            double d_y = is.get_y_spacing() / mins;
            double d_z = is.get_z_spacing() / mins;

            // Each iteration reports two progress steps: one after computing the change and one
            // after applying it.
            init_progress_measure("anisotropic diffusion ...", 0, (2 * n - 1), 0);
            int dim_x = vc.get_dim_x();
            int dim_y = vc.get_dim_y();
            int dim_z = vc.get_dim_z();
            int voxel_value_range = is.get_voxel_value_range();
            // dvdt only takes the cube's size here, because calculate_nld_change overwrites every
            // voxel on each iteration.
            VoxelCube dvdt = new VoxelCube(vc);
            for (int i = 0; i < n; i++) {
               // All changes are computed from the same state before any of them is applied.
               // Applying them voxel by voxel would let updated neighbours skew the remaining
               // changes.
               calculate_nld_change(vc, dvdt, dt, es, eds, ced, dim_x, dim_y, dim_z, d_x, d_y, d_z);
               set_progress_val(2 * i);
               for (int z = 0; z < dim_z; z++) {
                  for (int y = 0; y < dim_y; y++) {
                     for (int x = 0; x < dim_x; x++) {
                        // Results are clamped to 0 .. voxel_value_range - 1.
                        int new_value = vc.get(x, y, z) + dvdt.get(x, y, z);
                        // With a value range of 256, a sum of -3 becomes 0 and a sum of 260
                        // becomes 255.
                        if (new_value < 0) {
                           new_value = 0;
                        }
                        else if (new_value >= voxel_value_range) {
                           new_value = voxel_value_range - 1;
                        }
                        vc.set(x, y, z, new_value);
                     }
                  }
               }
               set_progress_val(2 * i + 1);
               is.send_message(new Message(ImageStack.M_FILTER3D_STEP, null));
            }
         }
      }.start();
   }

   public static void compute_clown() {
      new VCOperationThread(null, true) {
         @Override
         public void my_run() {
            ImageStack is = MasterControl.get_is();
            MutableRegularGrid3i vc = (MutableRegularGrid3i) is.get_voxel_cube();

            int dim_x = vc.get_dim_x();
            int dim_y = vc.get_dim_y();
            int dim_z = vc.get_dim_z();
            // Voxel indices are mapped to coordinates in [-0.4, 0.4) along each axis, independent
            // of the cube's size.
            double sc_x = .8 / dim_x;
            double sc_y = .8 / dim_y;
            double sc_z = .8 / dim_z;
            init_progress_measure("clown ...", 0, (dim_z - 1), 0);
            // value_scale maps the clamped range 0 to 2 onto 0 to range − 1. For a range of 256,
            // value_scale is 127.5 and 2.0 becomes 255.
            double value_scale = 0.5 * (is.get_voxel_value_range() - 1);
            for (int z = 0; z < dim_z; z++) {
               double fz = z * sc_z - 0.4;
               for (int y = 0; y < dim_y; y++) {
                  double fy = y * sc_y - 0.4;
                  for (int x = 0; x < dim_x; x++) {
                     double fx = x * sc_x - 0.4;
                     double dx, dy, dz, r1, r2, r3, new_value;
                     dx = fx;
                     dy = fy;
                     // r1, r2 and r3 are distances to three centres: (0, 0, -0.2), (0, 0, 0.2) and
                     // (0, -0.2, 0).
                     dz = fz + 0.2;
                     r1 = Math.sqrt(dx * dx + dy * dy + dz * dz);
                     dx = fx;
                     dy = fy;
                     dz = fz - 0.2;
                     r2 = Math.sqrt(dx * dx + dy * dy + dz * dz);
                     dx = fx;
                     dy = fy + 0.2;
                     dz = fz;
                     r3 = Math.sqrt(dx * dx + dy * dy + dz * dz);
                     // Concentric cosine waves of different frequencies around the three centres
                     // are added together. The sum lies between -4 and 2, and the clamp below cuts
                     // off the negative part.
                     new_value = Math.cos(r1 * 20) + Math.cos(r2 * 30) + Math.cos(r3 * 40) - 1.0;
                     if (new_value > 2.0) {
                        new_value = 2.0;
                     }
                     else if (new_value < 0.0) {
                        new_value = 0.0;
                     }
                     vc.set(x, y, z, (int) Math.round(new_value * value_scale));
                  }
               }
               is.send_message(new Message(ImageStack.M_FILTER3D_STEP, null));
               set_progress_val(z);
            }
         }
      }.start();
   }
}
