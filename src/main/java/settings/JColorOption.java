/*
 * Binds a color-choosing button to one named color setting, kept per owner object or per class.
 * The button starts with the stored color. Each set method unregisters the old binding, loads
 * tooltip and color, and registers for updates. A pick by the user arrives as a COLOR_CHANGE
 * property event and is written to Settings, and changes made elsewhere are pulled back in through
 * settings_changed.
 */
package settings;

import gui.JColorChooseButton;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class JColorOption extends JColorChooseButton
	implements SettingsListener, PropertyChangeListener
{
  private SettingsOwner _opt_owner;
  private String _opt_name;
  private Class<?> _opt_class;

  public JColorOption(SettingsOwner opt_owner, String opt_name)
    {
    // Color is read here; set_owner_option and set_class_option reload it along with the tooltip
    // and the listener.
    super(Settings.get_color_option(opt_owner, opt_name));
    if (opt_owner != null) set_owner_option(opt_owner, opt_name);
    // Added after the set method, so no property event from the initial load reaches this
    // listener.
    this.addPropertyChangeListener(this);
    }

  public JColorOption(Class<?> opt_class, String opt_name)
    {
    super(Settings.get_color_option(opt_class, opt_name));
    set_class_option(opt_class, opt_name);
    this.addPropertyChangeListener(this);
    }

  public void set_owner_option(SettingsOwner opt_owner, String opt_name)
    {
    // Unregisters with the old owner or class before the fields are replaced.
    remove_listeners();
    _opt_owner = opt_owner;
    _opt_class = null;
    _opt_name = opt_name;
    this.setToolTipText(Settings.get_descr( _opt_owner.getClass(),_opt_name));
    this.setSelectedColor(Settings.get_color_option(_opt_owner,_opt_name));
    Settings.register_obj_listener(_opt_owner, this);
    }

  public void set_class_option(Class<?> opt_class, String opt_name)
    {
    remove_listeners();
    _opt_owner = null;
    _opt_class = opt_class;
    _opt_name = opt_name;
    this.setToolTipText(Settings.get_descr(_opt_class,_opt_name));
    this.setSelectedColor(Settings.get_color_option(_opt_class,_opt_name));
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

  public void propertyChange(PropertyChangeEvent propertyChangeEvent)
    {
    String property = propertyChangeEvent.getPropertyName();
    // The button also fires other property events, such as the tooltip change from setToolTipText.
    // Only COLOR_CHANGE carries a Color to store.
    if(property.equals (JColorChooseButton.COLOR_CHANGE))
      {
      Color col = (Color)propertyChangeEvent.getNewValue();
      if (_opt_owner!=null)
	    Settings.set_color_option(_opt_owner, _opt_name, col);
      else
        Settings.set_class_color_option(_opt_class, _opt_name, col);
      }
    }

  public void settings_changed(Object obj, String opt_name, Object opt)
    {
    // Ignores obj and opt and re-reads the stored color by name.
    if (opt_name.equals(_opt_name))
	{
      if (_opt_owner!=null)
	    this.setSelectedColor(Settings.get_color_option(_opt_owner,_opt_name));
      else
        this.setSelectedColor(Settings.get_color_option(_opt_class,_opt_name));
	  return;
	  }
    }
}
