package loader;

import java.io.File;
import java.util.prefs.Preferences;

import main.MenuBar;

import misc.helper.Helper;

/**
 * Data type for persitent storage of REK file quick loads.
 */
public class REKLoadInfo extends QuickLoadInfo {

	public static String PREF_FILE_NAME = "FileName";

	protected String _file_name;

	/**
	 * Creates a new REKLoadInfo instance. 
	 */
	public REKLoadInfo() {
		// Empty instance used as a prototype. Its fields are filled later by quick_init and load.
		super();
		_type = new REKType();
		_type_string = "REK";
	}

	/**
	 * Creates a new REKLoadInfo instance.
	 * @param rek_file
	 */
	public REKLoadInfo(final File rek_file, final int dim_x, final int dim_y, final int dim_z) {
		// The base dir is the file's parent directory, which is null for a bare file name.
		super(rek_file.getParent(), dim_x, dim_y, dim_z);
		_type = new REKType();
		_type_string = "REK";
		_file_name = rek_file.getAbsolutePath();
		_quick_load_str = Helper.truncate_file_name(_file_name, MenuBar.MAX_MENU_FILE_NAME_LENGTH);
		_quick_load_descr =
			"<html>" +
			"Type: " + _type_string + "<br/>" +
			"Base Dir: " + _base_dir + "<br/>" +
			"Loaded at " + _date + "<br/>" +
			"Dim: " + _dim_x + " x " + _dim_y + " x " + _dim_z + "<br/>" +
			"</html>";

	}
	
	/**
	 * Clones this REKLoadInfo instance.
	 */
	@Override
	public REKLoadInfo clone() {
		// Returns a new empty instance; no fields are copied.
		return new REKLoadInfo();
	}

	/**
	 * Initialize this REKLoadInfo instance from its preferences node.
	 */
	@Override
	public void load() {
		_file_name = _prefs.get(PREF_FILE_NAME, "");
	}

	/**
	 * Saves the contents of this REKLoadInfo instance.
	 */
	@Override
	public void save(final Preferences prefs) {
		super.save(prefs);
		prefs.put(PREF_FILE_NAME, _file_name);
	}
}
