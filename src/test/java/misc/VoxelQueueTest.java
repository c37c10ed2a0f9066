/*
 * Fills and drains a VoxelQueue of 100000 voxels across 512-voxel buckets to check first-in
 * first-out order, then interleaves one fetch per ten steps against a mirror list.
 */
package misc;

import java.util.LinkedList;

import org.junit.Assert;
import org.junit.Test;

public class VoxelQueueTest {

    @Test
    public void testStoreAndFetch() {

        final int QUEUE_SIZE = 100000;
        final int BUCKET_SIZE = 512;

        final VoxelQueue vq = new VoxelQueue(BUCKET_SIZE);
        Voxel v = new Voxel();

        // 100000 voxels need 196 buckets, the last holding 160.
        for (int i = 0; i < QUEUE_SIZE; i++) {
            vq.store(new Voxel(i, i, i));
        }

        Assert.assertEquals(QUEUE_SIZE, vq.size());

        for (int i = 0; i < QUEUE_SIZE; i++) {

            vq.fetch(v);
            Assert.assertEquals(i, v._x);
        }

        Assert.assertEquals(0, vq.size()); // empty

        int expected_size = 0;

        final LinkedList<Integer> expected_values = new LinkedList<Integer>();

        // Continues in the partly used last bucket; 90001 stores and 9999 fetches leave 80002.
        for (int i = 0; i < QUEUE_SIZE; i++) {
            // do 10th load, or common case
            if (i != 0 && i % 10 == 0) {
                vq.fetch(v);
                final int expected_value = expected_values.removeFirst();
                Assert.assertEquals(expected_value, v._x);
                expected_size--;
            } else {
                vq.store(new Voxel(i, i, i));
                expected_values.addLast(i);
                expected_size++;
            }
        }
        // these should match if fetch works..
        Assert.assertEquals(expected_size, vq.size());

    }
}
