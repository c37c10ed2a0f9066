/*
 * Builds a table of flat index offsets for a cube of side 2 * filter_radius, so a filter can add
 * each entry to one base index. Entries run x fastest, then y, then z.
 */
package misc.grid.filter;

import misc.grid.RegularGrid3;

public class IndexOffsetCalculator {

   public static int[] calculate_index_offsets(RegularGrid3 grid, int filter_radius) {
      final int values_per_edge = 2 * filter_radius;
      final int filter_region_size = values_per_edge * values_per_edge * values_per_edge;
      final int number_of_indexes;
      // For radius 0 the region is empty, but the array still gets one entry, left at 0 because
      // the loops never run.
      number_of_indexes = Math.max(filter_region_size, 1);
      final int[] index_offsets = new int[number_of_indexes];

      final int y_stride = values_per_edge;
      final int z_stride = y_stride * values_per_edge;
      // Offsets are relative to the base voxel; a padded grid does not map (0,0,0) to index 0.
      final int origin = grid.coordinates_to_index(0, 0, 0);
      for (int z = 0; z < values_per_edge; z++)
         for (int y = 0; y < values_per_edge; y++)
            for (int x = 0; x < values_per_edge; x++)
               index_offsets[x + y_stride * y + z_stride * z]
                     = grid.coordinates_to_index(x, y, z) - origin;

      return index_offsets;
   }

}
