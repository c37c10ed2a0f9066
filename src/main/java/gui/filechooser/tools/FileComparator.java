/*
 * Compares files so that directories come first and then by name ignoring case, through one shared
 * instance that holds no state.
 */
package gui.filechooser.tools;

import java.io.File;
import java.util.Comparator;

/**
 * Orders directories before files, then by name ignoring case.
 */
public class FileComparator implements Comparator<File>
{
	private static final FileComparator FC = new FileComparator();

	private FileComparator()
	{
	}

	public static FileComparator getFileComparator()
	{
		return FC;
	}

	@Override
	public int compare(File f1, File f2)
	{
		// The XOR is true only when exactly one of the two is a directory, and that one sorts
		// first.
		if (f1.isDirectory() ^ f2.isDirectory())
			return f1.isDirectory() ? -1 : 1;
		return f1.getName().compareToIgnoreCase(f2.getName());
	}
}
