/*
 * Holds constants used across the program and, in a static initialiser, loads the window icon from
 * the graphics directory into ICON_IMAGE.
 */
package main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Einfache Klasse zum Aufbewahren von statischen "globalen"
    Variablen.
 */
public class Global {
  // IO
  public static final String PREFS_ID = "YaDiV";
  public static final String LOG_FILE_NAME = "ylog.txt";
  public static final String GFX_PATH = "resources/gfx";

  // Images
  public static BufferedImage ICON_IMAGE;

  static {
    try {
      File icon_file = new File( GFX_PATH + "/yadiv_icon.jpg" );
      ImageInputStream iis = ImageIO.createImageInputStream(icon_file);
      try {
      Iterator readers = ImageIO.getImageReaders(iis);
      // If no image reader accepts the stream, or reading throws an IOException, ICON_IMAGE stays
      // null and only a stack trace is printed.
      if( readers.hasNext() ) {
        ImageReader reader = (ImageReader)readers.next();
        try {
        reader.setInput(iis, true);
        ICON_IMAGE = reader.read(0); // Nimm das erste Image
        } finally {
          // The reader is disposed before the stream is closed, whether or not the read succeeded.
          reader.dispose();
        }
      }
      } finally {
        if( iis != null ) iis.close();
      }
        } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
