/*
 * Binds a min-to-max integer slider with a text field to one integer option, stored either on a
 * SettingsOwner instance or as a class-wide setting. A set_* call picks the source, loads the
 * current value and tooltip, and registers this widget as a settings listener. From then on,
 * settings_changed pushes outside edits into the widget, and propertyChange writes user edits back
 * through Settings.
 */
package settings;

import gui.JTFSliderInt;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class JIntegerOptionTFSlider extends JTFSliderInt
    implements SettingsListener, PropertyChangeListener
{
    /**
     * Each set_* call leaves exactly one of _opt_owner and _opt_class non-null, and that one
     * decides which Settings overloads are used.
     */
    private SettingsOwner _opt_owner;
    private String _opt_name;
    private Class<?> _opt_class;

    public JIntegerOptionTFSlider(SettingsOwner opt_owner, String opt_name, int min, int max)
    {
        // Starts at min so the slider has a legal value even if no owner is given; with a null
        // owner it stays unbound and registers with no source.
        super(min, max, min);

        if (opt_owner != null){
            set_owner_option(opt_owner, opt_name);
        }
        
        this.addPropertyChangeListener(this);
    }
    
    public JIntegerOptionTFSlider(Class<?> opt_class, String opt_name, int min, int max)
    {
        // The current class value is read before the super call completes, so the slider opens on
        // it rather than on min.
        super(min, max, Settings.get_int_option(opt_class, opt_name));
        set_class_option(opt_class, opt_name);
        this.addPropertyChangeListener(this);
    }

    public void set_owner_option(SettingsOwner opt_owner, String opt_name)
    {
        // Drops the old registration first, so that switching options never leaves this widget
        // listening to two sources.
        remove_listeners();
        _opt_owner = opt_owner;
        _opt_class = null;
        _opt_name = opt_name;
        this.setValue(Settings.get_int_option(_opt_owner, _opt_name));
        // The description is looked up on the owner's class, because descriptions are kept per
        // class, not per instance.
        this.setToolTipText(Settings.get_descr(_opt_owner.getClass(), opt_name));
        Settings.register_obj_listener(_opt_owner, this);
    }
    
    public void set_class_option(Class<?> opt_class, String opt_name)
    {
        remove_listeners();
        _opt_owner = null;
        _opt_class = opt_class;
        _opt_name = opt_name;
        this.setValue(Settings.get_int_option(_opt_class, opt_name));
        this.setToolTipText(Settings.get_descr(_opt_class, opt_name));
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
    public void settings_changed(Object obj, String opt_name, Object opt)
    {
        // The notifying object is ignored; matching only on the option name is enough because this
        // widget is registered with a single source.
        if (opt_name.equals(_opt_name)){
            if (_opt_owner != null)
                this.setValue(Settings.get_int_option(_opt_owner, _opt_name));
            else
                this.setValue(Settings.get_int_option(_opt_class, _opt_name));
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        String property = evt.getPropertyName();

        // Only the text-field commit event is written back; other property changes on the
        // component pass through untouched.
        if (JTFSliderInt.JTF_CHANGE.equals(property)){
            if (_opt_owner != null)
                Settings.set_int_option(_opt_owner, _opt_name, (Integer)evt.getNewValue());
            else
                Settings.set_class_int_option(_opt_class, _opt_name, (Integer)evt.getNewValue());
        }
    }
}
