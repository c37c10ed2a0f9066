/*
 * Holds one option value and converts it to and from a "SimpleName:value" string for preferences
 * storage. to_prefs_str writes the type tag; from_prefs_str checks that tag against the current
 * value's type and parses into that same type. Supported types are Boolean, Integer, Double,
 * String, Color and enums.
 */
package settings;

import java.awt.Color;

public class OptionWrapper
{
    /**
     * The current value's runtime class also serves as the expected type when parsing.
     */
    public Object _option;
    
    public OptionWrapper(Object option)
    {
        _option = option;
    }
    
    public String to_prefs_str()
    {
        // For example, Integer 5 gives "Integer:5", and Color(255,0,0,128) gives
        // "Color:255:0:0:128".
        String str = _option.getClass().getSimpleName() + ":";
        if (_option.getClass() == Color.class){
            Color c = (Color)_option;
            str += c.getRed() + ":" + c.getGreen() + ":" + c.getBlue() + ":" + c.getAlpha();
        }else{
            str += _option.toString();
        }
        return str;
    }
    
    public void from_prefs_str(String opt_str)
    {
        Class<?> register_type = _option.getClass();
    
        // Only the first colon is used as the split point, so colons inside Color or String values
        // are kept. A string without a colon makes substring throw.
        int colon_pos = opt_str.indexOf(':');
        String opt_type = opt_str.substring(0, colon_pos);
        String opt_value = opt_str.substring(colon_pos + 1);
    
        // On a tag mismatch the old value is kept unchanged.
        if (!opt_type.equals(register_type.getSimpleName())){
            System.err.println("Error in from_prefs_str: expected type of ::" + opt_str + ":: did not match pref type");
            return;
        }
    
        // Boolean.valueOf returns false for any text except "true", ignoring case. Number parse
        // errors in these branches propagate as exceptions.
        if (register_type == Boolean.class)
            _option = Boolean.valueOf(opt_value);
        else if (register_type == Integer.class)
            _option = Integer.valueOf(opt_value);
        else if (register_type == Double.class)
            _option = Double.valueOf(opt_value);
        else if (register_type == String.class)
            _option = new String(opt_value);
        else if (register_type == Color.class){
            String[] split = opt_value.split(":");
            _option = new Color(Integer.parseInt(split[0]), 
                                Integer.parseInt(split[1]), 
                                Integer.parseInt(split[2]), 
                                Integer.parseInt(split[3]));
        }
        else if (_option instanceof Enum<?>){
            try
            {
                Enum<?> enum_option = (Enum<?>)_option;
                // Looks up the constant by name in the enum's declaring class; an unknown name is
                // caught, logged, and the old value kept.
                enum_option = Enum.valueOf(enum_option.getDeclaringClass(), opt_value);
                _option = enum_option;
            } catch (Exception ex) {
                System.err.println("Unhandled exception in OptionWrapper::from_prefs_str: " + ex);
            }
        }else
            System.err.println("Unhandled exception in OptionWrapper::from_prefs_str: " + opt_str + " (expected " + register_type + ")");
    }
}
