/*
 * Writes DICOM data to a file. write_header emits the 132-byte start of the file. write_short and
 * write_int encode each value in the byte order passed with that call. The stored endianness and
 * VR format are only kept for callers through their getters and setters, and neither write method
 * reads them.
 */
package misc.dicom;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DiFileOutputStream extends FileOutputStream {
  /**
   * Any endianess other than DiFile.ENDIAN_BIG gives little-endian order: for 0x01020304,
   * little-endian gives bytes 04 03 02 01 and big-endian gives 01 02 03 04.
   */
  public static byte[] int_to_byte_array(int value, int endianess) {
    byte[] b = new byte[4];

    if (endianess != DiFile.ENDIAN_BIG) {
      for (int i = 0; i < b.length; i ++)
        b[i] = (byte)(value >>> (i*8));
      return b;
    } else {
      for (int i = b.length-1; i >= 0; i --)
        b[b.length-1-i] = (byte)(value >>> (i*8));
      return b;
    }
  }

  /**
   * Only the low 16 bits are kept, so 0x12345 encodes the same as 0x2345.
   */
  public static byte[] short_to_byte_array(int value, int endianess) {
    byte[] b = new byte[2];

    if (endianess != DiFile.ENDIAN_BIG) {
      for (int i = 0; i < b.length; i ++)
        b[i] = (byte)(value >>> (i*8));
      return b;
    } else {
      for (int i = b.length-1; i >= 0; i --)
        b[b.length-1-i] = (byte)(value >>> (i*8));
      return b;
    }
  }

  private int _endianess;
  private int _vr_format;

  public DiFileOutputStream(String name) throws FileNotFoundException {
    super(name);
  }

  // 128 byte preamble followed by the "DICM" prefix
  public final void write_header() throws IOException {
    // Java zero-fills a new array, so the 128-byte preamble is all zeros.
    byte[] header = new byte[132];
    header[128] = 'D';
    header[129] = 'I';
    header[130] = 'C';
    header[131] = 'M';
    this.write(header);
  }

  public final void write_short(int value, int endianess) throws IOException {
    this.write(DiFileOutputStream.short_to_byte_array(value, endianess));
  }

  public final void write_int(int value, int endianess) throws IOException {
    this.write(DiFileOutputStream.int_to_byte_array(value, endianess));
  }

  public int get_endianess() {
    return _endianess;
  }

  public void set_endianess(int endianess) {
    _endianess = endianess;
  }

  public int get_vr_format() {
    return _vr_format;
  }

  public void set_vr_format(int vrFormat) {
    _vr_format = vrFormat;
  }
}
