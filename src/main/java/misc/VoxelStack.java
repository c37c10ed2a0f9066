package misc;

import java.util.LinkedList;

/**
 * Implements simple stack with push and pop operations
 *
 */
public final class VoxelStack {

    private final int _bucket_size;
    private int _bucket_counter;

    private final LinkedList<int[]> _bucket_list;

    private int[] _bucket;

    private int _size;

    /**
     * Buckets are never shrunk. Only the last bucket can be partly filled.
     */
    public VoxelStack(final int bucket_size) {
        // Each bucket holds bucket_size voxels of three ints each
        _bucket_size = bucket_size * 3;
        this._bucket_list = new LinkedList<int[]>();
        this._bucket = new int[this._bucket_size];
        this._bucket_list.add(_bucket);

        this._bucket_counter = 0;
        this._size = 0;
    }

    // Push an object
    public void store(final Voxel v) {
        if (_bucket_counter == _bucket_size) {
            // create a new bucket
            _bucket = new int[_bucket_size];
            _bucket_list.add(_bucket);
            _bucket_counter = 0;
        }

        // store pos atm
        _bucket[_bucket_counter + 0] = v._x;
        _bucket[_bucket_counter + 1] = v._y;
        _bucket[_bucket_counter + 2] = v._z;

        _bucket_counter += 3;

        this._size++;
    }

    public void store(final int x, final int y, final int z) {


        if (_bucket_counter == _bucket_size) {
            // create a new bucket
            _bucket = new int[_bucket_size];
            _bucket_list.add(_bucket);
            _bucket_counter = 0;
        }

        // store pos atm
        _bucket[_bucket_counter + 0] = x;
        _bucket[_bucket_counter + 1] = y;
        _bucket[_bucket_counter + 2] = z;

        _bucket_counter += 3;

        this._size++;
    }
    // Pop an object from the stack

    public void fetch(final Voxel v) {


        // An emptied top bucket is dropped and popping continues from the end of the previous one.
        // That bucket is full, hence the counter becomes _bucket_size.
        if (_bucket_counter == 0) {
            // remove and set bucket to next
            // but don't if its the only one
            if (this._bucket_list.size() != 1) {
                // The first bucket is never removed, so _bucket is always valid.
                this._bucket_list.removeLast();
                _bucket = _bucket_list.getLast();

            }

            _bucket_counter = _bucket_size;
        }


        // Read in reverse because store() wrote x, y, z in ascending slots.
        v._z = _bucket[_bucket_counter - 1];
        v._y = _bucket[_bucket_counter - 2];
        v._x = _bucket[_bucket_counter - 3];

        // update the pos..
        _bucket_counter -= 3;

        _size--;
    }

    public int size() {
        return _size;
    }
}
