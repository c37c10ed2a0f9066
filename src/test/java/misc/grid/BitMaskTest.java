/*
 * Randomised JUnit tests for BitMask, a 2-D bit mask: dimensions, per-cell set and get, copy,
 * clear, invert, union (add), difference (del) and bounding-box calculation. init runs before
 * every test and rebuilds ten masks of random size, so no test sees another's bits. Most tests
 * fill masks through randomize_mask, then compare every cell with the expected boolean expression
 * built from getXY on the inputs.
 */
package misc.grid;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BitMaskTest
{
    private static int MIN_DIM = 1;
    private static int MAX_DIM = 100;

    private BitMask[] _test_cubes;
    private int[][]   _test_dims;

    @Before
    public void init()
    {
        _test_cubes = new BitMask[10];
        _test_dims  = new int[10][2];

        for (int i=0 ; i < 10 ; i++)
        {
            // Math.random()*99 lies in [0,99); adding 1 and truncating gives 1..99, and adding
            // MIN_DIM gives 2..100 cells per axis.
            _test_dims[i][0] = MIN_DIM + (int) (Math.random()*(MAX_DIM - MIN_DIM) + 1);
            _test_dims[i][1] = MIN_DIM + (int) (Math.random()*(MAX_DIM - MIN_DIM) + 1);

            _test_cubes[i] = new BitMask(_test_dims[i][0], _test_dims[i][1]);
        }
    }

    public void randomize_mask(BitMask bc)
    {
        int dim_x = bc.get_dim_x();
        int dim_y = bc.get_dim_y();

        // Sets about a tenth of the cells; random picks may repeat, so fewer distinct cells can
        // end up set, and a mask under 10 cells, e.g. 3 by 3, gets none.
        for (int j=0 ; j < (dim_x * dim_y) / 10 ; j++)
        {
            int x = (int) (Math.random()*dim_x);
            int y = (int) (Math.random()*dim_y);
            bc.setXY(x, y, true);
        }

        // Recomputes the bounding box after the writes; testBB checks this method's output
        // directly.
        bc.calc_bb();
    }

    @Test
    public void testBitMask()
    {
        for (int i=0 ; i < 10 ; i++)
        {
            BitMask bc = new BitMask(_test_dims[i][0], _test_dims[i][1]);

            Assert.assertEquals(_test_dims[i][0], bc.get_dim_x());
            Assert.assertEquals(_test_dims[i][1], bc.get_dim_y());
        }
    }

    @Test
    public void testSetAndGet()
    {
        for (int i=0 ; i < 10 ; i++)
           for(int y=0 ; y < _test_dims[i][1] ; y++)
              for(int x=0 ; x < _test_dims[i][0] ; x++)
              {
                  // Cells are visited row by row with x innermost, and each is read back right
                  // after its own write.
                  boolean value = Math.random() > .5 ? true: false;
                  _test_cubes[i].setXY(x, y, value);
                  Assert.assertEquals(value, _test_cubes[i].getXY(x, y));
              }
    }

    @Test
    public void testCopyFrom()
    {
        for (int i=0 ; i < 10 ; i++)
        {
            randomize_mask(_test_cubes[i]);

            // The copy target has the same dimensions, so copy_data_from is exercised only between
            // equal-sized masks.
            BitMask bc_copy = new BitMask(_test_dims[i][0], _test_dims[i][1]);

            bc_copy.copy_data_from(_test_cubes[i]);

            for(int y=0 ; y < _test_dims[i][1] ; y++)
                for(int x=0 ; x < _test_dims[i][0] ; x++)
                    Assert.assertEquals(_test_cubes[i].getXY(x, y), bc_copy.getXY(x, y));
        }
    }

    @Test
    public void testClear()
    {
        for (int i=0 ; i < 10 ; i++)
        {
            randomize_mask(_test_cubes[i]);
            
            _test_cubes[i].clear();

            for(int y=0 ; y < _test_dims[i][1] ; y++)
                for(int x=0 ; x < _test_dims[i][0] ; x++)
                   Assert.assertEquals(false, _test_cubes[i].getXY(x, y));
        }
    }

    @Test
    public void testInvert()
    {
        for (int i=0 ; i < 10 ; i++)
        {
            randomize_mask(_test_cubes[i]);

            BitMask bc_invert = new BitMask(_test_dims[i][0], _test_dims[i][1]);

            bc_invert.copy_data_from(_test_cubes[i]);

            // Inverting the copy leaves the source untouched, so each cell of the copy must be the
            // negation of the source cell.
            bc_invert.invert();

            for(int y=0 ; y < _test_dims[i][1] ; y++)
                for(int x=0 ; x < _test_dims[i][0] ; x++)
                    Assert.assertEquals(_test_cubes[i].getXY(x, y), !bc_invert.getXY(x, y));
        }
    }

    @Test
    public void testAdd()
    {
        for (int i=0 ; i < 10 ; i++)
        {
            randomize_mask(_test_cubes[i]);

            BitMask bc = new BitMask(_test_dims[i][0], _test_dims[i][1]);
            randomize_mask(bc);

            BitMask bc_result = new BitMask(_test_dims[i][0], _test_dims[i][1]);

            bc_result.copy_data_from(_test_cubes[i]);

            // add merges bc into the result in place; the expected value is the logical OR of the
            // two inputs.
            bc_result.add(bc);

            for(int y=0 ; y < _test_dims[i][1] ; y++)
                for(int x=0 ; x < _test_dims[i][0] ; x++)
                   Assert.assertEquals((_test_cubes[i].getXY(x, y) || bc.getXY(x, y)), bc_result.getXY(x, y));
        }
    }

    @Test
    public void testDel()
    {
        for (int i=0 ; i < 10 ; i++)
        {
            randomize_mask(_test_cubes[i]);

            BitMask bc = new BitMask(_test_dims[i][0], _test_dims[i][1]);
            randomize_mask(bc);

            BitMask bc_result = new BitMask(_test_dims[i][0], _test_dims[i][1]);

            bc_result.copy_data_from(_test_cubes[i]);

            // del removes bc's set cells from the result; the expected value is source AND NOT bc.
            bc_result.del(bc);

            for(int y=0 ; y < _test_dims[i][1] ; y++)
                for(int x=0 ; x < _test_dims[i][0] ; x++)
                   Assert.assertEquals((_test_cubes[i].getXY(x, y) && !bc.getXY(x, y)), bc_result.getXY(x, y));
        }
    }

    @Test
    public void testBB()
    {
        for (int i=0 ; i < 10 ; i++)
        {
           // Starting from the extreme int values lets the first set cell replace all four bounds;
           // if the area is under 10 no cell is set, and the assertions then expect calc_bb to
           // leave these sentinels in _bbmin and _bbmax.
           int min_y = Integer.MAX_VALUE;
           int min_x = Integer.MAX_VALUE;
           int max_y = Integer.MIN_VALUE;
           int max_x = Integer.MIN_VALUE;

           for (int j=0 ; j < (_test_dims[i][0]*_test_dims[i][1]) / 10 ; j++)
           {
               int x = (int) (Math.random()*_test_dims[i][0]);
               int y = (int) (Math.random()*_test_dims[i][1]);

               if(x < min_x) min_x = x;
               if(x > max_x) max_x = x;
               if(y < min_y) min_y = y;
               if(y > max_y) max_y = y;

               _test_cubes[i].setXY(x, y, true);
          }

           _test_cubes[i].calc_bb();

           Assert.assertEquals(min_x, _test_cubes[i]._bbmin[0]);
           Assert.assertEquals(min_y, _test_cubes[i]._bbmin[1]);
           Assert.assertEquals(max_x, _test_cubes[i]._bbmax[0]);
           Assert.assertEquals(max_y, _test_cubes[i]._bbmax[1]);


           // A second round adds more cells to the same mask and widens the tracked extent, so the
           // expected box covers both rounds.
           for (int j=0 ; j < (_test_dims[i][0]*_test_dims[i][1]) / 10 ; j++)
           {
               int x = (int) (Math.random()*_test_dims[i][0]);
               int y = (int) (Math.random()*_test_dims[i][1]);

               if(x < min_x) min_x = x;
               if(x > max_x) max_x = x;
               if(y < min_y) min_y = y;
               if(y > max_y) max_y = y;

               _test_cubes[i].setXY(x, y, true);
          }

           // The extent known from both rounds is passed in, and the test expects the stored box
           // to equal exactly those values.
           _test_cubes[i].calc_bb(min_x, min_y, max_x, max_y);

           Assert.assertEquals(min_x, _test_cubes[i]._bbmin[0]);
           Assert.assertEquals(min_y, _test_cubes[i]._bbmin[1]);
           Assert.assertEquals(max_x, _test_cubes[i]._bbmax[0]);
           Assert.assertEquals(max_y, _test_cubes[i]._bbmax[1]);
        }
    }
}
