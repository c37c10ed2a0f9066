package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.Test;

/**
 * Load of the settings browser: saved values come back and the option's listeners hear of it.
 */
public class SettingsLoadTest
{
	@Test
	public void load_brings_back_the_saved_value_and_tells_the_listeners() throws Exception
	{
		final String id = "YaDiVSettingsLoadTest";
		final String opt = Settings.register_str_opt(SettingsLoadTest.class, "dir", "a directory", "/saved");
		final List<Object> heard = new ArrayList<Object>();
		SettingsListener l = (obj, opt_name, value) -> heard.add(value);
		try
		{
			Settings.save(id);
			Settings.set_class_str_option(SettingsLoadTest.class, opt, "/changed");
			Settings.register_class_listener(SettingsLoadTest.class, l);

			assertTrue(Settings.load(id));

			assertEquals("/saved", Settings.get_str_option(SettingsLoadTest.class, opt));
			assertEquals(Arrays.asList((Object)"/saved"), heard);
		}
		finally
		{
			Settings.remove_class_listener(SettingsLoadTest.class, l);
			Preferences.userRoot().node(id).removeNode();
		}
	}
}
