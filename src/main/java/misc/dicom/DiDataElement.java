package misc.dicom;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One DICOM data element: tag (group in the high 16 bits), value representation packed high byte
 * first ('U' << 8 | 'S'), value length and the raw value bytes in the byte order of their file.
 */
public final class DiDataElement {
	private static final int VR_AT = 'A' << 8 | 'T', VR_FD = 'F' << 8 | 'D', VR_FL = 'F' << 8 | 'L',
			VR_OB = 'O' << 8 | 'B', VR_OD = 'O' << 8 | 'D', VR_OF = 'O' << 8 | 'F', VR_OL = 'O' << 8 | 'L',
			VR_OW = 'O' << 8 | 'W', VR_SL = 'S' << 8 | 'L', VR_SQ = 'S' << 8 | 'Q', VR_SS = 'S' << 8 | 'S',
			VR_UI = 'U' << 8 | 'I', VR_UL = 'U' << 8 | 'L', VR_UN = 'U' << 8 | 'N', VR_US = 'U' << 8 | 'S';

	/** All VRs, two letters each; used to tell explicit from implicit VR when the format is unknown. */
	private static final String VRS = "AEASATCSDADSDTFDFLISLOLTOBODOFOLOVOWPNSHSLSQSSSTSVTMUCUIULUNURUSUTUV";
	/** VRs with 2 reserved bytes and a 4-byte length in explicit VR. */
	private static final String LONG_LENGTH_VRS = "OBODOFOLOVOWSQSVUCUNURUTUV";
	/** VRs whose values are binary numbers rather than text. */
	private static final String BINARY_VRS = "ATFDFLOBODOFOLOVOWSLSSSVULUSUV";

	/** Binary values beyond this count are shown as "..." by get_value_as_string. */
	private static final int MAX_SHOWN_VALUES = 32;

	private int _tag;
	private int _vr;
	private int _vl;
	private byte[] _values;
	/** Byte order of _values; unknown (built in memory) is decoded as little endian. */
	private int _endianess;

	public DiDataElement() {
		_tag = 0; _vr = 0; _vl = 0;
		_values = new byte[0];
		_endianess = DiFile.ENDIAN_UNKNOWN;
	}

	public DiDataElement(int group, int element, int vr, byte[] value) {
		_tag = group << 16 | element;
		_vr = vr;
		_vl = value.length;
		_values = value;
		_endianess = DiFile.ENDIAN_UNKNOWN;
	}

	/**
	 * Reads the next element. Group 0002 is always explicit VR little endian; other groups follow
	 * the stream's endianness and VR format, and an unknown VR format is guessed per element from
	 * the two bytes after the tag. Items and delimiters (FFFE,xxxx) are read as tag and length
	 * only, as are elements of undefined length (sequences), so their items follow.
	 */
	public void read_next(DiFileInputStream dfis) throws IOException {
		int group = dfis.read_short(DiFile.ENDIAN_LITTLE);
		boolean meta = group == 0x0002;
		dfis._meta_group = meta;
		if(meta) dfis._before_meta_group = false;

		_endianess = meta ? DiFile.ENDIAN_LITTLE : dfis.get_endianess();
		if(_endianess == DiFile.ENDIAN_BIG) group = (group & 0xff) << 8 | group >>> 8;
		_tag = group << 16 | dfis.read_short(_endianess);
		_values = new byte[0];

		if(group == 0xfffe) {
			_vr = 0;
			_vl = dfis.read_int(_endianess);
			return;
		}

		byte[] b = new byte[4];
		dfis.read(b);
		int vr = (b[0] & 0xff) << 8 | (b[1] & 0xff);
		int vr_format = meta ? DiFile.VR_EXPLICIT : dfis.get_vr_format();
		if(vr_format == DiFile.VR_UNKNOWN)
			vr_format = is_in(vr, VRS) ? DiFile.VR_EXPLICIT : DiFile.VR_IMPLICIT;

		if(vr_format == DiFile.VR_EXPLICIT) {
			_vr = vr;
			_vl = is_in(vr, LONG_LENGTH_VRS) ? dfis.read_int(_endianess) : decode(b, 2, 2, _endianess);
		} else {
			_vr = DiDi.get_vr(_tag);
			_vl = decode(b, 0, 4, _endianess);
		}

		if(_vl == -1) { // undefined length
			if(_tag == 0x7fe00010)
				throw new IOException("DiDataElement: encapsulated (compressed) pixel data is not supported");
			return;
		}
		_values = new byte[_vl];
		dfis.read(_values);
	}

	/**
	 * Writes the element in the stream's endianness and VR format (group 0002 always explicit
	 * little endian), padding odd values to even length. The values are written as they are.
	 * Items and delimiters are not written, and a sequence of undefined length is written empty,
	 * since only top-level elements are kept for writing.
	 */
	public void write(DiFileOutputStream dfos) throws IOException {
		int group = get_group_id();
		if(group == 0xfffe) return;

		boolean meta = group == 0x0002;
		int endianess = meta ? DiFile.ENDIAN_LITTLE : dfos.get_endianess();

		byte[] values = _values;
		if(values.length % 2 != 0) {
			values = Arrays.copyOf(_values, _values.length + 1);
			if(!is_in(_vr, BINARY_VRS) && _vr != VR_UI) values[_values.length] = ' ';
		}

		dfos.write_short(group, endianess);
		dfos.write_short(_tag & 0xffff, endianess);
		if(meta || dfos.get_vr_format() != DiFile.VR_IMPLICIT) {
			dfos.write(_vr >>> 8);
			dfos.write(_vr & 0xff);
			if(is_in(_vr, LONG_LENGTH_VRS)) {
				dfos.write_short(0, endianess);
				dfos.write_int(values.length, endianess);
			} else {
				dfos.write_short(values.length, endianess);
			}
		} else {
			dfos.write_int(values.length, endianess);
		}
		dfos.write(values);
	}

	/** Item tags (group FFFE) are negative. */
	public int get_tag() {
		return _tag;
	}

	public int get_group_id() {
		return _tag >>> 16;
	}

	/** The tag as "(GGGG,EEEE)". */
	public String get_tag_string() {
		return String.format("(%04X,%04X)", _tag >>> 16, _tag & 0xffff);
	}

	public int get_vr() {
		return _vr;
	}

	/** Two letters, empty for items and delimiters. */
	public String get_vr_string() {
		return _vr == 0 ? "" : "" + (char) (_vr >>> 8) + (char) (_vr & 0xff);
	}

	/** The value length as stored; -1 for undefined length. */
	public int get_vl() {
		return _vl;
	}

	public byte[] get_values() {
		return _values;
	}

	/**
	 * Text values without trailing NULs and spaces; binary values as numbers separated by "\",
	 * e.g. "4" for a US, at most MAX_SHOWN_VALUES of them. A sequence gives "". UN values are
	 * shown as text when they are printable.
	 */
	public String get_value_as_string() {
		if(_vr == VR_SQ) return "";
		if(is_in(_vr, BINARY_VRS) || (_vr == VR_UN && !is_printable()))
			return binary_to_string();

		int len = _values.length;
		while(len > 0 && (_values[len-1] == 0 || _values[len-1] == ' ')) len--;
		return new String(_values, 0, len, StandardCharsets.ISO_8859_1);
	}

	/**
	 * The first value of US, SS, UL and SL elements, otherwise the text parsed as an int (IS).
	 * An empty value gives 0.
	 */
	public int get_value_as_int() {
		if(_values.length == 0) return 0;
		if(_vr == VR_US) return decode(_values, 0, 2, _endianess);
		if(_vr == VR_SS) return (short) decode(_values, 0, 2, _endianess);
		if(_vr == VR_UL || _vr == VR_SL) return decode(_values, 0, 4, _endianess);

		String str = get_value_as_string().trim();
		return str.isEmpty() ? 0 : Integer.parseInt(str);
	}

	/**
	 * The first value of FL, FD and integer elements; text (DS) is parsed as one number, so a
	 * multi-valued text such as "40\400" throws a NumberFormatException.
	 */
	public double get_value_as_double() {
		if(_vr == VR_FL) return Float.intBitsToFloat(decode(_values, 0, 4, _endianess));
		if(_vr == VR_FD) return Double.longBitsToDouble(decode_long(0));
		if(_vr == VR_US || _vr == VR_SS || _vr == VR_UL || _vr == VR_SL) return get_value_as_int();
		return Double.parseDouble(get_value_as_string());
	}

	@Override
	public String toString() {
		return get_tag_string() + " " + get_vr_string() + " " + _vl + " " + DiDi.get_tag_descr(_tag) + ": "
				+ get_value_as_string() + "\n";
	}

	private String binary_to_string() {
		int size;
		if(_vr == VR_US || _vr == VR_SS || _vr == VR_OW) size = 2;
		else if(_vr == VR_FD || _vr == VR_OD) size = 8;
		else if(_vr == VR_AT || _vr == VR_UL || _vr == VR_SL || _vr == VR_FL || _vr == VR_OF || _vr == VR_OL) size = 4;
		else size = 1;

		int n = _values.length / size;
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<n && i<MAX_SHOWN_VALUES; i++) {
			if(i > 0) sb.append('\\');
			int off = i * size;
			if(_vr == VR_SS) sb.append((short) decode(_values, off, 2, _endianess));
			else if(size == 2) sb.append(decode(_values, off, 2, _endianess));
			else if(_vr == VR_AT) sb.append(String.format("(%04X,%04X)", decode(_values, off, 2, _endianess), decode(_values, off+2, 2, _endianess)));
			else if(_vr == VR_SL) sb.append(decode(_values, off, 4, _endianess));
			else if(_vr == VR_FL || _vr == VR_OF) sb.append(Float.intBitsToFloat(decode(_values, off, 4, _endianess)));
			else if(size == 4) sb.append(decode(_values, off, 4, _endianess) & 0xffffffffL);
			else if(size == 8) sb.append(Double.longBitsToDouble(decode_long(off)));
			else sb.append(_values[off] & 0xff);
		}
		if(n > MAX_SHOWN_VALUES) sb.append("\\...");
		return sb.toString();
	}

	private boolean is_printable() {
		for(byte b : _values)
			if(b != 0 && (b < 0x20 || b > 0x7e)) return false;
		return true;
	}

	private long decode_long(int off) {
		long lo = decode(_values, off, 4, _endianess) & 0xffffffffL;
		long hi = decode(_values, off + 4, 4, _endianess) & 0xffffffffL;
		return _endianess == DiFile.ENDIAN_BIG ? lo << 32 | hi : hi << 32 | lo;
	}

	/** Unsigned value of 2 bytes or int of 4 bytes at off; anything but big endian is little. */
	private static int decode(byte[] b, int off, int n, int endianess) {
		int value = 0;
		for(int i=0; i<n; i++) {
			int shift = endianess == DiFile.ENDIAN_BIG ? (n-1-i) * 8 : i * 8;
			value |= (b[off+i] & 0xff) << shift;
		}
		return value;
	}

	/** Whether the packed VR is one of the two-letter codes in list. */
	private static boolean is_in(int vr, String list) {
		String code = "" + (char) (vr >>> 8) + (char) (vr & 0xff);
		for(int i=0; i<list.length(); i+=2)
			if(list.startsWith(code, i)) return true;
		return false;
	}
}
