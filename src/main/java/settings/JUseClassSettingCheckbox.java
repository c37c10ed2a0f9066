/*
 * A checkbox that shows whether an owner's option falls back to its class default. When it is
 * ticked, the paired editor component is disabled; when it is cleared, the editor is enabled.
 * Ticking it unsets the owner's own value. Any settings change for the owner re-queries Settings
 * so the box stays in step.
 */
package settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class JUseClassSettingCheckbox extends JCheckBox
    implements SettingsListener, ItemListener
{
    private final SettingsOwner _opt_owner;
    private final String _opt_name;
    private final JComponent _c;

    public JUseClassSettingCheckbox(SettingsOwner opt_owner, String opt_name, JComponent c)
    {
        this.setToolTipText("Enables or disables if this option uses the default class setting.");

        _opt_owner = opt_owner;
        _opt_name = opt_name;
        _c = c;

        // Runs before the item listener is added, so setting the initial state cannot trigger
        // unset_option.
        update(Settings.uses_class_option(_opt_owner, _opt_name));
        
        Settings.register_obj_listener(_opt_owner, this);
        
        this.addItemListener(this);
    }

    private void update(boolean use_class_setting)
    {
        this.setSelected(use_class_setting);
        // Enable the editor (i.e. say that it does not use the class setting)
        if (_c != null)
            _c.setEnabled(!use_class_setting);
    }

    @Override
    protected void finalize() throws Throwable
    {
        Settings.remove_obj_listener(_opt_owner, this);
        super.finalize();
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // Unticking stores nothing; the owner's own value is created only when the re-enabled
        // editor writes one.
        boolean use_class_setting = (e.getStateChange() == ItemEvent.SELECTED);
        // Use class setting => remove this option
        if (use_class_setting)
            Settings.unset_option(_opt_owner, _opt_name);
        update(use_class_setting);
    }

    @Override
    public void settings_changed(Object obj, String opt_name, Object opt)
    {
        // Reacts to every change on the owner, whatever its name, by asking again whether this
        // option falls back to the class.
        update(Settings.uses_class_option(_opt_owner, _opt_name));
    }
}
