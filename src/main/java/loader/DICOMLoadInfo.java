package loader;

import java.util.prefs.Preferences;

import main.MenuBar;

import misc.helper.Helper;

/**
 * This is the DICOMLoadInfo class. DICOM files are handled separately as they
 * don't need a region to be specifies
 * 
 */
public class DICOMLoadInfo extends QuickLoadInfo {

	/**
	 * Preference keys: the count, then one name per index as FileName0, FileName1, and so on.
	 */
	public static String PREF_FILE_NAME_NUMBER = "FileNameNumber";
	public static String PREF_FILE_NAME = "FileName";
	protected String[] _file_names;

	/**
	 * Empty C'tor
	 */
	public DICOMLoadInfo() {
		super();
		_type = new DICOMType();
		_type_string = "DICOM";
	}

	/**
	 * C'tor
	 * 
	 * @param base_dir
	 * 
	 */
	public DICOMLoadInfo(String base_dir) {
		this._base_dir = base_dir;
		this._type = new DICOMType();
		_type_string = "DICOM";
		_file_names = new String[0];
	}

	/**
	 * C'tor
	 * 
	 * @param base_dir
	 * @param file_names
	 * @param dim_x
	 * @param dim_y
	 * @param dim_z
	 */
	public DICOMLoadInfo(String base_dir, String[] file_names, int dim_x,
			int dim_y, int dim_z) {
		super(base_dir, dim_x, dim_y, dim_z);
		_type = new DICOMType();
		init(file_names);
	}

	/**
	 * Init function initializes all parameters
	 * 
	 * @param file_names
	 */
	private void init(String[] file_names) {
		_type_string = "DICOM";
		// file_names must be non-null and non-empty, because the first name labels the menu entry.
		_file_names = new String[file_names.length];
		for (int i = 0; i < file_names.length; i++)
			_file_names[i] = new String(file_names[i]);
		// Must run after the copy, since it reads _file_names.
		calc_checksum();
		_quick_load_str = Helper.truncate_file_name(_file_names[0],
				MenuBar.MAX_MENU_FILE_NAME_LENGTH);
		_quick_load_descr = new StringBuilder().append("<html>")
				.append("Type: ").append(_type_string).append("<br/>")
				.append("Base Dir: ").append(_base_dir).append("<br/>")
				.append("Loaded at ").append(_date).append("<br/>")
				.append("Dim: ").append(_dim_x).append(" x ").append(_dim_y)
				.append(" x ").append(_dim_z).append("<br/>").append("</html>")
				.toString();
	}

	@Override
	public DICOMLoadInfo clone() {
		// Returns a fresh empty instance. No fields are copied.
		return new DICOMLoadInfo();
	}

	@Override
	public void load() {
		// A missing count yields an empty array, and a missing name yields "". Keys match those
		// written by save.
		int length = _prefs.getInt(PREF_FILE_NAME_NUMBER, 0);
		// now load the file names
		_file_names = new String[length];
		for (int j = 0; j < length; j++)
			_file_names[j] = _prefs.get(PREF_FILE_NAME + j, "");
	}

	@Override
	public void save(Preferences prefs) {
		// call super to put super infos into Preferences
		super.save(prefs);
		// now we can add our information to the Preferences
		prefs.putInt(PREF_FILE_NAME_NUMBER, _file_names.length);
		// store all file names that belong to this INFO
		for (int i = 0; i < _file_names.length; i++)
			prefs.put(PREF_FILE_NAME + i, _file_names[i]);
	}

	private void calc_checksum() {
		// Each name contributes up to its last three characters, and every name must be non-empty.
		// Example: "a.dcm" adds 'm'(109) + 'c'(99) + 'd'(100) = 308.
		long sum = 0;
		for (int i = 0; i < this._file_names.length; i++) {
			int len = _file_names[i].length();
			sum += _file_names[i].charAt(len - 1);
			if (len > 2)
				sum += _file_names[i].charAt(len - 2);
			if (len > 3)
				sum += _file_names[i].charAt(len - 3);
		}
		// 65521 is the largest prime below 2^16, so the checksum lies in 0..65520.
		_check_sum = (int) (sum % 65521L);
	}
}
