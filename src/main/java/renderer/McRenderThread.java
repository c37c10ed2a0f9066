/*
 * Turns a segment's voxel bit cube into a smoothed triangle surface with marching cubes and
 * installs it in two Java 3D shapes: the body, and an optional closing mesh that caps the surface
 * where it meets the volume's outer faces. my_run sweeps z layers through add_layer, which feeds
 * add_inner_cube and add_closing_cube; coordinate-keyed maps of the previous and current layer let
 * neighbouring cubes share vertices. Closing vertices are then appended after the inner ones,
 * smooth_mc_geometry moves vertices and computes normals, and the two update methods build
 * IndexedTriangleArrays. Working arrays live behind soft references and pass on to a successor
 * thread, and _restart and _stop_soon are polled throughout.
 */
package renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Stripifier;

import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.YaDiV;
import main.YaDiV.ReportType;

import misc.IntList;
import misc.MarchingTable;
import misc.StopWatch;
import misc.grid.BitCube;

import settings.Settings;
import settings.SettingsOwner;

import threads.RenderThread;

/**
 * Runs one marching-cubes rendering of a segment on a render thread; an instance may be built with
 * a predecessor whose buffers and caches it adopts.
 */
public class McRenderThread extends RenderThread
{
	/**
	 * Segment whose BitCube is meshed; the cube's bounding box (_bb_min/_bb_max) limits the sweep.
	 */
	private final Segment _seg;

	/**
	 * Receives the inner surface, or null when the bounding box is empty or no inner triangle is
	 * produced.
	 */
	private final Shape3D _shp_mc_body;

	/**
	 * Receives the cap mesh built from cubes lying just outside the volume's faces; set to null
	 * when closing is off or yields no triangles.
	 */
	private final Shape3D _shp_mc_closing;

	/**
	 * The table's cube-corner vertex offsets multiplied by the current step dmc; rewritten at the
	 * start of every pass, and the same array object is handed on to successor threads.
	 */
	private final Point3f[] _scaled_v_cache;

	/**
	 * Parent transform of the shapes; reset to identity each time new geometry is installed.
	 */
	private final TransformGroup _tg_mc;

	/**
	 * Per-cube-index triangle table: each entry lists vertex ids in groups of three, which index
	 * _scaled_v_cache. Chosen at the start of my_run from OPT_MC_OLD_LUT.
	 */
	private int[][] _mtable = MarchingTable._lookup_new;

	/**
	 * One-element holder so reallocate can swap in a new SoftReference; holds the reciprocal of
	 * each vertex's triangle-corner count used by smoothing.
	 */
	private final SoftReference<float[]>[] _smooth_multiplicator_cache = new SoftReference[1];

	/**
	 * Per-vertex accumulator for one smoothing pass along one axis; cleared at the start of every
	 * pass.
	 */
	private final SoftReference<float[]>[] _smooth_point_cache = new SoftReference[1];

	/**
	 * Per-vertex normal vectors; existing Vector3f entries are reset and reused across runs
	 * instead of reallocated.
	 */
	private final SoftReference<Vector3f[]>[] _vertex_normal_cache = new SoftReference[1];
	
	/**
	 * Point array of the last installed mesh, recycled as a pool of Point3f objects by the next
	 * pass; replaced only when a pass needs more points than the pool held.
	 */
	private SoftReference<Point3f[]> _vertex_cache = null;

	/**
	 * Scratch key for map lookups in the cube methods; it is never stored in a map, because a key
	 * must not change after insertion.
	 */
	private final Point3f _tmp_point = new Point3f();
	
	/**
	 * Number of pool points not yet handed out; points are taken from the top index down, e.g. a
	 * pool of 50 gives index 49 first and index 0 last.
	 */
	private int _vertex_pool_remaining;
	private Point3f[] _vertex_pool;
	
	/**
	 * With a predecessor, the scaled-vertex array and every cached array are taken over so buffers
	 * survive across re-renders; without one, a fresh Point3f is created for each table vertex and
	 * the soft caches start empty.
	 */
	public McRenderThread(final SettingsOwner parent, final Segment seg, final Shape3D shp_mc_body,
			final Shape3D shp_mc_closing, final TransformGroup tg_mc,
			final McRenderThread predecessor)
	{
		super(parent, false);

		if (predecessor == null)
		{
			_scaled_v_cache = new Point3f[MarchingTable._v.length];
			for (int i = 0; i < MarchingTable._v.length; ++i)
				_scaled_v_cache[i] = new Point3f();
		}
		else
		{
			// Taken by reference, not copied, so both threads write the same Point3f objects.
			_scaled_v_cache = predecessor._scaled_v_cache;
			_smooth_multiplicator_cache[0] = predecessor._smooth_multiplicator_cache[0];
			_smooth_point_cache[0] = predecessor._smooth_point_cache[0];
			_vertex_normal_cache[0] = predecessor._vertex_normal_cache[0];
			_vertex_cache = predecessor._vertex_cache;
		}
		_seg = seg;
		_shp_mc_body = shp_mc_body;
		_shp_mc_closing = shp_mc_closing;
		_tg_mc = tg_mc;
	}

	/**
	 * Repeats the whole computation while _restart gets set during it; within one computation,
	 * when OPT_MC_REFINE is on, it renders at step dmc, then dmc/2 and so on down to 1, installing
	 * each result, and stops early at the triangle limit. E.g. OPT_MC_DIST 4 gives passes at 4, 2
	 * and 1.
	 */
	@Override
	public void my_run()
	{
		// verts/trias hold the inner mesh, co_verts/co_trias the closing; triangle lists hold
		// vertex indices in groups of three.
		final ArrayList<Point3f> verts = new ArrayList<Point3f>();
		final ArrayList<Point3f> co_verts = new ArrayList<Point3f>();
		final IntList trias = new IntList();
		final IntList co_trias = new IntList();
		// Position-to-index maps: vt_old holds vertices of the previous z layer, vt_new those of
		// the current one; keying by coordinates makes cubes touching the same edge point reuse
		// one vertex.
		HashMap<Point3f, Integer> vt_old = new HashMap<Point3f,Integer>();
		HashMap<Point3f, Integer> vt_new = new HashMap<Point3f,Integer>();
		// Maps an inner vertex index used by closing triangles to its extra slot in the closing
		// geometry.
		final Map<Integer,Integer> shared_map = new HashMap<Integer,Integer>();
		int mc_tria_number = 0;
		boolean max_tria_num_reached = false;
		final Point3f trans = new Point3f();

		// it is necessary to repeat the mc-computation, because the call may have been the result
		// of a change of the OPT_MC_DIST-option, in which case we have to recompute! This may happen
		// even two or multiple times, so we repeat the whole stuff until we are able to get a complete
		// mc-rendering without any further interruption.
		final BitCube bc = _seg.get_bc();
		// A minimum above the maximum marks a cube with no set voxel, so both shapes are cleared
		// and nothing is computed.
		if (bc._bb_min[0] > bc._bb_max[0])
		{
			_shp_mc_body.setGeometry(null);
			_shp_mc_closing.setGeometry(null);
			return;
		}

		// The table is chosen once per run, before any pass.
		if (Settings.get_bool_option(_parent, SegRenderer3d.OPT_MC_OLD_LUT))
			_mtable = MarchingTable._lookup_old;
		else
			_mtable = MarchingTable._lookup_new;

		boolean render_more_precisely;
		do
		{
			// Read anew on each outer repetition because a restart may come from a changed step
			// option.
			int dmc = Settings.get_int_option(_parent, SegRenderer3d.OPT_MC_DIST);
			// Cleared before the passes so a restart requested during them is seen and repeats the
			// outer loop.
			_restart = false;
			do
			{

				// ************************************************
				// set up the marching cubes algorithm
				// ************************************************
				final StopWatch sw = new StopWatch(true);
				// determine the size of the bounding box of the data (only rough) in voxels
				final int voxel_count = (bc._bb_max[0] - bc._bb_min[0]) * (bc._bb_max[1] - bc._bb_min[1])
						* (bc._bb_max[2] - bc._bb_min[2]);
				// Small boxes are meshed directly at full resolution: e.g. a 10x10x10 box gives
				// voxel_count 1000, and if the option's value is larger dmc becomes 1, after which
				// dmc /= 2 ends the refinement.
				if (Settings.get_bool_option(_parent, SegRenderer3d.OPT_MC_REFINE)
						&& voxel_count < Settings.get_int_option(_parent, SegRenderer3d.OPT_MC_REFINE_MIN_BB_DIAG))
					dmc = 1;

				// Table offsets describe a unit cube; scaling by dmc makes them span one cube of
				// side dmc.
				for (int i = 0; i < MarchingTable._v.length; ++i)
				{
					_scaled_v_cache[i].set(MarchingTable._v[i]);
					_scaled_v_cache[i].scale(dmc);
				}

				final int dim_x = bc.get_dim_x();
				final int dim_y = bc.get_dim_y();
				final int dim_z = bc.get_dim_z();
				// Rounds the box to the dmc grid and widens it by one step on each side; e.g.
				// bb_min 10, bb_max 21 and dmc 4 give min 4 and max 24.
				int min_x = (bc._bb_min[0] / dmc - 1) * dmc;
				int min_y = (bc._bb_min[1] / dmc - 1) * dmc;
				int min_z = (bc._bb_min[2] / dmc - 1) * dmc;
				int max_x = (bc._bb_max[0] / dmc + 1) * dmc;
				int max_y = (bc._bb_max[1] / dmc + 1) * dmc;
				int max_z = (bc._bb_max[2] / dmc + 1) * dmc;
				// Widening is undone where it crosses the volume: e.g. bb_min 2 with dmc 4 gives
				// (0 - 1) * 4 = -4, and the check below turns that into 0.
				if (max_x + 0 * dmc >= bc.get_dim_x())
					max_x -= dmc;
				if (max_y + 0 * dmc >= bc.get_dim_y())
					max_y -= dmc;
				if (max_z + 0 * dmc >= bc.get_dim_z())
					max_z -= dmc;
				if (min_x < 0)
					min_x += dmc;
				if (min_y < 0)
					min_y += dmc;
				if (min_z < 0)
					min_z += dmc;

				// whether the closing shall be computed
				final boolean close = Settings
						.get_bool_option(_parent, SegRenderer3d.OPT_MC_CLOSING);

				// Reset per pass; co_verts and co_trias are emptied at the end of each pass
				// instead.
				verts.clear();
				trias.clear();
				vt_old.clear();
				vt_new.clear();
				shared_map.clear();
				
				// If the soft reference was cleared, get() yields null, the pool is empty and
				// every vertex is allocated new.
				if(_vertex_cache != null)
				{
					_vertex_pool = _vertex_cache.get();
				}
				_vertex_pool_remaining = _vertex_pool == null ? 0 : _vertex_pool.length;
				// Kept to decide afterwards whether the new point array is larger and should
				// replace the cache.
				final int vertex_pool_initial_size = _vertex_pool_remaining;

				try
				{
					// The first layer is at z 0; the swap below makes its vertices the previous
					// layer for the next one.
					add_layer(0, verts, co_verts, trias, co_trias, vt_old, vt_new, trans, bc, dmc, min_x, min_y, max_x, max_y, dim_x, dim_y, close, shared_map);
					{ // swap:
						// Only two layers of vertices are kept at a time, which bounds the maps'
						// size.
						final HashMap<Point3f, Integer> temp = vt_old;
						vt_old = vt_new;
						vt_new = temp;
					}
					vt_new.clear();
					// Bottom cap, run only when the box reaches z 0: then min_z is 0, the cubes
					// sit at z -dmc and only their upper corners (bits 2, 3, 6, 7) can be set; the
					// x and y checks skip corners outside the volume.
					if (close && min_z - dmc < 0)
					{
						final int z = min_z - dmc;
						for (int x = min_x - dmc; x < max_x + dmc; x += dmc)
						{
							for (int y = min_y - dmc; y < max_y + dmc; y += dmc)
							{
								int idx = 0;
								if (x + dmc < dim_x && y >= 0 && bc.getXYZ(x + dmc, y, z + dmc))
									idx |= 1 << 2;
								if (x >= 0 && y >= 0 && bc.getXYZ(x, y, z + dmc))
									idx |= 1 << 3;
								if (x + dmc < dim_x && y + dmc < dim_y
										&& bc.getXYZ(x + dmc, y + dmc, z + dmc))
									idx |= 1 << 6;
								if (x >= 0 && y + dmc < dim_y && bc.getXYZ(x, y + dmc, z + dmc))
									idx |= 1 << 7;
								trans.set(x, y, z);
								// Cap vertices may match layer-0 inner vertices held in vt_old,
								// which is how shared entries arise.
								add_closing_cube(vt_old, vt_new, co_verts, co_trias, trans, idx, shared_map);
							} // for y
						} // for x
						// Drops the cap's own vertices so the next layer only sees layer 0 as its
						// previous layer.
						vt_new.clear();
					}
					// Each further layer is joined to the previous one through vt_old; the sweep
					// ends early on restart or stop.
					for (int z = dmc; z < max_z && !_restart && !_stop_soon; z += dmc)
					{
						add_layer(z, verts, co_verts, trias, co_trias, vt_old, vt_new, trans, bc, dmc, min_x, min_y, max_x, max_y, dim_x, dim_y, close, shared_map);
						{ // swap:
							final HashMap<Point3f, Integer> temp = vt_old;
							vt_old = vt_new;
							vt_new = temp;
						}
						vt_new.clear();
					}
					// Top cap at z max_z, using only the lower corners (bits 0, 1, 4, 5), run when
					// one step past max_z leaves the volume.
					if (close && max_z + dmc >= dim_z)
					{
						final int z = max_z;
						for (int x = min_x - dmc; x < max_x + dmc; x += dmc)
						{
							for (int y = min_y - dmc; y < max_y + dmc; y += dmc)
							{
								int idx = 0;
								if (x >= 0 && y >= 0 && bc.getXYZ(x, y, z))
									idx |= 1 << 0;
								if (x + dmc < dim_x && y >= 0 && bc.getXYZ(x + dmc, y, z))
									idx |= 1 << 1;
								if (x >= 0 && y + dmc < dim_y && bc.getXYZ(x, y + dmc, z))
									idx |= 1 << 4;
								if (x + dmc < dim_x && y + dmc < dim_y
										&& bc.getXYZ(x + dmc, y + dmc, z))
									idx |= 1 << 5;
								trans.set(x, y, z);
								add_closing_cube(vt_old, vt_new, co_verts, co_trias, trans, idx, shared_map);
							} // for y
						} // for x
					}
					vt_new.clear();
					vt_old.clear();
				}
				finally
				{
					// Pool points are now owned by verts, so the pool is dropped even when the
					// sweep ends by an exception.
					_vertex_pool = null;
				}

				// These are counts of index entries, three per triangle; mc_tria_number below
				// counts both meshes the same way and is divided by 3 in reports.
				final int inner_tria_count = trias.size();
				final int inner_point_count = verts.size();

				mc_tria_number = trias.size() + co_trias.size();

				// add the closing vertices to the non-closing ones, and also
				// adjust the trias accordingly.
				verts.addAll(co_verts);
				co_verts.clear();
				trias.ensureCapacity(trias.size() + co_trias.size());
				// After ensureCapacity the returned array can hold all entries; closing indices
				// are written after the first inner_tria_count slots, and the inner indices are
				// later read from the start of this same array.
				final int[] tria_index_array = trias.clear(); // use this array
																// by reference
				for (int i = 0; i < co_trias.size(); ++i)
				{
					final int value = co_trias.get(i); 
					// A negative value is a complemented closing-list position.
					if (value < 0)
						tria_index_array[i+inner_tria_count] = inner_point_count + ~value;
					else
						tria_index_array[i+inner_tria_count] = value;
				}
				co_trias.clear();

				// ************************************************
				// we have the final vertex array with positions and trias set up, so update the edges in the scengraph
				// ************************************************

				if (_restart == true)
					break;
				// A stop returns before anything is installed, so the shapes keep their current
				// geometry.
				if (_stop_soon == true)
					return;

				// Removes a cap from an earlier run when closing is now off.
				if (!close)
					_shp_mc_closing.setGeometry(null);

				// Compares inner index entries with three times the option, i.e. inner triangles
				// with the triangle limit.
				max_tria_num_reached = inner_tria_count > 3 * Settings.get_int_option(
						_parent, SegRenderer3d.OPT_MC_MAX_TRIAS);

				YaDiV.report(ReportType.REPORT_TIME,
						"Creating Triangles:     " + sw.toString());

				// Over the limit nothing is installed and the refinement loop ends, so the shapes
				// keep the geometry they already show.
				if (max_tria_num_reached)
					YaDiV.report(ReportType.REPORT_DEBUG, _parent.get_name() + " reached "
							+ (mc_tria_number / 3) + " trias, aborting rendering at " + dmc + " after "
							+ sw.toString());
				else
				{
					// Collect the points into an array and cache it for subsequent use
					Point3f[] point_array = new Point3f[verts.size()];
					// The array now holds the pooled Point3f objects as well as new ones.
					verts.toArray(point_array);
					verts.clear();

					// Only a larger array replaces the cache; a smaller result was taken entirely
					// from the cached array's objects.
					if (vertex_pool_initial_size < point_array.length)
						_vertex_cache = new SoftReference<Point3f[]>(point_array);
					_vertex_pool = null;
					
					// May return an array longer than point_array; only the first
					// point_array.length entries are used.
					final Vector3f[] vertex_normal_array = reallocate(_vertex_normal_cache,
							point_array.length, Vector3f.class);

					// Smoothing sees inner and closing triangles together, so body and cap move
					// the same way at their shared vertices.
					smooth_mc_geometry(point_array, point_array.length, vertex_normal_array, 
							tria_index_array, mc_tria_number, dim_x, dim_y, dim_z, close);

					YaDiV.report(ReportType.REPORT_TIME,
							"Smoothing         :     " + sw.toString());

					if (_restart == true)
						break;
					if (_stop_soon == true)
						return;

					// The body takes the first inner_tria_count index entries and
					// inner_point_count points, which refer to inner vertices only.
					update_mc_geometry_simple(point_array, vertex_normal_array, tria_index_array, _shp_mc_body, inner_tria_count, inner_point_count);

					if (_restart == true)
						break;
					if (_stop_soon == true)
						return;

					// The cap takes index entries from inner_tria_count to mc_tria_number and
					// points from inner_point_count on, plus the shared inner vertices recorded in
					// shared_map.
					update_mc_geometry(point_array, vertex_normal_array, tria_index_array, _shp_mc_closing, inner_tria_count, mc_tria_number, inner_point_count, point_array.length, shared_map);

					YaDiV.report(ReportType.REPORT_TIME,
							"Updating          :     " + sw.toString());

					YaDiV.report(ReportType.REPORT_DEBUG, _parent.get_name()
							+ " rendered segment with " + (mc_tria_number / 3) + " triangles at " + dmc
							+ " in " + sw.toString());
				}
				// Re-read after each pass so switching refinement off stops after the current
				// pass.
				render_more_precisely = Settings.get_bool_option(_parent, SegRenderer3d.OPT_MC_REFINE);
				dmc /= 2;
			}
			while (render_more_precisely && dmc > 0 && !max_tria_num_reached && !_restart && !_stop_soon); /*
																				 * the
																				 * inner
																				 * computation
																				 * loop
																				 */

			// if stop had been invoked, quit completely
			if (!_restart)
				return;
			// Reached only when a restart was requested; a stop requested at the same time still
			// wins.
			if (_stop_soon)
				return;
		}
		while (true); /* the outer encapsulating computation loop */
	}
	/**
	 * Returns the cached array if it still exists and holds at least size entries, else allocates
	 * one of exactly size and caches it; the result may be longer than size and may hold objects
	 * from an earlier run.
	 */
	private static <T> T[] reallocate(final SoftReference<T[]>[] ref, final int size, final Class<T> klass)
	{
		T[] ret = ref[0] == null ? null : ref[0].get();
		if (ret == null || ret.length < size)
		{
			ret = (T[]) Array.newInstance(klass, size);
			ref[0] = new SoftReference<T[]>(ret);
		}
		return ret;
	}
	
	/**
	 * Float version of the above; hit[0] tells the caller an old array was returned, whose
	 * contents are stale, while a new one starts at zero.
	 */
	private static float[] reallocate(final SoftReference<float[]>[] ref, final int size, final boolean[] hit)
	{
		float[] ret = ref[0] == null ? null : ref[0].get();
		if (ret == null || ret.length < size)
		{
			ret = new float[size];
			ref[0] = new SoftReference<float[]>(ret);
			hit[0] = false;
		}
		else
			hit[0] = true;
		return ret;
	}

	/**
	 * Meshes the slab of cubes from z to z+dmc over x in [xmin, xmax) and y in [ymin, ymax), then,
	 * if close is set, the cap cubes along the slab's four sides. New vertices go into vt_new,
	 * while lookups also search vt_old, the layer below.
	 */
	private void add_layer(final int z, final ArrayList<Point3f> verts,
			final ArrayList<Point3f> co_verts, final IntList trias,
			final IntList co_trias, final HashMap<Point3f, Integer> vt_old,
			final HashMap<Point3f, Integer> vt_new, final Point3f trans,
			final BitCube bc, final int dmc, final int xmin,
			final int ymin, final int xmax, final int ymax,
			final int xdim, final int ydim, final boolean close,
			final Map<Integer, Integer> shared_map)
	{
		// trans is the cube's lower corner, added to each scaled table vertex.
		trans.z = z;
		for (int x = xmin; x < xmax && !_restart && !_stop_soon;)
		{
			// Corner bits: 0 (x,y,z), 1 (x+d,y,z), 2 (x+d,y,z+d), 3 (x,y,z+d), and 4 to 7 the same
			// four corners at y+d.
			int idx = 0;
			if (bc.getXYZ(x, 0, z))
				idx |= 1 << 0;
			if (bc.getXYZ(x + dmc, 0, z))
				idx |= 1 << 1;
			if (bc.getXYZ(x + dmc, 0, z + dmc))
				idx |= 1 << 2;
			if (bc.getXYZ(x, 0, z + dmc))
				idx |= 1 << 3;

			trans.x = x;
			// Bits 0 to 3 of each cube after the first come from the previous cube's upper y face.
			for (int y = ymin; y < ymax; /* no incrementation, it is done in the loop*/)
			{
				if (bc.getXYZ(x, y + dmc, z))
					idx |= 1 << 4;
				if (bc.getXYZ(x + dmc, y + dmc, z))
					idx |= 1 << 5;
				if (bc.getXYZ(x + dmc, y + dmc, z + dmc))
					idx |= 1 << 6;
				if (bc.getXYZ(x, y + dmc, z + dmc))
					idx |= 1 << 7;

				// Generate a mesh only if at least one voxel is in the cube, and not all
				// of them are at the same time! Otherwise only degenerate trias are generated.
				if (idx != 0 && idx != 255)
				{
					trans.y = y;
					add_inner_cube(vt_old, vt_new, verts, trias, trans, idx);
				}
				// Moves the y+d face (bits 4 to 7) into bits 0 to 3 as the next cube's lower face,
				// so each face in a row is read once; e.g. 0b1010_0011 becomes 0b1010.
				idx >>>= 4;
				y += dmc;
			}
			x += dmc;
		}

		if (close)
		{
			// Low-x cap cubes start one step before xmin and use only their x+d corners (bits 1,
			// 2, 5, 6), the x corners counting as empty; the y checks keep reads inside the
			// volume.
			int x = xmin - dmc;
			if (x - dmc <= 0)
			{
				for (int y = ymin; y < ymax; y += dmc)
				{
					int idx = 0;
					if (y >= 0 && bc.getXYZ(x + dmc, y, z))
						idx |= 1 << 1;
					if (y >= 0 && bc.getXYZ(x + dmc, y, z + dmc))
						idx |= 1 << 2;
					if (y + dmc < ydim && bc.getXYZ(x + dmc, y + dmc, z))
						idx |= 1 << 5;
					if (y + dmc < ydim && bc.getXYZ(x + dmc, y + dmc, z + dmc))
						idx |= 1 << 6;
					trans.set(x, y, z);
					add_closing_cube(vt_old, vt_new, co_verts, co_trias, trans, idx, shared_map);
				}
			}

			// High-x cap cubes at xmax use only their x corners (bits 0, 3, 4, 7); run when one
			// step past xmax leaves the volume.
			x = xmax;
			if (x + dmc >= xdim)
			{
				for (int y = ymin; y < ymax; y += dmc)
				{
					int idx = 0;
					if (y >= 0 && bc.getXYZ(x, y, z))
						idx |= 1 << 0;
					if (y >= 0 && bc.getXYZ(x, y, z + dmc))
						idx |= 1 << 3;
					if (y + dmc < ydim && bc.getXYZ(x, y + dmc, z))
						idx |= 1 << 4;
					if (y + dmc < ydim && bc.getXYZ(x, y + dmc, z + dmc))
						idx |= 1 << 7;
					trans.set(x, y, z);
					add_closing_cube(vt_old, vt_new, co_verts, co_trias, trans, idx, shared_map);
				}
			}
			// Low-y cap at y -dmc, so its y+d face lies at y 0; the test holds for any positive
			// dmc, and x runs one step wider on both sides to cover the corners next to the x
			// caps.
			int y = 0 - dmc;
			if (y - dmc < 0)
			{
				for (x = xmin - dmc; x < xmax + dmc; x += dmc)
				{
					int idx = 0;
					if (x >= 0 && bc.getXYZ(x, y + dmc, z))
						idx |= 1 << 4;
					if (x + dmc < xdim && bc.getXYZ(x + dmc, y + dmc, z))
						idx |= 1 << 5;
					if (x + dmc < xdim && bc.getXYZ(x + dmc, y + dmc, z + dmc))
						idx |= 1 << 6;
					if (x >= 0 && bc.getXYZ(x, y + dmc, z + dmc))
						idx |= 1 << 7;
					trans.set(x, y, z);
					add_closing_cube(vt_old, vt_new, co_verts, co_trias, trans, idx, shared_map);
				}
			}
			// High-y cap at ymax with only the y corners (bits 0 to 3), run when one step past
			// ymax leaves the volume.
			y = ymax;
			if (y + dmc >= ydim)
			{
				for (x = xmin - dmc; x < xmax + dmc; x += dmc)
				{
					int idx = 0;
					if (x >= 0 && bc.getXYZ(x, y, z))
						idx |= 1 << 0;
					if (x + dmc < xdim && bc.getXYZ(x + dmc, y, z))
						idx |= 1 << 1;
					if (x + dmc < xdim && bc.getXYZ(x + dmc, y, z + dmc))
						idx |= 1 << 2;
					if (x >= 0 && bc.getXYZ(x, y, z + dmc))
						idx |= 1 << 3;
					trans.set(x, y, z);
					add_closing_cube(vt_old, vt_new, co_verts, co_trias, trans, idx, shared_map);
				}
			}
		}
	}

	/**
	 * Adds the table triangles of cap cube idx at trans to the closing lists. A vertex found in
	 * either map is reused; a new one is stored as ~position in v_vec, a negative number, so
	 * closing and inner indices can share the maps. A reused non-negative index is an inner vertex
	 * and gets the next free slot in shared, e.g. the first three distinct ones get 0, 1 and 2.
	 */
	private void add_closing_cube(final HashMap<Point3f, Integer> vt_old,
			final HashMap<Point3f, Integer> vt_new, final ArrayList<Point3f> v_vec,
			final IntList trias, final Point3f trans, final int idx, final Map<Integer, Integer> shared)
	{
		final int[] mtrias = _mtable[idx];
		final Point3f a = _tmp_point;
		for (int i = 0; i < mtrias.length; ++i)
		{
			// Lookup is by value: Point3f equality and hash compare coordinates, so only exactly
			// equal float positions are joined.
			a.set(_scaled_v_cache[mtrias[i]]);
			a.add(trans);
			Integer pos;
			if (vt_old.containsKey(a))
				pos = vt_old.get(a);
			else
				pos = vt_new.get(a);
			if (pos == null)
			{
				// Complement keeps closing indices below zero: list size 0 gives -1, size 5 gives
				// -6.
				pos = ~v_vec.size();
				final Point3f new_point;
				// A separate object is stored, never _tmp_point, since a key must not change
				// afterwards.
				if(_vertex_pool_remaining == 0) {
					new_point = new Point3f(a);
				} else {
					new_point = _vertex_pool[--_vertex_pool_remaining];
					new_point.set(a);
				}
				vt_new.put(new_point, pos);
				v_vec.add(new_point);
			}
			else if(pos >= 0 && !shared.containsKey(pos))
			{
				// mark shared inner point for re-indexing into the closing mesh
				shared.put(pos, shared.size());
			}
			trias.add(pos);
		}
	}

	/**
	 * Inner counterpart of add_closing_cube: a new vertex gets its plain list position, so indices
	 * match verts from 0 upward, and reused vertices come from the current or the previous layer.
	 */
	private void add_inner_cube(final HashMap<Point3f, Integer> vt_old,
			final HashMap<Point3f, Integer> vt_new, final ArrayList<Point3f> v_vec,
			final IntList trias, final Point3f trans, final int idx)
	{
		final int[] mtrias = _mtable[idx];
		final Point3f a = _tmp_point;
		for (int i = 0; i < mtrias.length; ++i)
		{
			a.set(_scaled_v_cache[mtrias[i]]);
			a.add(trans);
			Integer pos;
			if (vt_old.containsKey(a))
				pos = vt_old.get(a);
			else
				pos = vt_new.get(a);
			if (pos == null)
			{
				pos = v_vec.size();
				final Point3f new_point;
				if(_vertex_pool_remaining == 0) {
					new_point = new Point3f(a);
				} else {
					new_point = _vertex_pool[--_vertex_pool_remaining];
					new_point.set(a);
				}
				new_point.set(a);
				vt_new.put(new_point, pos);
				v_vec.add(new_point);
			}
			trias.add(pos);
		}
	}

	/**
	 * Moves vertices by repeated neighbour averaging, all x passes first, then y, then z, and
	 * finally stores unit vertex normals. Vertices on the volume border are pinned so the open
	 * mesh edge stays on the border.
	 */
	private void smooth_mc_geometry(final Point3f[] point_array, final int point_count, 
			final Vector3f[] vertex_normal_array, final int[] tria_index_array, final int tria_count, 
			final int xmax, final int ymax, final int zmax, final boolean smooth_closing)
	{
		if(point_count == 0)
			return;
		if (vertex_normal_array.length < point_count)
			throw new RuntimeException();
		if (_restart || _stop_soon)
			return;

		// Unboxed below; the same count serves every axis unless OPT_MC_SMOOTH_SP scales it per
		// axis.
		final Integer smooth_cycles = Settings.get_int_option(_parent, SegRenderer3d.OPT_MC_SMOOTH);
		int smooth_xmax, smooth_ymax, smooth_zmax;
		if (Settings.get_bool_option(_parent, SegRenderer3d.OPT_MC_SMOOTH_SP))
		{
			// to render the MC in different spacing uniformly, measure the
			// spacings and set the smooth_cycles accordingly.
			final ImageStack is = MasterControl.get_is();
			final double x_spacing = is.get_x_spacing();
			final double y_spacing = is.get_y_spacing();
			final double z_spacing = is.get_z_spacing();
			final double min_spacing = Math.min(Math.min(x_spacing, y_spacing), z_spacing);

			// Axes with coarser spacing get more passes relative to the finest one: 2 cycles with
			// spacings 1, 1 and 3 give 2, 2 and 6 passes.
			smooth_xmax = (int) Math.round(smooth_cycles * x_spacing / min_spacing);
			smooth_ymax = (int) Math.round(smooth_cycles * y_spacing / min_spacing);
			smooth_zmax = (int) Math.round(smooth_cycles * z_spacing / min_spacing);
		}
		else
		{
			smooth_xmax = smooth_cycles;
			smooth_ymax = smooth_cycles;
			smooth_zmax = smooth_cycles;
		}

		// first smooth, then calculate the normals. Therefore do not use
		// normalize() inside the smoothing loops.
		// We initialize the array here with 0, later on just loop over the needed entries
		final float[] smooth_multiplicator_array;
		final float[] smooth_point_array;
		// With zero or fewer cycles both arrays stay null, and the axis loops below then do not
		// run.
		if(smooth_cycles > 0)
		{
			boolean[] reuse = new boolean[1];
			// reuse[0] false means a new zeroed array, which needs no fill.
			smooth_multiplicator_array = reallocate(_smooth_multiplicator_cache, point_count, reuse);
			// Note: could be left as is for reuse[0] == false
			if(reuse[0])
				Arrays.fill(smooth_multiplicator_array, 0, point_count, 0);
			smooth_point_array = reallocate(_smooth_point_cache, point_count, reuse);
			// during counting, write the count into the smoothing_multiplicator_array
			for (int i = 0; i < tria_count - 2; i += 3)
			{
				final int t0 = tria_index_array[i]; // get the trianglepoint
													// index from the vector
													// list
				final int t1 = tria_index_array[i + 1];
				final int t2 = tria_index_array[i + 2];

				// A vertex's count is the number of triangle corners it occupies, e.g. 6 in six
				// triangles, giving the reciprocal 1/6.
				smooth_multiplicator_array[t0]++;
				smooth_multiplicator_array[t1]++;
				smooth_multiplicator_array[t2]++;
			}
			// compute the reciprocals of each count
			for (int i = 0; i < point_count; ++i)
				smooth_multiplicator_array[i] = 1f / smooth_multiplicator_array[i];
		}
		else
		{
			smooth_multiplicator_array = null;
			smooth_point_array = null;
		}

		// smooth along x first, then y, then z
		for (int smooth_steps = 0; smooth_steps < smooth_xmax; ++smooth_steps)
		{
			// Sums are built from positions before this pass, so the update below uses only old
			// values.
			Arrays.fill(smooth_point_array, 0, point_count, 0);
			if (_restart || _stop_soon)
				return;
			// currently, dont weight the average, so the trias are not processed
			// several times
			for (int i = 0; i < tria_count - 2; i += 3)
			{
				final int t0 = tria_index_array[i]; // get the trianglepoint
										// index from the vector list
				final int t1 = tria_index_array[i + 1];
				final int t2 = tria_index_array[i + 2];

				// Each triangle adds the sum of all three x values, its own included, to each of
				// its corners.
				final float middle = point_array[t0].x + point_array[t1].x + point_array[t2].x;

				smooth_point_array[t0] += middle;
				smooth_point_array[t1] += middle;
				smooth_point_array[t2] += middle;
			}
			// copy the smoothed points to the original point array, but omit
			// points on the bounding box !
			if (_restart || _stop_soon)
				return;
			// New x is half of (average sum minus own x), the mean over the vertex's triangles of
			// its two partners' midpoint: at x 2 in one triangle with partners at 4 and 6 the sum
			// is 12, and -0.5 * (2 - 12) = 5 = (4 + 6) / 2.
			for (int i = 0; i < point_count; ++i)
			{
				// Vertices at x 0 or from xmax-1 on stay put; without smooth_closing, vertices on
				// any other outer face stay too.
				if (point_array[i].x > 0 && point_array[i].x < xmax - 1 &&
					(smooth_closing || 
					(point_array[i].y > 0 && point_array[i].y < ymax - 1 &&
					 point_array[i].z > 0 && point_array[i].z < zmax - 1)))
				{
					smooth_point_array[i] *= smooth_multiplicator_array[i];
					point_array[i].x = -0.5f * (point_array[i].x - smooth_point_array[i]);
				}
			}
			if (_restart || _stop_soon)
				return;
		}

		// Same scheme along y, working on the positions the x passes left.
		for (int smooth_steps = 0; smooth_steps < smooth_ymax; ++smooth_steps)
		{
			Arrays.fill(smooth_point_array, 0, point_count, 0);
			if (_restart || _stop_soon)
				return;
			// currently, dont weight the average, so the trias are not processed
			// several times
			for (int i = 0; i < tria_count - 2; i += 3)
			{
				final int t0 = tria_index_array[i]; // get the trianglepoint
													// index from the vector
													// list
				final int t1 = tria_index_array[i + 1];
				final int t2 = tria_index_array[i + 2];

				final float middle = point_array[t0].y + point_array[t1].y + point_array[t2].y;

				smooth_point_array[t0] += middle;
				smooth_point_array[t1] += middle;
				smooth_point_array[t2] += middle;
			}
			// copy the smoothed points to the original point array, but omit
			// points on the bounding box ! Same for the closing faces unless
			// smoothing of the closing is requested.
			if (_restart || _stop_soon)
				return;
			for (int i = 0; i < point_count; ++i)
			{
				if (point_array[i].y > 0 && point_array[i].y < ymax - 1 &&
						(smooth_closing || 
						(point_array[i].x > 0 && point_array[i].x < xmax - 1 &&
						 point_array[i].z > 0 && point_array[i].z < zmax - 1)))
				{
					smooth_point_array[i] *= smooth_multiplicator_array[i];
					point_array[i].y = -0.5f * (point_array[i].y - smooth_point_array[i]);
				}
			}
			if (_restart || _stop_soon)
				return;
		}

		// Same scheme along z, after the x and y passes.
		for (int smooth_steps = 0; smooth_steps < smooth_zmax; ++smooth_steps)
		{
			Arrays.fill(smooth_point_array, 0, point_count, 0);
			if (_restart || _stop_soon)
				return;
			// currently, dont weight the average, so the trias are not processed
			// several times
			for (int i = 0; i < tria_count - 2; i += 3)
			{
				final int t0 = tria_index_array[i]; // get the trianglepoint
													// index from the vector
													// list
				final int t1 = tria_index_array[i + 1];
				final int t2 = tria_index_array[i + 2];

				final float middle = point_array[t0].z + point_array[t1].z + point_array[t2].z;

				smooth_point_array[t0] += middle;
				smooth_point_array[t1] += middle;
				smooth_point_array[t2] += middle;
			}
			// copy the smoothed points to the original point array, but omit
			// points on the bounding box ! Same for the closing faces unless
			// smoothing of the closing is requested.
			if (_restart || _stop_soon)
				return;
			for (int i = 0; i < point_count; ++i)
			{
				if (point_array[i].z > 0 && point_array[i].z < zmax - 1 &&
						(smooth_closing || 
						(point_array[i].x > 0 && point_array[i].x < xmax - 1 && 
						 point_array[i].y > 0 && point_array[i].y < ymax - 1)))
				{
					smooth_point_array[i] *= smooth_multiplicator_array[i];
					point_array[i].z = -0.5f * (point_array[i].z - smooth_point_array[i]);
				}
			}
			if (_restart || _stop_soon)
				return;
		}

		// calculate the trianglenormals and sum them for final vertex normals.
		// Also set the vertexnormals to 0 now, so there is no need to reset
		// them at the beginning
		if (vertex_normal_array[point_count - 1] == null)
			for (int i = 0; i < point_count; ++i)
				vertex_normal_array[i] = new Vector3f();
		else
			for (int i = 0; i < point_count; ++i)
				vertex_normal_array[i].set(0,0,0);

		if (_restart || _stop_soon)
			return;

		// Each triangle normal is made unit length before summing, so every triangle weighs the
		// same at its corners regardless of its area; the order (p1-p0) x (p2-p0) follows the
		// table's winding.
		final Vector3f tria_normal = new Vector3f();
		final Vector3f ba = new Vector3f();
		final Vector3f ca = new Vector3f();
		for (int i = 0; i < tria_count - 2; i += 3)
		{
			final int t0 = tria_index_array[i]; // get the trianglepoint index from the vector list
			final int t1 = tria_index_array[i + 1];
			final int t2 = tria_index_array[i + 2];

			ba.sub(point_array[t1], point_array[t0]);
			ca.sub(point_array[t2], point_array[t0]);
			tria_normal.cross(ba, ca);
			tria_normal.normalize();
			vertex_normal_array[t0].add(tria_normal);
			vertex_normal_array[t1].add(tria_normal);
			vertex_normal_array[t2].add(tria_normal);
		}
		if (_restart || _stop_soon)
			return;

		// calculate now their average
		for (int i = 0; i < point_count; ++i)
		{
			// Normalising the sum gives the direction of the mean of the adjacent unit normals.
			vertex_normal_array[i].normalize();
		}
	}

	/**
	 * Builds the cap from index entries tria_offset to tria_high and vertices vert_offset to
	 * vert_high, appending copies of the shared inner vertices after them so the cap geometry
	 * stands alone.
	 */
	private void update_mc_geometry(final Point3f[] point_array,
			final Vector3f[] vertex_normal_array, final int[] tria_index_array,
			final Shape3D shp, final int tria_offset, final int tria_high,
			final int vert_offset, final int vert_high, final Map<Integer, Integer> shared)
	{
		if(tria_offset == tria_high)
		{
			shp.setGeometry(null);
			return;
		}
		
		// Vertex count is cap points plus shared ones: 100 inner points, 20 cap points (vert_high
		// 120) and 3 shared give 23.
		IndexedTriangleArray gtrias = new IndexedTriangleArray(shared.size()+vert_high-vert_offset, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, tria_high-tria_offset);
		gtrias.setCoordinates(0, point_array, vert_offset, vert_high-vert_offset);
		gtrias.setNormals(0, vertex_normal_array, vert_offset, vert_high-vert_offset);
		for(Entry<Integer,Integer> e : shared.entrySet())
		{
			gtrias.setCoordinate(vert_high - vert_offset + e.getValue(), point_array[e.getKey()]);
			gtrias.setNormal(vert_high - vert_offset + e.getValue(), vertex_normal_array[e.getKey()]);
		}

		// An index below vert_offset is an inner vertex and goes to its shared slot: in the
		// example, inner 7 with slot 0 becomes 20, while cap vertex 105 becomes 5. Every such
		// inner index was entered into shared by add_closing_cube.
		for(int i = tria_offset; i < tria_high; ++i)
		{
			int target = tria_index_array[i]; 
			if(target < vert_offset)
				target = shared.get(target)+vert_high-vert_offset;
			else
				target -= vert_offset;
			gtrias.setCoordinateIndex(i-tria_offset, target);
			gtrias.setNormalIndex(i-tria_offset, target);
		}

		// Checked before installing so an abandoned run never replaces the geometry shown.
		if (_restart || _stop_soon)
			return;

		_tg_mc.setTransform(new Transform3D()); // reset the transform to identity
		shp.setGeometry(gtrias);
	}

	/**
	 * Builds the body from the first tria_high index entries and vert_high points, all inner, so
	 * indices are copied unchanged; coordinates and normals use the same index.
	 */
	private void update_mc_geometry_simple(final Point3f[] point_array,
			final Vector3f[] vertex_normal_array, final int[] tria_index_array,
			final Shape3D shp, final int tria_high, final int vert_high)
	{
		if(tria_high == 0)
		{
			shp.setGeometry(null);
			return;
		}
		
		IndexedTriangleArray gtrias = new IndexedTriangleArray(vert_high, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, tria_high);
		gtrias.setCoordinates(0, point_array, 0, vert_high);
		gtrias.setNormals(0, vertex_normal_array, 0, vert_high);

		for(int i = 0; i < tria_high; ++i)
		{
			int target = tria_index_array[i]; 
			gtrias.setCoordinateIndex(i, target);
			gtrias.setNormalIndex(i, target);
		}

		if (_restart || _stop_soon)
			return;

		_tg_mc.setTransform(new Transform3D());
		// With OPT_STRIPIFY, GeometryInfo and Stripifier turn the indexed triangles into triangle
		// strips before installing.
		if (Settings.get_bool_option(_parent, SegRenderer3d.OPT_STRIPIFY))
		{
			final GeometryInfo gi = new GeometryInfo(gtrias);
			final Stripifier st = new Stripifier();
			st.stripify(gi);

			final TriangleStripArray itsa = (TriangleStripArray) gi.getGeometryArray();
			YaDiV.report(ReportType.REPORT_DEBUG, "Strips: " + itsa.getNumStrips());
			shp.setGeometry(gi.getGeometryArray());
		}
		else
		{
			shp.setGeometry(gtrias);
		}
	}

}
