/*
 * Holds a 3D voxel grid together with named segmentation masks, named geometric markers, seed
 * voxels and DICOM scaling and orientation data, and announces each change to observers as a
 * Message. A VolumeDataLoader fills the stack on an RSThread, while create_empty builds a blank
 * grid with placeholder DICOM records. set_grid is where a new grid is installed: it gives the
 * temporary segment an empty mask of the new size, resets the bounding box and sends M_VC_SET with
 * the old and new dimensions. resize runs on its own thread, box-averages voxels into a new grid,
 * resamples every segment mask the same way and rescales the spacing. The stack also observes its
 * segments so that a renamed segment stays in the name map under its new name.
 */
package main;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import javax.vecmath.Vector3d;

import loader.VolumeDataLoader;

import main.tools.ToolSegGen;

import misc.AxisAlignedBoundingBox;
import misc.Voxel;
import misc.dicom.DiDataElement;
import misc.dicom.DiFile;
import misc.geomarker.GeoMarker;
import misc.grid.BitCube;
import misc.grid.MutableRegularGrid3i;
import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;
import misc.grid.VoxelCube32Pack16;
import misc.grid.VoxelCube32Pack8;
import misc.messages.YObservable;
import misc.messages.YObserver;

import threads.RSThread;

/**
 * Observable so views and tools can follow every change; observer so that it receives
 * M_SEG_NAME_CHANGED from the segments it creates.
 */
public final class ImageStack  extends YObservable implements YObserver 
{
	// Flags
	public static final int	STATE_PRE_LOAD		= 0;
	/**
	 * _state holds one of these values: clear sets PRE_LOAD, create_empty goes LOADING then
	 * LOADED, and resize goes RESIZING then LOADED.
	 */
	public static final int	STATE_LOADING		= 1;
	public static final int	STATE_LOADED		= 2;
	public static final int	STATE_RESIZING		= 3;
	public static final int	STATE_FILTERING		= 4;
	public static final int	STATE_SEGMENTING	= 5;

	/**
	 * Payload of the M_VC_SET message built in set_grid, carrying the grid dimensions before and
	 * after the swap.
	 */
	public static class MessageDimChangedInfo
	{
		public int _dim_x_old;
		public int _dim_y_old;
		public int _dim_z_old;

		public int _dim_x_new;
		public int _dim_y_new;
		public int _dim_z_new;

		public MessageDimChangedInfo(int dim_x_old, int dim_y_old, int dim_z_old,
				                     int dim_x_new, int dim_y_new, int dim_z_new)
		{
			_dim_x_old = dim_x_old;
			_dim_y_old = dim_y_old;
			_dim_z_old = dim_z_old;

			_dim_x_new = dim_x_new;
			_dim_y_new = dim_y_new;
			_dim_z_new = dim_z_new;
		}

		/**
		 * Formats as "(old x,y,z) -> (new x,y,z)", e.g. "(512,512,100) -> (256,256,50)".
		 */
		public String toString()
		{
			return new StringBuilder("(").append(_dim_x_old)
		                                  .append(",")
		                                  .append(_dim_y_old)
		                                  .append(",")
		                                  .append(_dim_z_old)
		                                  .append(") -> (")
		                                  .append(_dim_x_new)
		                                  .append(",")
		                                  .append(_dim_y_new)
		                                  .append(",")
		                                  .append(_dim_z_new)
		                                  .append(")")
		                                  .toString();
		}
	}

	/**
	 * Scaling, windowing and orientation data for the volume; get_dicom_info returns this very
	 * instance, so writes through that reference show up in every getter below.
	 */
	public static class DICOMInfo
	{
		/**
		 * Used by get_scaled_value as raw * slope + intercept; both are int, so
		 * calc_undo_dicom_rescale divides as integers.
		 */
		public int _intercept;
		public int _slope;

		public int _w_width;
		public int _w_center;

		/**
		 * The voxel value range: init sets 10, clear 255 and create_empty 1 << bits; for a signed
		 * representation half of it is the offset between a stored voxel and its raw value.
		 */
		public int _max_voxel_value;

		/**
		 * Spacing per axis in x, y, z order; resize divides each entry by its scale factor.
		 */
		public final double[] _pixel_spacing = new double[3];	
		public String _sop_media_class;

		public boolean _pixel_representation_signed;		

		/**
		 * Starts as the identity map and clear restores that; _iop_inc and _iop_start are only
		 * exposed through getters in this class.
		 */
		public final int[] _iop_map = {0, 1, 2};
		public final int[] _iop_inc = new int[3];
		public final int[] _iop_start = new int[3];

		/**
		 * Default to the unit axes until something changes them through the shared DICOMInfo.
		 */
		public final Vector3d _iop0 = new Vector3d(1.0, 0.0, 0.0);
		public final Vector3d _iop1 = new Vector3d(0.0, 1.0, 0.0);
		public final Vector3d _iop2 = new Vector3d(0.0, 0.0, 1.0);

		public boolean _is_regular = true;
	}

	// Message Types
	public static final int	M_CLEAR					= Message.register_message("ImageStack Clear");
	/**
	 * Message type ids, registered once when the class loads; every notification carries one of
	 * them in Message._type.
	 */
	public static final int M_LOADING_START			= Message.register_message("ImageStack Loading Started");
	public static final int	M_LOADING_FIRST_IMAGE 	= Message.register_message("ImageStack FirstImageLoaded");
	public static final int	M_LOADING_NEW_IMAGE		= Message.register_message("ImageStack NewImageLoaded");
	public static final int	M_LOADING_END			= Message.register_message("ImageStack Loading Ended");

	public static final int	M_NEW_SEGMENT			= Message.register_message("ImageStack NewSegemt");
	public static final int	M_DEL_SEGMENT			= Message.register_message("ImageStack DeleteSegemt");

	public static final int	M_NEW_MARKER			= Message.register_message("ImageStack NewMarker");
	public static final int	M_DEL_MARKER			= Message.register_message("ImageStack DeleteMarker");

	public static final int	M_RESIZE_START			= Message.register_message("ImageStack ResizeStart");
	public static final int	M_RESIZE_STEP			= Message.register_message("ImageStack ResizeStep");
	public static final int	M_RESIZE_END			= Message.register_message("ImageStack ResizeEnd");

	public static final int	M_FILTER3D_START		= Message.register_message("ImageStack FilterStart");
	public static final int	M_FILTER3D_STEP			= Message.register_message("ImageStack FilterStep");
	public static final int	M_FILTER3D_END			= Message.register_message("ImageStack FilterEnd");

	public static final int	M_VC_SET				= Message.register_message("ImageStack VC has been set");
	public static final int	M_VC_SPACING_CHANGED	= Message.register_message("ImageStack Spacing Changed");
	public static final int	M_VC_CHANGED			= Message.register_message("ImageStack VC Changed");

	public static final int	M_SEG_START				= Message.register_message("ImageStack SegStart");
	public static final int	M_SEG_END				= Message.register_message("ImageStack SegEnd");

	public static final int M_SELECTXYZ				= Message.register_message("ImageStack SelectXYZ");

	///////////////////////////////////////////////////////////////////////

	private MutableRegularGrid3i _vc;
	/**
	 * Built last in the constructor because it is handed this stack.
	 */
	private final VoxelCubeHistogram _vch;

	private int _state;

	/**
	 * Null until create_empty or set_di_files runs; get_dicom_file, get_dicom_file_number and the
	 * UID getters dereference it and need one of those first.
	 */
	private DiFile[] _dicom_files;

	/**
	 * Temporary segment under ToolSegGen.TMP_SEG_NAME; clear never deletes it, and set_grid gives
	 * it a fresh empty mask each time the grid changes.
	 */
	private final Segment _tmp_seg;

	// the list of segmentations
	private final HashMap<String, Segment> _seg_map = new HashMap<String,Segment>();
	/**
	 * Segments are kept both by name for lookup and in creation order; create_segment and
	 * delete_segment update both collections together.
	 */
	private final LinkedList<Segment> _seg_list = new LinkedList<Segment>();

	// the list of markers
	private final HashMap<String, GeoMarker> _marker_map = new HashMap<String,GeoMarker>();
	/**
	 * Markers are likewise kept by label and in insertion order.
	 */
	private final LinkedList<GeoMarker> _marker_list = new LinkedList<GeoMarker>();

	private String _dirname;

	private LinkedList<Voxel> _seeds;

	/**
	 * Kept at the full grid extent 0 .. dim-1 by set_grid and by resize.
	 */
	private final AxisAlignedBoundingBox _bounding_box;

	private final DICOMInfo _di_info;

	///////////////////////////////////////////////////////////////////////

	public ImageStack()
	{
		super();

		_dicom_files = null;
		_seeds = new LinkedList<Voxel>();

		// _vc must exist before create_segment below, which sizes the new mask from it, here 0 by
		// 0 by 0.
		_vc = new VoxelCube(0, 0, 0, 0);

		_dirname = new String();

		// Created before init so that init can put it back into the freshly cleared segment map.
		_tmp_seg = create_segment(ToolSegGen.TMP_SEG_NAME, 0x00ff0000);

		_bounding_box = new AxisAlignedBoundingBox();
		_di_info = new DICOMInfo(); 

		init();

		_vch = new VoxelCubeHistogram(this);
	}

	///////////////////////////////////////////////////////////////////////

	public AxisAlignedBoundingBox get_bb()
	{
		return _bounding_box;
	}

	private final void init()
	{
		_seg_map.clear();
		_seg_map.put(ToolSegGen.TMP_SEG_NAME, _tmp_seg);

		_dicom_files = null;
		_vc = new VoxelCube(0, 0, 0, 0);
		_seeds = new LinkedList<Voxel>();

		_dirname = new String();

		_di_info._pixel_spacing[0] = _di_info._pixel_spacing[1] = _di_info._pixel_spacing[2] = 1.0;

		_di_info._max_voxel_value = 10;
	}

	/**
	 * Resets the scaling to identity (slope 1, intercept 0) with a 256-wide window centred at 128,
	 * deletes every segment except the temporary one, drops the DICOM files and sends M_CLEAR; the
	 * grid, markers and seeds are left as they are.
	 */
	public final void clear()
	{
		_di_info._intercept = 0;
		_di_info._slope = 1;		

		_di_info._pixel_spacing[0] = _di_info._pixel_spacing[1] = _di_info._pixel_spacing[2] = 1.0;

		_di_info._iop_map[0] = 0;
		_di_info._iop_map[1] = 1;
		_di_info._iop_map[2] = 2;

		_di_info._w_width = 256;
		_di_info._w_center = 128;

		_di_info._pixel_spacing[0] = _di_info._pixel_spacing[1] = _di_info._pixel_spacing[2] = 1.0;

		_di_info._max_voxel_value = 255;

		// Iterates over a copy because delete_segment removes entries from _seg_map, which would
		// otherwise fail the map iteration with a ConcurrentModificationException.
		Collection<Segment> segs = new LinkedList<Segment>(_seg_map.values());
		for(Segment s : segs)
		{
			if(s != _tmp_seg)
				delete_segment(s);
		}

		_dicom_files = null;

		_state = STATE_PRE_LOAD;

		setChanged();
		notifyObservers(new Message(M_CLEAR, null));
	}

	/**
	 * Minimal DiFile with two UI (unique identifier) elements under tags (0020,000D) and
	 * (0020,000E), the study and series instance UIDs in the DICOM standard; the VR packs the two
	 * letters into one int as ('U' << 8) | 'I'.
	 */
	private DiFile create_fake_dicom()
	{
		DiFile df = new DiFile(DiFile.ENDIAN_LITTLE, DiFile.VR_EXPLICIT);

		HashMap<Integer, DiDataElement> data_elements = df.get_data_elements();

		DiDataElement de = new DiDataElement(0x0020, 0x000d, ('U' << 8) | 'I', new String("100").getBytes());
		data_elements.put(de.get_tag(), de);

		de = new DiDataElement(0x0020, 0x000e, ('U' << 8) | 'I', new String("101").getBytes());
		data_elements.put(de.get_tag(), de);

		return df;
	}

	/**
	 * Sends messages in this order: M_CLEAR from clear, M_LOADING_START, M_VC_SET from set_grid,
	 * M_VC_SPACING_CHANGED, M_LOADING_FIRST_IMAGE, one M_LOADING_NEW_IMAGE per slice, then
	 * M_LOADING_END after the state becomes LOADED.
	 */
	public void create_empty(int dim_x,
			                 int dim_y,
			                 int dim_z,
			                 double sp_x,
			                 double sp_y,
			                 double sp_z,
			                 int bits)
	{
		clear();

		// E.g. bits 12 gives a range of 4096.
		_di_info._max_voxel_value = 1 << bits;

		set_state(STATE_LOADING);

		send_message(M_LOADING_START, null);

		set_grid(new VoxelCube(dim_x, dim_y, dim_z));

		_di_info._pixel_spacing[0] = sp_x;
		_di_info._pixel_spacing[1] = sp_y;
		_di_info._pixel_spacing[2] = sp_z;

		send_message(M_VC_SPACING_CHANGED, null);

		// One placeholder file per slice; dim_z must be at least 1, since slot 0 is written before
		// the loop.
		_dicom_files = new DiFile[dim_z];

		DiFile df = create_fake_dicom();

		_dicom_files[0] = df;

		send_message(M_LOADING_FIRST_IMAGE, null);

		// The loop starts at 0 and replaces slot 0 as well, so M_LOADING_FIRST_IMAGE is followed
		// by dim_z new-image messages.
		for(int i=0; i<_dicom_files.length; i++)
		{
			df = create_fake_dicom();

			_dicom_files[i] = df;

			send_message(M_LOADING_NEW_IMAGE, null);
		}

		set_state(STATE_LOADED);

		send_message(M_LOADING_END, null);
	}

	/**
	 * Returns null and changes nothing when the name is taken; otherwise the mask is sized to the
	 * current grid, and the stack starts observing the segment only after M_NEW_SEGMENT has gone
	 * out.
	 */
	public Segment create_segment(String name, int color)
	{
		Segment seg = null;

		if(!_seg_map.containsKey(name))
		{
			seg = new Segment(name, _vc.get_dim_x(), _vc.get_dim_y(), _vc.get_dim_z());
			seg.set_color(color);

			_seg_map.put(name, seg);
			_seg_list.add(seg);

			setChanged();
			notifyObservers(new Message(M_NEW_SEGMENT, seg));

			seg.addObserver(this, "ImageStack::create_segment");
		}

		return seg;
	}

	public void delete_segment(Segment seg)
	{
		// Map removal goes by the segment's current name, which update keeps in step with renames.
		seg.deleteObserver(this);

		_seg_map.remove(seg.get_name());
		_seg_list.remove(seg);

		setChanged();
		notifyObservers(new Message(M_DEL_SEGMENT, seg));
	}

	public LinkedList<Segment> get_segment_list()
	{
		return _seg_list;
	}

	/**
	 * Labels are unique: a label already in the map returns false and sends nothing.
	 */
	public boolean add_marker(GeoMarker gm)
	{
		boolean success;

		if(_marker_map.containsKey(gm.get_label()))
			success = false;
		else
		{
			_marker_map.put(gm.get_label(), gm);
			_marker_list.add(gm);

			setChanged();
			notifyObservers(new Message(M_NEW_MARKER, gm));

			success = true;
		}

		return success;
	}

	public void del_marker(GeoMarker gm)
	{
		// Observers are told before removal, so during M_DEL_MARKER they still find the marker in
		// the map and list.
		setChanged();
		notifyObservers(new Message(M_DEL_MARKER, gm));

		_marker_map.remove(gm.get_label());
		_marker_list.remove(gm);

	}

	/**
	 * Gives gm a new label and keeps the label map in step. A label that another marker has
	 * returns false and changes nothing.
	 */
	public boolean rename_marker(GeoMarker gm, String label)
	{
		// Renaming gm to its own current label finds gm itself and returns true without touching
		// the map.
		GeoMarker other = _marker_map.get(label);
		if(other != null)
			return other == gm;
		// Must use the old label, so it runs before set_label; the marker keeps its place in
		// _marker_list.
		_marker_map.remove(gm.get_label());
		_marker_map.put(label, gm);
		gm.set_label(label);
		return true;
	}

	public GeoMarker get_marker(String label)
	{
		return _marker_map.get(label);
	}

	public Set<String> get_marker_names()
	{
		// The map's live key set, so later additions and removals show through it.
		return _marker_map.keySet();
	}

	public LinkedList<GeoMarker> get_marker_list()
	{
		return _marker_list;
	}

	/**
	 * Starts an RSThread and returns at once; all work below runs on that thread. A factor of 0.5
	 * halves an axis and 2.0 doubles it.
	 */
	public void resize(final double dxfac, final double dyfac, final double dzfac)
	{
		RSThread t = new RSThread(null, true, false)
		{
			public void my_run()
			{
				_state = STATE_RESIZING;

				// Rounded to the nearest int, e.g. dim 101 at factor 0.5 gives round(50.5) = 51.
				int new_x_size = (int)Math.round(dxfac * _vc.get_dim_x());
				int new_y_size = (int)Math.round(dyfac * _vc.get_dim_y());
				int new_z_size = (int)Math.round(dzfac * _vc.get_dim_z());

				setChanged();
				notifyObservers(new Message(M_RESIZE_START, null));

				// Number of source voxels per target voxel along each axis, e.g. 100 / 50 = 2.0.
				double mc_x_size = _vc.get_dim_x() / (double)new_x_size;
				double mc_y_size = _vc.get_dim_y() / (double)new_y_size;
				double mc_z_size = _vc.get_dim_z() / (double)new_z_size;

				init_progress_measure("resizing ...", 0, new_x_size-1, 0);

				VoxelCube scale = new VoxelCube(new_x_size, new_y_size, new_z_size);

				for(int x=0; x<new_x_size; x++)
				{
					for(int y=0; y<new_y_size; y++)
					{
						for(int z=0; z<new_z_size; z++)
						{
							int new_value = 0;

							// Each target voxel averages the source box from floor(x*mc) up to
							// ceil((x+1)*mc) exclusive: with mc 2.0, x = 3 covers 6..7; with mc
							// 0.5 (enlarging) x = 3 covers just 1; with fractional mc neighbouring
							// boxes may share a source voxel.
							int start_x = (int)Math.floor(x*mc_x_size);
							int start_y = (int)Math.floor(y*mc_y_size);
							int start_z = (int)Math.floor(z*mc_z_size);

							int end_x = (int)Math.ceil((x+1)*mc_x_size);
							int end_y = (int)Math.ceil((y+1)*mc_y_size);
							int end_z = (int)Math.ceil((z+1)*mc_z_size);

							int cube_size = (end_x - start_x) * (end_y - start_y) * (end_z - start_z);

							// sum up
							for(int mcx=start_x; mcx<end_x; mcx++)
							{
								for(int mcy=start_y; mcy<end_y; mcy++)
								{
									for(int mcz=start_z; mcz<end_z; mcz++)
									{
										new_value += _vc.get(mcx, mcy, mcz);
									}
								}
							}

							// Integer division truncates the mean, e.g. the values 1 and 2 give 3
							// / 2 = 1.
							new_value /= cube_size;

							scale.set(x, y, z, new_value);
						}

					}

					set_progress_val(x + 1);
				}

				// Taken before set_grid, which replaces the temporary segment's mask with an empty
				// one of the new size; every other segment still holds its old mask here.
				BitCube old_tmp_bc = _tmp_seg.get_bc();

				set_grid(scale);

				for(Segment seg : _seg_list)
				{
					set_progress_val(0);

					BitCube bc_scale = new BitCube(new_x_size, new_y_size, new_z_size);

					// The old mask is read with the box bounds computed from the old dimensions,
					// so both sizes stay consistent.
					BitCube bc_old = seg != _tmp_seg ? seg.get_bc() : old_tmp_bc;

					for(int x=0; x<new_x_size; x++)
					{
						for(int y=0; y<new_y_size; y++)
						{
							for(int z=0; z<new_z_size; z++)
							{
								int new_value = 0;

								int start_x = (int)Math.floor(x*mc_x_size);
								int start_y = (int)Math.floor(y*mc_y_size);
								int start_z = (int)Math.floor(z*mc_z_size);

								int end_x = (int)Math.ceil((x+1)*mc_x_size);
								int end_y = (int)Math.ceil((y+1)*mc_y_size);
								int end_z = (int)Math.ceil((z+1)*mc_z_size);

								int cube_size = (end_x - start_x) * (end_y - start_y) * (end_z - start_z);

								// sum up
								for(int mcx=start_x; mcx<end_x; mcx++)
								{
									for(int mcy=start_y; mcy<end_y; mcy++)
									{
										for(int mcz=start_z; mcz<end_z; mcz++)
										{
											if(bc_old.getXYZ(mcx, mcy, mcz))
												new_value++;
										}
									}
								}

								// A target voxel is set when at least half its box is set, using
								// integer half, and at least one bit. A box of 8 needs 4 set bits,
								// a box of 1 (when enlarging) its one bit.
								bc_scale.setXYZ(x, y, z, new_value > 0 && new_value >= cube_size/2);
							}
						}

						set_progress_val(x);
					}

					seg.set_bc(bc_scale);
				}

				// Dividing by the factor keeps the physical extent, e.g. spacing 1.0 at factor 0.5
				// becomes 2.0.
				_di_info._pixel_spacing[0] /= dxfac;
				_di_info._pixel_spacing[1] /= dyfac;
				_di_info._pixel_spacing[2] /= dzfac;

				// The grid was already swapped by set_grid, so this repeats the full-extent box
				// for the new dimensions.
				_bounding_box.set_box(0, 0, 0, _vc.get_dim_x() - 1, _vc.get_dim_y() - 1, _vc.get_dim_z() - 1);

				_state = STATE_LOADED;

				setChanged();
				notifyObservers(new Message(M_RESIZE_END, null));
			}
		};

		t.start();
	}

	/**
	 * Inside the anonymous class this is the RSThread, so the loader receives the thread rather
	 * than the stack.
	 */
	public void load(final VolumeDataLoader vdl)
	{
		RSThread t = new RSThread(null, true, false)
		{
			public void my_run()
			{
				vdl.load(this);
			}
		};

		t.start();
	}

	public String get_dir_name()
	{
		return _dirname;
	}

	public void set_dir_name(String dir_name)
	{
		_dirname = new String(dir_name);
	}

	/**
	 * Indices at or past the end give null; a negative index is not checked.
	 */
	public DiFile get_dicom_file(int i)
	{
		if(i < _dicom_files.length)
			return _dicom_files[i];

		return null;
	}

	public int get_dicom_file_number()
	{
		return _dicom_files.length;
	}

	public Segment get_segment(String name)
	{
		return _seg_map.get(name);
	}

	public int get_segment_number()
	{
		// Counts the temporary segment as well, since init and clear keep it in the map.
		return _seg_map.size();
	}

	public int get_dim_x()
	{
		return _vc.get_dim_x();
	}

	public int get_dim_y()
	{
		return _vc.get_dim_y();
	}

	public int get_dim_z()
	{
		return _vc.get_dim_z();
	}

	public int get_slope()
	{
		return _di_info._slope;
	}

	public int get_intercept()
	{
		return _di_info._intercept;
	}

	public int get_grey_window_width()
	{
		return _di_info._w_width;
	}

	public int get_grey_window_center()
	{
		return _di_info._w_center;
	}

	public int get_voxel_value_range()
	{
		return _di_info._max_voxel_value;
	}

	public int get_state()
	{
		return _state;
	}

	public int[] get_iop_inc()
	{
		return _di_info._iop_inc;
	}

	public int[] get_iop_start()
	{
		return _di_info._iop_start;
	}

	public int[] get_iop_map()
	{
		return _di_info._iop_map;
	}

	public double get_x_spacing()
	{
		return _di_info._pixel_spacing[0];
	}

	public double get_y_spacing()
	{
		return _di_info._pixel_spacing[1];
	}

	public double get_z_spacing()
	{
		return _di_info._pixel_spacing[2];
	}

	public double get_max_spacing()
	{
		// E.g. spacing (0.7, 0.7, 2.5) gives 2.5 here and 0.7 from get_min_spacing.
		return Math.max(_di_info._pixel_spacing[0],
				        Math.max(_di_info._pixel_spacing[1], _di_info._pixel_spacing[2]));
	}

	public double get_min_spacing()
	{
		return Math.min(_di_info._pixel_spacing[0],
				        Math.min(_di_info._pixel_spacing[1], _di_info._pixel_spacing[2]));
	}

	public String get_sop_media_class()
	{
		return _di_info._sop_media_class;
	}

	/**
	 * Toggles a seed: the first seed equal to v is removed, otherwise v is appended; M_SELECTXYZ
	 * with v is sent in both cases.
	 */
	public void add_or_remove_seed(Voxel v)
	{
		boolean gotcha = false;

		ListIterator<Voxel> vi = _seeds.listIterator();

		while(vi.hasNext())
		{
			Voxel seed = vi.next();

			if(seed.equals(v))
			{
				vi.remove();

				gotcha = true;

				break;
			}
		}

		if(!gotcha)
		{
			_seeds.add(v);
		}

		setChanged();
		notifyObservers(new Message(M_SELECTXYZ, v));
	}

	public HashMap<String, Segment> get_seg_map()
	{
		return _seg_map;
	}


	/**
	 * Replaces all seeds with v alone.
	 */
	public void set_seed(Voxel v)
	{
		_seeds.clear();

		_seeds.add(v);

		setChanged();
		notifyObservers(new Message(M_SELECTXYZ, v));
	}

	public LinkedList<Voxel> get_seeds()
	{
		return _seeds;
	}


	public RegularGrid3i get_voxel_cube()
	{
		// The same object is returned through the read-only and the mutable type.
		return _vc;
	}

	public MutableRegularGrid3i get_mutable_voxel_cube()
	{
		return _vc;
	}


	public void send_message(Message m)
	{
		setChanged();
		notifyObservers(m);
	}

	public String get_study_instance_uid()
	{
		// Reads the first DICOM file; after create_empty this is the placeholder value "100", and
		// "101" for the series.
		return _dicom_files[0].get_study_instance_uid();
	}

	public String get_series_instance_uid()
	{
		return _dicom_files[0].get_series_instance_uid();
	}

	/**
	 * Handles only segment renames: the message object carries the old name, and the map entry
	 * moves to the new one; the list needs no change because it holds the segment itself.
	 */
	public void update(YObservable o, Message arg)
	{
		Message m = arg;

		if (arg instanceof Message)
		{
			if (m._type == Segment.M_SEG_NAME_CHANGED)
			{
				Segment seg = (Segment)o;

				String old_name = (String)m._obj;

				String new_name = seg.get_name();

				_seg_map.remove(old_name);
				_seg_map.put(new_name, seg);
			}
		}
	}

	/**
	 * Picks the grid type by size, estimating 4 bytes per voxel. E.g. 512 x 512 x 400 is
	 * 104,857,600 voxels, about 419 MB, far under 75% of a 4 GiB heap and under Integer.MAX_VALUE
	 * - 10 voxels, so it gets a plain VoxelCube.
	 */
	public static MutableRegularGrid3i create_voxel_cube_instance(int dim_x, int dim_y, int dim_z)
	{
		MutableRegularGrid3i vc;

		long voxel_number = (long)dim_x * (long)dim_y * (long)dim_z;

		long number_of_bytes = voxel_number * 4;

		if(number_of_bytes > 0.75 * Runtime.getRuntime().maxMemory())
		{
			vc = new VoxelCube32Pack16(dim_x, dim_y, dim_z);
		}
		else if(voxel_number < Integer.MAX_VALUE - 10)
		{
			vc = new VoxelCube(dim_x, dim_y, dim_z);
		}
		else
		{
			vc = new VoxelCube32Pack8(dim_x, dim_y, dim_z);
		}

		return vc;
	}

	public VoxelCubeHistogram get_vch()
	{
		return _vch;
	}

	///////////////////////////////////////////////////////////////////////

	public int get_raw_value(int voxel_val)
	{
		// For signed data the stored voxel is shifted by half the range, e.g. range 4096 and voxel
		// 2000 give raw -48; get_voxel_value reverses this.
		return _di_info._pixel_representation_signed ? voxel_val - _di_info._max_voxel_value / 2: voxel_val;
	}

	public int get_voxel_value(int raw_val)
	{
		return _di_info._pixel_representation_signed ? raw_val + _di_info._max_voxel_value / 2: raw_val;
	}

	public double get_raw_value(double voxel_val)
	{
		// _max_voxel_value / 2 is an int division before the subtraction, so a range of 255 gives
		// an offset of 127.
		return _di_info._pixel_representation_signed ? voxel_val - _di_info._max_voxel_value / 2: voxel_val;
	}
	public int get_scaled_value(int voxel_val)
	{
		// E.g. unsigned, slope 1, intercept -1024 and voxel 1100 give 76.
		return get_raw_value(voxel_val) * _di_info._slope + _di_info._intercept;
	}

	public double get_scaled_value(double voxel_val)
	{
		return get_raw_value(voxel_val) * _di_info._slope + _di_info._intercept;
	}

	public int calc_undo_dicom_rescale(int val)
	{
		// Returns a raw value, not a stored voxel; apply get_voxel_value for the voxel. The int
		// division truncates, e.g. val 77, intercept -1024, slope 2 gives 1101 / 2 = 550, and a
		// slope of 0 throws ArithmeticException.
		return (val - _di_info._intercept) / _di_info._slope;
	}

	public void set_di_files(DiFile[] files)
	{
		// Stores the array reference as given.
		_dicom_files = files;
	}

	///////////////////////////////////////////////////////////////////////

	public void set_state(int state)
	{
		_state = state;
	}

	public void send_message(int type, Object arg)
	{
		setChanged();
		notifyObservers(new Message(type, arg));
	}

	public DICOMInfo get_dicom_info()
	{
		return _di_info;
	}

	public void set_grid(MutableRegularGrid3i grid)
	{
		// Old dimensions are read before _vc is replaced; only the temporary segment gets a new
		// mask here, while the other segments keep theirs and resize swaps them itself.
		MessageDimChangedInfo info = new MessageDimChangedInfo(_vc.get_dim_x(), _vc.get_dim_y(), _vc.get_dim_z(),
				grid.get_dim_x(), grid.get_dim_y(), grid.get_dim_z());

		_vc = grid;

		_tmp_seg.set_bc(new BitCube(_vc.get_dim_x(), _vc.get_dim_y(), _vc.get_dim_z()));

		_bounding_box.set_box(0, 0, 0, _vc.get_dim_x() - 1, _vc.get_dim_y() - 1, _vc.get_dim_z() - 1);

		send_message(M_VC_SET, info);
	}

	public Vector3d get_iop0()
	{
		return _di_info._iop0;
	}

	public Vector3d get_iop1()
	{
		return _di_info._iop1;
	}

	public Vector3d get_iop2()
	{
		return _di_info._iop2;
	}

	public boolean is_regular()
	{
		return _di_info._is_regular;
	}
}
