/*
 * Binds a 25-column text field to one string option of a SettingsOwner instance or of a class. A
 * set_* call loads the text and tooltip and registers as a Settings listener. Enter writes the
 * text back through actionPerformed, and settings_changed reloads it when the option changes.
 */
package settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

public final class JStringOptionTextfield extends JTextField
    implements SettingsListener, ActionListener
{
    /**
     * Only one of _opt_owner and _opt_class is non-null after a set_* call, and it selects the
     * Settings overload.
     */
    private SettingsOwner _opt_owner;
    private String _opt_name;
    private Class<?> _opt_class;

    public JStringOptionTextfield(SettingsOwner opt_owner, String opt_name)
    {
        super(25);

        // With a null owner the field starts empty and unregistered until set_owner_option is
        // called.
        if (opt_owner != null){
            set_owner_option(opt_owner, opt_name);
        }

        addActionListener(this);
    }
    
    public JStringOptionTextfield(Class<?> opt_class, String opt_name)
    {
        super(25);
        set_class_option(opt_class, opt_name);
        addActionListener(this);
    }

    public void set_owner_option(SettingsOwner opt_owner, String opt_name)
    {
        // Removes the previous registration so the field follows only the newly bound option.
        remove_listeners();
        _opt_owner = opt_owner;
        _opt_class = null;
        _opt_name = opt_name;
        this.setText(Settings.get_str_option(_opt_owner, _opt_name));
        // Descriptions are looked up by the owner's class, so instances of one class share
        // tooltips.
        this.setToolTipText(Settings.get_descr(_opt_owner.getClass(), _opt_name));
        Settings.register_obj_listener(_opt_owner, this);
    }
    
    public void set_class_option(Class<?> opt_class, String opt_name)
    {
        remove_listeners();
        _opt_owner = null;
        _opt_class = opt_class;
        _opt_name = opt_name;
        this.setText(Settings.get_str_option(_opt_class, _opt_name));
        this.setToolTipText(Settings.get_descr(_opt_class, _opt_name));
        Settings.register_class_listener(_opt_class, this);
    }
    
    private void remove_listeners()
    {
        if (_opt_owner != null)
            Settings.remove_obj_listener(_opt_owner, this);
        if (_opt_class != null)
            Settings.remove_class_listener(_opt_class, this);
    }

    @Override
    protected void finalize() throws Throwable
    {
        remove_listeners();
        super.finalize();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Text is stored only on Enter; edits abandoned by moving focus are not written.
        if (_opt_owner != null)
            Settings.set_str_option(_opt_owner, _opt_name, this.getText());
        else
            Settings.set_class_str_option(_opt_class, _opt_name, this.getText());
    }

    @Override
    public void settings_changed(Object obj, String opt_name, Object opt)
    {
        // Refreshes only for a matching option name; the text is fetched again from Settings, not
        // taken from the opt argument.
        if (opt_name.equals(_opt_name)){
            if (_opt_owner != null)
                this.setText(Settings.get_str_option(_opt_owner, _opt_name));
            else
                this.setText(Settings.get_str_option(_opt_class, _opt_name));
        }
    }

}
