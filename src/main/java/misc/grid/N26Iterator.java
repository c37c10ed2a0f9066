/*
 * Enumerates the up-to-26 neighbours of one voxel inside an inclusive box, writing each into a
 * caller-supplied Voxel. A constructor fixes the box, init picks the centre and rewinds the
 * cursor, and repeated next calls return true while filling the output until the neighbours run
 * out. The shared _step field is a resumable cursor, so each call picks up at the case after the
 * last neighbour it emitted. next checks bounds and skips out-of-box neighbours; next_unsafe emits
 * all 26 in the same order with no checks, so it fits only centres at least one cell inside the
 * box.
 */
package misc.grid;

import misc.Voxel;

/** N26 iterator over a given volume
 */
public final class N26Iterator {

   /**
    * Cursor into the neighbour sequence: in next, the case to test on the following call (26 once
    * exhausted); in next_unsafe, how many neighbours were already emitted.
    */
   private int _step;
   private int _x, _y, _z;
   private final int _min_x;
   private       int _min_y, _min_z;
   private final int _max_x;
   private final int _max_y, _max_z;

   public N26Iterator(RegularGrid3 g3)
   {
      _min_z = _min_y = _min_x = 0;
      _max_x = g3.get_dim_x() - 1;
      _max_y = g3.get_dim_y() - 1;
      _max_z = g3.get_dim_z() - 1;
   }

   /**
    * The max arguments are exclusive and become inclusive last indices by subtracting 1, so
    * (0,0,0,100,100,100) allows coordinates 0..99; the min arguments are kept as inclusive first
    * indices.
    */
   public N26Iterator(int min_x, int min_y, int min_z, int max_x, int max_y, int max_z)
   {
      _min_x = min_x;
      _min_y = min_y;
      _min_z = min_z;
      _max_x = max_x - 1;
      _max_y = max_y - 1;
      _max_z = max_z - 1;
   }

   /**
    * Must be called for each new centre, since resetting _step to 0 restarts the enumeration; the
    * centre itself is never emitted.
    */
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
    * Returns true after writing the next in-box neighbour into v, or false when none remain. Cases
    * fall through on purpose: each increments _step before its test, so a failed test slides into
    * the next case and _step always names where the following call resumes. Order is the x-1
    * layer, then the x+1 layer, then the centre's own x layer, each starting with its face
    * neighbour.
    */
   public boolean next(Voxel v)
   {
      // The loop exists so the two layer-skip branches below can break out of the switch and
      // re-enter it at the new _step within the same call.
      while (true)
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
               else
               {
                  // no x-1 layer: skip straight to the x+1 layer
                  _step = 9;
                  // break leaves only the switch; the while loop then resumes at case 9 in this
                  // same call, so the eight x-1 cases are never tested when x sits at its minimum.
                  break;
               }
            case 1:
               _step++;
               if (_y > _min_y)
               {
                  v.set(_x - 1, _y - 1, _z);
                  return true;
               }
            case 2:
               _step++;
               if (_y < _max_y)
               {
                  v.set(_x - 1, _y + 1, _z);
                  return true;
               }
            case 3:
               _step++;
               if (_z > _min_z)
               {
                  v.set(_x - 1, _y, _z - 1);
                  return true;
               }
            case 4:
               _step++;
               if (_z < _max_z)
               {
                  v.set(_x - 1, _y, _z + 1);
                  return true;
               }
            case 5:
               _step++;
               if (_y > _min_y && _z > _min_z)
               {
                  v.set(_x - 1, _y - 1, _z - 1);
                  return true;
               }
            case 6:
               _step++;
               if (_y > _min_y && _z < _max_z)
               {
                  v.set(_x - 1, _y - 1, _z + 1);
                  return true;
               }
            case 7:
               _step++;
               if (_y < _max_y && _z > _min_z)
               {
                  v.set(_x - 1, _y + 1, _z - 1);
                  return true;
               }
            case 8:
               _step++;
               if (_y < _max_y && _z < _max_z)
               {
                  v.set(_x - 1, _y + 1, _z + 1);
                  return true;
               }

            case 9:
               _step++;
               if (_x < _max_x)
               {
                  v.set(_x + 1, _y, _z);
                  return true;
               }
               else
               {
                  // no x+1 layer: skip straight to the x layer
                  _step = 18;
                  // Same re-entry, landing on case 18; for a centre at x = last index with y = z =
                  // 0, the x-1 layer yields 4 neighbours and the x layer 3, giving 7.
                  break;
               }
            case 10:
               _step++;
               if (_y > _min_y)
               {
                  v.set(_x + 1, _y - 1, _z);
                  return true;
               }
            case 11:
               _step++;
               if (_y < _max_y)
               {
                  v.set(_x + 1, _y + 1, _z);
                  return true;
               }
            case 12:
               _step++;
               if (_z > _min_z)
               {
                  v.set(_x + 1, _y, _z - 1);
                  return true;
               }
            case 13:
               _step++;
               if (_z < _max_z)
               {
                  v.set(_x + 1, _y, _z + 1);
                  return true;
               }
            case 14:
               _step++;
               if (_y > _min_y && _z > _min_z)
               {
                  v.set(_x + 1, _y - 1, _z - 1);
                  return true;
               }
            case 15:
               _step++;
               if (_y > _min_y && _z < _max_z)
               {
                  v.set(_x + 1, _y - 1, _z + 1);
                  return true;
               }
            case 16:
               _step++;
               if (_y < _max_y && _z > _min_z)
               {
                  v.set(_x + 1, _y + 1, _z - 1);
                  return true;
               }
            case 17:
               _step++;
               if (_y < _max_y && _z < _max_z)
               {
                  v.set(_x + 1, _y + 1, _z + 1);
                  return true;
               }

            // The x layer holds 8 neighbours because the centre is excluded; here the + direction
            // is tried before the − one, the reverse of the x±1 layers.
            case 18:
               _step++;
               if (_y < _max_y)
               {
                  v.set(_x, _y + 1, _z);
                  return true;
               }
            case 19:
               _step++;
               if (_y > _min_y)
               {
                  v.set(_x, _y - 1, _z);
                  return true;
               }
            case 20:
               _step++;
               if (_z < _max_z)
               {
                  v.set(_x, _y, _z + 1);
                  return true;
               }
            case 21:
               _step++;
               if (_z > _min_z)
               {
                  v.set(_x, _y, _z - 1);
                  return true;
               }
            case 22:
               _step++;
               if (_y < _max_y && _z < _max_z)
               {
                  v.set(_x, _y + 1, _z + 1);
                  return true;
               }
            case 23:
               _step++;
               if (_y < _max_y && _z > _min_z)
               {
                  v.set(_x, _y + 1, _z - 1);
                  return true;
               }
            case 24:
               _step++;
               if (_y > _min_y && _z < _max_z)
               {
                  v.set(_x, _y - 1, _z + 1);
                  return true;
               }
            case 25:
               _step++;
               if (_y > _min_y && _z > _min_z)
               {
                  v.set(_x, _y - 1, _z - 1);
                  return true;
               }
            // Case 25 falls through here as well, so a finished iterator keeps _step at 26 and
            // keeps returning false until init.
            default:
               return false;
         }
      }   
   }


  /**
   * Emits the 26 neighbours in the same order as next, incrementing _step first so case 1 here
   * matches case 0 there. No bound is tested, so every emitted coordinate lies in the box only
   * when the centre is at least one cell from each face, e.g. 1..98 per axis for a box built as
   * (0,0,0,100,100,100).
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
            v.set(_x - 1, _y - 1, _z);
            return true;
         case 3:
            v.set(_x - 1, _y + 1, _z);
            return true;
         case 4:
            v.set(_x - 1, _y, _z - 1);
            return true;
         case 5:
            v.set(_x - 1, _y, _z + 1);
            return true;
         case 6:
            v.set(_x - 1, _y - 1, _z - 1);
            return true;
         case 7:
            v.set(_x - 1, _y - 1, _z + 1);
            return true;
         case 8:
            v.set(_x - 1, _y + 1, _z - 1);
            return true;
         case 9:
            v.set(_x - 1, _y + 1, _z + 1);
            return true;
         case 10:
            v.set(_x + 1, _y, _z);
            return true;
         case 11:
            v.set(_x + 1, _y - 1, _z);
            return true;
         case 12:
            v.set(_x + 1, _y + 1, _z);
            return true;
         case 13:
            v.set(_x + 1, _y, _z - 1);
            return true;
         case 14:
            v.set(_x + 1, _y, _z + 1);
            return true;
         case 15:
            v.set(_x + 1, _y - 1, _z - 1);
            return true;
         case 16:
            v.set(_x + 1, _y - 1, _z + 1);
            return true;
         case 17:
            v.set(_x + 1, _y + 1, _z - 1);
            return true;
         case 18:
            v.set(_x + 1, _y + 1, _z + 1);
            return true;
         case 19:
            v.set(_x, _y + 1, _z);
            return true;
         case 20:
            v.set(_x, _y - 1, _z);
            return true;
         case 21:
            v.set(_x, _y, _z + 1);
            return true;
         case 22:
            v.set(_x, _y, _z - 1);
            return true;
         case 23:
            v.set(_x, _y + 1, _z + 1);
            return true;
         case 24:
            v.set(_x, _y + 1, _z - 1);
            return true;
         case 25:
            v.set(_x, _y - 1, _z + 1);
            return true;
         case 26:
            v.set(_x, _y - 1, _z - 1);
            return true;
         default:
            return false;
      }
   }
}
