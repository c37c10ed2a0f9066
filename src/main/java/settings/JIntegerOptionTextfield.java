/*
 * Shows one integer option in a formatted text field and keeps it in two-way sync with Settings,
 * for either a SettingsOwner instance or a class-wide option. set_owner_option or set_class_option
 * loads the value and tooltip and registers as a listener. Pressing Enter triggers
 * actionPerformed, which writes the committed number back. settings_changed reloads the field when
 * that option changes elsewhere.
 */
package settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.NumberFormatter;

public final class JIntegerOptionTextfield extends JFormattedTextField implements SettingsListener, ActionListener
{
    /**
     * After a set_* call exactly one of _opt_owner and _opt_class is non-null, and it chooses the
     * Settings overload for reads and writes.
     */
    private SettingsOwner _opt_owner;
    private String _opt_name;
    private Class<?> _opt_class;

    public JIntegerOptionTextfield(SettingsOwner opt_owner, String opt_name, int cols)
    {
        super(NumberFormat.getIntegerInstance());
        // A null owner leaves the field unbound, so it can be bound later through
        // set_owner_option.
        if (opt_owner != null)
            set_owner_option(opt_owner, opt_name);
        init(cols);
    }
    
    public JIntegerOptionTextfield(Class<?> opt_class, String opt_name, int cols)
    {
        super(NumberFormat.getIntegerInstance());
        set_class_option(opt_class, opt_name);
        init(cols);
    }

    private void init(int cols)
    {
        // Replaces the formatter given to super with a NumberFormatter, so committed text is
        // parsed into a Number value.
        NumberFormatter nf = new NumberFormatter(NumberFormat.getIntegerInstance());
        this.setFormatter(nf);
        this.setColumns(cols);
        // On focus loss, uncommitted typing is discarded and the last committed value reappears,
        // so only Enter stores a value.
        this.setFocusLostBehavior(JFormattedTextField.REVERT);
        this.addActionListener(this);
    }

    public void set_owner_option(SettingsOwner opt_owner, String opt_name)
    {
        // Unregisters from the previous source before rebinding, so stale notifications cannot
        // overwrite the new option's value.
        remove_listeners();
        _opt_owner = opt_owner;
        _opt_class = null;
        _opt_name = opt_name;
        this.setValue(Settings.get_int_option(_opt_owner, _opt_name));
        Settings.register_obj_listener(_opt_owner, this);
        this.setToolTipText(Settings.get_descr(_opt_owner.getClass(), _opt_name));
    }
    
    public void set_class_option(Class<?> opt_class, String opt_name)
    {
        remove_listeners();
        _opt_owner = null;
        _opt_class = opt_class;
        _opt_name = opt_name;
        this.setValue(Settings.get_int_option(_opt_class, _opt_name));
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
        // getValue holds the parsed Number, often a Long; intValue keeps its low 32 bits, so
        // 3000000000 would become -1294967296.
        int new_value = ((Number)this.getValue()).intValue();
        if (_opt_owner != null)
            Settings.set_int_option(_opt_owner, _opt_name, new_value);
        else
            Settings.set_class_int_option(_opt_class, _opt_name, new_value);
    }

    @Override
    public void settings_changed(Object obj, String opt_name, Object opt)
    {
        // Only the bound option name is compared; the notifying object is not checked.
        if (opt_name.equals(_opt_name)){
            if (_opt_owner != null)
                this.setValue(Settings.get_int_option(_opt_owner, _opt_name));
            else
                this.setValue(Settings.get_int_option(_opt_class, _opt_name));
        }
    }

}
