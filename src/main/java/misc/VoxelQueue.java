/*
 * First-in first-out queue of x, y, z int triples kept in fixed-size int[] buckets chained in a
 * linked list. store appends to the last bucket and opens a new one when it is full; fetch reads
 * from the first bucket and drops it once drained, so memory grows and shrinks in whole buckets.
 * fetch does no empty check, so callers test size() first.
 */
package misc;

import java.util.LinkedList;

public final class VoxelQueue {

    private final int _bucket_size;

    private int _last_bucket_counter;
    private int _first_bucket_counter;

    private final LinkedList<int[]> _bucket_list;

    private int[] _first_bucket;
    private int[] _last_bucket;

    private int _size;

    public VoxelQueue(final int bucket_size) {
        // Counted in ints, not voxels: 512 voxels per bucket gives 1536 ints.
        this._bucket_size = bucket_size * 3;
        this._bucket_list = new LinkedList<int[]>();
        _first_bucket = _last_bucket = new int[this._bucket_size]; // initial
        this._bucket_list.add(_first_bucket);

        _last_bucket_counter = 0;
        _first_bucket_counter = 0;
        _size = 0;
    }

    public void store(final Voxel v) {

        // A full tail bucket is not rewound even if already read; a fresh bucket is appended
        // instead.
        if (_last_bucket_counter == _bucket_size) {
            // create a new bucket
            _last_bucket = new int[_bucket_size];
            _bucket_list.add(_last_bucket);
            _last_bucket_counter = 0;
        }

        // store pos atm
        _last_bucket[_last_bucket_counter + 0] = v._x;
        _last_bucket[_last_bucket_counter + 1] = v._y;
        _last_bucket[_last_bucket_counter + 2] = v._z;

        _last_bucket_counter += 3;

        _size++;
    }

    public void store(final int x, final int y, final int z) {


        if (_last_bucket_counter == _bucket_size) {
            // create a new bucket
            _last_bucket = new int[_bucket_size];
            _bucket_list.add(_last_bucket);
            _last_bucket_counter = 0;

        }

        // store pos atm
        _last_bucket[_last_bucket_counter + 0] = x;
        _last_bucket[_last_bucket_counter + 1] = y;
        _last_bucket[_last_bucket_counter + 2] = z;

        _last_bucket_counter += 3;

        _size++;
    }

    public void fetch(final Voxel v) {


        // A drained head is dropped lazily on the next fetch; when head and tail are the same
        // bucket only the read position rewinds.
        if (_first_bucket_counter == _bucket_size) {
            // remove head and set bucket to next
            // but don't if its the only one
            if (_first_bucket != _last_bucket) {
                this._bucket_list.removeFirst();
                _first_bucket = _bucket_list.getFirst();
            }

            _first_bucket_counter = 0;
        }


        v._x = _first_bucket[_first_bucket_counter + 0];
        v._y = _first_bucket[_first_bucket_counter + 1];
        v._z = _first_bucket[_first_bucket_counter + 2];

        // update the pos..
        _first_bucket_counter += 3;

        _size--;
    }

    public int size() {
        return _size;
    }
}
