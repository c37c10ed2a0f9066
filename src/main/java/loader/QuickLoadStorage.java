package loader;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JMenuItem;

import main.YaDiV;

/**
 * This class holds and maintains information about the last loaded data sets.
 */
public class QuickLoadStorage {
	
	public static String PREF_SEP = ":";
	public static String PREF_PREFIX = "LastLoaded" + PREF_SEP;
	public static String PREF_LATEST = "Latest";
	public static String PREF_VERSION = "Version";

	/**
	 * Raising this makes init delete every stored recent entry on the next start.
	 */
	public static int VERSION = 2;
	
	public QuickLoadInfo[] _qli_container;
	public JMenuItem[] _menu_entries;
	public Preferences _prefs_root;
	public int _last_loaded;
	
	private int _num_of_entries;

	/**
	 * entries.length fixes the ring size. It must be above zero, or get_circular_idx divides by
	 * zero.
	 */
	public QuickLoadStorage(final JMenuItem[] entries) {
		_menu_entries = entries;
		_num_of_entries = entries.length;
		_qli_container = new QuickLoadInfo[_num_of_entries];
		_prefs_root = Preferences.userRoot().node("YaDiV").node("OpenRecent");
		
		// register available QuickLoadInfo implementations
		TypeRegistry.register_type(new DICOMType());
		TypeRegistry.register_type(new ImagesType());
		TypeRegistry.register_type(new REKType());
	}

	/**
	 * Converts the index to a circular array index. I.e., it applies a modulo operation
	 * after adding the specified offset to the last loaded index.
	 * @param i
	 * @return
	 */
	private int get_circular_idx(final int i) {
		// Example: 8 entries, _last_loaded 2, i = -3 gives -1, then 7.
		int tmp = _last_loaded + i;
		while (tmp < 0) tmp += _num_of_entries;
		return (tmp % _num_of_entries);
	}

	/**
	 * Get node by index.
	 * @param i
	 * @return
	 */
	private Preferences get_node(final int i) {
		// Slot i of the ring is child node "i" under the same path as _prefs_root.
		return Preferences.userRoot().node("YaDiV").node("OpenRecent").node(""+i);
	}
	
	/**
	 * Loads data from the recent data sets file.
	 */
	public void init() {
		try {
			// check version and delete old storage if new version
			int stored_version = _prefs_root.getInt(PREF_PREFIX + PREF_VERSION,0);
			if (stored_version != VERSION) {
				YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "deleting old recent storage ...");
				// A removed node cannot be used again, so the root is fetched anew and reset to
				// slot 0.
				_prefs_root.removeNode();
				_prefs_root = Preferences.userRoot().node("YaDiV").node("OpenRecent");
				_prefs_root.putInt(PREF_PREFIX+PREF_LATEST, 0);
				_prefs_root.putInt(PREF_PREFIX + PREF_VERSION, VERSION);				
			}
			_prefs_root.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		// If the key is missing, the last slot is taken as the latest.
		_last_loaded =  _prefs_root.getInt(PREF_PREFIX+PREF_LATEST, _num_of_entries-1);
		for (int i = 0; i < _menu_entries.length; i++) {
			// A slot may yield null, which the menu shows as a disabled " ---" entry.
			_qli_container[i] = TypeRegistry.get_qli_instance(get_node(i));
		}
		update_menu_entries();
	}

	private void update_menu_entries() {
		for (int i = 0; i < _menu_entries.length; i++) {
			// Menu item 0 shows the latest load, and later items go back in time.
			final int idx = get_circular_idx(-i);
			final QuickLoadInfo qli = _qli_container[idx];
			if (qli != null) {
				_menu_entries[i].setText((i+1) + " " + qli.get_ql_str());
				_menu_entries[i].setEnabled(true);
				_menu_entries[i].setToolTipText(qli.get_ql_descr());
			} else {
				_menu_entries[i].setText(" ---");
				_menu_entries[i].setEnabled(false);
				_menu_entries[i].setToolTipText("---");
			}
		}
	}
	
	/**
	 * Checks if entry is already stored.
	 * @param new_entry
	 * @return
	 */
	private boolean entry_exists(final QuickLoadInfo new_entry) {
		for (int i = 0; i < _num_of_entries; i++) {
			final QuickLoadInfo old_entry = _qli_container[i];
			if (old_entry == null) continue;
			// Entries count as the same when both base dir and checksum match. A repeat load is
			// not moved to the front.
			if (new_entry.get_base_dir().equals(old_entry.get_base_dir()) && new_entry.get_checksum() == old_entry.get_checksum())
				return true;
		}
		return false;
	}
	
	/**
	 * Notifies the QuickLoadStorage that a new data set has been loaded.
	 * @param new_entry
	 */
	public void loaded(final QuickLoadInfo new_entry) {
		if (new_entry == null) return;
		if (!entry_exists(new_entry)) {
			// overwrite oldest
			int oldest_idx;
			// If the latest slot is empty (fresh storage), it is filled first. Otherwise the slot
			// after it, the oldest, is reused. Example: latest 3 of 8 gives slot 4.
			if (_qli_container[_last_loaded] != null)
				oldest_idx = get_circular_idx(1);
			else
				oldest_idx = _last_loaded;
			try {
				// The old node is removed first so that keys of a previous entry of another type
				// do not survive.
				get_node(oldest_idx).removeNode();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}

			new_entry.save(get_node(oldest_idx));
			_qli_container[oldest_idx] = new_entry;
			_last_loaded = oldest_idx;
			_prefs_root.putInt(PREF_PREFIX + PREF_LATEST, _last_loaded);
			update_menu_entries();
		}
	}
	
	/**
	 * Get a QuickLoadInfo instance
	 * @param i
	 * @return
	 */
	public QuickLoadInfo get_qli(final int i) {
		// i = 0 is the most recent entry.
		return _qli_container[get_circular_idx(-i)];
	}
}
