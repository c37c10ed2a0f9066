/*
 * Runs VoxelStack through the same fill, drain and interleave pattern as the queue test, checking
 * last-in first-out order.
 */
package misc;

import org.junit.Assert;
import org.junit.Test;

public class VoxelStackTest {

    @Test
    public void testStoreAndFetch() {

        final int STACK_SIZE = 100000;
        final int BUCKET_SIZE = 512;

        final VoxelStack vs = new VoxelStack(BUCKET_SIZE);
        Voxel v = new Voxel();

        for (int i = 0; i < STACK_SIZE; i++) {
            vs.store(new Voxel(i, i, i));
        }

        Assert.assertEquals(STACK_SIZE, vs.size());

        for (int i = 0; i < STACK_SIZE; i++) {

            vs.fetch(v);
            // Newest first, so the i-th fetch returns STACK_SIZE - i - 1.
            Assert.assertEquals(STACK_SIZE - i - 1, v._x);
        }

        Assert.assertEquals(0, vs.size()); // empty

        int expected_size = 0;

        for (int i = 0; i < STACK_SIZE; i++) {
            // do 10th load, or common case
            if (i != 0 && i % 10 == 0) {
                vs.fetch(v);
                expected_size--;
                // Step i - 1 is never a multiple of ten here, so it was stored just before and
                // comes back first.
                Assert.assertEquals(i - 1, v._x);
            } else {
                vs.store(new Voxel(i, i, i));
                expected_size++;
            }
        }
        // these should match if fetch works..
        Assert.assertEquals(expected_size, vs.size());
    }
}
