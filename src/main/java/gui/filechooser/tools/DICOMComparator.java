package gui.filechooser.tools;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;

import misc.dicom.DiFileInputStream;
import misc.dicom.DiFileInputStream.QuickInfo;

/**
 * A DICOMComparator
 * 
 * 
 */
public class DICOMComparator implements Comparator<File> {

	/**
	 * One shared instance, so its cache is shared by every caller. Entries are never removed.
	 */
	private static DICOMComparator FC = new DICOMComparator();
	// we use a chache that stores the quick infos
	private HashMap<File, HashMap<File, QuickInfo>> _all_dir_cache = new HashMap<File, HashMap<File, QuickInfo>>();

	private DICOMComparator() {
	}

	public static DICOMComparator getFileComparator() {
		return FC;
	}

	/**
	 * Gets quick info if possible. If the quick info was not in the cache, tries
	 * to read it from disk
	 * @param f
	 * @return the quick info, or null if it could not be read
	 */
	private QuickInfo get_quick_info(File f) {
		QuickInfo qi = null;
		// Cache is keyed by parent directory, then by file. A file without a parent is stored
		// under the null key, which HashMap allows.
		HashMap<File, QuickInfo> subdir_map = _all_dir_cache.get(f
				.getParentFile());
		if (subdir_map == null) {
			subdir_map = new HashMap<File, QuickInfo>();
			_all_dir_cache.put(f.getParentFile(), subdir_map);
		}

		if (subdir_map.containsKey(f)) {
			qi = subdir_map.get(f);
		}
		else
			try {
				DiFileInputStream dfs = new DiFileInputStream(f);
				try {
					dfs.skip_header();
					qi = dfs.get_quick_info();
					// A read that throws before this put is not cached, so it is retried on the next
					// comparison.
					subdir_map.put(f, qi);
				} finally {
					dfs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		return qi;
	}

	/**
	 * DICOM Files are different if they have a different series uid.
	 * If series uid is the same, they are ordered by image number.
	 */
	@Override
	public int compare(File f1, File f2) {
		// look if both are directories or both are files
		if (f1.isDirectory() ^ f2.isDirectory())
			return f1.isDirectory() ? -1 : 1;
		QuickInfo q1 = get_quick_info(f1);
		QuickInfo q2 = get_quick_info(f2);
		// Files that cannot be read, or have no series uid, sort after the others and equal to each other.
		if (q1 == null || q2 == null)
			return q1 == null ? (q2 == null ? 0 : 1) : -1;
		else if (q1._series_uid == null || q2._series_uid == null)
			return q1._series_uid == null ? (q2._series_uid == null ? 0 : 1) : -1;
		else
			try {
				// Within one series, files sort by ascending image number, e.g. 3 before 7.
				if (q1._series_uid.equals(q2._series_uid)) {
					 if (q1._image_number < q2._image_number)
						 return -1;
					 else if (q1._image_number != q2._image_number)
						 return 1;
					 else
						 return 0;
				}
			} catch (NullPointerException ex) {
				System.err.println(f1.getAbsolutePath());
				System.err.println(q1);
				System.err.println(f2.getAbsolutePath());
				System.err.println(q2);
				ex.printStackTrace();
			}
		// if series uids are unequal, just compare them as Strings alphabetically
		return q1._series_uid.compareToIgnoreCase(q2._series_uid);
	}
}
