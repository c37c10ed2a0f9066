/*
 * Callback for settings notices, each carrying a source object, name and value.
 */
package settings;

public interface SettingsListener {
    public void settings_changed(Object obj, String opt_name, Object opt);
}
