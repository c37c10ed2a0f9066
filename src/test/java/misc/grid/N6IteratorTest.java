/*
 * Counts the face neighbours N6Iterator.next returns for centres in the middle, on a face and at a
 * corner of a box built as (0,0,0,100,100,100), where N6Iterator treats 100 as an inclusive last
 * index. Expected counts are 6 inside, 5 on a face and 3 at a corner, since one direction is cut
 * off per axis at its bound.
 */
package misc.grid;

import misc.Voxel;

import org.junit.Assert;
import org.junit.Test;

public class N6IteratorTest {

   @Test
   public void middle() {
        N6Iterator i6 = new N6Iterator(0,0,0,100,100,100);
        Voxel      v   = new Voxel();
        int         count;

        i6.init(new Voxel(15,15,15));
        count = 0;
        while (i6.next(v))
           ++count;
        Assert.assertEquals("n6 iterate middle", 6L, count);
   }

   @Test
   public void border_but_no_corner() {
        N6Iterator i6 = new N6Iterator(0,0,0,100,100,100);
        Voxel       v   = new Voxel();
        int         count;

        i6.init(new Voxel(0,15,15));
        count = 0;
        while (i6.next(v))
           ++count;
        Assert.assertEquals("n6 iterate border but no corner x=0", 5L, count);

        // Here x = 100 equals the inclusive max, so the +x test x < 100 fails and the other five
        // neighbours remain.
        i6.init(new Voxel(100,15,15));
        count = 0;
        while (i6.next(v))
           ++count;
        Assert.assertEquals("n6 iterate border but no corner x=max", 5L, count);

        i6.init(new Voxel(15,0,15));
        count = 0;
        while (i6.next(v))
           ++count;
        Assert.assertEquals("n6 iterate border but no corner y=0", 5L, count);

        i6.init(new Voxel(15,100,15));
        count = 0;
        while (i6.next(v))
           ++count;
        Assert.assertEquals("n6 iterate border but no corner y=max", 5L, count);

        i6.init(new Voxel(15,15,0));
        count = 0;
        while (i6.next(v))
           ++count;
        Assert.assertEquals("n6 iterate border but no corner z=0", 5L, count);

        i6.init(new Voxel(15,15,100));
        count = 0;
        while (i6.next(v))
           ++count;
        Assert.assertEquals("n6 iterate border but no corner z=max", 5L, count);
   }

   @Test
   public void corner() {
        N6Iterator i6 = new N6Iterator(0,0,0,100,100,100);
        Voxel       v   = new Voxel();
        int         count;

        i6.init(new Voxel(0,0,0));
        count = 0;
        while (i6.next(v))
           ++count;
        Assert.assertEquals("n6 iterate corner 0 0 0", 3L, count);

        // At (100,0,0) only -x, +y and +z remain: (99,0,0), (100,1,0) and (100,0,1).
        i6.init(new Voxel(100,0,0));
        count = 0;
        while (i6.next(v))
           ++count;
        Assert.assertEquals("n6 iterate corner max 0 0", 3L, count);
   }

}
