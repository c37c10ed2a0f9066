package misc;

import java.util.LinkedList;

import org.junit.Assert;
import org.junit.Test;

public class VoxelQueueTest {

    @Test
    public void testStoreAndFetch() {

        final int STACK_SIZE = 100000;
        final int BUCKET_SIZE = 512;

        final VoxelQueue vs = new VoxelQueue(BUCKET_SIZE);
        Voxel v = new Voxel();

        // 100000 voxels at 512 per bucket fill 196 buckets, so fetch crosses many bucket
        // boundaries.
        for (int i = 0; i < STACK_SIZE; i++) {
            vs.store(new Voxel(i, i, i));
        }

        Assert.assertEquals(STACK_SIZE, vs.size());

        for (int i = 0; i < STACK_SIZE; i++) {

            vs.fetch(v);
            Assert.assertEquals(i, v._x);
        }

        Assert.assertEquals(0, vs.size()); // empty

        int expected_size = 0;

        // expected_values mirrors the queue in FIFO order to check each fetch.
        final LinkedList<Integer> expected_values = new LinkedList<Integer>();

        // Ten stores happen for each fetch, so the queue is never empty when fetch runs.
        for (int i = 0; i < STACK_SIZE; i++) {
            // do 10th load, or common case
            if (i != 0 && i % 10 == 0) {
                vs.fetch(v);
                final int expected_value = expected_values.removeFirst();
                Assert.assertEquals(expected_value, v._x);
                expected_size--;
            } else {
                vs.store(new Voxel(i, i, i));
                expected_values.addLast(i);
                expected_size++;
            }
        }
        // these should match if fetch works..
        Assert.assertEquals(expected_size, vs.size());

    }
}
