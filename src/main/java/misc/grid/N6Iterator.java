/*
 * Enumerates the up-to-6 face neighbours of one voxel inside an inclusive box, writing each into a
 * caller-supplied Voxel; init sets the centre and rewinds _step, then each next call returns true
 * per neighbour. Unlike N26Iterator, the explicit constructor keeps max values inclusive, so
 * (0,0,0,100,100,100) allows coordinates 0..100.
 */
package misc.grid;

import misc.Voxel;

/** N6 iterator over a given volume INCLUDING the boundaries.
 */
public final class N6Iterator {

   private int _step;
   private int _x, _y, _z;
   private final int _min_x;
   private       int _min_y, _min_z;
   private final int _max_x;
   private final int _max_y, _max_z;

   public N6Iterator(RegularGrid3 g3)
   {
      _min_z = _min_y = _min_x = 0;
      _max_x = g3.get_dim_x() - 1;
      _max_y = g3.get_dim_y() - 1;
      _max_z = g3.get_dim_z() - 1;
   }

   public N6Iterator(int min_x, int min_y, int min_z, int max_x, int max_y, int max_z)
   {
      _min_x = min_x;
      _min_y = min_y;
      _min_z = min_z;
      _max_x = max_x;
      _max_y = max_y;
      _max_z = max_z;
   }

   public void init(int x, int y, int z)
   {
      _x = x;
      _y = y;
      _z = z;
      _step = 0;
   }

   public void init(Voxel pos)
   {
      _x = pos._x;
      _y = pos._y;
      _z = pos._z;
      _step = 0;
   }

   /**
    * Uses the same fall-through scheme as N26Iterator.next but needs no layer skip, hence no loop:
    * a failed test just slides to the next case. Order is -x, -y, -z, +x, +y, +z; e.g. at (0,0,0)
    * the three minus tests fail and only +x, +y, +z are returned.
    */
   public boolean next(Voxel v)
   {
      switch (_step)
      {
         case 0:
            _step++;
            if (_x > _min_x)
            {
               v.set(_x - 1, _y, _z);
               return true;
            }
         case 1:
            _step++;
            if (_y > _min_y)
            {
               v.set(_x, _y - 1, _z);
               return true;
            }
         case 2:
            _step++;
            if (_z > _min_z)
            {
               v.set(_x, _y, _z - 1);
               return true;
            }
         case 3:
            _step++;
            if (_x < _max_x)
            {
               v.set(_x + 1, _y, _z);
               return true;
            }
         case 4:
            _step++;
            if (_y < _max_y)
            {
               v.set(_x, _y + 1, _z);
               return true;
            }
         case 5:
            _step++;
            if (_z < _max_z)
            {
               v.set(_x, _y, _z + 1);
               return true;
            }
         default:
      }
      return false;
   }


  /**
   * Emits the six neighbours in the same order with no bounds test, so the centre must lie
   * strictly inside the box on every axis.
   */
  public boolean next_unsafe(Voxel v)
   {
      _step++;
      switch (_step)
      {
         case 1:
            v.set(_x - 1, _y, _z);
            return true;
         case 2:
            v.set(_x, _y - 1, _z);
            return true;
         case 3:
            v.set(_x, _y, _z - 1);
            return true;
         case 4:
            v.set(_x + 1, _y, _z);
            return true;
         case 5:
            v.set(_x, _y + 1, _z);
            return true;
         case 6:
            v.set(_x, _y, _z + 1);
            return true;
         default:
            return false;
      }
   }
}
