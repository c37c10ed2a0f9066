package main.seggen.dm.settings;

import java.util.HashMap;

public class SettingsConverter {
	/**
	 * Pieces that do not split into exactly two parts are dropped. So "a:1;;k:x:y;b:2" gives {a=1,
	 * b=2}. A null input throws.
	 */
	public static HashMap<String, String> stringToMap(String settings) {
		// Input:. key:value;key2:value2;key3:value3

		HashMap<String, String> ret = new HashMap<String, String>();

		// Split string: key:value, key2:value2
		String[] opts = settings.split(";");
		
		for (String opt : opts) {
			// Split key, value
			String[] kv = opt.split(":");
			if (kv.length == 2)
				ret.put(kv[0], kv[1]);
			
			//Entries without exactly one key and one value are skipped
		}

		// Return the map
		return ret;
	}

	/**
	 * Entry order follows HashMap iteration. Keys or values containing ';' or ':' do not survive
	 * stringToMap.
	 */
	public static String mapToString(HashMap<String, String> map) {
		// Output: key:value;key2:value2;key3:value3
		String ret = "";

		for (String key : map.keySet()) {
			ret += key;
			ret += ":";
			ret += map.get(key);
			ret += ";";

		}

		// Removes the trailing ';'. An empty map gives "".
		if (ret.length() > 0)
			ret = ret.substring(0, ret.length() - 1);

		return ret;
	}

}
