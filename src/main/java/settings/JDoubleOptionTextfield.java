/*
 * Binds a formatted number text field to one named double setting, kept per owner object or per
 * class. Each set method unregisters the old binding, shows the stored value, registers for
 * updates and sets the tooltip. Only an action event, such as pressing Enter, writes the field's
 * value to Settings. Changes made elsewhere come back through settings_changed.
 */
package settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;

public final class JDoubleOptionTextfield extends JFormattedTextField
	implements SettingsListener, ActionListener
{
  private SettingsOwner _opt_owner;
  private String _opt_name;
  private Class<?> _opt_class;

  public JDoubleOptionTextfield(SettingsOwner opt_owner, String opt_name,
                                int cols)
    {
    // NumberFormat.getInstance uses the default locale, so grouping and decimal marks follow it.
    super(NumberFormat.getInstance());
    if (opt_owner != null) set_owner_option(opt_owner,opt_name);
    this.setColumns(cols);
    this.addActionListener(this);
    // REVERT drops uncommitted typing when focus leaves, so a value reaches Settings only through
    // actionPerformed.
    this.setFocusLostBehavior(JFormattedTextField.REVERT);
    }

  public JDoubleOptionTextfield(Class<?> opt_class, String opt_name, int cols)
    {
    super(NumberFormat.getInstance());
    set_class_option(opt_class, opt_name);
    this.setColumns(cols);
    this.addActionListener(this);
    this.setFocusLostBehavior(JFormattedTextField.REVERT);
    }

  /**
   * A NumberFormat supplied by the caller controls how the value is parsed and shown.
   */
  public JDoubleOptionTextfield(SettingsOwner opt_owner, String opt_name,
                                int cols, NumberFormat nf)
    {
    super(nf);
    if (opt_owner != null) set_owner_option(opt_owner,opt_name);
    this.setColumns(cols);
    this.addActionListener(this);
    this.setFocusLostBehavior(JFormattedTextField.REVERT);
    }

  public JDoubleOptionTextfield(Class<?> opt_class, String opt_name,
                                int cols, NumberFormat nf)
    {
    super(nf);
    set_class_option(opt_class, opt_name);
    this.setColumns(cols);
    this.addActionListener(this);
    this.setFocusLostBehavior(JFormattedTextField.REVERT);
    }


  public void set_owner_option(SettingsOwner opt_owner, String opt_name)
    {
    // Unregisters under the old owner or class before the fields change.
    remove_listeners();
    _opt_owner = opt_owner;
    _opt_class = null;
    _opt_name = opt_name;
    this.setValue(new Double(Settings.get_double_option(_opt_owner, _opt_name).doubleValue()));
    Settings.register_obj_listener(_opt_owner, this);
    this.setToolTipText(Settings.get_descr(_opt_owner.getClass(),_opt_name));
    }

  public void set_class_option(Class<?> opt_class, String opt_name)
    {
    remove_listeners();
    _opt_owner = null;
    _opt_class = opt_class;
    _opt_name = opt_name;
    this.setValue(new Double(Settings.get_double_option(_opt_class, _opt_name).doubleValue()));
    Settings.register_class_listener(_opt_class, this);
    this.setToolTipText(Settings.get_descr(_opt_class,_opt_name));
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

  public void actionPerformed(ActionEvent e)
    {
    // The formatter may parse whole numbers as Long rather than Double, so the value is read as
    // Number. Typing 3 gives a Long 3, which is stored as 3.0.
    double new_value = ((Number)this.getValue()).doubleValue();
    if (_opt_owner!=null)
      Settings.set_double_option(_opt_owner, _opt_name, new_value);
    else
      Settings.set_class_double_option(_opt_class, _opt_name, new_value);
    }

  public void settings_changed(Object obj, String opt_name, Object opt)
    {
    // The name alone selects the update; obj and opt are not used.
    if (opt_name.equals(_opt_name))
	{
      if (_opt_owner!=null)
      this.setValue(Settings.get_double_option(_opt_owner,_opt_name));
      else
      this.setValue(Settings.get_double_option(_opt_class,_opt_name));
	  return;
	  }
    }
}
