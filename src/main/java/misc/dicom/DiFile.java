/*
 * Holds the data elements of one DICOM file, keyed by a 32-bit tag with the group in the high 16
 * bits and the element in the low 16 bits. It reads them from disk through DiFileInputStream,
 * writes them through DiFileOutputStream, and derives image geometry, windowing and pixel values
 * from them. load_from_file reads elements in file order up to the pixel-data element, and it
 * switches the stream's VR format and byte order as soon as the transfer syntax element arrives.
 * Rows, columns, bits allocated, bits stored and image number are cached in fields. set_pixel_data
 * rewrites the pixel bytes together with the header elements that describe them, so the cache and
 * the map agree.
 */
package misc.dicom;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public final class DiFile {
	/** Value Representation Explicit VS Implicit */
	public static int VR_UNKNOWN = 0, VR_EXPLICIT = 1, VR_IMPLICIT = 2;
	/** Big VS Little Endian */
	public static int ENDIAN_UNKNOWN = 0, ENDIAN_LITTLE = 1, ENDIAN_BIG = 2;
	
	/** File name */
	private String _file_name;

	/** DiDataElements */
	private final HashMap<Integer, DiDataElement> _data_elements;
	/**
	 * Maps the tag of the element read just before an item to the elements inside that item. Those
	 * elements are keyed by their own tags, so a repeated tag inside one item overwrites the
	 * earlier entry.
	 */
	private final HashMap<Integer, HashMap<Integer, DiDataElement>> _sequences;

	/** Format */
	private int _vr_format;
	/**
	 * Format codes that set_pixel_data uses to encode US values and that save_to_file hands to the
	 * output stream.
	 */
	private int _endianess;

	// additional DiDataElements //
	private int _image_number, _bits_allocated, _bits_stored, _h, _w;

	/**
	 * DiFile Constructor, which constructs an empty DiFile.
	 */
	public DiFile() {
		_image_number = 0; 
		_bits_allocated = 0; _bits_stored = 0; 
		_h = 0; _w = 0;

		_data_elements = new HashMap<Integer, DiDataElement>();
		_sequences = new HashMap<Integer, HashMap<Integer,DiDataElement>>();
		_file_name = null;
		_vr_format = VR_UNKNOWN; _endianess = ENDIAN_UNKNOWN;
	}
	
	/**
	 * DiFile Constructor, which constructs an empty DiFile with a given format.
	 * 
	 * @param endianess the endianness of the data
	 * 				<ul><li>ENDIAN_LITTLE
	 * 				<li>ENDIAN_BIG
	 * @param vr_format the VR format of the data
	 * 				<ul><li>VR_EXPLICIT
	 * 				<li>VR_IMPLICIT
	 */
	public DiFile(int endianess, int vr_format) {
		_image_number = 0; 
		_bits_allocated = 0; _bits_stored = 0; 
		_h = 0; _w = 0;

		_data_elements = new HashMap<Integer, DiDataElement>();
		_sequences = new HashMap<Integer, HashMap<Integer,DiDataElement>>();
		_file_name = null;
		// Callers pass the ENDIAN_ and VR_ codes here, because set_pixel_data encodes its US
		// header values with _endianess.
		_vr_format = vr_format; _endianess = endianess;
	}
	
	/**
	 * Shallow copy. Both maps are new, so adding or removing keys on one copy does not affect the
	 * other, but the DiDataElement objects and the inner sequence maps are shared between the
	 * copies.
	 */
	public DiFile(DiFile df) {
		_vr_format = df._vr_format; _endianess = df._endianess;
		_w = df._w; _h = df._h; 
		_bits_stored = df._bits_stored; _bits_allocated = df.get_bits_allocated();
		_image_number = df._image_number;
		_file_name = df._file_name;
		_data_elements = new HashMap<Integer, DiDataElement>(df._data_elements);
		_sequences = new HashMap<Integer, HashMap<Integer,DiDataElement>>(df._sequences);
	}
	
	/**
	 * @param file_name the file_name to load.
	 * @throws Exception IOException, EOFException
	 */
	public void load_from_file(String file_name) throws Exception {
		
		// Reset so that a format left over from an earlier load cannot carry over. Both fields
		// stay unknown when no known transfer syntax UID is read.
		_vr_format = VR_UNKNOWN; _endianess = ENDIAN_UNKNOWN;
		
		// Remembers the previous element so that an item can be filed under the tag of the element
		// that opened it.
		DiDataElement de_old = null;
		
		_file_name = new String(file_name);

		DiFileInputStream dfis = new DiFileInputStream(file_name);
		DiDataElement de;
		try {
		// Skips the 128-byte preamble and the 4-byte marker. Its boolean result is not checked
		// here.
		dfis.skip_header();

		do {
			// next dicom data element //
			de = new DiDataElement();
			de.read_next(dfis);
			
			// Collects the item's elements into their own map. The sequence delimitation element
			// is stored as well, because put runs before the loop tests its tag. Items are never
			// placed in _data_elements.
			if(de.get_tag() == 0xfffee000) { // item
				HashMap<Integer, DiDataElement> seq = new HashMap<Integer, DiDataElement>();
				DiDataElement seq_de = new DiDataElement();				
				while(seq_de.get_tag() != 0xfffee0dd) { // sequence delimitation item
					seq_de = new DiDataElement();
					seq_de.read_next(dfis);
					seq.put(seq_de.get_tag(), seq_de);
				}
				_sequences.put(de_old.get_tag(), seq);
			} else {
				_data_elements.put(de.get_tag(), de);
				
				// The stream must switch format before the next element is read, because every
				// later element is decoded with these codes.
				if(de.get_tag() == 0x00020010) { // transfer syntax UID
					if(de.get_value_as_string().equals("1.2.840.10008.1.2")) { // Implicit
						_vr_format = VR_IMPLICIT;
						_endianess = ENDIAN_LITTLE;
					} else if(de.get_value_as_string().equals("1.2.840.10008.1.2.1")) { // Explicit Little
						_vr_format = VR_EXPLICIT;
						_endianess = ENDIAN_LITTLE;
					} else if(de.get_value_as_string().equals("1.2.840.10008.1.2.2")) { // Explicit Big
						_vr_format = VR_EXPLICIT;
						_endianess = ENDIAN_BIG;
					} else
						System.err.println("DiFile Warning: Unknown Transfer Syntax" +
								" UID. Endianess &" +
								" VR format will be" +
								" guessed.");
					// For an unknown UID the stream receives the codes already held, which are
					// unknown unless set before.
					dfis.set_vr_format(_vr_format);
					dfis.set_endianess(_endianess);
				}
			}
			de_old = de;
			
			// until the pixel data is read //
		} while(de.get_tag() != 0x7fe00010);
		} finally {
			dfis.close();
		}

		// Additional Dicom DiDataElements //
		de = _data_elements.get(0x00200013); // image number
		// The image number is optional and defaults to 0. Rows, columns, bits allocated and bits
		// stored are required: a missing one throws NullPointerException here.
		_image_number = de == null ? 0 : de.get_value_as_int();

		de = _data_elements.get(0x00280010); // rows
		_h = de.get_value_as_int();
		de = _data_elements.get(0x00280011); // columns
		_w = de.get_value_as_int();

		de = _data_elements.get(0x00280100); // bits allocated
		_bits_allocated = de.get_value_as_int();
		de = _data_elements.get(0x00280101); // bits stored
		_bits_stored = de.get_value_as_int();
	}
	
	public void load_from_file(File file) throws Exception {
		load_from_file(file.getAbsolutePath());
	}

	/**
	 * Writes only the elements in _data_elements, in ascending tag order. The items in _sequences
	 * are not written.
	 */
	public void save_to_file(String file_name) throws Exception{
		DiFileOutputStream dfos = new DiFileOutputStream(file_name);
		dfos.set_endianess(_endianess);
		dfos.set_vr_format(_vr_format);

		dfos.write_header();

		ArrayList<Integer> de_tags = new ArrayList<Integer>(_data_elements.keySet());
		Collections.sort(de_tags);
		Iterator<Integer> de_tags_it = de_tags.iterator();
		while(de_tags_it.hasNext()) {
			Integer tag = de_tags_it.next();
			DiDataElement de = _data_elements.get(tag);
			de.write(dfos);
		}

		dfos.close();
	}
	
	/**
	 * Returns a string representation of the object.
	 */
	@Override
	public final String toString() {
		// Gives the file name, then each element's own text in ascending tag order. Sequences are
		// not included.
		String str = new String();

		str += _file_name + "\n";

		ArrayList<Integer> de_tags = new ArrayList<Integer>(_data_elements.keySet());
		Collections.sort(de_tags);
		Iterator<Integer> de_tags_it = de_tags.iterator();
		while(de_tags_it.hasNext()) {
			Integer key = de_tags_it.next();
			DiDataElement el = _data_elements.get(key);
			str += el.toString();
		}
		
		return str;
	}

	public int get_bits_allocated() {
		return _bits_allocated;
	}

	public int get_bits_stored() {
		return _bits_stored;
	}

	/**
	 * A missing or unparsable slope gives 1, and a stored 0 is also replaced by 1. The result is
	 * rounded to an int, so 2.4 gives 2 and 0.5 gives 1.
	 */
	public int get_slope() {
		double slope = 1.0;

		DiDataElement de = _data_elements.get(0x00281053); // rescale slope
		if(de != null) {
			try {
				slope = de.get_value_as_double();
				if(slope == 0) slope = 1.0;
			} catch(Exception ex) {
				System.err.println("DiFile::get_slope: Unhandeld Expression:" + ex);
			}
		}

		return (int) Math.round(slope);
	}

	/**
	 * A missing or unparsable intercept gives 0. Otherwise the value is rounded, so "-1024.0"
	 * gives -1024.
	 */
	public int get_intercept() {
		double intercept = 0.0;

		DiDataElement de = _data_elements.get(0x00281052); // rescale intercept
		if(de != null) {
			try {
				intercept = de.get_value_as_double();
			} catch(Exception ex) {
				System.err.println("DiFile::get_intercept: Unhandeld Expression:" + ex);
			}
		}

		return (int) Math.round(intercept);
	}

	public double[] get_image_pos_patient() {
		double[] pos = new double[3];
		pos[0] = 0.0; pos[1] = 0.0; pos[2] = 0.0;

		DiDataElement de = _data_elements.get(0x00200032); // image position (patient)
		if(de != null) {
			// The regex "\\\\" matches one backslash, the DICOM multi-value separator. Only
			// exactly three values are used, and any other count leaves zeros. A non-numeric value
			// throws NumberFormatException to the caller.
			String str[] = de.get_value_as_string().split("\\\\");
			if(str.length == 3) {
				pos[0] = Double.parseDouble(str[0]);	
				pos[1] = Double.parseDouble(str[1]);	
				pos[2] = Double.parseDouble(str[2]);	
			}
		}

		return pos;
	}

	public double[][] get_image_orientation_patient() {
		double[][] orient = new double[2][3];
		orient[0][0] = 0.0; orient[0][1] = 0.0; orient[0][2] = 0.0;
		orient[1][0] = 0.0; orient[1][1] = 0.0; orient[1][2] = 0.0;


		DiDataElement de = _data_elements.get(0x00200037); // image orientation (patient)
		if(de != null) {
			// The six values fill orient[0] with values 1–3 and orient[1] with values 4–6. Any
			// other count leaves all zeros.
			String str[] = de.get_value_as_string().split("\\\\");
			if(str.length == 6) {
				orient[0][0] = Double.parseDouble(str[0]);	
				orient[0][1] = Double.parseDouble(str[1]);	
				orient[0][2] = Double.parseDouble(str[2]);	
				orient[1][0] = Double.parseDouble(str[3]);	
				orient[1][1] = Double.parseDouble(str[4]);	
				orient[1][2] = Double.parseDouble(str[5]);	
			}
		}

		return orient;
	}

	/**
	 * Index 0 and 1 take the two pixel spacing values in their stored order, and index 2 takes the
	 * slice thickness. Each one keeps 1.0 when its element is missing or malformed.
	 */
	public double[] get_pixel_spacing() {
		double[] spacing = new double[3];
		spacing[0] = 1.0; spacing[1] = 1.0; spacing[2] = 1.0;


		DiDataElement de = _data_elements.get(0x00280030); // pixel spacing
		if(de != null) {
			String str[] = de.get_value_as_string().split("\\\\");
			if(str.length == 2) {
				spacing[0] = Double.parseDouble(str[0]);	
				spacing[1] = Double.parseDouble(str[1]);	
			}
		}
		
		de = _data_elements.get(0x00180050); // slice thickness
		if(de != null) {
			String str = de.get_value_as_string();
			try {
				spacing[2] = Double.parseDouble(str);	
			} catch(java.lang.NumberFormatException e) {
				// keep the default when the slice thickness cannot be parsed
			}
		}
		
		return spacing;
	}

	/**
	 * The whole value is parsed first. If that fails, the first backslash-separated value is
	 * parsed, so "40\50" gives 40. A missing value, a failed parse or a stored -1 falls back to
	 * 1<<(bits_stored-1), which is 2048 for 12 bits.
	 */
	public int get_window_center() {
		double w_center = -1.0;

		DiDataElement de = _data_elements.get(0x00281050); // window center
		if(de != null) { // contrast middle
			try {
				w_center = de.get_value_as_double();
			} catch(Exception ex1) {
				String[] parts = de.get_value_as_string().split("\\\\");
				if(parts.length > 0) {
					try {
						w_center = Double.parseDouble(parts[0]);
					} catch(NumberFormatException ex2) {
						w_center = -1.0;
						System.err.print("DiFile::get_window_center: Expression:" + ex1 + ". Fixing failed.");
					}
				} else {
					w_center = -1.0;
					System.err.print("DiFile::get_window_center: Expression:" + ex1 + ". Fixing failed.");
				}
			}
		}
		if(w_center == -1.0) w_center = 1<<(_bits_stored-1);

		return (int) Math.round(w_center);
	}

	/**
	 * Parsed the same way as the window center. The fallback 1<<bits_stored (4096 for 12 bits)
	 * applies only to a missing or zero width; when both parses fail, -1 is returned.
	 */
	public int get_window_width() {
		double w_width = 0.0;

		DiDataElement de = _data_elements.get(0x00281051); // window width
		if(de != null) { // contrast range
			try {
				w_width = de.get_value_as_double();
			} catch(Exception ex1) {
				String[] parts = de.get_value_as_string().split("\\\\");
				if(parts.length > 0) {
					try {
						w_width = Double.parseDouble(parts[0]);
					} catch(NumberFormatException ex2) {
						w_width = -1.0;
						System.err.print("DiFile::get_window_width: Expression:" + ex1 + ". Fixing failed.");
					}
				} else {
					w_width = -1.0;
					System.err.print("DiFile::get_window_width: Expression:" + ex1 + ". Fixing failed.");
				}
			}
		}
		if(w_width == 0.0) w_width = 1<<(_bits_stored);

		return (int) Math.round(w_width);
	}

	/**
	 * Returns the live inner map, or null when no item followed the element with this tag.
	 */
	public HashMap<Integer, DiDataElement> get_squence(int tag) {
		return _sequences.get(tag);
	}
	
	/**
	 * Returns the live map. Changes show up in save_to_file and toString but do not update the
	 * cached size and bit fields.
	 */
	public HashMap<Integer, DiDataElement> get_data_elements() {
		return _data_elements;
	}

	public int get_image_width() {
		return _w;
	}

	public int get_image_height() {
		return _h;
	}

	public String get_file_name() {
		return _file_name;
	}	

	/**
	 * Throws NullPointerException when the element is absent. The series getter below does the
	 * same.
	 */
	public String get_study_instance_uid() {
		DiDataElement de = _data_elements.get(0x0020000D); // study instance UID
		return de.get_value_as_string();
	}	
	
	public String get_series_instance_uid() {
		DiDataElement de = _data_elements.get(0x0020000E); // series instance UID
		return de.get_value_as_string();
	}	

	public int get_image_number() {
		return _image_number;
	}

	public int get_vr_format() {
		return _vr_format;
	}

	public int get_endianess() {
		return _endianess;
	}

	public int get_pixel_padding_value() {
		DiDataElement de = get_data_elements().get(0x00280120); // pixel padding value
		return (de != null) ? de.get_value_as_int() : Integer.MAX_VALUE; // MAX_VALUE when no padding value is set
	}

	/**
	 * Checks that the pixel data holds at least w*h*bytes_pp bytes before allocating; the
	 * multiplication uses long so it cannot overflow. For example, 512x512 at 2 bytes needs 524288
	 * bytes. A missing pixel-data element throws NullPointerException.
	 */
	public int[] get_pixel_data() {
		int h = get_image_height();
		int w = get_image_width();

		DiDataElement de = get_data_elements().get(0x7fe00010); // pixel data
		int bytes_pp = get_bytes_per_pixel();
		long pixels = (long) w * h;
		if(w < 0 || h < 0 || bytes_pp <= 0 || pixels * bytes_pp > de.get_values().length)
			throw new IllegalStateException("DiFile::get_pixel_data: image size does not match pixel data");

		return get_pixel_data(new int[(int) pixels]);
	}

	/**
	 * Assembles each pixel with the least significant byte first, whatever _endianess says, and
	 * without sign extension. The bytes 0x34, 0x12 give 4660. Each value is then mapped through
	 * value*slope+intercept, and the slope and intercept are re-parsed for every pixel.
	 */
	public int[] get_pixel_data(int[] pixel_data) {
		DiDataElement de = get_data_elements().get(0x7fe00010); // pixel data
		byte[] byte_data = de.get_values();

		int bytes_pp = get_bytes_per_pixel();
		if(bytes_pp <= 0 || (long) pixel_data.length * bytes_pp > byte_data.length)
			throw new IllegalStateException("DiFile::get_pixel_data: image size does not match pixel data");
		for(int i=0; i<pixel_data.length; i++) {
			int value = 0;
			for(int j=0; j<bytes_pp; j++) {
				value |= ((0xff & (int) byte_data[i*bytes_pp+j])) << (j*8);
			}

			pixel_data[i] =  value * get_slope() + get_intercept();
		}

		return pixel_data;
	}

	/**
	 * Rounds bits allocated up to whole bytes: 12 gives (11)/8+1 = 2, 16 gives 2 and 8 gives 1. It
	 * reads the map element, not the cached field, and throws NullPointerException when the
	 * element is missing.
	 */
	public int get_bytes_per_pixel() {
		return (get_data_elements().get(0x00280100).get_value_as_int()-1)/8+1;
	}

	/**
	 * Uses the full unsigned range for the byte count, so 2 bytes gives 0..65535.
	 */
	public void set_pixel_data(int w, int h, int[] pixel_data, int bytes_pp) {
		set_pixel_data(w, h, pixel_data, 0, (1<<8*bytes_pp)-1);
	}

	/**
	 * Stores each value as value-min, with bits stored equal to the bit length of max-min. For min
	 * -1024 and max 3071 the range is 4095, which gives 12 bits, 2 bytes and 16 bits allocated.
	 * The window is center 1023 and width 4095, with intercept -1024 and slope 1, so
	 * get_pixel_data returns the original values. The length of pixel_data is not checked against
	 * w*h.
	 */
	public void set_pixel_data(int w, int h, int[] pixel_data, int min, int max) {
		int intercept = min;

		max -= min;
		int range = max;

		if(range <= 0) throw new IllegalArgumentException("DiFile::set_pixel_data  max<=min");

		int bits_stored = 32 - Integer.numberOfLeadingZeros(max);
		int bytes_pp = (bits_stored-1)/8+1;
		int bits_allocated = bytes_pp * 8; // bits_allocated must be multiple of 8

		byte[] byte_data = new byte[pixel_data.length * bytes_pp];
		for(int i=0; i<pixel_data.length; i++) {
			int value = pixel_data[i];
			
			for(int j=0; j<bytes_pp; j++)
				byte_data[i*bytes_pp +j] = (byte)((value-intercept)>>>(j*8));
		}

		DiDataElement de;
		// The VR is packed as two characters, high byte first. Header US values follow _endianess.
		de = new DiDataElement(0x0028, 0x0010, (int)'U' << 8 | 'S', DiFileOutputStream.short_to_byte_array(h, _endianess));
		_data_elements.put(de.get_tag(), de); _h = h;

		de = new DiDataElement(0x0028, 0x0011, (int)'U' << 8 | 'S', DiFileOutputStream.short_to_byte_array(w, _endianess));
		_data_elements.put(de.get_tag(), de); _w = w;

		de = new DiDataElement(0x0028, 0x0100, (int)'U' << 8 | 'S', DiFileOutputStream.short_to_byte_array(bits_allocated, _endianess));
		_data_elements.put(de.get_tag(), de); _bits_allocated = bits_allocated;

		de = new DiDataElement(0x0028, 0x0101, (int)'U' << 8 | 'S', DiFileOutputStream.short_to_byte_array(bits_stored, _endianess));
		_data_elements.put(de.get_tag(), de); _bits_stored = bits_stored;

		// The high bit is one below bits stored, so the stored bits start at bit 0.
		int HIGH_BIT = bits_stored - 1;
		de = new DiDataElement(0x0028, 0x0102, (int)'U' << 8 | 'S', DiFileOutputStream.short_to_byte_array(HIGH_BIT, _endianess));
		_data_elements.put(de.get_tag(), de);

		// possible range of given data //
		de = new DiDataElement(0x0028, 0x1050, (int)'D' << 8 | 'S', String.valueOf(range / 2 + intercept).getBytes());
		_data_elements.put(de.get_tag(), de);
		de = new DiDataElement(0x0028, 0x1051, (int)'D' << 8 | 'S', String.valueOf(range).getBytes());
		_data_elements.put(de.get_tag(), de);

		// rescale intercept and slope //
		de = new DiDataElement(0x0028, 0x1052, (int)'D' << 8 | 'S', String.valueOf(intercept).getBytes());
		_data_elements.put(de.get_tag(), de);
		de = new DiDataElement(0x0028, 0x1053, (int)'D' << 8 | 'S', new String("1").getBytes());
		_data_elements.put(de.get_tag(), de);

		de = new DiDataElement(0x7fe0, 0x0010, (int)'O' << 8 | 'B', byte_data);
		_data_elements.put(de.get_tag(), de);
	}	
	
	/** 
	 * @return returns the minimal value of the data range after remapping
	 */
	public int get_min_possible_value() {
		return get_intercept();
	}
	
	/** 
	 * @return returns the maximal value of the data range after remapping
	 */
	public int get_max_possible_value() {
		// Gives intercept + slope*2^bits_stored. After the set_pixel_data example this is
		// -1024+4096 = 3072, one above the max that was passed in.
		return get_intercept() + get_slope()*(1<<get_bits_stored());
	}
}
