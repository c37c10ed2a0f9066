/*
 * Keeps a growable list of primitive ints, avoiding boxing, in an array that starts at 8 slots and
 * grows by half when full.
 */
package misc;

public class IntList {

    public int size() {
        return _size;
    }

    private int[] _values = new int[8];
    private int _size;

    public void add(int v) {
        if ( _size >= _values.length ) {
            // Growth from 8 gives 12, then 18, then 27.
            ensureCapacity(_size * 3 / 2);
        }
        _values[_size++] = v;
    }

    public void ensureCapacity(int min) {
        if ( _values.length >= min ) {
            return;
        }
        int[] nv = new int[min];
        System.arraycopy(_values, 0, nv, 0, _size);
        _values = nv;
    }

    /**
     * Hands the old array to the caller; only its first size() entries, counted before the call,
     * hold values.
     */
    public int[] clear() {
        _size = 0;
        int[] ret = _values;
        _values = new int[8];
        return ret;
    }

    public void set(int index, int value) {
        // Only the upper bound is checked here; a negative index fails at the array access
        // instead.
        if (index >= _size) {
            throw new IndexOutOfBoundsException(""+index);
        }
        _values[index] = value;
    }

    public int get(int index) {
        if (index >= _size) {
            throw new IndexOutOfBoundsException(""+index);
        }
        return _values[index];
    }
}
