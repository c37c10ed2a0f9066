/*
 * Loads a DICOM slice series into the image stack's voxel grid and its DICOMInfo. load() first
 * settles the file list: either the names it was given, or every file in the candidate's directory
 * that shares the candidate's series UID, sorted by number in the series. It then reads the first
 * two files to fix rescale values, orientation and grid size, and reads each file in turn,
 * checking it and writing its pixels through convert_pixels. The axis mapping (_iop_map, _iop_inc,
 * _iop_start) that old_iop_init or the conversion branch writes into DICOMInfo is shared state
 * that convert_pixels depends on. If the user agrees to convert an irregular series,
 * convert_to_regular_grid resamples the grid after loading ends.
 */
package loader;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.vecmath.Vector3d;

import main.ImageStack;
import main.MasterControl;
import main.YaDiV;
import main.tools.ToolSegGen;

import misc.StopWatch;
import misc.dicom.DiDataElement;
import misc.dicom.DiFile;
import misc.dicom.DiFileInputStream;
import misc.grid.MutableRegularGrid3i;

import threads.RSThread;

/**
 * class which implements all the loading stuff for DICOM Files
 */
public class DICOMLoader extends VolumeDataLoader
{
	
	/**
	 * Row and column direction cosines of the first file; load must set this before old_iop_init
	 * reads it.
	 */
	private double[][]  _iop;

	// if you know the filenames 
	private  String[] _file_names;

	// only a name of a candidate for a file in a series;
	private String _candidate;

	/**
	 * _candidate stays null, so load uses the given names and only checks that the base directory
	 * still exists.
	 */
	public DICOMLoader(ImageStack is, DICOMLoadInfo dli) {
		super(is, dli);
		_file_names    = dli._file_names;
		
		_candidate = null;
	}

	public DICOMLoader(ImageStack is, String base_dir, String[] file_names) {
		super(is, base_dir);
		_file_names = file_names;
	}

	/**
	 * The parent of the first file becomes the base directory, and load joins every stored bare
	 * name to it.
	 */
	public DICOMLoader(ImageStack is, File[] files) {
		super(is, files[0].getParent());

		String[] file_names = new String[files.length];
		for(int i=0; i<files.length; i++)
			file_names[i] = files[i].getName();
		_file_names = file_names;
	}

	/**
	 * A null _file_names is what makes load scan the candidate's directory for files of its
	 * series.
	 */
	public DICOMLoader(ImageStack is, File candidate) {
		super(is, candidate.getParent());
		_file_names = null;
		_candidate  = candidate.getAbsolutePath();
	}

	@Override
	public void load(RSThread rst) {
		
		// update ImageStack references
		ImageStack.DICOMInfo di_info = _is.get_dicom_info();
		MutableRegularGrid3i vc      = _is.get_mutable_voxel_cube();


		// if _candidate is set, scan rest of directory
		if(_file_names == null) {
			File selected_file = new File(_candidate);
			String dir_name    = selected_file.getParent();

			// get series UID (0020,000E) of selected file
			DiFile selected_df = new DiFile();
			final String series_uid;
			try {
				selected_df.load_from_file(selected_file.getAbsolutePath());
				DiDataElement de_series_uid 
					= selected_df.get_data_elements().get(0x0020000E);
				series_uid = de_series_uid.get_value_as_string();
			} catch (Exception ex) {
				fatal_loading_error("Could not open selected file " + selected_file.getName(),
						    "could not open selected file " + selected_file.getName() + " (" + ex + ")");
				return;
			}

			// check all files in dir_name

			File dir = new File(dir_name);
			File[] files_unchecked = dir.listFiles();
			// Only files whose quick check matches this series remain, ordered by their number in
			// the series.
			File[] checked_files   = sort_and_check_dicom_files(files_unchecked, series_uid, rst);

			_file_names = new String[checked_files.length];
			for(int i=0; i<checked_files.length; i++)
				_file_names[i] = checked_files[i].getName();

		} else {
			// make sure that the base directory is still in place
			File base_dir = new File(_base_dir_name);
			if(!base_dir.exists()) {
				fatal_loading_error("The directory does not exist anymore. Aborting",
						    "directory " + _base_dir_name + " does not exist");
				return;
			}
		}

		// init progress
		if(rst != null)
			rst.set_label("loading ...");

		if(rst != null)
			rst.init_progress_measure("loading files ...", 0, _file_names.length, 0);
		
		// stores the DiFiles of all slices, also used for the regular grid conversion
		DiFile[] dicom_files = new DiFile[_file_names.length];
		
		// The array is handed over empty and filled slot by slot in the loading loop below.
		_is.set_di_files(dicom_files);

		// state 1: loading
		_is.set_state(ImageStack.STATE_LOADING);
		_is.send_message(ImageStack.M_LOADING_START, null);


		boolean has_to_perform_grid_conversion = false;

		// size of the volume data
		int dim_x = 0, dim_y = 0, dim_z = 0;

		double[]   pixel_spacing;
		Vector3d   ipp1;
		Vector3d   ipp_delta;
		
		// set up the geometry from the first two files
		try {
			// load first two files
			DiFile df0 = new DiFile();
			DiFile df1 = new DiFile();
			df0.load_from_file(_base_dir_name + File.separatorChar + _file_names[0]);
			df1.load_from_file(_base_dir_name + File.separatorChar + _file_names[1]);

			// A slope of 0 is replaced by 1 so the rescale does not collapse every voxel onto the
			// intercept.
			di_info._slope 	   = df0.get_slope() != 0 ? df0.get_slope() : 1;
			di_info._intercept = df0.get_intercept();
			// For example, 12 bits stored gives 4096; half of this is the offset added to signed
			// data.
			di_info._max_voxel_value = (1<<df0.get_bits_stored());

			// LUT data (0028,3000) is not handled yet
			DiDataElement de;
			de = df0.get_data_elements().get(0x00283000);
			if(de != null) {
				YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Warning LUT (0028,3000) not supported yet");
			}

			// media storage SOP class UID (0002,0002)
			de = df0.get_data_elements().get(0x00020002);
			if(de != null)
				di_info._sop_media_class = de.get_value_as_string();
			else
				di_info._sop_media_class = "(not given)";

			// cache PixelRepresentation (0028,0103)
			di_info._pixel_representation_signed = false;
			de = df0.get_data_elements().get(0x00280103);
			if(de != null) {
				if(de.get_value_as_int() == 1)
					di_info._pixel_representation_signed = true;
			}

			// ---- set up regularity stuff ----
			
			_iop = df0.get_image_orientation_patient();
			
			// Dot products of the three axis directions must stay below 1/1800 (about 0.00056) in
			// magnitude to count as perpendicular.
			final double REGULARITY_EPSILON = (1.0/(60.0*30.0));

			Vector3d ipp0 = new Vector3d(df0.get_image_pos_patient());
			ipp1  = new Vector3d(df1.get_image_pos_patient());			
			ipp_delta = new Vector3d(ipp1);
			ipp_delta.sub(ipp0);
			
			final Vector3d iop0 = new Vector3d(_iop[0][0],_iop[0][1],_iop[0][2]);
			final Vector3d iop1 = new Vector3d(_iop[1][0],_iop[1][1],_iop[1][2]);
			// The slice direction comes from the position step between the first two files, so a
			// stack whose slices shift sideways fails the perpendicularity test.
			final Vector3d iop2 = new Vector3d(ipp_delta); iop2.normalize();

			di_info._iop0.set(_iop[0][0],_iop[0][1],_iop[0][2]);
			di_info._iop1.set(_iop[1][0],_iop[1][1],_iop[1][2]);
			di_info._iop2.set(iop2);

			final double angle_iop0_iop1 =  iop0.dot(iop1);
			final double angle_iop0_iop_iop2 = iop0.dot(iop2);
			final double angle_iop1_iop_iop2 = iop1.dot(iop2);

			// Row and column directions that are not perpendicular cannot be handled either way,
			// so loading stops.
			if(Math.abs(angle_iop0_iop1) > REGULARITY_EPSILON) {
				fatal_loading_error("Error: Support of non-regular slice images not supported (yet)!",
						    "angle_iop0_iop1 = " + angle_iop0_iop1);
				return;
			}

			boolean regular = (Math.abs(angle_iop0_iop_iop2) < REGULARITY_EPSILON) && (Math.abs(angle_iop1_iop_iop2) < REGULARITY_EPSILON);
			

			if(!regular) {
				Object[] options = {"Yes", "No"};
				int answer = JOptionPane.showOptionDialog(MasterControl.get_window(),
									  "The selected DICOM series is not regular. Should it be converted??",
									  "Convert to Regular",
									  JOptionPane.YES_NO_OPTION,
									  JOptionPane.QUESTION_MESSAGE,
									  null,
									  options,
									  options[1]
									  );

				// Option 0 is "Yes"; closing the dialog returns -1 and counts as No, which loads
				// the series unconverted and marks it not regular.
				has_to_perform_grid_conversion = (answer == 0);
			}


			di_info._is_regular                  = regular | has_to_perform_grid_conversion;

			// An identity mapping keeps pixels in file order (x to 0, y to 1, slice to 2), which
			// is the layout the later regular-grid conversion reads.
			if(has_to_perform_grid_conversion) {
				// to convert to regular, just read in the pixels as is
				di_info._iop_map[0] = 0;
				dim_x               = df0.get_image_width();
				di_info._iop_inc[0] = 1;
				di_info._iop_start[0] = 0;
				di_info._iop_map[1] = 1;
				dim_y               = df0.get_image_height();
				di_info._iop_inc[1] = 1;
				di_info._iop_start[1] = 0;
				di_info._iop_map[2] = 2;
				dim_z               = _file_names.length;
				di_info._iop_inc[2] = 1;
				di_info._iop_start[2] = 0;


			} else {
				// old_iop_init fills this array in place; its three entries are copied back into
				// the dimensions afterwards.
				int[] dim = { dim_x, dim_y, dim_z };
				old_iop_init(di_info, df0, _file_names.length, dim );
				dim_x = dim[0];				
				dim_y = dim[1];				
				dim_z = dim[2];				
			}
			
			vc              = ImageStack.create_voxel_cube_instance(dim_x, dim_y, dim_z);
			_is.set_grid(vc);
			
			// classic DICOM Stuff
			pixel_spacing                     = df0.get_pixel_spacing();

			// Spacing is stored per grid axis through the mapping; if rows map to grid axis 2,
			// pixel_spacing[0] lands in _pixel_spacing[2].
			di_info._pixel_spacing[di_info._iop_map[0]] = pixel_spacing[0];
			di_info._pixel_spacing[di_info._iop_map[1]] = pixel_spacing[1];
			// For example, positions (0,0,0) and (0,0,2.5) give a slice distance of 2.5.
			di_info._pixel_spacing[di_info._iop_map[2]] = ipp_delta.length(); // slice distance from the first two images

			// viewer might update itself
			_is.send_message(ImageStack.M_VC_SPACING_CHANGED, null);

			
		} catch(Exception ex) {
			fatal_loading_error("Error: Could not load one of the first two files!",
					    "Loading error: " + ex);
			return;
		}
		
		// load all files
		for(int i=0;i<_file_names.length;i++) {

			String file_name = _base_dir_name + File.separatorChar + _file_names[i];
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "loading " + file_name);

			DiFile df = new DiFile();

			// try to open file
			try {
				df.load_from_file(file_name);
			} catch (Exception ex) {
				fatal_loading_error("Error: Failed to open" + file_name,
						    "load sorted files: failed to open " + file_name + "\n" + ex);
				return; // stop loading process !!!!!
			}

			// check pixel spacing
			double[]   df_pixel_spacing;
			df_pixel_spacing = df.get_pixel_spacing();
			
			// Spacing must match the first file exactly, not within a tolerance.
			if((df_pixel_spacing[0] != pixel_spacing[0]) || (df_pixel_spacing[1] != pixel_spacing[1])) {
				fatal_loading_error("Error: Pixel Spacing changed in series.",
						    "Error: Pixel Spacing changed in " + file_name);
				return; // stop loading process !!!!
			}

			// check that the pixel data holds the whole image
			if(!pixel_data_fits(df)) {
				fatal_loading_error("Error: Pixel data does not match image size in series.",
						    "Error: Pixel data does not match image size in " + file_name);
				return; // stop loading process !!!!
			}

			// check plane distance
			if(i == 0) {
				// For the first file the previous position is reset to its own, so each later step
				// compares consecutive slices.
				ipp1  = new Vector3d(df.get_image_pos_patient());
			} else {
				final Vector3d ipp0 =  ipp1;
				ipp1                =  new Vector3d(df.get_image_pos_patient());
				final Vector3d tmp  =  new Vector3d(ipp1); tmp.sub(ipp0);

				// Each component may differ by up to 0.05; a larger change is only printed and
				// loading continues.
				if(!ipp_delta.epsilonEquals(tmp, 0.05))
					System.out.println("Error: IPP Delta (\"spacing between slice images\") changed in " + 
							   file_name + ": " + ipp_delta + " vs. " + tmp);
			}
			
			// cache DiFile
			dicom_files[i] = df;
			
			// convert pixels  
			convert_pixels(df, i, di_info, vc);
			
			// running average of window width / center
			di_info._w_width = (di_info._w_width * i + df.get_window_width()) / (i+1);
			// A running mean, new = (old·i + value)/(i+1): widths 400 then 600 give 400 then 500.
			// Signed data also shifts the center by half the range, matching the offset
			// convert_pixels adds.
			if(di_info._pixel_representation_signed)
				di_info._w_center =	(di_info._w_center * i + df.get_window_center() + di_info._max_voxel_value/2) / (i+1);
			else
				di_info._w_center =	(di_info._w_center * i + df.get_window_center()) / (i+1);

			if(i == 0)
				_is.send_message(ImageStack.M_LOADING_FIRST_IMAGE, null);
			
			if(rst != null)
 				rst.set_progress_val(i + 1);
			
			_is.send_message(ImageStack.M_LOADING_NEW_IMAGE, null);
		} // for (all files)

		// state 2: operating
		_is.set_state(ImageStack.STATE_LOADED);

		// Listeners receive the resolved file list and grid size with the end message.
		DICOMLoadInfo new_dli = new DICOMLoadInfo(_base_dir_name, _file_names, dim_x, dim_y, dim_z);
		_is.send_message(ImageStack.M_LOADING_END, new_dli);


		// try garbage collection now
		System.gc();
		System.gc();
		System.gc();

		// Conversion runs after the end message, so listeners first get the irregular grid and
		// then the resize messages.
		if(has_to_perform_grid_conversion) {
			// Convert to regular
			convert_to_regular_grid(vc, dicom_files, rst);
		}

		// try garbage collection now
		System.gc();
		System.gc();
		System.gc();

	} // load()

	
	// converts the current voxel_cube to a regular grid
	private void convert_to_regular_grid(MutableRegularGrid3i vc_nonreg, DiFile di_files[], RSThread rst) {

		// state 3: resizing
		_is.set_state(ImageStack.STATE_RESIZING);
		_is.send_message(ImageStack.M_RESIZE_START, null);

		// update ImageStack references
		ImageStack.DICOMInfo di_info = _is.get_dicom_info();


		// The converter works from the loaded grid and the cached per-slice files; it supplies the
		// regular size, the spacing and each interpolated voxel.
		SpatConverter cell = new SpatConverter(vc_nonreg, 
						  di_files,
						  _is.get_dicom_info());

		final Vector3d dim    = cell.get_dim();
		final int  [] reg_dim = new int[3]; reg_dim[0] = (int) dim.x; reg_dim[1] = (int) dim.y; reg_dim[2] = (int) dim.z;

		MutableRegularGrid3i vc_reg = ImageStack.create_voxel_cube_instance(reg_dim[0], reg_dim[1], reg_dim[2]);
		// The new grid is installed before it is filled, so each step message refers to a grid
		// that is partly written.
		_is.set_grid(vc_reg);

		// update spacing
		di_info._pixel_spacing[0] = cell.get_reg_spacing(0);
		di_info._pixel_spacing[1] = cell.get_reg_spacing(1);
		di_info._pixel_spacing[2] = cell.get_reg_spacing(2);
	
		// viewer might want to update itself
		_is.send_message(ImageStack.M_VC_SPACING_CHANGED, null);

		StopWatch sw = new StopWatch(true);
		

		// init progress
		if(rst != null)
			rst.init_progress_measure("converting to regular grid ...", 0, reg_dim[2], 0);

		NumberFormat _spacing_formatter = NumberFormat.getNumberInstance();
		_spacing_formatter.setMinimumFractionDigits(3);
		_spacing_formatter.setMaximumFractionDigits(3);
	

		int value;
		
		// Slices are the outer loop, so progress and step messages advance once per finished z
		// slice.
		for(int z=0; z<reg_dim[2]; z++) {
			for(int y=0; y<reg_dim[1]; y++) {
				for(int x=0; x<reg_dim[0]; x++) {
					value = cell.interpolate(x,y,z);
					vc_reg.set(x,y,z, value);		
				}
			}
			// After each slice the temporary segment named by ToolSegGen is notified of new data.
			MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME).new_data(true);
			if(rst != null) rst.inc_progress_value(1);
			_is.send_message(ImageStack.M_RESIZE_STEP, null);
			
		}
		

		YaDiV.report(YaDiV.ReportType.REPORT_TIME, "Conversion Time: " + sw);

		
		// state 2: operating
		_is.set_state(ImageStack.STATE_LOADED);
		_is.send_message(ImageStack.M_RESIZE_END, null);
	}
	

	// preview panel

	public class PreviewPanel extends JPanel
	{
		/**
		 * An off-screen image that paint copies onto the panel.
		 */
		public BufferedImage _all_img;
		
		public PreviewPanel(int dim_x, int dim_y) {
			Dimension dim = new Dimension(dim_x, dim_y);
			setPreferredSize(dim);
			
			_all_img = new BufferedImage(dim_x, dim_y, BufferedImage.TYPE_INT_ARGB);
		}
		
		@Override
		public void paint(Graphics g)
		{
			Graphics2D g2 = (Graphics2D)g;

			// Clears only the image-sized area, then draws the image at the origin.
			g2.clearRect(0, 0, _all_img.getWidth(), _all_img.getHeight());
			g2.drawImage(_all_img , 0, 0, null);
					
		}
		
	}

	// true if the pixel data (7FE0,0010) holds width * height * bytes per pixel
	private static boolean pixel_data_fits(DiFile df) {
		DiDataElement de = df.get_data_elements().get(0x7FE00010);
		if(de == null || de.get_values() == null)
			return false;
		// Long arithmetic keeps large sizes from overflowing; 512×512 with 16 bits allocated needs
		// 524288 bytes, and extra bytes are allowed.
		long needed = (long) df.get_image_width() * (long) df.get_image_height() * (long) (df.get_bits_allocated() / 8);
		return needed <= de.get_values().length;
	}

	// does the actual pixel conversion
	private final void convert_pixels(DiFile df, int idx, ImageStack.DICOMInfo di_info, MutableRegularGrid3i vc) {

		HashMap<Integer, DiDataElement> data_elements = df.get_data_elements();
		int bytespp = df.get_bits_allocated() / 8;
		int w = df.get_image_width();
		int h = df.get_image_height();

		// intensity, read-in-position
		int intensity;
		int[] pos = new int[3];
				
		// get pixel data (7FE0,0010)
		DiDataElement de;
		
		boolean little_endian = true;
		final int OW = 0x4F57;
		
		de          = data_elements.get(0x7FE00010);
		byte[] tmp_pixels = de.get_values();
		
		// Big-endian order is used only for OW pixel data in a big-endian file; any other case is
		// read as little-endian.
		if(de.get_vr() == OW) {
			if(df.get_endianess() == DiFile.ENDIAN_BIG)
				little_endian = false;
		}

		// high bit (0028,0102)
		int high_bit;
		
		de = data_elements.get(0x00280102);
		high_bit = de.get_value_as_int();

		// Moves the stored bits down to bit 0: 12 bits stored with high bit 11 gives shift 0, and
		// with high bit 15 gives shift 4.
		int shift        = high_bit == df.get_bits_stored()-1 ? 0 : high_bit-(df.get_bits_stored()-1);
		// With 12 bits stored, stored_mask is 0xFFF and high_mask is 0x800, the sign bit of the
		// stored value.
		int stored_mask  = ((1<<df.get_bits_stored())-1);
		int high_mask    = 1<<(df.get_bits_stored()-1);


		// pixel padding value (0028,0120)
		int pixel_padding_value;
		de = data_elements.get(0x00280120);
		if(de != null)
			pixel_padding_value = de.get_value_as_int();
		else
			pixel_padding_value = java.lang.Integer.MAX_VALUE;

		// Slice index to grid position: map[2]=2, start 9, inc -1 and idx 3 put the slice at grid
		// z = 6.
		pos[di_info._iop_map[2]] = di_info._iop_start[2] + idx * di_info._iop_inc[2];

		for (int y = 0; y < h; y++)
		{
			// Offset of the row start; the loop below advances it by bytespp per pixel.
			int byte_pos = (y * w) * bytespp;
			pos[di_info._iop_map[1]] = di_info._iop_start[1] + y * di_info._iop_inc[1];
			
			for (int x = 0; x < w; x++)
			{
				intensity = 0;
				// Little-endian places byte i at bit 8·i, so the bytes 0x34, 0x12 give 0x1234.
				if(little_endian) {
					for(int i = 0; i < bytespp; i++)
						intensity |= (tmp_pixels[byte_pos + i] & 0x000000FF) << (i * 8);
				} else {
					for(int i = 0; i < bytespp; i++)
						intensity |= (tmp_pixels[byte_pos + i] & 0x000000FF) << ((bytespp-i-1) * 8);
				}
				intensity >>= shift;
				intensity  &= stored_mask;

				// signed ?
				if(di_info._pixel_representation_signed)
				{
					// Sign bit set means negative: with 12 bits, 0xFFF becomes 0x7FF − 2048 = −1,
					// and adding 2048 then stores 2047; a positive 5 is stored as 2053.
					if((intensity & high_mask) != 0) {
						intensity = (intensity & ~high_mask) - (di_info._max_voxel_value/2);
					}
					// For signed data the padding value is compared with the signed value, before
					// the half-range offset is added.
					if(intensity == pixel_padding_value)
						intensity = 0;
					else
						intensity = intensity + (di_info._max_voxel_value/2);
					
				}
				
				// update pixel padding value
				if(intensity == pixel_padding_value)
					intensity = 0;
				
				pos[di_info._iop_map[0]] = di_info._iop_start[0] + x * di_info._iop_inc[0];
				
				vc.set(pos[0], pos[1], pos[2], intensity);
				byte_pos += bytespp;
			}
		}
		// pixel data is no longer needed
		data_elements.remove(Integer.valueOf(0x7FE00010));

	} // convert_pixels

	
	// keeps the files of the given series and returns them sorted by their number in the series
	private File[] sort_and_check_dicom_files(File[] files, String series_uid, RSThread rst) {
		// init progress
		if(rst != null)
			rst.init_progress_measure("checking files ...", 0, files.length, 0);
		
		// Keyed by number in the series, so a later file with a number already seen replaces the
		// earlier one.
		Hashtable<Integer, String> file_map = new Hashtable<Integer, String>();
		  
		for(int i=0; i<files.length; i++) {
			int num = check_dicom_file(files[i], series_uid);
			// Negative results (directories, unreadable files, other series) are left out.
			if(num >= 0) 
				file_map.put(new Integer(num), files[i].getAbsolutePath());
			
			if(rst != null)
				rst.set_progress_val(i + 1);
		}
		
		/// now sort the keys
		Enumeration<Integer> e = file_map.keys();
		ArrayList<Integer> key_list = new ArrayList<Integer>();
		
		while(e.hasMoreElements())
			key_list.add(e.nextElement());
		
		// Ascending order of numbers defines the slice order used by load.
		Collections.sort(key_list);
		/// now re-fetch
		File checked_files[] = new File[key_list.size()];
		for(int i=0; i<key_list.size(); i++)
			checked_files[i] = new File(file_map.get(key_list.get(i)));
		
		return checked_files;
	}

	// returns the number of the file in the given series, or -1 if it does not belong to it
	private int check_dicom_file(File file, String series_uid)
	{
		int result = -1;

		if(file.isDirectory()) // skip directories
			return result;

		try {
			DiFileInputStream candidate = new DiFileInputStream(file);

			try {
				// The series check runs only if the header could be skipped; otherwise the file
				// counts as not in the series.
				if(candidate.skip_header()) {
					result = candidate.quick_check(series_uid);
				}
			} finally {
				// The stream is closed even when the check throws.
				candidate.close();
			}

		} catch (Exception ex) {
			// Open and read errors are reported, and the file is treated as not in the series.
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "ImageStack::init_from_dir: could not open file " + file.getName() + " ("+ ex +")");
			result = -1;
		}
		return result;
	}

	// determines the inital iop map find the mapping between array index and iop data
	private void old_iop_init(ImageStack.DICOMInfo di_info, DiFile df, int number_of_images, int[] dim_array) {

		// Each in-plane direction goes to the first grid axis, tested x, then y, then z, whose
		// direction cosine exceeds 0.3 in magnitude.
		final double HACK = 0.3;
		
		if(Math.abs(_iop[0][0]) > HACK) {
			// LR, RL
			di_info._iop_map[0] = 0;
			dim_array[0]        = df.get_image_width();
		} else if(Math.abs(_iop[0][1]) > HACK) {
			// HF, FH
			di_info._iop_map[0] = 1;
			dim_array[1]        = df.get_image_width();
		} else {
			//PA, AP
			di_info._iop_map[0] = 2;
			dim_array[2]        = df.get_image_width();
		}
		
		// A negative cosine reverses the index: row cosine −1 on axis 0 with width 512 gives start
		// 511 and inc −1.
		if(_iop[0][di_info._iop_map[0]] > 0) {
			// iop is normal
			di_info._iop_inc[0]   = 1;
			di_info._iop_start[0] = 0;
		} else {
			// iop is reversed
			di_info._iop_inc[0]   = -1;
			di_info._iop_start[0] = df.get_image_width() - 1;
		}
		
		if(Math.abs(_iop[1][0]) > HACK) {
			// LR, RL, ...
			di_info._iop_map[1] = 0;
			dim_array[0]        = df.get_image_height();
		} else if(Math.abs(_iop[1][1]) > HACK) {
			// HF, FH
			di_info._iop_map[1] = 1;
			dim_array[1]        = df.get_image_height();
		} else {
			//PA, AP
			di_info._iop_map[1] = 2;
			dim_array[2]        = df.get_image_height();
		}
		
		if(_iop[1][di_info._iop_map[1]] > 0) {
			// iop is normal
			di_info._iop_inc[1]   = 1;
			di_info._iop_start[1] = 0;
		} else {
			// iop is reversed
			di_info._iop_inc[1]   = -1;
			di_info._iop_start[1] = df.get_image_height() - 1;
		}
		
		// get z value
		double[] da = new double[3];
		double[] db = new double[3];
		double[] dc = new double[3];

		da[di_info._iop_map[0]] = di_info._iop_inc[0];
		db[di_info._iop_map[1]] = di_info._iop_inc[1];

		final Vector3d a = new Vector3d(da);
		final Vector3d b = new Vector3d(db);
		final Vector3d c = new Vector3d();
		// The cross product of the two signed unit axes picks the slice axis and its sign; a on
		// axis 0 and b on axis 1 give c along axis 2.
		c.cross(a,b);
		c.get(dc);
		
		if(c.x != 0) {
			di_info._iop_map[2] = 0;
			dim_array[0]        = number_of_images;
		} else if(c.y != 0) {
			di_info._iop_map[2] = 1;
			dim_array[1]        = number_of_images;
		}  else {
			di_info._iop_map[2] = 2;
			dim_array[2]        = number_of_images;
		}
		
		// A positive component keeps the file order; otherwise the first file goes to the last
		// slice.
		if(dc[di_info._iop_map[2]] > 0) {
			// iop is normal
			di_info._iop_inc[2]   = 1;
			di_info._iop_start[2] = 0;
		} else {
			// iop is reversed
			di_info._iop_inc[2]   = -1;
			di_info._iop_start[2] = number_of_images - 1;
		}
		
		// patient position (0018,5100)
		
		DiDataElement de = df.get_data_elements()
			.get(0x00185100);
		String patient_pos;
		
		// Without patient position, HFS is assumed, which triggers the flip below.
		if(de != null)
			patient_pos = de.get_value_as_string();
		else
			patient_pos = "HFS";
		
		// HFS and HFP mirror whichever mapping targets grid axis 2 across dim_array[2]; for
		// example start 0 with size 100 becomes 99 and inc flips to −1.
		if(patient_pos.startsWith("HFS") || patient_pos.startsWith("HFP")) {
			if(di_info._iop_map[0] == 2) {
				di_info._iop_start[0] = dim_array[2] - 1 - di_info._iop_start[0];
				di_info._iop_inc[0]   = -1 * di_info._iop_inc[0];
			} else if(di_info._iop_map[1] == 2) {
				di_info._iop_start[1] = dim_array[2] - 1 - di_info._iop_start[1];
				di_info._iop_inc[1]   = -1 * di_info._iop_inc[1];
			} else {
				di_info._iop_start[2] = dim_array[2] - 1 - di_info._iop_start[2];
				di_info._iop_inc[2]   = -1 * di_info._iop_inc[2];
			}
		}
		
		// HFP and FFP mirror the mapping on grid axis 1 the same way, so HFP flips both axes.
		if(patient_pos.startsWith("HFP") || patient_pos.startsWith("FFP")) {
			if(di_info._iop_map[0] == 1) {
				di_info._iop_start[0] = dim_array[1] - 1 - di_info._iop_start[0];
				di_info._iop_inc[0]   = -1 * di_info._iop_inc[0];
			} else if(di_info._iop_map[1] == 1) {
				di_info._iop_start[1] = dim_array[1] - 1 - di_info._iop_start[1];
				di_info._iop_inc[1]   = -1 * di_info._iop_inc[1];
			} else {
				di_info._iop_start[2] = dim_array[1] - 1 - di_info._iop_start[2];
				di_info._iop_inc[2]   = -1 * di_info._iop_inc[2];
			}
		}
		
	} // iop_init()



} // END: DICOMLoader
