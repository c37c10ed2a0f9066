package loader;

import main.ImageStack;

/**
 * The volume data type class holds all the necessary objects
 * to handle a volume data set in the imports.
 */
public abstract class VolumeDataType
{
	/** name of the volume data type */
	protected String _name;
	
	/**
	 * Constructor for the volume data type
	 * @param name name of the volume data type
	 */
	public VolumeDataType(String name)
	{
		// The name is the key in TypeRegistry; only the first type registered under a given name
		// is kept.
		_name = name;
	}
	
	/**
	 * Get the name
	 * @return name of the volume data type
	 */
	public String get_name()
	{
		return _name;
	}
	
	/**
	 * Get the loader instance
	 * @param is parent image stack
	 * @param qi initialized quick load info
	 * @return loader instance
	 */
	public abstract VolumeDataLoader get_loader(ImageStack is, QuickLoadInfo qi);
	
	/**
	 * Get the open dialog instance
	 * @return the open dialog instance
	 */
	public abstract OpenDialog get_dialog();
	
	/**
	 * get the quick load info instance
	 * @return the quick load info instance
	 */
	public abstract QuickLoadInfo get_info();
}
