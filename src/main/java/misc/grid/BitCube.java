/*
 * Stores a 3D grid of single bits packed 32 to an int: each y row of x bits takes _ints_per_row
 * ints, rows stack into slices of _ints_per_img ints, and slices stack along z, so voxel x sits in
 * bit x % 32 of int x >> 5 of its row. getXYZ and setXYZ compute these positions for single
 * voxels, while translate, mirror, invert, shrink and grow work on whole ints where they can and
 * fall back to per-voxel access near row or grid faces. The bounding box in _bb_min and _bb_max is
 * shared state: calc_bb rebuilds it by scanning the data, several operations shift it
 * arithmetically, and translate, mirror and the morphology methods limit their loops to it, so it
 * must be current before they run. An empty box is marked by Integer.MAX_VALUE minimums and
 * Integer.MIN_VALUE maximums.
 */
package misc.grid;

import misc.Voxel;

/**
 * Class for working with full 3d-parallelepipeds of bits.
 *
 * Uses more or less only primitive datatypes (int) and can process 3d bitmaps
 * really fast.
 *
 * Works only with in-memory data.
 *
 * Class supports bounding box for holding data in smaller dimension only.
 * Use calc_bb() methods to initialize bounding box after making modifications
 * to bit data.
 */
public class BitCube extends AbstractMutableRegularGrid3i {

    //----------------------- Constants ----------------------------------------

    public static final int MIRROR_X = 0;
    /**
     * The axis codes serve both as the mode argument of mirror and clear_plane and as indices into
     * the bounding-box arrays, with 0, 1 and 2 selecting x, y and z.
     */
    public static final int MIRROR_Y = 1;
    public static final int MIRROR_Z = 2;
    // Number of bits stored in one int
    public static final int BITS = 32;
    /**
     * SHIFT is log2 of BITS, so x >>> SHIFT equals x / 32 for a non-negative x and picks the int
     * column of a voxel within its row.
     */
    public static final int SHIFT = 5;
    // Bounding box
    public final int[] _bb_min = new int[3];
    public final int[] _bb_max = new int[3];
    // Number of ints used for one row of the image
    private final int _ints_per_row;
    // Number of ints used for one image slice
    private final int _ints_per_img;
    // Number of unused bits at the end of each row
    private final int _error_per_row;

    /**
     * Passes 1 as the fourth argument of the base constructor, then derives the packed layout.
     * Example: dim_x 40 gives 2 ints per row and 24 unused bits per row; with dim_y 3 a slice
     * takes 6 ints.
     */
    public BitCube(final int dim_x,
                   final int dim_y,
                   final int dim_z) {
        super(dim_x, dim_y, dim_z, 1);

        // The box starts empty, so calc_bb or an operation that sets the box is needed before
        // box-limited methods see any data.
        clear_bounding_box();

        if (_dim_x % BITS == 0) {
            _ints_per_row = dim_x / BITS;
            _error_per_row = 0;
        } else {
            _ints_per_row = (dim_x / BITS) + 1;
            _error_per_row = BITS - (dim_x % BITS);
        }

        _ints_per_img = dim_y * _ints_per_row;
    }

    /**
     * The inverted sentinels make any real coordinate smaller than the minimum and larger than the
     * maximum, and calc_bb tests the MAX_VALUE minimum to recognise a grid with no bits set.
     */
    private void clear_bounding_box() {
        _bb_min[MIRROR_X] = _bb_min[MIRROR_Y] = _bb_min[MIRROR_Z] = Integer.MAX_VALUE;
        _bb_max[MIRROR_X] = _bb_max[MIRROR_Y] = _bb_max[MIRROR_Z] = Integer.MIN_VALUE;
    }

    /**
     * Recomputes the row width instead of reading _ints_per_row, because that final field is only
     * assigned after the base constructor returns. Example: 40 x 3 x 2 gives 2 ints per row, 6 per
     * slice and 12 in all.
     */
    @Override
    protected int get_data_size() {
        final int ints_per_row;
        if (_dim_x % BITS == 0) {
            ints_per_row = _dim_x / BITS;
        } else {
            ints_per_row = (_dim_x / BITS) + 1;
        }

        final int ints_per_img = _dim_y * ints_per_row;

        return ints_per_img * _dim_z;
    }

    // Copy constructor
    public BitCube(final BitCube bc) {
        // The delegated constructor allocates fresh arrays of the same dimensions, so the three
        // copies below always match in length; the box is copied as stored, not recomputed.
        this(bc._dim_x, bc._dim_y, bc._dim_z);
        System.arraycopy(bc._bb_min, 0, _bb_min, 0, _bb_min.length);
        System.arraycopy(bc._bb_max, 0, _bb_max, 0, _bb_max.length);
        System.arraycopy(bc._data, 0, _data, 0, _data.length);
    }

    public int get_ints_per_row() {
        return _ints_per_row;
    }

    // Get number of ints used for one XY-plane of image
    public int get_ints_per_img() {
        return _ints_per_img;
    }

    /**
     * Example with dim_x 40 (2 ints per row): x 37, y 1, z 0 reads int 1*2 + 1 = 3, bit 37 % 32 =
     * 5. No range check is made here, so an x inside a row's padding reads a padding bit.
     */
    public boolean getXYZ(final int x, final int y, final int z) {
        final int intnum = coordinates_to_data_index(x, y, z);
        final int bitnum = coordinates_to_bit_number(x);

        if ((_data[intnum] & (1 << bitnum)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Slice offset plus row offset plus int column; every bit operation in the class relies on
     * this row-major layout with x varying fastest.
     */
    private int coordinates_to_data_index(final int x,
                                          final int y,
                                          final int z) {
        return (z * _ints_per_img) + (y * _ints_per_row) + (x >>> SHIFT);
    }

    private int coordinates_to_bit_number(final int x) {
        return (x % BITS);
    }

    /**
     * Changes only the bit; the bounding box is left as it was, so callers that set voxels outside
     * it must run calc_bb before using box-limited methods.
     */
    public void setXYZ(final int x, final int y, final int z, final boolean value) {
        final int intnum = coordinates_to_data_index(x, y, z);
        final int bitnum = coordinates_to_bit_number(x);

        if (value) {
            _data[intnum] |= (1 << bitnum);
        } else {
            _data[intnum] &= ~(1 << bitnum);
        }
    }

    // Copies data from the image with no resize (images are assumed
    // to be the same size)
    public final void copy_data_from(final BitCube bc) {
        // Walks this cube's own array length, so bc needs at least as many ints; the bounding box
        // is copied verbatim along with the bits.
        for (int i = 0; i < _data.length; ++i) {
            _data[i] = bc._data[i];
        }

        for (int i = 0; i < 3; ++i) {
            _bb_min[i] = bc._bb_min[i];
            _bb_max[i] = bc._bb_max[i];
        }
    }

    // Copies data from the given image row by row and then translates it
    public final void copy_data_from(final BitCube bc, final int tx, final int ty, final int tz) {
        // Copies each of bc's rows to the same y and z here, using each cube's own row and slice
        // strides, so bc may have a smaller layout as long as it fits. calc_bb then rebuilds the
        // box, which translate needs because it moves only rows inside the box and rebuilds the
        // whole array, leaving only the shifted content.
        for (int src_z = 0; src_z < bc.get_dim_z(); ++src_z) {
            for (int src_y = 0; src_y < bc.get_dim_y(); ++src_y) {
                final int src_pos = (src_z * bc._ints_per_img) + (src_y * bc._ints_per_row);
                final int tgt_pos = (src_z * _ints_per_img) + (src_y * _ints_per_row);

                for (int i = 0; i < bc.get_ints_per_row(); ++i) {
                    _data[tgt_pos + i] = bc._data[src_pos + i];
                }
            }
        }

        calc_bb();
        translate(tx, ty, tz);
    }

    public void invert(final int[] bb_min, final int[] bb_max) {
        // A row of at most one int, or a box whose x range lies within one int column, is inverted
        // bit by bit, so bits outside the box and padding bits past _dim_x are never touched.
        if (_dim_x <= BITS || (bb_min[MIRROR_X] / BITS) == (bb_max[MIRROR_X] / BITS)) {
            for (int z = bb_min[MIRROR_Z]; z <= bb_max[MIRROR_Z]; ++z) {
                for (int y = bb_min[MIRROR_Y]; y <= bb_max[MIRROR_Y]; ++y) {
                    for (int x = bb_min[MIRROR_X]; x <= bb_max[MIRROR_X]; ++x) {
                        if (getXYZ(x, y, z)) {
                            setXYZ(x, y, z, false);
                        } else {
                            setXYZ(x, y, z, true);
                        }
                    }
                }
            }
        } else {
            // row_start is the first int column after the one holding the box's minimum x, and
            // row_end is the column holding its maximum x. Example: box x 10..70 gives row_start 1
            // and row_end 2, so bits 10..31 flip one by one, int column 1 (x 32..63) flips whole,
            // and x 64..70 flip one by one.
            final int row_start = (bb_min[MIRROR_X] / BITS) + 1;
            final int row_end = (bb_max[MIRROR_X] / BITS);

            for (int z = bb_min[MIRROR_Z]; z <= bb_max[MIRROR_Z]; ++z) {
                for (int y = bb_min[MIRROR_Y]; y <= bb_max[MIRROR_Y]; ++y) {
                    final int row = z * _ints_per_img + y * _ints_per_row;

                    for (int x = bb_min[MIRROR_X]; x < (row_start * BITS); ++x) {
                        if (getXYZ(x, y, z)) {
                            setXYZ(x, y, z, false);
                        } else {
                            setXYZ(x, y, z, true);
                        }
                    }

                    // Columns from row_start up to but not including row_end lie fully inside the
                    // box, so a single complement flips all 32 voxels at once.
                    for (int i = row + row_start; i < row + row_end; ++i) {
                        _data[i] = ~_data[i];
                    }

                    for (int x = row_end * BITS; x <= bb_max[MIRROR_X]; ++x) {
                        if (getXYZ(x, y, z)) {
                            setXYZ(x, y, z, false);
                        } else {
                            setXYZ(x, y, z, true);
                        }
                    }
                }
            }
        }

        // The box is rebuilt from the whole array after the flip, since inverting can set or clear
        // voxels anywhere in the given range.
        calc_bb();
    }

    /**
     * Inverts the whole grid; bb_min stays at Java's default zeros and bb_max is set to the last
     * index on each axis.
     */
    public final void invert() {
        final int[] bb_min = new int[3];
        final int[] bb_max = new int[3];

        bb_max[MIRROR_X] = _dim_x - 1;
        bb_max[MIRROR_Y] = _dim_y - 1;
        bb_max[MIRROR_Z] = _dim_z - 1;

        invert(bb_min, bb_max);
    }

    /**
     * Besides the base-class reset, the box is marked empty so later calc_bb shortcuts and
     * box-limited loops see no data.
     */
    @Override
    public final void clear() {
        super.clear();
        clear_bounding_box();
    }

    /**
     * Union by bitwise OR over this cube's array length, so bc must have at least as many ints;
     * the bounding box is not updated.
     */
    public void add(final BitCube bc) {
        for (int i = 0; i < _data.length; ++i) {
            _data[i] |= bc._data[i];
        }
    }

    /**
     * Removes every voxel set in bc by AND with its complement; the same length rule holds, and
     * the bounding box is not updated.
     */
    public void del(final BitCube bc) {
        for (int i = 0; i < _data.length; ++i) {
            _data[i] &= ~bc._data[i];
        }
    }

    /**
     * Builds the shifted image in a zeroed array, so rows outside the bounding box end up cleared.
     * The shift splits into txi whole ints and txb leftover bits; the target row y + ty, slice z +
     * tz must exist in the grid.
     */
    public void translate(int tx, int ty, int tz) {
        final int[] new_data = new int[_data.length];

        if (tx >= 0) {
            final int txi = tx >> SHIFT;
            final int txb = coordinates_to_bit_number(tx);
            // mask keeps the top txb bits of an int, the ones that spill into the next int. When
            // txb is 0 the mask is 0, which matters because Java treats >>> 32 as a shift by 0 and
            // would otherwise OR the whole int into its neighbour.
            final int mask = Integer.reverse((1 << txb) - 1);

            for (int z = _bb_min[MIRROR_Z]; z <= _bb_max[MIRROR_Z]; ++z) {
                for (int y = _bb_min[MIRROR_Y]; y <= _bb_max[MIRROR_Y]; ++y) {
                    final int pos_o = z * _ints_per_img + y * _ints_per_row;
                    final int pos_t = (z + tz) * _ints_per_img + (y + ty) * _ints_per_row;

                    // Example tx 40: txi 1, txb 8. Source x 30 (int 0, bit 30) goes to int 1 as
                    // bit 38, which falls off, and to int 2 as bit 30 - 24 = 6, giving x 70 = 30 +
                    // 40.
                    for (int i = 0; i < (_ints_per_row - 1 - txi); ++i) {
                        new_data[pos_t + i + txi] |= _data[pos_o + i] << txb;
                        new_data[pos_t + i + txi + 1] |= ((_data[pos_o + i] & mask) >>> (BITS - txb));
                    }

                    // The overflow bits of the last int that lands in the row are not carried, so
                    // bits pushed past the row end are dropped and do not wrap into the next row.
                    new_data[pos_t + _ints_per_row - 1] |= _data[pos_o + _ints_per_row - 1 - txi] << txb;
                }
            }
        } else {
            // tx is made positive for the shift arithmetic and negated back below, so the
            // bounding-box update uses the signed offset.
            tx = -tx;
            final int txi = tx >> SHIFT;
            final int txb = coordinates_to_bit_number(tx);
            // Here the mask keeps the low txb bits, which move to the top of the next lower int;
            // with txb 0 the mask again prevents a << 32 that Java would treat as a shift by 0.
            final int mask = (1 << txb) - 1;

            for (int z = _bb_min[MIRROR_Z]; z <= _bb_max[MIRROR_Z]; ++z) {
                for (int y = _bb_min[MIRROR_Y]; y <= _bb_max[MIRROR_Y]; ++y) {
                    final int pos_o = z * _ints_per_img + y * _ints_per_row;
                    final int pos_t = (z + tz) * _ints_per_img + (y + ty) * _ints_per_row;

                    // The first int that stays in the row has no lower neighbour to receive its low
                    // txb bits, so those bits are shifted out and lost.
                    new_data[pos_t] = _data[pos_o + txi] >>> txb;

                    // Source int i moves to column i - txi; its low bits enter the top of column i
                    // - txi - 1. Source ints left of txi are dropped because they would leave the
                    // row.
                    for (int i = txi + 1; i < _ints_per_row; ++i) {
                        new_data[pos_t + i - txi] |= _data[pos_o + i] >>> txb;
                        new_data[pos_t + i - txi - 1] |= ((_data[pos_o + i] & mask) << (BITS - txb));
                    }
                }
            }

            tx = -tx;
        }

        // The box is shifted by the same offsets rather than rescanned.
        System.arraycopy(new_data, 0, _data, 0, _data.length);

        _bb_min[MIRROR_X] += tx;
        _bb_min[MIRROR_Y] += ty;
        _bb_min[MIRROR_Z] += tz;

        _bb_max[MIRROR_X] += tx;
        _bb_max[MIRROR_Y] += ty;
        _bb_max[MIRROR_Z] += tz;
    }

    /**
     * Reflects the content inside the box about the grid's centre plane for the given axis; any
     * mode other than MIRROR_X or MIRROR_Y mirrors z.
     */
    public void mirror(final int mode) {
        if (mode == MIRROR_X) {
            for (int z = _bb_min[MIRROR_Z]; z <= _bb_max[MIRROR_Z]; ++z) {
                for (int y = _bb_min[MIRROR_Y]; y <= _bb_max[MIRROR_Y]; ++y) {
                    // x is swapped voxel by voxel across the full row width, because reversing
                    // bits within ints would also move padding bits.
                    for (int x = 0; x < (_dim_x / 2); ++x) {
                        final boolean tmp = getXYZ(x, y, z);

                        setXYZ(x, y, z, getXYZ(_dim_x - x - 1, y, z));
                        setXYZ(_dim_x - x - 1, y, z, tmp);
                    }
                }
            }

            // The new minimum is taken from the old maximum before that maximum is overwritten.
            // Example dim_x 10, box x 2..4: the new box is 5..7.
            final int new_x_min = (_dim_x - _bb_max[MIRROR_X]) - 1;

            _bb_max[MIRROR_X] = _dim_x - 1 - _bb_min[MIRROR_X];
            _bb_min[MIRROR_X] = new_x_min;
        } else if (mode == MIRROR_Y) {
            for (int z = _bb_min[MIRROR_Z]; z <= _bb_max[MIRROR_Z]; ++z) {
                for (int i = 0; i < _ints_per_row; ++i) {
                    // pos1 walks down from row 0 of the slice and pos2 starts one slice past it
                    // and steps back a row before each swap, so row y swaps with row dim_y - 1 -
                    // y; whole ints move because y mirroring leaves the x layout untouched.
                    int pos1 = ((z + 0) * _ints_per_img) + i;
                    int pos2 = ((z + 1) * _ints_per_img) + i;

                    for (int y = 0; y < (_dim_y / 2); ++y) {
                        pos2 -= _ints_per_row;

                        final int tmp = _data[pos1];
                        _data[pos1] = _data[pos2];
                        _data[pos2] = tmp;

                        pos1 += _ints_per_row;
                    }
                }
            }

            final int new_y_min = (_dim_y - _bb_max[MIRROR_Y]) - 1;

            _bb_max[MIRROR_Y] = _dim_y - 1 - _bb_min[MIRROR_Y];
            _bb_min[MIRROR_Y] = new_y_min;
        } else {
            for (int z = 0; z < (_dim_z / 2); ++z) {
                int pos1 = (z * _ints_per_img) + (_bb_min[MIRROR_Y] * _ints_per_row);
                // pos2 is the box's first y row within slice dim_z - 1 - z, so each box row of
                // slice z swaps whole with the same row of its mirror slice.
                int pos2 = _data.length - ((z + 1) * _ints_per_img) + (_bb_min[MIRROR_Y] * _ints_per_row);

                for (int y = _bb_min[MIRROR_Y]; y <= _bb_max[MIRROR_Y]; ++y) {
                    for (int i = 0; i < _ints_per_row; ++i) {
                        final int tmp = _data[pos1 + i];
                        _data[pos1 + i] = _data[pos2 + i];
                        _data[pos2 + i] = tmp;
                    }

                    pos1 += _ints_per_row;
                    pos2 += _ints_per_row;
                }
            }

            final int new_z_min = (_dim_z - _bb_max[MIRROR_Z]) - 1;

            _bb_max[MIRROR_Z] = _dim_z - 1 - _bb_min[MIRROR_Z];
            _bb_min[MIRROR_Z] = new_z_min;
        }
    }

    /**
     * Function clears all bits in one plane.
     *
     * Use by setting on mode = {MIRROR_X, MIRROR_Y, MIRROR_Z}
     *
     * @param mode - mode = {MIRROR_X, MIRROR_Y, MIRROR_Z} specifies the plane
     * @param num - number of plane to clear
     */
    public void clear_plane(final int mode, final int num) {
        // Going by the loops: with MIRROR_X the plane z = num is cleared, with MIRROR_Y the plane
        // x = num, and with any other mode the plane y = num. The bounding box is not updated.
        if (mode == MIRROR_X) {
            for (int y = 0; y < _dim_y; ++y) {
                for (int x = 0; x < _dim_x; ++x) {
                    setXYZ(x, y, num, false);
                }
            }
        } else if (mode == MIRROR_Y) {
            for (int y = 0; y < _dim_y; ++y) {
                for (int z = 0; z < _dim_z; ++z) {
                    setXYZ(num, y, z, false);
                }
            }
        } else {
            for (int z = 0; z < _dim_z; ++z) {
                for (int x = 0; x < _dim_x; ++x) {
                    setXYZ(x, num, z, false);
                }
            }
        }
    }

    /**
     * Function calculates bounding box for bit data in the image. Expects
     * that the new bounding box should be smaller than the old one.
     */
    public void calc_bb(final int bbmin_x, final int bbmin_y, final int bbmin_z, final int bbmax_x, final int bbmax_y, final int bbmax_z) {
        // Skips the rescan only when each stored minimum lies below and each stored maximum lies
        // above the given values. Example: shrink() passes a box clamped to the stored one, so the
        // stored minimum equals the given one, the first test holds and a full rescan runs; an
        // empty stored box always rescans.
        if ((_bb_min[MIRROR_X] >= bbmin_x)
                || (_bb_min[MIRROR_Y] >= bbmin_y)
                || (_bb_min[MIRROR_Z] >= bbmin_z)
                || (_bb_max[MIRROR_X] <= bbmax_x)
                || (_bb_max[MIRROR_Y] <= bbmax_y)
                || (_bb_max[MIRROR_Z] <= bbmax_z)) {
            calc_bb();
        }
    }

    /**
     * Function calculates bounding box for bit data in the image
     */
    public void calc_bb() {
        // Each axis is found by scanning the data in a different order, and each later scan limits
        // itself to the ranges already found, so z comes first, then y, then x.
        clear_bounding_box();
        int intnum;

        // Calculate minimal z coordinate ...

        for (intnum = 0; intnum < _data.length; ++intnum) {
            if (_data[intnum] != 0) {
                _bb_min[MIRROR_Z] = intnum / _ints_per_img;
                break;
            }
        }

        if (_bb_min[MIRROR_Z] == Integer.MAX_VALUE) {
            // No bits set - nothing to process

            return;
        }

        // ... and then the maximal one

        for (intnum = (_data.length - 1); intnum >= _bb_min[MIRROR_Z]; --intnum) {
            if (_data[intnum] != 0) {
                _bb_max[MIRROR_Z] = intnum / _ints_per_img;
                break;
            }
        }

        // Calculate minimal y coordinate

        boolean gotcha = false;

        // For each y from the top, every slice in the z range is checked; once gotcha is set the
        // inner loops end at once and the remaining y iterations do nothing.
        for (int y = 0; y < _dim_y; ++y) {
            for (int z = _bb_min[MIRROR_Z]; (z <= _bb_max[MIRROR_Z]) && (!gotcha); ++z) {
                intnum = (z * _ints_per_img) + (y * _ints_per_row);

                for (int ix = 0; (ix < _ints_per_row) && (!gotcha); ++ix) {
                    if (_data[intnum + ix] != 0) {
                        _bb_min[MIRROR_Y] = y;
                        gotcha = true;
                    }
                }
            }
        }

        // Calculate maximal y coordinate

        gotcha = false;

        for (int y = _dim_y - 1; y >= _bb_min[MIRROR_Y]; --y) {
            for (int z = _bb_min[MIRROR_Z]; (z <= _bb_max[MIRROR_Z]) && (!gotcha); ++z) {
                intnum = (z * _ints_per_img) + (y * _ints_per_row);

                for (int ix = 0; (ix < _ints_per_row) && (!gotcha); ++ix) {
                    if (_data[intnum + ix] != 0) {
                        _bb_max[MIRROR_Y] = y;
                        gotcha = true;
                    }
                }
            }
        }

        // Calculate minimal x coordinate

        gotcha = false;

        // Int columns are visited from the left; within the first column with data, the lowest
        // trailing-zero count over all box rows gives the bit, then the column offset is added.
        // Example: bits 7 and 3 set in column 1 give x 3 + 32 = 35.
        for (int ix = 0; (ix < _ints_per_row) && (!gotcha); ++ix) {
            for (int z = _bb_min[MIRROR_Z]; z <= _bb_max[MIRROR_Z]; ++z) {
                intnum = (z * _ints_per_img) + (_bb_min[MIRROR_Y] * _ints_per_row) + ix;

                for (int y = _bb_min[MIRROR_Y]; y <= _bb_max[MIRROR_Y]; ++y) {
                    if (_data[intnum] != 0) {
                        final int min_x = Integer.numberOfTrailingZeros(_data[intnum]);

                        if (min_x < _bb_min[MIRROR_X]) {
                            _bb_min[MIRROR_X] = min_x;
                        }

                        gotcha = true;
                    }

                    intnum += _ints_per_row;
                }
            }

            if (gotcha) {
                _bb_min[MIRROR_X] += (ix * BITS);
            }
        }

        // Calculate maximal x coordinate

        gotcha = false;

        for (int ix = _ints_per_row - 1; (ix >= 0) && (!gotcha); --ix) {
            for (int z = _bb_min[MIRROR_Z]; z <= _bb_max[MIRROR_Z]; ++z) {
                intnum = (z * _ints_per_img) + (_bb_min[MIRROR_Y] * _ints_per_row) + ix;

                for (int y = _bb_min[MIRROR_Y]; y <= _bb_max[MIRROR_Y]; ++y) {
                    if (_data[intnum] != 0) {
                        // BITS minus the leading-zero count is one more than the index of the
                        // highest set bit, hence the - 1 below. Example: highest bit 5 in column 1
                        // gives 32 - 26 = 6, then 6 + 32 - 1 = 37.
                        final int max_x = BITS - Integer.numberOfLeadingZeros(_data[intnum]);

                        if (max_x > _bb_max[MIRROR_X]) {
                            _bb_max[MIRROR_X] = max_x;
                        }

                        gotcha = true;
                    }

                    intnum += _ints_per_row;
                }
            }

            if (gotcha) {
                _bb_max[MIRROR_X] += ((ix * BITS) - 1);
            }
        }

        // Set padding bits past dim_x, such as those left by whole-int inversion or a shift, could
        // push the maximum past the grid, so it is clamped.
        if (_bb_max[MIRROR_X] > _dim_x - 1) {
            _bb_max[MIRROR_X] = _dim_x - 1;
        }
    }

    public boolean has_unset_n6_neighbour(final int x, final int y, final int z) {
        // A new iterator and Voxel are allocated on every call; the method returns at the first
        // neighbour the iterator yields whose bit is clear.
        final N6Iterator _n6i = new N6Iterator(this);

        _n6i.init(x, y, z);

        final Voxel v = new Voxel();

        while (_n6i.next(v)) {
            if (!getXYZ(v._x, v._y, v._z)) {
                // At least one unset pixel (edge) found ...
                return true;
            }
        }

        return false;
    }

    public boolean has_unset_n26_neighbour(final int x, final int y, final int z) {
        // Same search as the 6-neighbour version, but over the neighbours an N26Iterator yields.
        final N26Iterator _n26i = new N26Iterator(this);

        _n26i.init(x, y, z);

        final Voxel v = new Voxel();

        while (_n26i.next(v)) {
            if (getXYZ(v._x, v._y, v._z) == false) {
                // At least one unset pixel (edge) found ...
                return true;
            }
        }

        return false;
    }

    public boolean has_set_n6_neighbour(final int x, final int y, final int z) {
        // Returns at the first neighbour whose bit is set; the iterator is started through its
        // Voxel overload here.
        final N6Iterator _n6i = new N6Iterator(this);

        _n6i.init(new Voxel(x, y, z));

        final Voxel v = new Voxel();

        while (_n6i.next(v)) {
            if (getXYZ(v._x, v._y, v._z) == true) {
                // At least one set pixel (edge) found ...
                return true;
            }
        }

        return false;
    }

    public boolean has_set_n26_neighbour(final int x, final int y, final int z) {
        // 26-neighbour counterpart of the search above, true as soon as any yielded neighbour is
        // set.
        final N26Iterator _n26i = new N26Iterator(this);

        _n26i.init(new Voxel(x, y, z));

        final Voxel v = new Voxel();

        while (_n26i.next(v)) {
            if (getXYZ(v._x, v._y, v._z)) {
                // At least one set pixel (edge) found ...
                return true;
            }
        }

        return false;
    }

    public void shrink(final int[] bb_min, final int[] bb_max) {
        // One erosion step over the 6-neighbourhood. Every test reads the unchanged copy new_bc
        // while clears go to _data, so a voxel cleared early in the pass never causes its
        // neighbours to be cleared in the same pass.
        final BitCube new_bc = new BitCube(this);

        final int[] my_bb_min = new int[3];
        final int[] my_bb_max = new int[3];

        // The working box is the intersection of the requested box and the stored bounding box.
        my_bb_min[MIRROR_X] = (bb_min[MIRROR_X] > _bb_min[MIRROR_X]) ? bb_min[MIRROR_X] : _bb_min[MIRROR_X];
        my_bb_min[MIRROR_Y] = (bb_min[MIRROR_Y] > _bb_min[MIRROR_Y]) ? bb_min[MIRROR_Y] : _bb_min[MIRROR_Y];
        my_bb_min[MIRROR_Z] = (bb_min[MIRROR_Z] > _bb_min[MIRROR_Z]) ? bb_min[MIRROR_Z] : _bb_min[MIRROR_Z];

        my_bb_max[MIRROR_X] = (bb_max[MIRROR_X] < _bb_max[MIRROR_X]) ? bb_max[MIRROR_X] : _bb_max[MIRROR_X];
        my_bb_max[MIRROR_Y] = (bb_max[MIRROR_Y] < _bb_max[MIRROR_Y]) ? bb_max[MIRROR_Y] : _bb_max[MIRROR_Y];
        my_bb_max[MIRROR_Z] = (bb_max[MIRROR_Z] < _bb_max[MIRROR_Z]) ? bb_max[MIRROR_Z] : _bb_max[MIRROR_Z];

        // Turns the z range into an int range. Example: z 2..5 with 10 ints per slice gives 20 and
        // 50, widened to 10 and 60, so slices 1 to 5 are scanned. start moves back only when more
        // than one slice in, and end moves forward only when a whole slice remains after it.
        int start = my_bb_min[MIRROR_Z] * _ints_per_img;
        int end = my_bb_max[MIRROR_Z] * _ints_per_img;

        if (start > _ints_per_img) {
            start -= _ints_per_img;
        }

        if (end <= (_data.length - _ints_per_img)) {
            end += _ints_per_img;
        }

        if (start < 0) {
            return;
        }

        for (int i = start; i < end; ++i) {
            if (_data[i] != 0) {
                // z and y come straight from the int index, so one scan covers all rows of the
                // selected slices without nested coordinate loops.
                final int z = i / _ints_per_img;
                final int y = (i - (z * _ints_per_img)) / _ints_per_row;

                // Detect border

                if ((y > 0) && (y < _dim_y - 1) && (z > 0) && (z < _dim_z - 1)) {
                    // This condition is used only for rows strictly inside the grid in y and z, so
                    // the ±row and ±slice indices stay inside _data. Bit 0 takes its left
                    // neighbour from bit 31 of the previous int of the same row. As in
                    // has_unset_n6_neighbour, x neighbours outside the grid (left of the row's
                    // first int, right of the last real bit) do not count.
                    final int ix = i - (z * _ints_per_img) - (y * _ints_per_row);
                    // last_bit is the in-int index of the row's last real voxel. Example: dim_x
                    // 40, column 1 gives 7, so bit 7 does not look at padding bit 8; a value above
                    // 31 means a next int exists in the row.
                    final int last_bit = _dim_x - 1 - (ix * BITS);

                    if (((new_bc._data[i] & 0x00000001) != 0)
                            && (((ix > 0) && ((new_bc._data[i - 1] & 0x80000000) == 0))
                            || ((last_bit >= 1) && ((new_bc._data[i] & 0x00000002) == 0))
                            || ((new_bc._data[i - _ints_per_row] & 0x00000001) == 0)
                            || ((new_bc._data[i + _ints_per_row] & 0x00000001) == 0)
                            || ((new_bc._data[i - _ints_per_img] & 0x00000001) == 0)
                            || ((new_bc._data[i + _ints_per_img] & 0x00000001) == 0))) {
                        _data[i] &= (~1);
                    }

                    // Bits 1 to 30 have both x neighbours inside the same int, so only the padding
                    // limit applies to the right neighbour.
                    for (int bx = 1; bx < BITS - 1; ++bx) {
                        if (((new_bc._data[i] & (1 << bx)) != 0)
                                && (((new_bc._data[i] & (1 << (bx - 1))) == 0)
                                || ((bx < last_bit) && ((new_bc._data[i] & (1 << (bx + 1))) == 0))
                                || ((new_bc._data[i - _ints_per_row] & (1 << bx)) == 0)
                                || ((new_bc._data[i + _ints_per_row] & (1 << bx)) == 0)
                                || ((new_bc._data[i - _ints_per_img] & (1 << bx)) == 0)
                                || ((new_bc._data[i + _ints_per_img] & (1 << bx)) == 0))) {
                            _data[i] &= ~(1 << bx);
                        }
                    }

                    // Bit 31 takes its right neighbour from bit 0 of the next int of the same row.
                    if (((new_bc._data[i] & 0x80000000) != 0)
                            && (((new_bc._data[i] & 0x40000000) == 0)
                            || ((last_bit > 31) && ((new_bc._data[i + 1] & 0x00000001) == 0))
                            || ((new_bc._data[i - _ints_per_row] & 0x80000000) == 0)
                            || ((new_bc._data[i + _ints_per_row] & 0x80000000) == 0)
                            || ((new_bc._data[i - _ints_per_img] & 0x80000000) == 0)
                            || ((new_bc._data[i + _ints_per_img] & 0x80000000) == 0))) {
                        _data[i] &= ~0x80000000;
                    }
                } else {
                    // Rows on a y or z face of the grid fall back to per-voxel tests on the copy,
                    // since the word offsets above would leave the array there.
                    final int start_x = (i - (z * _ints_per_img) - (y * _ints_per_row)) * BITS;
                    for (int x = start_x; x < start_x + BITS; ++x) {
                        if (new_bc.getXYZ(x, y, z) && new_bc.has_unset_n6_neighbour(x, y, z)) {

                            // Voxel at the image border with at least one unset neighbour

                            setXYZ(x, y, z, false);
                        }
                    }
                }
            }
        }

        // The box is rebuilt (through the rescan rule above) because erosion can only shrink the
        // content.
        calc_bb(my_bb_min[MIRROR_X],
                my_bb_min[MIRROR_Y],
                my_bb_min[MIRROR_Z],
                my_bb_max[MIRROR_X],
                my_bb_max[MIRROR_Y],
                my_bb_max[MIRROR_Z]);
    }

    /**
     * Erodes the whole grid; bb_min keeps Java's default zeros.
     */
    public void shrink() {
        final int[] bb_min = new int[3];
        final int[] bb_max = new int[3];

        bb_max[MIRROR_X] = _dim_x - 1;
        bb_max[MIRROR_Y] = _dim_y - 1;
        bb_max[MIRROR_Z] = _dim_z - 1;

        shrink(bb_min, bb_max);
    }

    public void grow(final int[] bb_min, final int[] bb_max) {
        // One dilation step over the 6-neighbourhood. Sources are read from the unchanged copy and
        // targets written to _data, so bits set in this pass do not spread again until the next
        // call.
        final BitCube new_bc = new BitCube(this);

        final int[] my_bb_min = new int[3];
        final int[] my_bb_max = new int[3];

        my_bb_min[MIRROR_X] = (bb_min[MIRROR_X] > _bb_min[MIRROR_X]) ? bb_min[MIRROR_X] : _bb_min[MIRROR_X];
        my_bb_min[MIRROR_Y] = (bb_min[MIRROR_Y] > _bb_min[MIRROR_Y]) ? bb_min[MIRROR_Y] : _bb_min[MIRROR_Y];
        my_bb_min[MIRROR_Z] = (bb_min[MIRROR_Z] > _bb_min[MIRROR_Z]) ? bb_min[MIRROR_Z] : _bb_min[MIRROR_Z];

        my_bb_max[MIRROR_X] = (bb_max[MIRROR_X] < _bb_max[MIRROR_X]) ? bb_max[MIRROR_X] : _bb_max[MIRROR_X];
        my_bb_max[MIRROR_Y] = (bb_max[MIRROR_Y] < _bb_max[MIRROR_Y]) ? bb_max[MIRROR_Y] : _bb_max[MIRROR_Y];
        my_bb_max[MIRROR_Z] = (bb_max[MIRROR_Z] < _bb_max[MIRROR_Z]) ? bb_max[MIRROR_Z] : _bb_max[MIRROR_Z];

        int start = my_bb_min[MIRROR_Z] * _ints_per_img;
        int end = my_bb_max[MIRROR_Z] * _ints_per_img;

        if (start > _ints_per_img) {
            start -= _ints_per_img;
        }

        if (end <= (_data.length - _ints_per_img)) {
            end += _ints_per_img;
        }

        // Returns without changes when start is negative.
        if (start < 0) {
            return;
        }

        for (int i = start; i < end; ++i) {
            if (_data[i] != 0) {
                final int z = i / _ints_per_img;
                final int y = (i - (z * _ints_per_img)) / _ints_per_row;

                // Detect border

                if ((y > 0) && (y < _dim_y - 1) && (z > 0) && (z < _dim_z - 1)) {
                    // Bit 0 spreads left into bit 31 of the previous int. Bit 31 below spreads
                    // right into bit 0 of the next int. Neither spreads past the ends of its row,
                    // and no bit spreads into the padding past _dim_x.
                    final int ix = i - (z * _ints_per_img) - (y * _ints_per_row);
                    final int last_bit = _dim_x - 1 - (ix * BITS);

                    // Each set bit ORs itself into its x neighbours within the row and into the
                    // same bit of the rows above and below and the slices before and after; the
                    // centre bit stays set because its neighbours' spread reaches it or it was
                    // already set.
                    if ((new_bc._data[i] & 0x00000001) != 0) {
                        if (ix > 0) {
                            _data[i - 1] |= 0x80000000;
                        }
                        if (last_bit >= 1) {
                            _data[i] |= 0x00000002;
                        }
                        _data[i - _ints_per_row] |= 0x00000001;
                        _data[i + _ints_per_row] |= 0x00000001;
                        _data[i - _ints_per_img] |= 0x00000001;
                        _data[i + _ints_per_img] |= 0x00000001;
                    }

                    for (int bx = 1; bx < BITS - 1; ++bx) {
                        if ((new_bc._data[i] & (1 << bx)) != 0) {
                            _data[i] |= (1 << (bx - 1));
                            if (bx < last_bit) {
                                _data[i] |= (1 << (bx + 1));
                            }
                            _data[i - _ints_per_row] |= (1 << bx);
                            _data[i + _ints_per_row] |= (1 << bx);
                            _data[i - _ints_per_img] |= (1 << bx);
                            _data[i + _ints_per_img] |= (1 << bx);
                        }
                    }

                    if ((new_bc._data[i] & 0x80000000) != 0) {
                        _data[i] |= 0x40000000;
                        if (last_bit > 31) {
                            _data[i + 1] |= 0x00000001;
                        }
                        _data[i - _ints_per_row] |= 0x80000000;
                        _data[i + _ints_per_row] |= 0x80000000;
                        _data[i - _ints_per_img] |= 0x80000000;
                        _data[i + _ints_per_img] |= 0x80000000;
                    }
                } else {
                    final int start_x = (i - (z * _ints_per_img) - (y * _ints_per_row)) * BITS;
                    for (int x = start_x; x < start_x + BITS; ++x) {
                        if (new_bc.getXYZ(x, y, z)) {
                            // The iterator here runs over this cube, not the copy, and every
                            // neighbour it yields is set.
                            final N6Iterator n6i = new N6Iterator(this);
                            n6i.init(x, y, z);
                            final Voxel v = new Voxel();
                            while (n6i.next(v)) {
                                setXYZ(v._x, v._y, v._z, true);
                            }
                        }
                    }
                }
            }
        }

        // The box grows by one voxel per side, clamped to the grid, instead of being rescanned; it
        // may thus be one voxel larger than the data where no growth reached.
        if (_bb_min[MIRROR_X] > 0) {
            _bb_min[MIRROR_X]--;
        }

        if (_bb_min[MIRROR_Y] > 0) {
            _bb_min[MIRROR_Y]--;
        }

        if (_bb_min[MIRROR_Z] > 0) {
            _bb_min[MIRROR_Z]--;
        }

        if (_bb_max[MIRROR_X] < _dim_x - 1) {
            _bb_max[MIRROR_X]++;
        }

        if (_bb_max[MIRROR_Y] < _dim_y - 1) {
            _bb_max[MIRROR_Y]++;
        }

        if (_bb_max[MIRROR_Z] < _dim_z - 1) {
            _bb_max[MIRROR_Z]++;
        }
    }

    /**
     * Dilates the whole grid; bb_min keeps Java's default zeros.
     */
    public void grow() {
        final int[] bb_min = new int[3];
        final int[] bb_max = new int[3];

        bb_max[MIRROR_X] = _dim_x - 1;
        bb_max[MIRROR_Y] = _dim_y - 1;
        bb_max[MIRROR_Z] = _dim_z - 1;

        grow(bb_min, bb_max);
    }

    // Creates string representation of the bits, one row per line and
    // slices separated by an empty line

    public String create_str_representation() {
        // Visits every voxel through getXYZ, so padding bits never appear. Example: a 2 x 1 x 1
        // cube with only x 1 set gives "01\n\n".
        final StringBuilder result = new StringBuilder();

        for (int z = 0; z < _dim_z; ++z) {
            for (int y = 0; y < _dim_y; ++y) {
                for (int x = 0; x < _dim_x; ++x) {
                    result.append(getXYZ(x, y, z) ? "1" : "0");
                }

                result.append("\n");
            }

            result.append("\n");
        }

        return result.toString();
    }

    public int count_voxels() {
        int gotcha_count = 0;

        // Counts set bits over the whole array, so any set padding bit is counted as well.
        for (int i = 0; i < _data.length; ++i) {
            gotcha_count += Integer.bitCount(_data[i]);
        }

        return gotcha_count;
    }

    /**
     * Additive updates make no sense for single bits, so both add overloads throw
     * UnsupportedOperationException.
     */
    @Override
    public void add(final int i, final int inc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(final int x, final int y, final int z, final int inc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int get(final int x, final int y, final int z) {
        return (getXYZ(x, y, z)) ? 1 : 0;
    }

    @Override
    public int get(final int i) {
        // i is a linear index with x fastest and no padding; each full row passed adds
        // _error_per_row padding bits. Example dim_x 40: i 45 is one row in, corrected 69, int 2,
        // bit 5, which is x 5 of the second row.
        final int rows = i / _dim_x;
        final int corrected_index = i + rows * _error_per_row;

        final int intnum = corrected_index / BITS;
        final int bitnum = corrected_index - (intnum * BITS);

        return (_data[intnum] >> bitnum) & 1;
    }

    /**
     * Writing by linear index is not supported and throws UnsupportedOperationException.
     */
    @Override
    public void set(final int i, final int value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(final int x, final int y, final int z, final int value) {
        // Any non-zero value sets the voxel and zero clears it.
        setXYZ(x, y, z, value != 0);
    }

    @Override
    public int[] get_data() {
        // Returns the backing array itself, so writes through it change this cube directly and
        // bypass the bounding box.
        return _data;
    }

    public BitCube detect_n6_border(final int[] bb_min, final int[] bb_max) {
        // Returns a new cube holding only voxels that are set here and have a clear 6-neighbour;
        // this cube is not changed. The scan range follows the same z widening as shrink.
        final BitCube new_bc = new BitCube(_dim_x, _dim_y, _dim_z);

        final int[] my_bb_min = new int[3];
        final int[] my_bb_max = new int[3];

        my_bb_min[MIRROR_X] = (bb_min[MIRROR_X] > _bb_min[MIRROR_X]) ? bb_min[MIRROR_X] : _bb_min[MIRROR_X];
        my_bb_min[MIRROR_Y] = (bb_min[MIRROR_Y] > _bb_min[MIRROR_Y]) ? bb_min[MIRROR_Y] : _bb_min[MIRROR_Y];
        my_bb_min[MIRROR_Z] = (bb_min[MIRROR_Z] > _bb_min[MIRROR_Z]) ? bb_min[MIRROR_Z] : _bb_min[MIRROR_Z];

        my_bb_max[MIRROR_X] = (bb_max[MIRROR_X] < _bb_max[MIRROR_X]) ? bb_max[MIRROR_X] : _bb_max[MIRROR_X];
        my_bb_max[MIRROR_Y] = (bb_max[MIRROR_Y] < _bb_max[MIRROR_Y]) ? bb_max[MIRROR_Y] : _bb_max[MIRROR_Y];
        my_bb_max[MIRROR_Z] = (bb_max[MIRROR_Z] < _bb_max[MIRROR_Z]) ? bb_max[MIRROR_Z] : _bb_max[MIRROR_Z];

        int start = my_bb_min[MIRROR_Z] * _ints_per_img;
        int end = my_bb_max[MIRROR_Z] * _ints_per_img;

        if (start > _ints_per_img) {
            start -= _ints_per_img;
        }

        if (end <= (_data.length - _ints_per_img)) {
            end += _ints_per_img;
        }

        for (int i = start; i < end; ++i) {
            if (_data[i] != 0) {
                final int z = i / _ints_per_img;
                final int y = (i - (z * _ints_per_img)) / _ints_per_row;
                final int start_x = (i - (z * _ints_per_img) - (y * _ints_per_row)) * BITS;

                for (int x = start_x; x < start_x + BITS; ++x) {
                    if (getXYZ(x, y, z) && has_unset_n6_neighbour(x, y, z)) {

                        // Edge voxel found

                        new_bc.setXYZ(x, y, z, true);
                    }
                }
            }
        }

        // The result takes this cube's box rather than a rescanned one, so it may be wider than
        // the border voxels it holds.
        new_bc._bb_min[MIRROR_X] = _bb_min[MIRROR_X];
        new_bc._bb_min[MIRROR_Y] = _bb_min[MIRROR_Y];
        new_bc._bb_min[MIRROR_Z] = _bb_min[MIRROR_Z];

        new_bc._bb_max[MIRROR_X] = _bb_max[MIRROR_X];
        new_bc._bb_max[MIRROR_Y] = _bb_max[MIRROR_Y];
        new_bc._bb_max[MIRROR_Z] = _bb_max[MIRROR_Z];

        return new_bc;
    }

    public BitCube detect_n26_border(final int[] bb_min, final int[] bb_max) {
        // Same as the 6-neighbour border detection, but a voxel counts as border when any of its
        // 26 neighbours is clear, so more voxels qualify.
        final BitCube new_bc = new BitCube(_dim_x, _dim_y, _dim_z);

        final int[] my_bb_min = new int[3];
        final int[] my_bb_max = new int[3];

        my_bb_min[MIRROR_X] = (bb_min[MIRROR_X] > _bb_min[MIRROR_X]) ? bb_min[MIRROR_X] : _bb_min[MIRROR_X];
        my_bb_min[MIRROR_Y] = (bb_min[MIRROR_Y] > _bb_min[MIRROR_Y]) ? bb_min[MIRROR_Y] : _bb_min[MIRROR_Y];
        my_bb_min[MIRROR_Z] = (bb_min[MIRROR_Z] > _bb_min[MIRROR_Z]) ? bb_min[MIRROR_Z] : _bb_min[MIRROR_Z];

        my_bb_max[MIRROR_X] = (bb_max[MIRROR_X] < _bb_max[MIRROR_X]) ? bb_max[MIRROR_X] : _bb_max[MIRROR_X];
        my_bb_max[MIRROR_Y] = (bb_max[MIRROR_Y] < _bb_max[MIRROR_Y]) ? bb_max[MIRROR_Y] : _bb_max[MIRROR_Y];
        my_bb_max[MIRROR_Z] = (bb_max[MIRROR_Z] < _bb_max[MIRROR_Z]) ? bb_max[MIRROR_Z] : _bb_max[MIRROR_Z];

        int start = my_bb_min[MIRROR_Z] * _ints_per_img;
        int end = my_bb_max[MIRROR_Z] * _ints_per_img;

        if (start > _ints_per_img) {
            start -= _ints_per_img;
        }

        if (end <= (_data.length - _ints_per_img)) {
            end += _ints_per_img;
        }

        for (int i = start; i < end; ++i) {
            if (_data[i] != 0) {
                final int z = i / _ints_per_img;
                final int y = (i - (z * _ints_per_img)) / _ints_per_row;
                final int start_x = (i - (z * _ints_per_img) - (y * _ints_per_row)) * BITS;

                for (int x = start_x; x < start_x + BITS; ++x) {
                    if (getXYZ(x, y, z) && has_unset_n26_neighbour(x, y, z)) {

                        // Edge voxel found

                        new_bc.setXYZ(x, y, z, true);
                    }
                }
            }
        }

        // As with the 6-neighbour result, the box is copied from this cube rather than recomputed.
        new_bc._bb_min[MIRROR_X] = _bb_min[MIRROR_X];
        new_bc._bb_min[MIRROR_Y] = _bb_min[MIRROR_Y];
        new_bc._bb_min[MIRROR_Z] = _bb_min[MIRROR_Z];

        new_bc._bb_max[MIRROR_X] = _bb_max[MIRROR_X];
        new_bc._bb_max[MIRROR_Y] = _bb_max[MIRROR_Y];
        new_bc._bb_max[MIRROR_Z] = _bb_max[MIRROR_Z];

        return new_bc;
    }
}
