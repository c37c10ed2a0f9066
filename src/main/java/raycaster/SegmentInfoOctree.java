package raycaster;

import java.util.Arrays;
import java.util.Iterator;

import main.Segment;

import misc.IntList;
import misc.grid.BitCube;

import raycaster.settings.ControlPoint;
import raycaster.settings.SegmentSetting;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

/**
 * Allows fast discovery if a position in the cube has an opacity value > 0.0f.
 * 
 * Cube is split into multiple subcubes in a recursive manner. The resulting tree can be traversed by the segment_info_at method.
 * At the leafs of the tree information about the opacity in the subcube of that leaf is stored.
 * For merging the segment information it is not important how many segments are in which order. This allow a kind of compression
 * when creating the tree. Every subcube has pointers to the 8 child cubes and only at the leafs are opacity values stored.
 * Below a fixed depth the subtrees are built directly from the raw segment bit data.
 */
public final class SegmentInfoOctree {

	/**
	 * Intensities index the opacity tables directly, so every table has _max_intensity_value + 1
	 * entries.
	 */
	private final int _max_intensity_value;
	private final int _dim_x;
	private final int _dim_y;
	private final int _dim_z;
	private final int _cube_edge;
	private final SegmentSettings _settings;
	/**
	 * A leaf code is a bit set with bit i meaning segment i is present; code 0 means no segment.
	 * It is stored negated in _tree, and 0 doubles as the empty leaf.
	 */
	private static final int NO_SEGMENTS_VISIBLE_CODE = 0;
	/**
	 * Indexed by leaf code and filled lazily, only for codes that actually occur in the volume.
	 */
	private final SegmentsInfo[] _data_table;

	private final class SegmentsInfo {
		private final boolean hasSegments;
		private final int[] segmentNumbers;
		private final boolean[] combined_opacity_table;

		public SegmentsInfo(int[] segmentNumbers, boolean[] combined_opacity_table) {
			this.hasSegments = segmentNumbers.length > 0;
			this.segmentNumbers = segmentNumbers;
			this.combined_opacity_table = combined_opacity_table;
		}

		public boolean hasSegments() {
			return hasSegments;
		}

		public int[] getSegmentNumbers() {
			return segmentNumbers;
		}

		public boolean get_combined_opacity(int intensity) {
			return combined_opacity_table[intensity];
		}

	}

	/**
	 * Eight consecutive ints per inner node, with the child for offset x + 2y + 4z. Positive
	 * entries are inner node indices; zero or negative entries are negated leaf codes.
	 */
	private final IntList _tree = new IntList();
	private final int _root_index;
	private final boolean[][] opacity_tables;

	public SegmentInfoOctree(int dim_x, int dim_y, int dim_z, int max_intensity_value, SegmentSettings settings) {

		_dim_x = dim_x;
		_dim_y = dim_y;
		_dim_z = dim_z;

		_max_intensity_value = max_intensity_value;
		_settings = settings;
		opacity_tables = new boolean[settings.get_segment_count()][];
		for (int i = 0; i < opacity_tables.length; i++) {
			opacity_tables[i] = create_boolean_opacity_table(settings.get_segments().get(i + 1).get_transfer_function(), _max_intensity_value + 1);
		}

		int max_height = 0;
		int max_dim = Math.max(dim_x, Math.max(dim_y, dim_z));

		int edge_size = 1;
		// Smallest power of two strictly greater than the largest dimension: 65 gives 128 with
		// height 7, and 64 also gives 128.
		while (edge_size <= max_dim) {
			edge_size = edge_size * 2;
			max_height++;
		}
		// cube edge must be power of 2
		_cube_edge = edge_size;

		// One entry per subset of segments. 1 << count overflows from 31 segments on, so fewer
		// segments are required.
		int data_size = 1 << _settings.get_segment_count();

		_data_table = new SegmentsInfo[data_size];

		_root_index = build_tree(max_height);
	}

	private int build_tree(int max_height) {

		// first entry in tree is a placeholder so that only inner nodes have positive indices, needed by segment_info_at
		_data_table[NO_SEGMENTS_VISIBLE_CODE] = create_segment_info_for_code(NO_SEGMENTS_VISIBLE_CODE);
		_tree.add(NO_SEGMENTS_VISIBLE_CODE);

		// if no segments build no tree
		if (_settings.get_segment_count() == 0)
			return NO_SEGMENTS_VISIBLE_CODE;

		return build_tree(0, 0, 0, max_height);

	}

	/**
	 * Creates a subtree from the given starting position <code>x</code>, <code>y</code> and <code>z_arg</code>. Provided
	 * <code>depth</code> specifies the height of the subtree. If depth equals 0 it is a leaf. When returning the pointer to the root of
	 * this subtree is returned. If the level is 0 it calculates which segments are visible in this cube. If cube does not consist of
	 * segments the root pointer is 0 which represents no segments visible. If level <= 5 then the subtree is built directly from the
	 * segment bit data of the whole block. Otherwise a superior cube is split into eight inferior cubes with the recursive call from
	 * this point.
	 */
	private int build_tree(int x, int y, int z_arg, int depth) {
		if (depth == 0) {
			return -get_leaf_code(x, y, z_arg);
		} else if (depth <= 5) {
			int seg_count = _settings.get_segment_count();

			Segment[] segments = new Segment[seg_count];
			int[][] bin_data = new int[seg_count][];

			for (int i = 0; i < seg_count; i++) {
				segments[i] = _settings.get_segments().get(i + 1).segment();
				bin_data[i] = segments[i].get_bc().get_data();
			}
			int[] int_cache = new int[seg_count];

			// All segments are assumed to share the row and image layout of the first one. Count
			// is at least 1 here because of the early return in build_tree.
			int ints_per_img = segments[0].get_bc().get_ints_per_img();

			int ints_per_row = segments[0].get_bc().get_ints_per_row();

			int size = 1 << depth;
			if (size > BitCube.BITS)
				throw new RuntimeException("not supported size for block processing");

			int[] nodes = new int[size * size * size];
			Arrays.fill(nodes, NO_SEGMENTS_VISIBLE_CODE);

			int node_index = 0;
			// A block wholly outside the volume keeps every node 0, which collapses to a single
			// empty leaf.
			if ((x << depth) < _dim_x && (y << depth) < _dim_y && (z_arg << depth) < _dim_z) {
				for (int z = 0; z < size; ++z) {
					final int cube_z = (z_arg << depth) + z;
					// The remaining slices stay 0 from Arrays.fill.
					if (cube_z >= _dim_z)
						break;
					int iix = cube_z * ints_per_img;
					for (int y2 = 0; y2 < size; ++y2) {

						final int cube_y = (y << depth) + y2;
						if (cube_y >= _dim_y) {
							// Skip the rest of this slice so that node_index stays equal to x +
							// size * (y + size * z), the layout gen_from_plain reads.
							node_index += size * (size - y2);
							break;
						}
						int row_int_index = iix + cube_y * ints_per_row + (x << depth) / BitCube.BITS;
						for (int i = 0; i < seg_count; i++) {
							int_cache[i] = bin_data[i][row_int_index];
						}

						int element_selector = 1;
						for (int x2 = 0; x2 < size; ++x2, element_selector <<= 1) {
							final int cube_x = (x << depth) + x2;
							if (cube_x >= _dim_x) {
								node_index += size - x2;
								break;
							}

							// Segment s adds 2^s; segments 0 and 2 present gives code 5.
							int data_index = 0;
							int node_base = 1;
							for (int s = 0; s < seg_count; ++s, node_base <<= 1) {
								if ((int_cache[s] & element_selector) != 0)
									data_index += node_base;
							}

							if (_data_table[data_index] == null)
								_data_table[data_index] = create_segment_info_for_code(data_index);
							nodes[node_index++] = -data_index;
						}
					}
				}
			}

			return gen_from_plain(0, 0, 0, depth, nodes, size);

		} else {
			x*=2;
			y*=2;
			z_arg*=2;
			int n0 = build_tree(x, y, z_arg, depth - 1);
			int n1 = build_tree(x+1, y, z_arg, depth - 1);
			int n2 = build_tree(x, y+1, z_arg, depth - 1);
			int n3 = build_tree(x+1, y+1, z_arg, depth - 1);
			int n4 = build_tree(x, y, z_arg+1, depth - 1);
			int n5 = build_tree(x+1, y, z_arg+1, depth - 1);
			int n6 = build_tree(x, y+1, z_arg+1, depth - 1);
			int n7 = build_tree(x+1, y+1, z_arg+1, depth - 1);

			// The child order must match the offset x + 2y + 4z used in segment_info_at.
			return combined_node(n0, n1, n2, n3, n4, n5, n6, n7);
		}
	}
	
	private int gen_from_plain(int x, int y, int z, int height, int[] data, int size) {
		if (height == 0) {
			return data[x + size * (y + size * z)];
		}
		
		x*=2;
		y*=2;
		z*=2;
		
		int n0 = gen_from_plain(x, y, z, height-1, data, size);
		int n1 = gen_from_plain(x+1, y, z, height-1, data, size);
		int n2 = gen_from_plain(x, y+1, z, height-1, data, size);
		int n3 = gen_from_plain(x+1, y+1, z, height-1, data, size);
		int n4 = gen_from_plain(x, y, z+1, height-1, data, size);
		int n5 = gen_from_plain(x+1, y, z+1, height-1, data, size);
		int n6 = gen_from_plain(x, y+1, z+1, height-1, data, size);
		int n7 = gen_from_plain(x+1, y+1, z+1, height-1, data, size);

		return combined_node(n0, n1, n2, n3, n4, n5, n6, n7);
		
	} 

	/**
	 * Combines the eight nodes to an single one. Also for compression the sub cubes are compared if they are equal than only one
	 * entry in the table is possible.
	 */

	private int combined_node(int n0, int n1, int n2, int n3, int n4, int n5, int n6, int n7) {
		if (n0 == n1 && n0 == n2 && n0 == n3 && n0 == n4 && n0 == n5 && n0 == n6 && n0 == n7){
			return n0;
		}

		// Always at least 1 because of the placeholder, so inner nodes are told apart from leaves
		// by sign.
		int node_index = _tree.size();

		_tree.add(n0);
		_tree.add(n1);
		_tree.add(n2);
		_tree.add(n3);
		_tree.add(n4);
		_tree.add(n5);
		_tree.add(n6);
		_tree.add(n7);

		return node_index;
	}

	/**
	 * Creates a SegmentsInfo object for the given data code. The data code specifies all segments visible in this cube. The method calculate
	 * the segment numbers and creates the corresponding glut function in an boolean array.
	 * It does not check if a segment code exists.
	 */

	private SegmentsInfo create_segment_info_for_code(int active_segments) {
		if (active_segments == NO_SEGMENTS_VISIBLE_CODE) {
			return new SegmentsInfo(new int[0], new boolean[_max_intensity_value + 1]);
		} else {
			int[] segmentNumbers = get_segment_number_from_code(active_segments);
			// Code 5 gives segment numbers {0, 2} and the OR of their two tables.
			boolean[] combined_opacity_table = create_combined_opacity_table_from_segment_numbers(segmentNumbers);
			return new SegmentsInfo(segmentNumbers, combined_opacity_table);
		}
	}

	/**
	 * Merges all boolean glut functions for the given segment numbers into one combined glut function.
	 */
	private boolean[] create_combined_opacity_table_from_segment_numbers(int[] segmentNumbers) {
		boolean[] combined_opacity_table = new boolean[_max_intensity_value + 1];
		for (int segmentNumber : segmentNumbers) {
			boolean[] opacity_table = opacity_tables[segmentNumber];
			for (int i = 0; i < opacity_table.length; i++) {
				combined_opacity_table[i] |= opacity_table[i];
			}
		}
		return combined_opacity_table;
	}

	/**
	 * Determines all segment numbers visible from the given code.
	 */
	private int[] get_segment_number_from_code(int active_segments) {
		int[] segmentNumbers = new int[_settings.get_segment_count()];
		int j = 0;
		for (int i = 0, mask = 1; i < _settings.get_segment_count(); i++, mask <<= 1) {
			if ((active_segments & mask) != 0) {
				segmentNumbers[j] = i;
				j++;
			}
		}
		return Arrays.copyOf(segmentNumbers, j);
	}
	
	/**
	 * Coordinates must lie in 0.._cube_edge - 1. Each step picks the octant, then reduces the
	 * coordinates to the child's local range.
	 */
	private SegmentsInfo segment_info_at(int x, int y, int z) {
		int index = _root_index;
		int size = _cube_edge / 2;
		while (index > 0) {
			int off = ((x < size) ? 0 : 1) + ((y < size) ? 0 : 2) + ((z < size) ? 0 : 4);
			index = _tree.get(index + off);
			x %= size;
			y %= size;
			z %= size;
			size /= 2;
		}
		return _data_table[-index];
	}
	
	/**
	 * intensity must be in 0..max_intensity_value.
	 */
	public boolean opacity_is_greater_than_zero_at(int x, int y, int z, int intensity) {
		return segment_info_at(x, y, z).get_combined_opacity(intensity);
	}
	
	/**
	 * Creates a data code which is part in the <code>_data_table</code>. The pointer is determined by adding up different
	 * base powers depending on the visibility of a segment from this sub cube.
	 */
	private int get_leaf_code(int x, int y, int z) {
		int code = NO_SEGMENTS_VISIBLE_CODE;
		boolean in_bounds = x < _dim_x && y < _dim_y && z < _dim_z;
		if (in_bounds) {
			for (int i = 0, mask = 1; i < _settings.get_segment_count(); i++, mask <<= 1) {
				SegmentSetting segment = _settings.get_segments().get(i + 1);
				if (segment.segment().get_bc().getXYZ(x, y, z)) {
					code |= mask;
				}
			}
		}
		
		if (_data_table[code] == null){
			_data_table[code] = create_segment_info_for_code(code);
		}
		return code;
	}
	
	/**
	 * Creates a boolean glut function from the given transfer function. A intensity value with an opacity value > 0.0f
	 * becomes true otherwise false.
	 */
	private boolean[] create_boolean_opacity_table(TransferFunctionSetting transfer_function, int voxel_value_range) {
		// Control point intensities must be below voxel_value_range.
		boolean[] opacity_table = new boolean[voxel_value_range];
		Iterator<ControlPoint> iter = transfer_function.get_control_points().iterator();
		if (iter.hasNext()) {
			ControlPoint left;
			ControlPoint right = iter.next();
			
			if (right.get_opacity() > 0.0F) {
				opacity_table[right.get_intensity()] = true;
			}
			
			// write value between control points
			while (iter.hasNext()) {
				left = right;
				right = iter.next();
				// Span [left, right) is true if either end has opacity > 0. Points (0, 0.0) and
				// (10, 0.5) set 0..9. A span is written only when right's intensity exceeds
				// left's.
				for (int i = left.get_intensity(); i < right.get_intensity(); i++) {
					opacity_table[i] = (right.get_opacity() > 0.0F) | (left.get_opacity() > 0.0F);
				}
			}
			if (right.get_opacity() > 0.0F) {
				opacity_table[right.get_intensity()] = true;
			}
		}

		return opacity_table;
	}
}
