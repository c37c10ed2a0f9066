/*
 * Accepts a file when DefaultFilter's rules pass and ImageIO finds at least one reader for its
 * stream. Directories bypass those rules and follow directoriesAllowed alone. An IOException is
 * printed and rejects the file.
 */
package gui.filechooser.tools;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A filter specifying images readable by ImageIO only
 * 
 * 
 */
public class ReadableImageFilter extends DefaultFilter {
	private static final String _DESCRIPTION = "Readable Images";

	@Override
	public boolean accept(File f) {
		// Returning early keeps directories from being probed as image streams.
		if (f.isDirectory())
			return this.directoriesAllowed();
		boolean readable_image = false;
		if (super.accept(f)) {
			try {
				ImageInputStream iis = ImageIO.createImageInputStream(f);
				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
				readable_image = (readers != null) && readers.hasNext();
				iis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return readable_image;
	}

	@Override
	public final String getDescription() {
		return _DESCRIPTION;
	}
}
