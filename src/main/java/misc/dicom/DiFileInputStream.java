/*
 * Extends FileInputStream so that full-buffer reads and single-byte reads count the bytes
 * consumed, and so that running out of data throws EOFException. It decodes 16-bit and 32-bit
 * values in either byte order. It carries the VR format and endianness codes that DiFile sets once
 * the transfer syntax is known. get_quick_info and quick_check read elements from the current
 * position, which after skip_header is the first data element, and they stop at the image number,
 * so a file can be sorted by series and number without a full load.
 */
package misc.dicom;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class DiFileInputStream extends FileInputStream {
	/**
	 * Filled by get_quick_info. _series_uid stays null when no series UID is read before the scan
	 * stops.
	 */
	public class QuickInfo {
		public String _series_uid;
		public int _image_number;
		public boolean _scout;
	} 
	
	/**
	 * Negative codes that quick_check returns in place of an image number.
	 */
	public static int DFIS_WRONG_SERIES = -1, DFIS_SCOUT_IMAGE = -2, DFIS_NO_IMAGE_NUMBER = -3;
	
	private int _endianess;
	private int _vr_format;
	/**
	 * Counts bytes consumed through read(byte[]) and read_byte. skip and other reads do not update
	 * it.
	 */
	private int _location;
	public boolean _meta_group, _before_meta_group;

	public DiFileInputStream(String fname) throws IOException {
		super(fname);

		_endianess = DiFile.ENDIAN_UNKNOWN;
		_vr_format = DiFile.VR_UNKNOWN;
		_location = 0;

		_before_meta_group = true;
		_meta_group = false;
	}

	public DiFileInputStream(File file) throws IOException {
		super(file);

		_endianess = DiFile.ENDIAN_UNKNOWN;
		_vr_format = DiFile.VR_UNKNOWN;
		_location = 0;

		_before_meta_group = true;
		_meta_group = false;
	}

	/**
	 * A partial read counts as end of file, and the counter advances only on a full read.
	 */
	@Override
	public final int read(byte[] b) throws IOException {
		int len = super.read(b);
		if(len != b.length) throw new EOFException();

		_location += len;
		
		return len;
	}

	public final int read_byte() throws IOException {
		int b = read();
		if(b == -1) throw new EOFException();

		_location++;

		return b;
	}
	
	/**
	 * Big endian puts the first byte high, and any other code is read as little endian. The bytes
	 * 0x01, 0x02 give 258 big endian and 513 little endian.
	 */
	public final int read_short(int endianess) throws IOException {
		int b0, b1, b;
		
		b0 = read_byte();
		b1 = read_byte();
		if(b0 == -1 || b1 == -1) {
			b = -1;
		} else if(endianess == DiFile.ENDIAN_BIG) {
			b = (b0 << 8) | b1;
		} else {
			b = (b1 << 8) | b0;
		}

		return b;
	}
	
	/**
	 * Little endian turns the bytes 01 02 03 04 into 0x04030201. A top byte of 0x80 or more gives
	 * a negative int.
	 */
	public final int read_int(int endianess) throws IOException {
		int b0, b1, b2, b3, b;
		b0 = read_byte();
		b1 = read_byte();
		b2 = read_byte();
		b3 = read_byte();
		if(b0 == -1 || b1 == -1 || b2 == -1 || b3 == -1) {
			b = -1;
		} else if(endianess == DiFile.ENDIAN_BIG) {
			b = (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
		} else {
			b = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
		}

		return b;
	}

	/**
	 * The location is set explicitly because skip bypasses the counter. Returns true only when the
	 * four bytes after the preamble spell "DICM".
	 */
	public final boolean skip_header() throws IOException {
		byte[] dicm = new byte[4];

		skip(128);
		if(read(dicm) < 0) return false;

		_location = 128 + 4;

		if( (char)dicm[0] == 'D' &&
				(char)dicm[1] == 'I' &&
				(char)dicm[2] == 'C' &&
				(char)dicm[3] == 'M' )
			return true;

		return false;
	}

	/**
	 * Starts in explicit little endian until a transfer syntax element changes it. Outside an item
	 * the loop stops at the first tag numerically at or above the image number tag, or on a read
	 * error. Item tags are negative as ints, so they never end the loop by themselves. The third
	 * image type value "SCOUT", as in "ORIGINAL\PRIMARY\SCOUT", marks a scout image.
	 */
	public QuickInfo get_quick_info() {
		DiDataElement de = new DiDataElement();
		QuickInfo qi = new QuickInfo();
		String ts_uid;
		boolean in_sequence = false, exception_occured = false;

		_vr_format = DiFile.VR_EXPLICIT;
		_endianess = DiFile.ENDIAN_LITTLE;

		do {
			try {
				    de.read_next(this); // next dicom data element //
			} catch(Exception ex) {
				System.err.println("DiFileInputStream::get_quick_info failed:" + ex);
				exception_occured = true;
			}
			
			if(de.get_tag() == 0x00080008) {
				String image_type = de.get_value_as_string();
			    String[] split = image_type.split("\\\\");
			    if(split.length > 2 && split[2].equals("SCOUT")) {
			    	// SCOUT image //
			    	qi._scout = true;
			    } else {
			    	qi._scout = false;
			    }
			    
			} else if(de.get_tag() == 0x00020010) {
				ts_uid = de.get_value_as_string();

				if(ts_uid.equals("1.2.840.10008.1.2")) {
					_vr_format = DiFile.VR_IMPLICIT;
					_endianess = DiFile.ENDIAN_LITTLE;
				} else if(de.get_value_as_string().equals("1.2.840.10008.1.2.1")) {
					_vr_format = DiFile.VR_EXPLICIT;
					_endianess = DiFile.ENDIAN_LITTLE;
				} else if(de.get_value_as_string().equals("1.2.840.10008.1.2.2")) {
					_vr_format = DiFile.VR_EXPLICIT;
					_endianess = DiFile.ENDIAN_BIG;
				} else {
					System.err.println("DiFileInputStream::get_quick_info Warning: Unknown Transfer Syntax UID \"" + 
							ts_uid +
							"\". Endianess & VR format will be guessed.");
				}		
			} else if(de.get_tag() == 0x0020000E) {
				qi._series_uid = de.get_value_as_string();
			} else if(de.get_tag() == 0xfffee000) {
				in_sequence = true;
			} else if(de.get_tag() == 0xfffee0dd) {
				in_sequence = false;
			}
			
			// until image number or pixel data read //
		} while(!exception_occured && (in_sequence || (de.get_tag() < 0x0020_0013)));

		// The stopping element may be a later tag, such as the pixel data, when the file has no
		// image number.
		if(de.get_tag() == 0x00200013) {
			qi._image_number = de.get_value_as_int();
		} else {
			qi._image_number = DFIS_NO_IMAGE_NUMBER;
		}

		return qi;
	}

	/**
	 * Runs the same scan as get_quick_info but returns as soon as it can decide. A scout image
	 * gives DFIS_SCOUT_IMAGE and a different series UID gives DFIS_WRONG_SERIES. Otherwise it
	 * returns the image number, or DFIS_NO_IMAGE_NUMBER.
	 */
	public final int quick_check(String series_uid) throws IOException {
		DiDataElement de = new DiDataElement();

		_vr_format = DiFile.VR_EXPLICIT;
		_endianess = DiFile.ENDIAN_LITTLE;

		boolean in_sequence = false, exception_occured = false;

		do {
			try {
				    de.read_next(this); // next dicom data element //
			} catch(Exception ex) {
				System.err.println("DiFileInputStream::quick_check failed:" + ex);
				exception_occured = true;
			}
			
			if(de.get_tag() == 0x00080008) {
				String image_type = de.get_value_as_string();
			    String[] split = image_type.split("\\\\");
			    if(split.length > 2 && split[2].equals("SCOUT"))
			    	return DFIS_SCOUT_IMAGE; // SCOUT images not included //
			    
			} else if(de.get_tag() == 0x00020010) {
				if(de.get_value_as_string().equals("1.2.840.10008.1.2")) {
					_vr_format = DiFile.VR_IMPLICIT;
					_endianess = DiFile.ENDIAN_LITTLE;
				} else if(de.get_value_as_string().equals("1.2.840.10008.1.2.1")) {
					_vr_format = DiFile.VR_EXPLICIT;
					_endianess = DiFile.ENDIAN_LITTLE;
				} else if(de.get_value_as_string().equals("1.2.840.10008.1.2.2")) {
					_vr_format = DiFile.VR_EXPLICIT;
					_endianess = DiFile.ENDIAN_BIG;
				} else {
					System.err.println("DiFileInputStream::quick_check Warning: Unknown Transfer Syntax" +
							" UID. Endianess &" +
							" VR format will be" +
							" guessed.");
				}
			} else if(de.get_tag() == 0x0020000E) {
				if(!series_uid.equals(de.get_value_as_string()))
					return DFIS_WRONG_SERIES; // wrong series //
			} else if(de.get_tag() == 0xfffee000) {
				in_sequence = true;
			} else if(de.get_tag() == 0xfffee0dd) {
				in_sequence = false;
			}
			
			// until image number or pixel data read //
		} while(!exception_occured && (in_sequence || (de.get_tag() < 0x0020_0013)));

		if(de.get_tag() == 0x00200013) {
			return de.get_value_as_int();
		}

		return DFIS_NO_IMAGE_NUMBER;
	}

	public final int get_location() {
		return _location;
	}
	
	public final int get_endianess() {
		return _endianess;
	}

	public final void set_endianess(int endianess) {
		_endianess = endianess;
	}

	public final int get_vr_format() {
		return _vr_format;
	}

	public final void set_vr_format(int vr_format) {
		_vr_format = vr_format;
	}	
}
