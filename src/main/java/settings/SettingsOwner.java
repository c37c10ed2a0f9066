/*
 * Settings listener that also reports a name, used to label and look it up.
 */
package settings;

public interface SettingsOwner extends SettingsListener {
    public String get_name();
}
