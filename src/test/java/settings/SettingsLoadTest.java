/*
 * Tests two parts of Settings: saving options and loading them back, with listener notification,
 * and rebinding an enum combo box to another option.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
		// The returned string is the option name that later calls use.
		final String opt = Settings.register_str_opt(SettingsLoadTest.class, "dir", "a directory", "/saved");
		final List<Object> heard = new ArrayList<Object>();
		SettingsListener l = (obj, opt_name, value) -> heard.add(value);
		try
		{
			// Saving before the change stores "/saved"; the listener is added after the change, so
			// it hears only the value from the load.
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
			// The user preferences node named id is deleted even when an assertion fails.
			Preferences.userRoot().node(id).removeNode();
		}
	}

	/** A combo box bound to another enum option shows that option's constants and writes to it. */
	@Test
	public void enum_combo_box_bound_to_another_option_writes_that_option()
	{
		final String state = Settings.register_enum_opt(SettingsLoadTest.class, "state", "a state", Thread.State.NEW);
		final String unit = Settings.register_enum_opt(SettingsLoadTest.class, "unit", "a unit", TimeUnit.SECONDS);
		JEnumOptionComboBox box = new JEnumOptionComboBox(SettingsLoadTest.class, state);
		// After rebinding, the box lists the TimeUnit constants, not those of Thread.State.
		box.set_class_option(SettingsLoadTest.class, unit);
		assertEquals(TimeUnit.values().length, box.getItemCount());
		box.setSelectedItem(TimeUnit.MINUTES.toString());
		assertEquals(TimeUnit.MINUTES, Settings.get_enum_option(SettingsLoadTest.class, unit));
	}
}
