/*
 * Lays out a JSlider and a JFormattedTextField in one panel for subclasses that keep the two in
 * sync. In horizontal orientation the slider stretches on the left with the field to its right. In
 * vertical orientation the slider stretches on top with the field below. The shared
 * NumberFormatter is installed in the field, so subclasses set its format and bounds.
 */
package gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * uses JFormattedTextField and JSlider together
 * (JFormattedTextField as well as JSlider can have their own ActionListeners:
 * they should use getValue() and setValue())
 */
public class JTFSlider extends JPanel
{

    public static String  JTF_CHANGE = "__jtf__change__";

    protected final JSlider         _jslider = new JSlider();
    protected final JFormattedTextField      _jftf = new JFormattedTextField();
    protected final NumberFormatter         _formatter = new NumberFormatter();

    /**
     * Protected, so only subclasses, which supply the range and value handling, construct it.
     */
    protected JTFSlider(int orientation) {
        this._jslider.setOrientation(orientation);

        this.setLayout(new GridBagLayout());
        GridBagConstraints c=new GridBagConstraints();
        c.insets=new Insets(2,2,2,2);
        if(orientation == SwingConstants.HORIZONTAL) {
            c.gridx=1;
            c.gridy=0;
        } else {
            c.gridx=0;
            c.gridy=1;
        }
        // The field is added before weight and fill are set. GridBagLayout copies the constraints
        // on add, so the field does not stretch.
        this.add(this._jftf,c);
        if(orientation == SwingConstants.HORIZONTAL) {
            c.weightx=1.0;
            c.fill=GridBagConstraints.HORIZONTAL;
        } else {
            c.weighty=1.0;
            c.fill=GridBagConstraints.VERTICAL;
        }
        c.gridx=0;
        c.gridy=0;
        this.add(this._jslider, c);

        this._jftf.setFormatterFactory(new DefaultFormatterFactory(this._formatter));
        // Text that can't be committed is reverted when the field loses focus.
        this._jftf.setFocusLostBehavior(JFormattedTextField.REVERT);
        this._jftf.setVerifyInputWhenFocusTarget(true);
    }

    public JSlider get_slider() {
        return this._jslider;
    }

    public JFormattedTextField get_ftf() {
        return this._jftf;
    }

}
