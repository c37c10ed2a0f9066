package loader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.prefs.Preferences;

/**
 * This abstract class is used to store all the information necessary to effectively
 * quick load previously loaded volume data.
 */
public abstract class QuickLoadInfo {
	
	/**
	 * Key names inside a quick-load preferences node. Changing one makes existing stored entries
	 * unreadable under the new key.
	 */
	public static String PREF_SEP = ":";
	public static String PREF_DIM_X = "DimX";
	public static String PREF_DIM_Y = "DimY";
	public static String PREF_DIM_Z = "DimZ";
	public static String PREF_TYPE = "Type";
	public static String PREF_DATE = "Date";
	public static String PREF_BASEDIR = "BaseDir";
	public static String PREF_CHECKSUM = "CheckSum";
	public static String PREF_QL_STR = "QLStr";
	public static String PREF_QL_DESCR = "QLDescr";

	public static int LAST_LOAD_MAX = 8;
	
	/**
	 * One shared default-pattern formatter writes the date in save and reads it back in
	 * quick_init, so both must keep using it.
	 */
	protected static DateFormat _date_format = new SimpleDateFormat();

	/**
	 * Configuration file it is loaded from
	 */
	protected Preferences _prefs;

	/**
	 *  Data set data type
	 */
	protected VolumeDataType _type;

	/**
	 *  Hash of data set (for detecting already loaded data set)
	 */
	protected int _check_sum;
	
	/**
	 * Cropped dimension in x
	 */
	protected int _dim_x;

	/**
	 * Cropped dimension in y
	 */
	protected int _dim_y;

	/**
	 * Cropped dimension in z
	 */
	protected int _dim_z;
	
	/**
	 * Data set type as string
	 */
	protected String _type_string;

	/**
	 * Date when data set was loaded
	 */
	protected Date _date;

	/**
	 * Base directory of data set
	 */
	protected String _base_dir;

	/**
	 *  Appearance in menu
	 */
	protected String _quick_load_str;

	/**
	 *  Tooltip appearance when hovered over
	 */
	protected String _quick_load_descr;

	/**
	 * Clones the QuickLoadInfo instance.
	 */
	@Override public abstract QuickLoadInfo clone();

	/**
	 * Constructs a new quick load info instance.
	 */
	public QuickLoadInfo() {

	}

	/**
	 * Constructs a new quick load info instance.
	 * @param base_dir
	 */
	public QuickLoadInfo(final String base_dir, final int dim_x, final int dim_y, final int dim_z) {
		_base_dir = base_dir;
		// Records the moment this info is created as the load date.
		_date = Calendar.getInstance().getTime();
		_dim_x = dim_x;
		_dim_y = dim_y;
		_dim_z = dim_z;
	}

	/**
	 * Get the load date.
	 * @return
	 */
	public Date get_date() {
		return _date;
	}

	/**
	 * Gets the data type.
	 * @return
	 */
	public VolumeDataType get_type() {
		return _type;
	}


	/**
	 * Gets the base dir.
	 * @return
	 */
	public String get_base_dir() {
		return _base_dir;
	}

	/**
	 * Gets the menu appearance of this quick info.
	 * @return
	 */
	public String get_ql_str() {
		return _quick_load_str;
	}

	/**
	 * Gets a tooltip information of this quick info.
	 * @return
	 */
	public String get_ql_descr() {
		return _quick_load_descr;
	}

	/**
	 * Gets the checksum for this data set.
	 * @return
	 */
	public int get_checksum() {
		return _check_sum;
	}

	/**
	 * Get the x dimension of the (possibly cropped) data set.
	 * @return
	 */
	public int get_dim_x() {
		return _dim_x;
	}

	/**
	 * Get the y dimension of the (possibly cropped) data set.
	 * @return
	 */
	public int get_dim_y() {
		return _dim_y;
	}

	/**
	 * Get the z dimension of the (possibly cropped) data set.
	 * @return
	 */
	public int get_dim_z() {
		return _dim_z;
	}

	/**
	 * Initialize this class from a supplied preferences node.
	 * @param prefs
	 */
	public void quick_init(final Preferences prefs) {
		// Keeps the node so that load() in a subclass can read its own keys afterwards. Missing
		// keys become "" or 0.
		_prefs = prefs;
		
		final String date_str = prefs.get(PREF_DATE, "");
		try {
			_date = _date_format.parse(date_str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		_base_dir = prefs.get(PREF_BASEDIR, "");
		_check_sum = prefs.getInt(PREF_CHECKSUM, 0);
		_quick_load_str = prefs.get(PREF_QL_STR, "");
		_quick_load_descr = prefs.get(PREF_QL_DESCR, "");
		_dim_x = prefs.getInt(PREF_DIM_X, 0);
		_dim_y = prefs.getInt(PREF_DIM_Y, 0);
		_dim_z = prefs.getInt(PREF_DIM_Z, 0);
	}

	/**
	 * Reads subclass-specific keys from _prefs, so quick_init or save must have set _prefs first.
	 */
	public abstract void load();

	/**
	 * Save quick info into a specified preferences node.
	 */
	public void save(final Preferences prefs) {
		// Every string field and _date must be non-null here, because Preferences.put rejects null
		// values and formatting a null date fails.
		_prefs = prefs;
		
		prefs.put(PREF_TYPE, _type_string);
		prefs.put(PREF_DATE, _date_format.format(_date));
		prefs.put(PREF_BASEDIR, _base_dir);
		prefs.putInt(PREF_CHECKSUM, _check_sum);
		prefs.put(PREF_QL_STR, _quick_load_str);
		prefs.put(PREF_QL_DESCR, _quick_load_descr);
		prefs.putInt(PREF_DIM_X, _dim_x);
		prefs.putInt(PREF_DIM_Y, _dim_y);
		prefs.putInt(PREF_DIM_Z, _dim_z);
	}
	
}
