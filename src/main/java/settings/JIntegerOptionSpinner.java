/*
 * Binds an integer spinner to one named setting, kept per owner object or per class, within a min,
 * max and step given by the caller. Each set method unregisters the old binding, loads value and
 * tooltip, and registers for updates. Every value change, including each arrow step, is written to
 * Settings in stateChanged.
 */
package settings;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class JIntegerOptionSpinner extends JSpinner
	implements SettingsListener, ChangeListener
{
  private SettingsOwner _opt_owner;
  private String _opt_name;
  private Class<?> _opt_class;

  public JIntegerOptionSpinner(SettingsOwner opt_owner, String opt_name,
                            int min, int max, int step)
    {
    // Starts at min; set_owner_option then loads the stored value.
    super(new SpinnerNumberModel(min,min,max,step));
    if (opt_owner != null) set_owner_option(opt_owner,opt_name);
    this.addChangeListener(this);
    }

  public JIntegerOptionSpinner(Class<?> opt_class, String opt_name,
                            int min, int max, int step)
    {
    // SpinnerNumberModel rejects a start value outside min to max with an
    // IllegalArgumentException, so the stored value must lie in that range here.
    super(new SpinnerNumberModel(Settings.get_int_option(opt_class,opt_name).intValue(),
          min,max,step));
    set_class_option(opt_class, opt_name);
    this.addChangeListener(this);
    }

  public void set_owner_option(SettingsOwner opt_owner, String opt_name)
    {
    remove_listeners();
    _opt_owner = opt_owner;
    _opt_class = null;
    _opt_name = opt_name;
    this.setValue(Settings.get_int_option(_opt_owner, _opt_name));
    this.setToolTipText(Settings.get_descr(_opt_owner.getClass(),_opt_name));
    Settings.register_obj_listener(_opt_owner, this);
    }

  public void set_class_option(Class<?> opt_class, String opt_name)
    {
    remove_listeners();
    _opt_owner = null;
    _opt_class = opt_class;
    _opt_name = opt_name;
    this.setValue(Settings.get_int_option(_opt_class, _opt_name));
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

  public void stateChanged(ChangeEvent e)
    {
    // For example, with min 0, max 10, step 2 and value 4, one up arrow makes 6, which is stored.
    if (_opt_owner!=null)
      Settings.set_int_option(_opt_owner, _opt_name, ((Integer)getValue()) );
    else
      Settings.set_class_int_option(_opt_class, _opt_name, ((Integer)getValue()) );
    }

  public void settings_changed(Object obj, String opt_name, Object opt)
    {
    // Re-reads by name. setValue with the current value fires no change, so an echo of this
    // spinner's own write stops here.
    if (opt_name.equals(_opt_name))
	  {
      if (_opt_owner!=null)
        this.setValue(Settings.get_int_option(_opt_owner, _opt_name));
      else
        this.setValue(Settings.get_int_option(_opt_class, _opt_name));
	  return;
	  }
    }
}
