/*
 * Counts how many neighbours N26Iterator.next returns for centres in the middle, on a face and at
 * a corner of a box built as (0,0,0,100,100,100), whose last index per axis is 99. An interior
 * centre gives 26, a face centre 17 (26 minus one 3x3 layer of 9), and a corner 7 (a 2x2x2 block
 * minus the centre).
 */
package misc.grid;

import misc.Voxel;

import org.junit.Assert;
import org.junit.Test;

public class N26IteratorTest {

   @Test
   public void middle() {
        N26Iterator i26 = new N26Iterator(0,0,0,100,100,100);
        Voxel       v   = new Voxel();
        int         count;

        i26.init(new Voxel(15,15,15));
        count = 0;
        while (i26.next(v))
           ++count;
        Assert.assertEquals("N26 iterate middle", 26L, count);
   }

   @Test
   public void border_but_no_corner() {
        N26Iterator i26 = new N26Iterator(0,0,0,100,100,100);
        Voxel       v   = new Voxel();
        int         count;

        i26.init(new Voxel(0,15,15));
        count = 0;
        while (i26.next(v))
           ++count;
        Assert.assertEquals("N26 iterate border but no corner x=0", 17L, count);

        // x = 100 lies past the last index 99, so the test x < 99 fails and the x+1 layer is
        // skipped, leaving 9 + 8 = 17, the same count as x = 0 with the x-1 layer skipped.
        i26.init(new Voxel(100,15,15));
        count = 0;
        while (i26.next(v))
           ++count;
        Assert.assertEquals("N26 iterate border but no corner x=max", 17L, count);

        i26.init(new Voxel(15,0,15));
        count = 0;
        while (i26.next(v))
           ++count;
        Assert.assertEquals("N26 iterate border but no corner y=0", 17L, count);

        i26.init(new Voxel(15,100,15));
        count = 0;
        while (i26.next(v))
           ++count;
        Assert.assertEquals("N26 iterate border but no corner y=max", 17L, count);

        i26.init(new Voxel(15,15,0));
        count = 0;
        while (i26.next(v))
           ++count;
        Assert.assertEquals("N26 iterate border but no corner z=0", 17L, count);

        i26.init(new Voxel(15,15,100));
        count = 0;
        while (i26.next(v))
           ++count;
        Assert.assertEquals("N26 iterate border but no corner z=max", 17L, count);
   }

   @Test
   public void corner() {
        N26Iterator i26 = new N26Iterator(0,0,0,100,100,100);
        Voxel       v   = new Voxel();
        int         count;

        i26.init(new Voxel(0,0,0));
        count = 0;
        while (i26.next(v))
           ++count;
        Assert.assertEquals("N26 iterate corner 0 0 0", 7L, count);

        // The x-1 layer gives (99,0,0), (99,1,0), (99,0,1) and (99,1,1), which is 4; there is no
        // x+1 layer; the x layer gives (100,1,0), (100,0,1) and (100,1,1), which is 3; the total
        // is 7.
        i26.init(new Voxel(100,0,0));
        count = 0;
        while (i26.next(v))
           ++count;
        Assert.assertEquals("N26 iterate corner max 0 0", 7L, count);
   }

}
