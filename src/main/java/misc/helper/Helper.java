package misc.helper;

import java.util.Set;

public class Helper {

	private Helper() {
		// do nothing
	}

	/**
	 * Returns the index of the last occurrence of the search string.
	 * 
	 * @param source
	 *            the string to be searched
	 * @param pattern
	 *            the string for which we search
	 * @return the index of the last occurrence of the search string
	 */
	public static int last_index_of(String source, String pattern) {
		// Starts at the first match and steps forward one position at a time, so overlapping
		// matches count: "aaa" with "a" gives 2. With no match the first indexOf already returns
		// -1.
		int index = source.indexOf(pattern);
		while (source.indexOf(pattern, index + 1) != -1) {
			index = source.indexOf(pattern, index + 1);
		}
		return index;
	}

	/**
	 * Clamps a float value to a specified interval.
	 * 
	 * @param value
	 *            the value to be clamped
	 * @param min
	 *            the minimum value for value
	 * @param max
	 *            the maximum value for value
	 * @return the clamped value
	 */
	public static float clamp(float value, float min, float max) {
		// A value equal to a bound returns that bound. If min > max, min wins because it is
		// checked first.
		if (value <= min)
			return min;
		if (value >= max)
			return max;
		return value;
	}

	/**
	 * Rounds a float to int.
	 * 
	 * @param f
	 *            the float to round
	 * @return the rounded int
	 */
	public static int round(float f) {
		// Rounds halves away from zero: 0.5 gives 1, -0.5 gives -1. Zero takes the else branch,
		// and (int) -0.5 is 0.
		if (f > 0)
			return (int) (f + 0.5);
		else
			return (int) (f - 0.5);
	}

	/**
	 * Rounds a double to long.
	 * 
	 * @param d
	 *            the double to round
	 * @return the rounded long
	 */
	public static long round(double d) {
		// The cast truncates toward zero, then the fraction decides: 10.5 gives 11 and 10.49 gives
		// 10.
		long rounded_down = (long) d;
		if (Math.abs(d - rounded_down) < 0.5)
			return rounded_down;
		else
			return rounded_down + (d < 0 ? -1 : 1);
	}

	/**
	 * Generates a new map key based on the given name.
	 * 
	 * @param name
	 *            the pattern name of the new key
	 * @param map
	 *            the map in which we look for the key
	 * @return the newly generated, unique key
	 */
	public static String get_unique_key(String name, Set<String> map) {

		String new_name;
		int num = 0;
		do {
			// Numbering starts at 1, so the bare name is never returned: "Seg" with {"Seg 1"}
			// gives "Seg 2".
			num++;
			new_name = name + " " + num;
		} while (map.contains(new_name));
		return new_name;
	}

	/**
	 * Truncates a given path if it is longer than max_length. The result keeps
	 * the leading directories and the file name, e.g. "/home/user/.../Result.png".
	 * 
	 * @param file_name
	 *            the file name
	 * @param max_length
	 *            the length above which the path is truncated
	 * @return the truncated file name
	 */
	public static String truncate_file_name(String file_name, int max_length) {

		if (file_name.length() > max_length) {
			String truncated_file_name;
			String[] dirs;
			boolean use_slash;

			// Any '/' in the path selects slash splitting. Otherwise backslashes are used.
			use_slash = file_name.indexOf('/') != -1;

			if (use_slash)
				dirs = file_name.split("/");
			else
				dirs = file_name.split("\\\\");

			// A leading "/" leaves dirs[0] empty, so indices 1 and 2 hold the first two
			// directories: "/home/user/a/b/Result.png" gives "/home/user/.../Result.png". The
			// backslash branch keeps dirs[0], such as a drive name.
			if (dirs.length > 3) {
				if (use_slash)
					truncated_file_name = (dirs[0].isEmpty() ? "/" + dirs[1] + "/" + dirs[2] : dirs[0] + "/" + dirs[1]) + "/.../" + dirs[dirs.length-1];
				else
					truncated_file_name = dirs[0] + "\\" + dirs[1] + "\\...\\" + dirs[dirs.length - 1];
			} else {
				// With three or fewer parts only the file name is kept, and it is not checked
				// against max_length.
				truncated_file_name = dirs[dirs.length-1];
			}
			
			return truncated_file_name;
		} else
			return file_name;
	}

	/**
	 * Returns the max of a double and an integer value.
	 * 
	 * @param d_value
	 *            the double value
	 * @param i_value
	 *            the int value
	 * @return the larger of the two values
	 */
	public static int my_max(double d_value, int i_value) {

		// Ties return the rounded double. Math.round means 2.6 against 2 gives 3.
		if (d_value < i_value)
			return i_value;
		else
			return (int) Math.round(d_value);
	}

	/**
	 * Returns the minimum of a double and an integer value.
	 * 
	 * @param d_value
	 *            the double value
	 * @param i_value
	 *            the int value
	 * @return the smaller of the two values
	 */
	public static int my_min(double d_value, int i_value) {
		if (d_value > i_value)
			return i_value;
		else
			return (int) Math.round(d_value);
	}

	/**
	 * Returns the last name of a directory. Nested directories are separated by
	 * a backslash or simple slash.
	 * 
	 * @param file_name
	 *            the name of the file
	 * @return the last directory name
	 */
	public static String get_last_dir(String file_name) {
		String dirs[];
		boolean use_slash;

		use_slash = file_name.indexOf('/') != -1;

		if (use_slash)
			dirs = file_name.split("/");
		else
			dirs = file_name.split("\\\\");
		
		// split drops trailing empty strings, so "a/b/" gives "b".
		return dirs[dirs.length - 1];
	}

	private static String ZEROS = "00000000000000000000000000000000000000";
	
	// pads the number on the left with zeros up to the given number of digits
	public static String add_leading_zeros(int num, int digits) {
	    String result = ""+num;
	    // The padding taken from ZEROS cannot be longer than ZEROS itself, and digits must be at
	    // least the length of num: add_leading_zeros(7, 3) gives "007".
	    result = ZEROS.substring(0, digits-result.length()) + result;
	    return result;
	}
	
}
