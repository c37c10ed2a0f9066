/*
 * Reads a REK volume file into the image stack. A little-endian header in the first 2048 bytes
 * gives the dimensions, bits per value and voxel spacing, and the slices that follow are copied
 * voxel by voxel into a grid created with those dimensions. Along the way the stack receives
 * loading state changes and messages, one DiFile per slice, and window settings derived from the
 * bit depth. The final message carries a REKLoadInfo describing the loaded file.
 */
package loader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import main.ImageStack;
import main.YaDiV;

import misc.dicom.DiDataElement;
import misc.dicom.DiFile;
import misc.grid.MutableRegularGrid3i;

import threads.RSThread;

/**
 * Volume data loader for REK files.
 */
public class REKLoader extends VolumeDataLoader {

	private File _rek_file;
	
	/**
	 * Creates a new REKLoader instance.
	 * @param is
	 * @param qi
	 */
	public REKLoader(final ImageStack is, final REKLoadInfo qi) {
		super(is, qi);
		// Quick loads reopen the file by the path stored in the info.
		_rek_file = new File(qi._file_name);
	}

	/**
	 * Creates a new REKLoader instance.
	 * @param is
	 * @param rek_file
	 */
	public REKLoader(final ImageStack is, final File rek_file) {
		super(is, rek_file.getParent());
		_rek_file = rek_file;
	}
	
	@Override
	public void load(final RSThread rst) {
		byte[] buffer = new byte[2048];
		int dim_x = 0, dim_y = 0, dim_z = 0, bits_per_value = 0, bytes_per_value = 0;
		float spacing_xy = 0.0f, spacing_z = 0.0f;
		MutableRegularGrid3i vc = null;
		final ImageStack.DICOMInfo di_info = _is.get_dicom_info();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(_rek_file);
			fis.read(buffer);

			// Header fields are 16-bit little-endian: width at byte 0, height at 2, bits per value
			// at 4 and slice count at 6. The two spacing floats sit at bytes 584 and 588.
			dim_x = parse_uint16(buffer, 0);
			dim_y = parse_uint16(buffer, 2);
			dim_z = parse_uint16(buffer, 6);
			bits_per_value = parse_uint16(buffer, 4);
			bytes_per_value = bits_per_value / 8;
			spacing_xy = parse_float(buffer, 584);
			spacing_z = parse_float(buffer, 588);
		} catch (IOException e) {
			e.printStackTrace();
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "ImageStack::import_rek " + e.getMessage());
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return;
		}
		
		// Values narrower than two bytes are rejected because each voxel is read as two bytes, and
		// both the slice buffer size and the total voxel count must fit in an int. For example,
		// 2048 x 2048 x 600 voxels is 2,516,582,400, above Integer.MAX_VALUE, so that file is
		// refused.
		if (dim_z > 0 && (bytes_per_value < 2
				|| (long) dim_x * dim_y * bytes_per_value > Integer.MAX_VALUE
				|| (long) dim_x * dim_y * dim_z > Integer.MAX_VALUE)) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "ImageStack::import_rek invalid header in " + _rek_file);
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		
		final DiFile[] dicom_files = new DiFile[dim_z];
		
		_is.set_state(ImageStack.STATE_LOADING);
		_is.send_message(ImageStack.M_LOADING_START, null);
		_is.set_di_files(dicom_files);
		
		di_info._slope = 1;
		di_info._intercept = 0;
		// The value range is capped at 16 bits; with 12 bits per value the maximum is 4096, giving
		// a window width of 4096 centred at 2048.
		di_info._max_voxel_value = 1 << Math.min(bits_per_value, 16);
		di_info._w_width = di_info._max_voxel_value;
		di_info._w_center = di_info._max_voxel_value / 2;

		if (rst != null)
			rst.init_progress_measure("importing Fraunhofer Raw Volume ...", 0, dim_z, 0);
		
		int voxel_counter = 0;
		for (int i = 0; i < dim_z; i++) {
			final DiFile df = new DiFile(DiFile.ENDIAN_LITTLE, DiFile.VR_EXPLICIT);
			final HashMap<Integer,DiDataElement> data_elements = df.get_data_elements();
			
			// create dummy elements
			DiDataElement de = new DiDataElement(0x0020, 0x000D, 0x5549, new String("100").getBytes());
			data_elements.put(de.get_tag(), de);
			de = new DiDataElement(0x0020, 0x000E, 0x5549, new String("101").getBytes());
			data_elements.put(de.get_tag(), de);
			
			dicom_files[i] = df;

			if (i == 0) {
				vc = ImageStack.create_voxel_cube_instance(dim_x, dim_y, dim_z);
				_is.set_grid(vc);
				di_info._pixel_spacing[0] = spacing_xy;
				di_info._pixel_spacing[1] = spacing_xy;
				di_info._pixel_spacing[2] = spacing_z;
				_is.send_message(ImageStack.M_VC_SPACING_CHANGED, null);
				_is.send_message(ImageStack.M_LOADING_FIRST_IMAGE, null);
			}
						
			try {
				byte[] img_buffer = new byte[dim_x * dim_y * bytes_per_value];
				new DataInputStream(fis).readFully(img_buffer);
				// voxel_counter is never reset between slices, so voxels land in x-fastest, then
				// y, then slice order. Only the low two bytes of each value are read, stepping
				// bytes_per_value bytes each time; with 4 bytes per value the reads start at
				// offsets 0, 4, 8.
				int byte_counter = 0;
				for (int y = 0; y < dim_y; y++) {
					for (int x = 0; x < dim_x; x++) {
						vc.set(voxel_counter++, parse_uint16(img_buffer, byte_counter));
						byte_counter += bytes_per_value;
					}
				}
			} catch (IOException ex) {
				// A failed slice read is reported and the loop goes on to the next slice.
				YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "ImageStack::import_rek " + ex.getMessage());
			}
			
			if (rst != null)
				rst.inc_progress_value(1);
			_is.send_message(ImageStack.M_LOADING_NEW_IMAGE, null);
		}
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_is.set_state(ImageStack.STATE_LOADED);
		System.gc(); System.gc(); System.gc();
		_is.send_message(ImageStack.M_LOADING_END, new REKLoadInfo(_rek_file, dim_x, dim_y, dim_z));
	}

	/**
	 * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
	 */
	private int parse_uint16(final byte[] buffer, final int pos) {
		return ((buffer[pos + 1] & 0xFF) << 8) |
				(buffer[pos] & 0xFF);
	}

	private float parse_float(final byte[] buffer, final int pos) {
		  int bits = ((buffer[pos + 3] & 0xFF) << 24) |
		            ((buffer[pos + 2] & 0xFF) << 16) |
		            ((buffer[pos + 1] & 0xFF) << 8) |
		             (buffer[pos] & 0xFF); 
		  
		  return Float.intBitsToFloat(bits);
	}
}
