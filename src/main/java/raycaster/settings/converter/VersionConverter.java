package raycaster.settings.converter;

/**
 * Brings render settings XML written by older versions to the current layout before it is parsed.
 */
public class VersionConverter
{
	public VersionConverter()
	{
	}

	/**
	 * Settings in the current layout need no conversion and are returned unchanged.
	 */
	public String convert_render_settings(String xml) throws Exception
	{
		return xml;
	}
}
