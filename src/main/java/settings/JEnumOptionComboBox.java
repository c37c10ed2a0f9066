/*
 * Binds a combo box to one named enum setting, kept per owner object or per class. select_option
 * fills a fresh model with the toString of every constant of the value's enum type. It keeps the
 * constants and strings in two parallel arrays, which actionPerformed and settings_changed use to
 * map between list positions and constants. Each set method unregisters the old binding, registers
 * for updates, sets the tooltip and rebuilds the list.
 */
package settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public final class JEnumOptionComboBox extends JComboBox
	implements SettingsListener, ActionListener
{
  private SettingsOwner _opt_owner;
  private String _opt_name;
  private Class<?> _opt_class;
  /**
   * Indexed alike with _enum_strs, so _enum_strs[i] is the string shown for _enum_objs[i].
   */
  Enum<?> [] _enum_objs;
  String[] _enum_strs;

  public JEnumOptionComboBox(SettingsOwner opt_owner, String opt_name)
    {
    super();
    if (opt_owner != null) set_owner_option(opt_owner,opt_name);
    // Added after the list is built, so the initial selection is not written back.
    this.addActionListener(this);
    }

  public JEnumOptionComboBox(Class<?> opt_class, String opt_name)
    {
    super();
    set_class_option(opt_class, opt_name);
    this.addActionListener(this);
    }

  private void select_option(Enum<?> enum_value)
    {
    int select = 0;
    // getDeclaringClass gives the enum type even for constants that have their own bodies, so all
    // sibling constants are listed.
    _enum_objs = enum_value.getDeclaringClass().getEnumConstants();
    _enum_strs = new String[_enum_objs.length];
    // The items go into a new model, which replaces those of an earlier option without an action
    // event for each change.
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    for (int i = 0; i < _enum_objs.length; i++)
      {
      if (_enum_objs[i] == enum_value)
        select = i;
      _enum_strs[i] = _enum_objs[i].toString();
      model.addElement(_enum_strs[i]);
      }
    this.setModel(model);
    // For example, with constants A, B and C and B stored, select is 1 and B is shown.
    this.setSelectedIndex(select);
    }

  public void set_owner_option(SettingsOwner opt_owner, String opt_name)
    {
    remove_listeners();
    _opt_owner = opt_owner;
    _opt_class = null;
    _opt_name = opt_name;
    Settings.register_obj_listener(_opt_owner, this);
    this.setToolTipText(Settings.get_descr(_opt_owner.getClass(),_opt_name));
    select_option( Settings.get_enum_option(_opt_owner, _opt_name) );
    }

  public void set_class_option(Class<?> opt_class, String opt_name)
    {
    remove_listeners();
    _opt_owner = null;
    _opt_class = opt_class;
    _opt_name = opt_name;
    Settings.register_class_listener(_opt_class, this);
    this.setToolTipText(Settings.get_descr(_opt_class,_opt_name));
    select_option( Settings.get_enum_option(_opt_class, _opt_name) );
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

  public void actionPerformed (ActionEvent e)
    {
    String jcb_str = (String)getSelectedItem();
    int i;
    // The first string equal to the selection wins, so constants that share a toString map to the
    // earliest one.
    for(i = 0; i < _enum_strs.length; i++)
      if(jcb_str.equals(_enum_strs[i])) break;
    if (_opt_owner!=null)
      Settings.set_enum_option(_opt_owner, _opt_name, _enum_objs[i]);
    else
      Settings.set_class_enum_option(_opt_class, _opt_name, _enum_objs[i]);
    }

  public void settings_changed(Object obj, String opt_name, Object opt)
    {
    if (opt_name.equals(_opt_name))
	  {
      Enum<?> enum_value;
      int i;
      if (_opt_owner!=null)
        enum_value = Settings.get_enum_option(_opt_owner, _opt_name);
      else
        enum_value = Settings.get_enum_option(_opt_class, _opt_name);
      // The stored value is matched against the cached constants by equals, and then its index is
      // selected.
      for(i = 0; i < _enum_objs.length; i++)
        if(enum_value.equals(_enum_objs[i])) break;
      setSelectedIndex(i);
      return;
      }
    }
}
