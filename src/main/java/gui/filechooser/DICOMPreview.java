/*
 * Previews the DICOM file selected in a FileTreeChooser as a 200x200 grey-scale thumbnail above an
 * HTML summary of the study date, study and series UIDs, image size and orientation. The panel
 * registers as a property listener on the chooser. A directory change clears the current file. A
 * selection change keeps the file only if DiFileInputStream.skip_header accepts its header. Each
 * event then calls update_content, which loads the whole file with DiFile, builds the text and has
 * the Thumbnail turn the pixel data into an image. That conversion uses the stored bits, high bit,
 * pixel representation, padding value, rescale values and window values.
 */
package gui.filechooser;

import gui.filechooser.tools.FileSelectionModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import main.YaDiV;

import misc.dicom.DiDataElement;
import misc.dicom.DiFile;
import misc.dicom.DiFileInputStream;

public final class DICOMPreview extends JPanel implements PropertyChangeListener {

    /**
     * File currently previewed; it is null when nothing valid is selected, and update_content
     * reads it.
     */
    private File _file;
    private final JEditorPane _jep_content;
    private final FileTreeChooser _chooser;
    private final Thumbnail _thumb_image;

    /**
     * Fixed-size panel that paints its current image stretched over its whole area.
     */
    public final class Thumbnail extends JPanel {

        /**
         * Small transparent image so paint has something to draw before any file is loaded.
         */
        private BufferedImage _img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);

        /**
         * Setting the minimum, maximum and preferred size to the same dimension keeps layouts from
         * resizing the thumbnail.
         */
        public Thumbnail(int dim_x, int dim_y) {
            super();
            Dimension dim = new Dimension(dim_x, dim_y);
            this.setMaximumSize(dim);
            this.setMinimumSize(dim);
            this.setPreferredSize(dim);
        }

        /**
         * Converts the pixel data of df into opaque grey ARGB pixels and repaints. It returns
         * early, keeping the previous image, when the pixel data element is missing, a size is not
         * positive, or the data holds fewer than w*h*bytespp bytes.
         */
        public void update_image(DiFile df) {

            HashMap<Integer, DiDataElement> data_elements = df.get_data_elements();

            // For example, 16 bits allocated gives 2 bytes per sample, and 8 bits gives 1.
            int bytespp = df.get_bits_allocated() / 8;

            int w = df.get_image_width();
            int h = df.get_image_height();

            // pixel data (7FE0,0010)
            DiDataElement de = data_elements.get(0x7FE00010);
            if (de == null || w <= 0 || h <= 0 || bytespp <= 0) {
                return;
            }
            byte[] tmp_pixels = de.get_values();
            // The long cast keeps w*h*bytespp from overflowing int on large images.
            if (tmp_pixels == null || (long) w * h * bytespp > tmp_pixels.length) {
                return;
            }

            // high bit (0028,0102)
            de = data_elements.get(0x00280102);
            int high_bit = de.get_value_as_int();
            // The shift moves the stored bits down to bit 0. With 12 bits stored and high bit 11
            // the shift is 0; with high bit 15 it is 15 - 11 = 4.
            int shift = (high_bit == (df.get_bits_stored() - 1)) ? 0 : high_bit - (df.get_bits_stored() - 1);
            // For 12 stored bits the mask is 0xFFF, and high_mask is 0x800, the sign bit of a
            // stored sample.
            int stored_mask = (1 << df.get_bits_stored()) - 1;
            int high_mask = 1 << (df.get_bits_stored() - 1);

            int slope = df.get_slope();
            int intercept = df.get_intercept();

            int window_width = df.get_window_width();
            // The width is the divisor in the grey mapping below, so zero or a negative value
            // stops the conversion.
            if (window_width <= 0) {
                return;
            }
            // For example, center 40 and width 400 give a window from -160 to 240.
            int window_min = df.get_window_center() - window_width / 2;
            int window_max = df.get_window_center() + window_width / 2;

            // Full range of the stored bits: 4096 for 12 bits. Half of it is the offset that makes
            // signed samples non-negative.
            int max_voxel_value = (1 << df.get_bits_stored());

            boolean signed;

            // pixel representation (0028,0103)
            de = df.get_data_elements().get(0x00280103);
            if (de != null && de.get_value_as_int() == 1) {
                signed = true;
                // Signed samples are shifted up by half the range below, so the window is shifted
                // by the same amount. For 12 bits, -160..240 becomes 1888..2288.
                window_min = window_min + max_voxel_value / 2;
                window_max = window_max + max_voxel_value / 2;
            } else {
                signed = false;
            }

            // pixel padding value (0028,0120)
            de = data_elements.get(0x00280120);
            // Integer.MAX_VALUE when the element is absent; no masked sample of 30 or fewer stored
            // bits reaches it, so padding is then never matched.
            int pixel_padding_value = (de != null) ? de.get_value_as_int() : Integer.MAX_VALUE;

            // The image is reallocated only when the dimensions change; otherwise its pixel array
            // is overwritten in place.
            if (_img == null || _img.getWidth() != w || _img.getHeight() != h) {
                _img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            }

            // This array is the image's own raster storage, so writing into it changes the image
            // directly. It is filled row by row, matching the row-major order of the samples.
            int[] pixels = ((DataBufferInt) _img.getRaster().getDataBuffer()).getData();

            int pixelcounter = 0;
            int height = h;
            int width = w;

            for (int y = 0; y < height; y++) {

                // Samples are packed without row padding, so row y starts at y*width*bytespp.
                int byte_pos = y * width * bytespp;

                for (int x = 0; x < width; x++) {
                    // little endian sample of bytespp bytes
                    int value = tmp_pixels[byte_pos] & 0xFF;
                    for (int i = 1; i < bytespp; i++) {
                        value |= (tmp_pixels[byte_pos + i] & 0xFF) << 8 * i;
                    }
                    value = value >> shift;
                    // Shifting first and then masking leaves only the stored bits, dropping any
                    // overlay or unused high bits.
                    value = value & stored_mask;

                    if (signed) {
                        if ((value & high_mask) != 0) {
                            // Two's complement to a signed value. For 12 bits, 0xFFF becomes 0x7FF
                            // - 2048 = -1.
                            value = (value & ~high_mask) - (max_voxel_value / 2);
                        }

                        // Padding is compared against the signed value here; any other value gets
                        // the half-range offset, so -1 becomes 2047.
                        if (value == pixel_padding_value) {
                            value = 0;
                        } else {
                            value += max_voxel_value / 2;
                        }
                    }

                    // Padded samples end up as 0 before rescaling.
                    if (value == pixel_padding_value) {
                        value = 0;
                    }

                    // The rescale uses integer slope and intercept. For example, slope 1 and
                    // intercept -1024 turn 1064 into 40.
                    value = value * slope + intercept;
                    int grey = value;

                    if (value < window_min) {
                        grey = 0;
                    } else if (value >= window_max) {
                        grey = 255;
                    } else {
                        // The mapping is linear inside the window. With min -160 and width 400,
                        // the value 40 gives (200<<8)/400 = 128. Values just below the maximum
                        // give at most 255.
                        grey = (((value - window_min) << 8) / window_width);
                    }

                    // The same grey goes into red, green and blue, with full alpha.
                    pixels[pixelcounter++] = 0xFF000000 | grey << 16 | grey << 8 | grey;
                    byte_pos += bytespp;
                }
            }
            repaint();
        }

        @Override
        public final void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            // The image is scaled to the panel's current size. The black background shows through
            // transparent pixels, such as those of the initial image.
            g2.drawImage(_img, 0, 0, getWidth(), getHeight(), Color.black, null);
        }
    }

    /**
     * The listener registration makes every later chooser property change drive update_content.
     * The first call here clears the text because _file is still null.
     */
    public DICOMPreview(FileTreeChooser chooser) {
        super();
        _jep_content = new JEditorPane();
        _jep_content.setEditable(false);
        _jep_content.setContentType("text/html");
        _chooser = chooser;
        _file = null;
        _thumb_image = new Thumbnail(200, 200);
        _chooser.addPropertyChangeListener(this);

        update_content();
        setLayout(new BorderLayout());
        add(_thumb_image, BorderLayout.NORTH);
        add(_jep_content, BorderLayout.CENTER);

    }

    /**
     * Rebuilds the summary text and the thumbnail from _file, loading the file again on every
     * call. With no file, the text is cleared and the thumbnail keeps its last image.
     */
    private void update_content() {
        String str = "";

        // Each call sizes the text area to 200x100.
        Dimension dim = new Dimension(200, 100);
        _jep_content.setPreferredSize(dim);
        _jep_content.setMinimumSize(dim);
        _jep_content.setMaximumSize(dim);

        if (_file != null) {

            DiFile df = new DiFile();
            try {
                df.load_from_file(_file.getPath());

                HashMap<Integer, DiDataElement> data_elements = df.get_data_elements();

                // study date (0008,0020)
                DiDataElement de = data_elements.get(0x00080020);
                // The summary is built only when the study date element exists. Otherwise str
                // stays empty and the text is cleared, while the thumbnail is still updated below.
                if (de != null) {

                    String str_name = _file.getName();
                    String str_study_date = de.get_value_as_string();
                    String str_study_uid = df.get_study_instance_uid();
                    String str_series_uid = df.get_series_instance_uid();

                    String str_dim_x = "" + df.get_image_width();
                    String str_dim_y = "" + df.get_image_height();

                    // Per the DICOM Image Orientation (Patient) attribute, row 0 holds the
                    // direction cosines of the image rows and row 1 those of the columns.
                    double[][] iop = df.get_image_orientation_patient();

                    String str_iop0 = "(" + iop[0][0] + ", " + iop[0][1] + ", " + iop[0][2] + ")";
                    String str_iop1 = "(" + iop[1][0] + ", " + iop[1][1] + ", " + iop[1][2] + ")";

                    str = "<html>" + str_name + " (" + str_study_date + ")<br>"
                        + "<font size=2><br>Study UID: " + str_study_uid + "</font><br>"
                        + "<font size=2>Series UID: " + str_series_uid + "</font><br>"
                        + "<br><font size=2>Size: (" + str_dim_x + ", " + str_dim_y + ")</font><br>"
                        + "<font size=2>IOP0 " + str_iop0 + "</font><br>"
                        + "<font size=2>IOP1 " + str_iop1 + "</font><br>"
                        + "</html>";
                }

            } catch (Exception ex) {
                // Any exception from loading or reading elements is only reported at debug level,
                // and str stays empty.
                YaDiV.report(YaDiV.ReportType.REPORT_DEBUG,
                        "DICOMPreview::propertyChange: could not open file " + _file.getName()
                        + " (" + ex + ")");
            }

            // df is created before the try, so the thumbnail update also runs after a failed load.
            // update_image returns early if the pixel data or sizes are missing.
            if (df != null) {
                _thumb_image.update_image(df);
            }
        }
        _jep_content.setText(str);
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        String prop = pce.getPropertyName();

        if (FileSelectionModel.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
            _file = null;
        } else if (FileSelectionModel.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
            File f = (File) pce.getNewValue();
            boolean valid_dicom = false;
            // Directories never become the previewed file.
            if (!f.isDirectory()) {
                try {
                    DiFileInputStream dfs = new DiFileInputStream(f);
                    // The stream is closed in the finally block even when skip_header throws. An
                    // IOException is only printed and leaves valid_dicom false.
                    try {
                        valid_dicom = dfs.skip_header();
                    } finally {
                        dfs.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (valid_dicom) {
                _file = f;
            } else {
                _file = null;
            }

        }

        Dimension dim = new Dimension(_chooser.getWidth() / 2, _chooser.getHeight());
             
        _jep_content.setPreferredSize(dim);
        _jep_content.setMinimumSize(dim);
        _jep_content.setMaximumSize(dim);

        // Reloads the file and rebuilds the preview for the new _file.
        update_content();
    }
}
