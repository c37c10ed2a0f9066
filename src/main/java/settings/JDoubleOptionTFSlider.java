/*
 * Binds a combined text-field and slider control for doubles to one named setting, kept per owner
 * object or per class, within a fixed min to max range. Each set method unregisters the old
 * binding, loads value and tooltip, and registers for updates. Edits reach Settings as JTF_CHANGE
 * property events. Changes made elsewhere return through settings_changed, which re-reads the
 * stored value.
 */
package settings;

import gui.JTFSliderDouble;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class JDoubleOptionTFSlider extends JTFSliderDouble
	implements SettingsListener, PropertyChangeListener
{
  private SettingsOwner _opt_owner;
  private String _opt_name;
  private Class<?> _opt_class;

  public JDoubleOptionTFSlider(SettingsOwner opt_owner, String opt_name,
                               double min, double max)
    {
    // Starts at min because nothing is loaded yet; set_owner_option then loads the stored value.
    super (min, max, min);
    if (opt_owner != null) set_owner_option(opt_owner, opt_name);
    // Added after loading, so the initial setValue is not written back to Settings.
    this.addPropertyChangeListener(this);
    }

  public JDoubleOptionTFSlider(Class<?> opt_class, String opt_name,
                               double min, double max)
    {
    // The stored value is read before the fields are set, so the control starts on it. For
    // example, with a range of 0 to 10 and 2.5 stored, it starts at 2.5.
    super (min, max, Settings.get_double_option(opt_class, opt_name).doubleValue());
    set_class_option(opt_class, opt_name);
    this.addPropertyChangeListener(this);
    }

  public JDoubleOptionTFSlider(Class<?> opt_class, String opt_name,
                               double min, double max,
                               int int_digits, int frac_digits)
    {
    // Same as above, with int_digits and frac_digits passed through to the superclass.
    super (min, max, Settings.get_double_option(opt_class, opt_name).doubleValue(),
           int_digits, frac_digits);
    set_class_option(opt_class, opt_name);
    this.addPropertyChangeListener(this);
    }

  public void set_owner_option(SettingsOwner opt_owner, String opt_name)
    {
    remove_listeners();
    _opt_owner = opt_owner;
    _opt_class = null;
    _opt_name = opt_name;
    this.setValue(Settings.get_double_option(_opt_owner, _opt_name));
    this.setToolTipText(Settings.get_descr(_opt_owner.getClass(),_opt_name));
    Settings.register_obj_listener(_opt_owner, this);
    }

  public void set_class_option(Class<?> opt_class, String opt_name)
    {
    remove_listeners();
    _opt_owner = null;
    _opt_class = opt_class;
    _opt_name = opt_name;
    this.setValue(Settings.get_double_option(_opt_class, _opt_name));
    this.setToolTipText(Settings.get_descr(_opt_class,_opt_name));
    Settings.register_class_listener(_opt_class, this);
    }

  private void remove_listeners()
    {
    if (_opt_owner!=null)
      Settings.remove_obj_listener(_opt_owner, this);
    if (_opt_class!=null)
      Settings.remove_class_listener(_opt_class, this);
    }

  protected void finalize()
    throws Throwable
    {
    remove_listeners();
    super.finalize();
    }

  public void settings_changed(Object obj, String opt_name, Object opt)
    {
    if (opt_name.equals(_opt_name))
	{
      if (_opt_owner!=null)
        this.setValue(Settings.get_double_option(_opt_owner, _opt_name));
      else
        this.setValue(Settings.get_double_option(_opt_class, _opt_name));
	  }
    }

  public void propertyChange(PropertyChangeEvent evt)
    {
    String property = evt.getPropertyName();
    // Only JTF_CHANGE is handled, and its new value is taken to be a Double. Other property events
    // of the component are ignored.
    if(JTF_CHANGE.equals(property))
      {
      if (_opt_owner!=null)
        Settings.set_double_option(_opt_owner, _opt_name,
                  ((Double)evt.getNewValue()).doubleValue());
      else
        Settings.set_class_double_option(_opt_class, _opt_name,
                  ((Double)evt.getNewValue()).doubleValue());
      }
    }
}
