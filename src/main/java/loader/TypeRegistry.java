package loader;

import java.util.HashMap;
import java.util.prefs.Preferences;

/**
 * Keeps track of all VolumeDataTypes.
 */
public final class TypeRegistry
{
	/** hash map that holds all volume data types. */
	private static final HashMap<String, VolumeDataType> _type_map = new HashMap<String, VolumeDataType>();

	/**
	 * Register a new volume data type.
	 * @param type new type to register.
	 * @return true if registered successfully.
	 */
	public static boolean register_type(VolumeDataType type)
	{
		// The first registration of a name wins; a duplicate is rejected and the existing type
		// stays.
		if (_type_map.containsKey(type.get_name()))
		{
			return false;
		}
		else
		{
			_type_map.put(type.get_name(), type);
			return true;
		}
	}
	
	/**
	 * get volume data type by name
	 * @param type_name volume data type name
	 * @return the VolumeDateType
	 */
	public static VolumeDataType get_type(String type_name)
	{
		// Returns null when no type is registered under this name.
		return _type_map.get(type_name);
	}
	

	/** private constructor */
	private TypeRegistry()
	{
	}
	
	/**
	 * Generates a QuickLoadInfo instance
	 * @param prefs the preferences node (with info data inside)
	 * @return QuickLoadInfo instance (or null if type does not exist)
	 */
	public static QuickLoadInfo get_qli_instance(Preferences prefs)
	{
		QuickLoadInfo qli = null;
		String type_str = prefs.get(QuickLoadInfo.PREF_TYPE, "");
		if (type_str != null)
		{
			VolumeDataType type = get_type(type_str);
			if (type != null)
			{
				// The type's info is cloned so that quick_init never fills the instance held by
				// the type itself.
				qli = type.get_info().clone();
				qli.quick_init(prefs);
			}
		}
		return qli;
	}
}
