/*
 * Binds a check-box menu item to one named boolean setting, kept either per owner object or per
 * class, in the same way as the check box in this package. A set method drops the old
 * registration, stores the new key with the other kind nulled, loads state, tooltip and label, and
 * registers this item. Toggling it writes through itemStateChanged.
 */
package settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;

public final class JBoolOptionMenuItem extends JCheckBoxMenuItem
	implements SettingsListener, ItemListener
{
  
  private SettingsOwner _opt_owner;
  private String _opt_name;
  private Class<?> _opt_class;

  public JBoolOptionMenuItem(SettingsOwner opt_owner, String opt_name)
    {
    super();
    if (opt_owner != null) set_owner_option(opt_owner,opt_name);
    // Registered after the set method runs, so loading the stored state does not trigger a write.
    this.addItemListener(this);
    }

  public JBoolOptionMenuItem(Class<?> opt_class, String opt_name)
    {
    super();
    set_class_option(opt_class, opt_name);
    this.addItemListener(this);
    }

  public void set_owner_option(SettingsOwner opt_owner, String opt_name)
    {
    remove_listeners();
    _opt_owner = opt_owner;
    _opt_class = null;
    _opt_name = opt_name;
    this.setSelected(Settings.get_bool_option(_opt_owner, _opt_name));
    // The description is looked up by the owner's runtime class, not by the owner object.
    this.setToolTipText(Settings.get_descr(_opt_owner.getClass(),_opt_name));
    this.setText(_opt_name);
    Settings.register_obj_listener(_opt_owner, this);
    }

  public void set_class_option(Class<?> opt_class, String opt_name)
    {
    remove_listeners();
    _opt_owner = null;
    _opt_class = opt_class;
    _opt_name = opt_name;
    this.setSelected(Settings.get_bool_option(_opt_class, _opt_name));
    this.setToolTipText(Settings.get_descr(_opt_class,_opt_name));
    this.setText(_opt_name);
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

  public void itemStateChanged (ItemEvent e)
    {
    // With _opt_owner null the class branch is taken, which is the state set_class_option leaves.
    boolean show = (e.getStateChange() == ItemEvent.SELECTED? true : false);
    if (_opt_owner!=null)
      Settings.set_bool_option(_opt_owner, _opt_name, show);
    else
      Settings.set_class_bool_option(_opt_class, _opt_name, show);
    }

  public void settings_changed(Object obj, String opt_name, Object opt)
    {
    // Other options of the same owner or class also arrive here and are skipped by the name test.
    if (opt_name.equals(_opt_name))
	{
      if (_opt_owner!=null)
	    this.setSelected(Settings.get_bool_option(_opt_owner, _opt_name));
      else
        this.setSelected(Settings.get_bool_option(_opt_class, _opt_name));
	  return;
	  }
    }
}
