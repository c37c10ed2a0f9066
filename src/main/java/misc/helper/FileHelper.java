package misc.helper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Small file utilities.
 */
public final class FileHelper
{
	private static final Logger logger = Logger.getLogger(FileHelper.class);

	private FileHelper()
	{
	}

	/**
	 * Reads the whole text behind url; null for a null or unreadable url.
	 */
	public static String read_file(URL url)
	{
		if (url == null)
			return null;

		try (InputStream in = url.openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			logger.error("cannot read " + url, e);
			return null;
		}
	}

	/**
	 * Accepts the names that end with ext, e.g. ".png".
	 */
	public static FilenameFilter get_extension_filter(final String ext)
	{
		return new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.endsWith(ext);
			}
		};
	}

	/**
	 * The file's name up to its last dot.
	 */
	public static String file_name_without_extension(File f)
	{
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}
}
