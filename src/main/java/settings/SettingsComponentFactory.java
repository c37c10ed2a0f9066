/*
 * Builds the editor widget for one option from the runtime type of its current value: Boolean,
 * Integer, Double, String, Color or any enum. It returns null for anything else. One overload
 * edits an owner's own value, the other a class-level value. SettingsBrowser caches the result and
 * shows a plain name where null comes back.
 */
package settings;

import java.awt.Color;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class SettingsComponentFactory {
    private SettingsComponentFactory() {
    }

    public static final JCheckBox create_default_checkbox(SettingsOwner opt_owner, String opt_name, JComponent c) {
	return new JUseClassSettingCheckbox(opt_owner, opt_name, c);
    }
    
    public static final JComponent create_component(SettingsOwner owner,  String opt_name) {
	Object opt = Settings.get_option(owner, opt_name);
	
	Class<?> opt_type = opt.getClass();
	
	Object o;
	// Types are matched by exact class, except enums, which use isInstance so that constants with
	// their own bodies also match.
	if (opt_type == Boolean.class)
	    o = new JBoolOptionCheckbox(owner, opt_name);
	else if (opt_type == Integer.class)
	    o = new JIntegerOptionTextfield(owner, opt_name, 15);
	else if (opt_type == Double.class)
	    o = new JDoubleOptionTextfield(owner, opt_name, 15);
	else if (opt_type == String.class)
	    o = new JStringOptionTextfield(owner, opt_name);
	else if (opt_type == Color.class)
	    o = new JColorOption(owner, opt_name);
	else if (Enum.class.isInstance(opt))
	    o = new JEnumOptionComboBox(owner, opt_name);
	else
	    o = null;		
	
	return (JComponent) o;
    }
    
    
    public static final JComponent create_component(Class<?> opt_class, String opt_name) {
	Object opt = Settings.get_class_option(opt_class, opt_name);
	
	Class<?> opt_type = opt.getClass();
	
	Object o;
	if (opt_type == Boolean.class)
	    o = new JBoolOptionCheckbox(opt_class, opt_name);
	else if (opt_type == Integer.class)
	    o = new JIntegerOptionTextfield(opt_class, opt_name, 15);
	else if (opt_type == Double.class) {
	    // Class-level doubles show 0 to 8 fraction digits, so 2.0 displays as 2 and 0.123456789 as
	    // 0.12345679.
	    NumberFormat format = NumberFormat.getNumberInstance();
	    format.setMinimumFractionDigits(0);
	    format.setMaximumFractionDigits(8);
	    o = new JDoubleOptionTextfield(opt_class, opt_name, 15, format);
	}
	else if (opt_type == String.class)
	    o = new JStringOptionTextfield(opt_class, opt_name);
	else if (opt_type == Color.class)
	    o = new JColorOption(opt_class, opt_name);
	else if (Enum.class.isInstance(opt))
	    o = new JEnumOptionComboBox(opt_class, opt_name);
	else
	    o = null;		
	
	return (JComponent) o;
    }
}
