/*
 * Accepts a file in a Swing file chooser only when DiFileInputStream can skip its DICOM header, so
 * the file's content decides, not its extension.
 */
package misc.dicom;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

public final class DicomFileFilter extends FileFilter {
  private static final String _DESCRIPTION = "DICOM Images";

  /**
   * Whether the given file is accepted by this filter.
   */
  @Override
  public final boolean accept(File f) {
    // Null, directories and any IOException from opening or reading all leave the result false;
    // the stream is closed even when skip_header throws.
    boolean result = false;
    if (f != null) {
      if (f.isDirectory())
        result = false;
      else {
        try {
          DiFileInputStream dis = new DiFileInputStream(f);
          try {
            result = dis.skip_header();
          } finally {
            dis.close();
          }
        } catch (IOException ex) {
        }
      }
    }

    return result;
  }

  /**
   * The description of this filter.
   */
  @Override
  public final String getDescription() {
    return _DESCRIPTION;
  }
}
