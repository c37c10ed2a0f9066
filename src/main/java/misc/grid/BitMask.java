/*
 * Stores a two-dimensional boolean grid as packed bits, one bit per pixel in row-major order, with
 * each row padded to whole 32-bit ints. It offers pixel access, whole-mask fill, invert, union and
 * difference. A bounding box of the set pixels lives in the public _bbmin/_bbmax pairs (index 0 is
 * x, index 1 is y, both inclusive). setXY, fill_with, invert, add and del leave that box
 * untouched, so callers run calc_bb after changing bits. detectBorder first marks set pixels that
 * touch a clear 4-neighbour, then walks those pixels into chains of coordinates.
 */
package misc.grid;

import java.util.Vector;

public final class BitMask {
	/**
	 * Pixels per int; SHIFT is its base-2 log, so x >>> SHIFT picks the int holding column x.
	 */
	public static final int BITS = 32;
	public static final int SHIFT = 5;
	
	/**
	 * Row y starts at int y*_ints_per_row; bit x%32 of an int is column x, least significant bit
	 * first.
	 */
	private final int[] _data;
	
	private final int _dim_x;
	private final int _dim_y;
	
	private int _ints_per_row;
	final int _ints_per_img;
	
	/**
	 * Filled by calc_bb or copy_data_from; the MAX_VALUE/MIN_VALUE sentinels set here mean no box
	 * has been computed.
	 */
	public int[] _bbmin, _bbmax;
	
	public BitMask(int dim_x, int dim_y) {
		_dim_x=dim_x; _dim_y=dim_y;
		_bbmin=new int[2]; _bbmax=new int[2];
		_bbmin[1]=_bbmin[0]=Integer.MAX_VALUE; _bbmax[1]=_bbmax[0]=Integer.MIN_VALUE;
		// Round the row up to whole ints, e.g. dim_x=40 gives 2 ints (64 bits), leaving the top 24
		// bits of the second int as padding.
		if (_dim_x % BITS==0)
			_ints_per_row=(_dim_x / BITS);
		else
			_ints_per_row=(_dim_x / BITS)+1;
		_ints_per_img = _dim_y*_ints_per_row;
		_data= new int[_ints_per_img];
	}
	
	public int get_dim_x(){
		return _dim_x;
	}
	
	public int get_dim_y(){
		return _dim_y;
	}
	
	/**
	 * Copies as many ints as this mask holds, so bc must have at least that many, then copies bc's
	 * bounding box.
	 */
	public final void copy_data_from(BitMask bc){
		for (int i=0; i<_data.length; i++)
			_data[i]=bc._data[i];
		for (int i=0; i<2; i++) {
			_bbmin[i]=bc._bbmin[i];
			_bbmax[i]=bc._bbmax[i];
		}
	}
	
	/**
	 * Returns the live backing array, not a copy, so writes through it change the mask.
	 */
	public int[] get_data() {
		return _data;
	}
	
	/**
	 * No range check: x must lie in 0.._dim_x-1 and y in 0.._dim_y-1, or a neighbouring row's bit
	 * or an out-of-bounds index is hit. E.g. with 2 ints per row, (35,1) is bit 3 of int 1*2+1=3.
	 */
	public final void setXY(int x, int y, boolean value) {
		int intnum=y*_ints_per_row+(x >>> SHIFT);
		int bitnum=x%BITS;
		if (value)
			_data[intnum] |= (1<<bitnum);
		else
			_data[intnum] &= ~(1<<bitnum);
	}
	
	public final boolean getXY(int x, int y) {
		int intnum=y*_ints_per_row+(x >>> SHIFT);
		int bitnum=x%BITS;
		if ((_data[intnum] & (1<<bitnum))!=0) return true;
		else return false;
	}
	
	@Override
	public final String toString() {
		// The capacity is only an estimate, and the buffer grows as needed. The output is one line
		// of 0/1 per row, top row first.
		StringBuffer str=new StringBuffer(_data.length+_dim_y);
		for (int i=0; i<_dim_y; i++) {
			for (int j=0; j<_dim_x; j++)
				str.append( (getXY(j,i)?"1":"0"));
			str.append("\n");
		}
		return str.toString();
	}
	
	/**
	 * Setting writes all 32 bits of every int, including the padding bits past _dim_x; realBits
	 * hides those from calc_bb.
	 */
	public final void fill_with(boolean value){
		if (value)
			for (int i=0; i<_data.length; i++) _data[i]=0x0FFFFFFFF;
		else
			for (int i=0; i<_data.length; i++) _data[i]=0;
	}
	
	public final void clear(){
		fill_with(false);
	}
	
	/**
	 * Flips the padding bits too, as fill_with(true) sets them.
	 */
	public final void invert(){
		for (int i=0; i<_data.length; i++) _data[i]=~_data[i];
	}
	
	/**
	 * In-place union (OR); if the dimensions differ, nothing changes.
	 */
	public final void add(BitMask mask){
		if (_dim_x==mask._dim_x && _dim_y==mask._dim_y){
			for (int i=0; i<_data.length; i++) _data[i]|=mask._data[i];
		}
		else{/*throw not the same masks. not handled*/}
	}
	
	/**
	 * Removes mask's set pixels (AND NOT); a dimension mismatch leaves this mask unchanged.
	 */
	public final void del(BitMask mask){
		if (_dim_x==mask._dim_x && _dim_y==mask._dim_y){
			for (int i=0; i<_data.length; i++) _data[i]&=~mask._data[i];
		}
		else{/*throw not the same masks. not handled*/}
	}
	
	/**
	 * Recomputes unless the stored box strictly encloses the given rectangle on all four sides;
	 * the initial sentinels always force a recompute.
	 */
	public void calc_bb(int bbmin_x, int bbmin_y, int bbmax_x, int bbmax_y){
		if (_bbmin[0]>=bbmin_x ||
			_bbmin[1]>=bbmin_y ||
			_bbmax[0]<=bbmax_x ||
			_bbmax[1]<=bbmax_y){
			calc_bb();
		}
	}
	
	/**
	 * Finds the first and last non-empty rows, then, within that band, the leftmost and rightmost
	 * set column, one int column at a time. On an empty mask no row is found, the later loops run
	 * no iterations, and the sentinels stay.
	 */
	public void calc_bb(){
		_bbmin[1]=_bbmin[0]=Integer.MAX_VALUE;
		_bbmax[1]=_bbmax[0]=Integer.MIN_VALUE;
		boolean gotcha=false;
		for (int y=0; y<_dim_y; y++) {
			int intnum=y*_ints_per_row;
			// Once gotcha is set, this inner loop is skipped for all later rows, so _bbmin[1]
			// keeps the first row with any bit.
			for (int ix=0; ix<_ints_per_row && !gotcha; ix++)
				if (realBits(intnum+ix)!=0) {_bbmin[1]=y; gotcha=true;}
		}
		gotcha=false;
		// Scans upward only as far as _bbmin[1], so on an empty mask (still MAX_VALUE) this loop
		// does not run.
		for (int y=_dim_y-1; y>=_bbmin[1]; y--) {
			int intnum=y*_ints_per_row;
			for (int ix=0; ix<_ints_per_row && !gotcha; ix++)
				if (realBits(intnum+ix)!=0) {_bbmax[1]=y; gotcha=true;}
		}
		gotcha=false;
		// Takes the leftmost int column holding a bit within the row band. The lowest set bit
		// across those rows is the offset, and then the column's base is added. E.g. with dim_x=40
		// and only x=35 set, int 0 is empty and int 1 has bit 3, giving 3+32=35.
		for (int ix=0; ix<_ints_per_row && !gotcha; ix++) {
			int intnum=_bbmin[1]*_ints_per_row+ix;
			for (int y=_bbmin[1]; y<=_bbmax[1]; y++, intnum+=_ints_per_row)
				if (realBits(intnum)!=0) {
					int min_x=Integer.numberOfTrailingZeros(realBits(intnum));
					if (min_x<_bbmin[0]) _bbmin[0]=min_x;
					gotcha=true;
				}
			if (gotcha) _bbmin[0]+=ix*BITS;
		}
		gotcha=false;
		for (int ix=_ints_per_row-1; ix>=0 && !gotcha; ix--) {
			int intnum=_bbmin[1]*_ints_per_row+ix;
			for (int y=_bbmin[1]; y<=_bbmax[1]; y++, intnum+=_ints_per_row)
				if (realBits(intnum)!=0) {
					// BITS minus the leading zeros is the highest set bit plus one. For bit 3 that
					// is 4, and adding ix*BITS-1 with ix=1 gives 35.
					int max_x=BITS-Integer.numberOfLeadingZeros(realBits(intnum));
					if (max_x>_bbmax[0]) _bbmax[0]=max_x;
					gotcha=true;
				}
			if (gotcha) _bbmax[0]+=ix*BITS-1;
		}
		if (_bbmax[0]>_dim_x-1) _bbmax[0]=_dim_x-1;
	}
	
	/**
	 * Clears the padding bits of a row's last int, so bits past _dim_x (as set by fill_with(true)
	 * or invert) do not widen the box; e.g. dim_x=40 keeps the low 8 bits.
	 */
	private int realBits(int intnum) {
		int rem=_dim_x%BITS;
		if (rem!=0 && intnum%_ints_per_row==_ints_per_row-1)
			return _data[intnum] & ((1<<rem)-1);
		return _data[intnum];
	}
	
	public final Vector<Vector<int[]>> detectBorder(){
		Vector<Vector<int[]>> outline= new Vector<>();
		// b1 receives the border pixels; b2 marks the border pixels already placed on a chain.
		BitMask b1=new BitMask(_dim_x, _dim_y);
		BitMask b2=new BitMask(_dim_x, _dim_y);
		// A set pixel is border if any 4-neighbour inside the image is clear. The image edge
		// itself does not count, so a fully set mask has no border and yields an empty result.
		for (int i=0; i<_dim_x; i++)
			for (int j=0; j<_dim_y; j++)
				if (getXY(i,j))
					if (i>0 && !getXY(i-1, j) || j>0 && !getXY(i,j-1) ||
						i<_dim_x-1 && !getXY(i+1,j) || j<_dim_y-1 && !getXY(i,j+1))
						b1.setXY(i,j,true);

		boolean exit=false;
		// Scans in row-major order. Each unvisited border pixel starts a new chain, and that
		// chain's pixels are marked in b2 so the scan skips them afterwards.
		for (int i=0; i<_dim_y; i++) {
			for (int j=0; j<_dim_x; j++)
				if (b1.getXY(j, i) && !b2.getXY(j, i)) {
					// Starts as if the last step were rightward (2), so the first candidate
					// checked is up-left.
					int ni=j, nj=i, figure=2;
					boolean no_follow=false;
					Vector<int[]> ring=new Vector<int[]>();
					// figure is the direction of the last step (0 = up, counted clockwise);
					// the next border pixel is searched clockwise starting from that direction
					do {
						b2.setXY(ni, nj, true);
						ring.add(new int[]{ni, nj});
						// For last direction d, the search starts at (d+5)%8, one step clockwise
						// past the way back, and proceeds clockwise. Stepping straight back,
						// (d+4)%8, is tried last. E.g. after a step up (0), the order is
						// down-left, left, up-left, up, up-right, right, down-right, down.
						switch (figure) {
						case 0:
							if (ni>0 && nj<_dim_y-1 && b1.getXY(ni-1, nj+1)) {
								figure=5; ni--; nj++;
							}
							else if (ni>0 && b1.getXY(ni-1, nj))
								{figure=6; ni--;}
							else if (ni>0 && nj>0 && b1.getXY(ni-1, nj-1))
								{figure=7; ni--; nj--;}
							else if (nj>0 && b1.getXY(ni, nj-1))
								{figure=0; nj--;}
							else if (ni<_dim_x-1 && nj>0 && b1.getXY(ni+1, nj-1))
								{figure=1; ni++; nj--;}
							else if (ni<_dim_x-1 && b1.getXY(ni+1, nj))
								{figure=2; ni++;}
							else if (ni<_dim_x-1 && nj<_dim_y-1 && b1.getXY(ni+1, nj+1))
								{figure=3; ni++; nj++;}
							else if (nj<_dim_y-1 && b1.getXY(ni, nj+1))
								{figure=4; nj++;}
							else no_follow=true;
							break;
						case 1:
							if (ni>0 && b1.getXY(ni-1, nj))
								{figure=6; ni--;}
							else if (ni>0 && nj>0 && b1.getXY(ni-1, nj-1))
								{figure=7; ni--; nj--;}
							else if (nj>0 && b1.getXY(ni, nj-1))
								{figure=0; nj--;}
							else if (ni<_dim_x-1 && nj>0 && b1.getXY(ni+1, nj-1))
								{figure=1; ni++; nj--;}
							else if (ni<_dim_x-1 && b1.getXY(ni+1, nj))
								{figure=2; ni++;}
							else if (ni<_dim_x-1 && nj<_dim_y-1 && b1.getXY(ni+1, nj+1))
								{figure=3; ni++; nj++;}
							else if (nj<_dim_y-1 && b1.getXY(ni, nj+1))
								{figure=4; nj++;}
							else if (ni>0 && nj<_dim_y-1 && b1.getXY(ni-1, nj+1))
								{figure=5; ni--; nj++;}
							else no_follow=true;
							break;
						case 2:
							if (ni>0 && nj>0 && b1.getXY(ni-1, nj-1))
								{figure=7; ni--; nj--;}
							else if (nj>0 && b1.getXY(ni, nj-1))
								{figure=0; nj--;}
							else if (ni<_dim_x-1 && nj>0 && b1.getXY(ni+1, nj-1))
								{figure=1; ni++; nj--;}
							else if (ni<_dim_x-1 && b1.getXY(ni+1, nj))
								{figure=2; ni++;}
							else if (ni<_dim_x-1 && nj<_dim_y-1 && b1.getXY(ni+1, nj+1))
								{figure=3; ni++; nj++;}
							else if (nj<_dim_y-1 && b1.getXY(ni, nj+1))
								{figure=4; nj++;}
							else if (ni>0 && nj<_dim_y-1 && b1.getXY(ni-1, nj+1))
								{figure=5; ni--; nj++;}
							else if (ni>0 && b1.getXY(ni-1, nj))
								{figure=6; ni--;}
							else no_follow=true;
							break;
						case 3:
							if (nj>0 && b1.getXY(ni, nj-1))
								{figure=0; nj--;}
							else if (ni<_dim_x-1 && nj>0 && b1.getXY(ni+1, nj-1))
								{figure=1; ni++; nj--;}
							else if (ni<_dim_x-1 && b1.getXY(ni+1, nj))
								{figure=2; ni++;}
							else if (ni<_dim_x-1 && nj<_dim_y-1 && b1.getXY(ni+1, nj+1))
								{figure=3; ni++; nj++;}
							else if (nj<_dim_y-1 && b1.getXY(ni, nj+1))
								{figure=4; nj++;}
							else if (ni>0 && nj<_dim_y-1 && b1.getXY(ni-1, nj+1))
								{figure=5; ni--; nj++;}
							else if (ni>0 && b1.getXY(ni-1, nj))
								{figure=6; ni--;}
							else if (ni>0 && nj>0 && b1.getXY(ni-1, nj-1))
								{figure=7; ni--; nj--;}
							else no_follow=true;
							break;
						case 4:
							if (ni<_dim_x-1 && nj>0 && b1.getXY(ni+1, nj-1))
								{figure=1; ni++; nj--;}
							else if (ni<_dim_x-1 && b1.getXY(ni+1, nj))
								{figure=2; ni++;}
							else if (ni<_dim_x-1 && nj<_dim_y-1 && b1.getXY(ni+1, nj+1))
								{figure=3; ni++; nj++;}
							else if (nj<_dim_y-1 && b1.getXY(ni, nj+1))
								{figure=4; nj++;}
							else if (ni>0 && nj<_dim_y-1 && b1.getXY(ni-1, nj+1))
								{figure=5; ni--; nj++;}
							else if (ni>0 && b1.getXY(ni-1, nj))
								{figure=6; ni--;}
							else if (ni>0 && nj>0 && b1.getXY(ni-1, nj-1))
								{figure=7; ni--; nj--;}
							else if (nj>0 && b1.getXY(ni, nj-1))
								{figure=0; nj--;}
							else no_follow=true;
							break;
						case 5:
							if (ni<_dim_x-1 && b1.getXY(ni+1, nj))
								{figure=2; ni++;}
							else if (ni<_dim_x-1 && nj<_dim_y-1 && b1.getXY(ni+1, nj+1))
								{figure=3; ni++; nj++;}
							else if (nj<_dim_y-1 && b1.getXY(ni, nj+1))
								{figure=4; nj++;}
							else if (ni>0 && nj<_dim_y-1 && b1.getXY(ni-1, nj+1))
								{figure=5; ni--; nj++;}
							else if (ni>0 && b1.getXY(ni-1, nj))
								{figure=6; ni--;}
							else if (ni>0 && nj>0 && b1.getXY(ni-1, nj-1))
								{figure=7; ni--; nj--;}
							else if (nj>0 && b1.getXY(ni, nj-1))
								{figure=0; nj--;}
							else if (ni<_dim_x-1 && nj>0 && b1.getXY(ni+1, nj-1))
								{figure=1; ni++; nj--;}
							else no_follow=true;
							break;
						case 6:
							if (ni<_dim_x-1 && nj<_dim_y-1 && b1.getXY(ni+1, nj+1))
								{figure=3; ni++; nj++;}
							else if (nj<_dim_y-1 && b1.getXY(ni, nj+1))
								{figure=4; nj++;}
							else if (ni>0 && nj<_dim_y-1 && b1.getXY(ni-1, nj+1))
								{figure=5; ni--; nj++;}
							else if (ni>0 && b1.getXY(ni-1, nj))
								{figure=6; ni--;}
							else if (ni>0 && nj>0 && b1.getXY(ni-1, nj-1))
								{figure=7; ni--; nj--;}
							else if (nj>0 && b1.getXY(ni, nj-1))
								{figure=0; nj--;}
							else if (ni<_dim_x-1 && nj>0 && b1.getXY(ni+1, nj-1))
								{figure=1; ni++; nj--;}
							else if (ni<_dim_x-1 && b1.getXY(ni+1, nj))
								{figure=2; ni++;}
							else no_follow=true;
							break;
						case 7:
							if (nj<_dim_y-1 && b1.getXY(ni, nj+1))
								{figure=4; nj++;}
							else if (ni>0 && nj<_dim_y-1 && b1.getXY(ni-1, nj+1))
								{figure=5; ni--; nj++;}
							else if (ni>0 && b1.getXY(ni-1, nj))
								{figure=6; ni--;}
							else if (ni>0 && nj>0 && b1.getXY(ni-1, nj-1))
								{figure=7; ni--; nj--;}
							else if (nj>0 && b1.getXY(ni, nj-1))
								{figure=0; nj--;}
							else if (ni<_dim_x-1 && nj>0 && b1.getXY(ni+1, nj-1))
								{figure=1; ni++; nj--;}
							else if (ni<_dim_x-1 && b1.getXY(ni+1, nj))
								{figure=2; ni++;}
							else if (ni<_dim_x-1 && nj<_dim_y-1 && b1.getXY(ni+1, nj+1))
								{figure=3; ni++; nj++;}
							else no_follow=true;
							break;
						}
					}
					while (!no_follow && !(ni==j && nj==i));
					// Chains of four or fewer pixels are dropped. The walk above stops at a pixel
					// with no border neighbour or on returning to the start pixel, which is not
					// added twice.
					if (ring.size()>4) outline.add(ring);
				}
		}
	
		return outline;
	}
}
