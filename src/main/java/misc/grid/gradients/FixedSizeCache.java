/*
 * Gradient cache with room for 2000 entries. gradient_at asks get_index for a slot, and a miss
 * computes the gradient with the wrapped function and inserts it into a ring buffer that
 * overwrites the oldest slot. A hash table without probing maps each voxel index to its slot. The
 * buffers and the scratch vector belong to one instance and are not locked, which is why
 * GradientCachingMethod.HASH builds one instance per thread.
 */
package misc.grid.gradients;

import java.util.Arrays;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

final class FixedSizeCache extends AbstractGradientCache {

	static final int capacity = 2000;

	/**
	 * Hashmap with a fixed capacity that caches gradients by voxel index.
	 * When the capacity is reached, the oldest entry is overwritten.
	 */
	private final static class FixedGradientHashMap {
		
		private final int[] _hashmap; 
		private final int[] _index_buffer;

		final float[] _gradient_buffer; 

		private int _next;
		
		public FixedGradientHashMap(int capacity) {
			// For capacity 2000 this is (3999)*2-1 = 7997 buckets, about four times the number of
			// slots.
			int hashmapsize = (2*capacity - 1) * 2 - 1;
			_hashmap = new int[hashmapsize];
			
			_index_buffer = new int[capacity];
			_gradient_buffer = new float[3*capacity]; // flattened storage
			
			Arrays.fill(_hashmap, -1); // empty number
			Arrays.fill(_index_buffer, -1); // empty number

			_next = 0;
		}
		
		public int insert(int index, Vector3f gradient) {
			int h = hash(index);
			
			// The slot about to be reused still holds an older voxel index, so that index's bucket
			// is reset and later lookups for it miss.
			if (_index_buffer[_next] >= 0) {
				_hashmap[hash(_index_buffer[_next])] = -1; // remove from hashmap
			}
					
			// An index already in this bucket loses its mapping and misses on its next lookup,
			// even though its slot still holds its data.
			_hashmap[h] = _next; // insert the position of the buffer indices into the hash map
			_index_buffer[_next] = index;
			
			_gradient_buffer[_next * 3] 	 = gradient.x;
			_gradient_buffer[_next * 3 + 1] = gradient.y;
			_gradient_buffer[_next * 3 + 2] = gradient.z;
			
			int result = _next;
			_next++;
			// Wraps the write position, e.g. after slot 1999 the next insert goes to slot 0.
			_next %= _index_buffer.length;
			return result;
		}
		
		public int get_index(int vc_index) {
			int pos = _hashmap[hash(vc_index)];
			// Buckets are shared: with 7997 buckets, indices 5 and 8002 both hash to 5, so the
			// slot must hold exactly vc_index to count as a hit.
			return (pos < 0 || _index_buffer[pos] != vc_index) 
					? -1 
					: pos;
		}
		
		public int hash(int index) {
			// Java's % keeps the sign of the operand, so the result is a valid bucket only for
			// non-negative indices.
			return index % _hashmap.length; // could also be a better hash function
		}
		
		@Override
		public String toString() {
			StringBuffer buff = new StringBuffer();
			buff.append(Arrays.toString(_hashmap));
			buff.append("\nnext: " + _next);
			for (int i = 0; i < _index_buffer.length; i++) {
				Vector3f v = new Vector3f(_gradient_buffer[3*i], _gradient_buffer[3*i+1], _gradient_buffer[3*i+2]);
				buff.append("\n" + _index_buffer[i] + "\t(" + (hash(_index_buffer[i])) + ")\t -> " + v);
			}
			return buff.toString();
		}
		
	}

	private final FixedGradientHashMap _gradient_cache = new FixedGradientHashMap(capacity);

	FixedSizeCache(RegularGrid3i xc, GradientFunction gc) {
		super(xc, gc);
	}

	/**
	 * Scratch vector that receives a freshly computed gradient before insert copies it into the
	 * buffer.
	 */
	private final Vector3f vec1 = new Vector3f();
	
	private int get_index(int vc_index) {
		int buffer_index = _gradient_cache.get_index(vc_index);
		if (buffer_index < 0) { // not contained in cache
			_gradient_function.gradient_at(vc_index, vec1);
			buffer_index = _gradient_cache.insert(vc_index, vec1);
		}
		return buffer_index;
	}
	
	@Override
	public void gradient_at(int index, Vector3f gradient) {
		// Slot times three is where the x component sits in the flattened buffer; y and z follow
		// it.
		int pos = 3 * get_index(index);
		gradient.x = _gradient_cache._gradient_buffer[pos];
		gradient.y = _gradient_cache._gradient_buffer[pos + 1];
		gradient.z = _gradient_cache._gradient_buffer[pos + 2];
	}

}
