/*
 * Keeps a double value in sync between a slider and a formatted text field bounded to [min, max].
 * The slider works in integers scaled by 10 to the number of fraction digits. The value changes
 * through three paths: moving the slider, pressing Enter in the field, or leaving the field, where
 * the input verifier commits valid text. Each path stores the new value in _value, pushes it to
 * the other widget and fires JTF_CHANGE with the old and new values. setValueAndFireEvent does the
 * same from code, while setValue makes no property change call of its own.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * uses JFormattedTextField and JSlider together to handle doubles
 * (JFormattedTextField as well as JSlider can have their own ActionListeners:
 * they should use getValue() and setValue())
 * Property change 'JTF_CHANGE' is fired
 */
public class JTFSliderDouble extends JTFSlider {

    private static final int DEF_INT_DIGITS=3;
    private static final int DEF_FRAC_DIGITS=5;
    protected double         _value;
    protected double         _min;
    protected double         _max;
    /**
     * Scale between double values and slider ticks; e.g. 5 fraction digits give 100000, so 0.25
     * becomes slider value 25000.
     */
    protected final int      _multiplier; // for more than one digit, but JSlider has no double value

    public JTFSliderDouble(int orientation, double min, double max, double def, int int_digits, int fract_digits) {
        super(orientation);
        this._min=min;
        this._max=max;
        // A default outside the range falls back to the midpoint; e.g. min 0, max 10 and def 20
        // give 5.
        if(def<min || def>max)
            def = min+(max-min)/2;
        this._value=def;
        this._multiplier=(int)Math.pow(10, fract_digits);
        this._jslider.setMinimum((int)(min*this._multiplier));
        this._jslider.setMaximum((int)(max*this._multiplier));
        this._jslider.setValue((int)(this._value*this._multiplier));

        NumberFormat nf=NumberFormat.getNumberInstance();
        nf.setMaximumIntegerDigits(int_digits);
        nf.setMaximumFractionDigits(fract_digits);
        this._formatter.setFormat(nf);
        // The formatter bounds make parsing reject text outside [min, max].
        this._formatter.setMinimum(min);
        this._formatter.setMaximum(max);
        this._jftf.setColumns(fract_digits+int_digits);
        // Enter in the field commits the parsed value: the slider moves to the scaled value and
        // JTF_CHANGE is fired.
        this._jftf.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                double new_value=(Double)JTFSliderDouble.this._jftf.getValue();
                double old_value=JTFSliderDouble.this._value;
                JTFSliderDouble.this._value=new_value;
                JTFSliderDouble.this._jslider.setValue((int)(new_value*JTFSliderDouble.this._multiplier));
                firePropertyChange(JTF_CHANGE, new Double(old_value), new Double(new_value));
            }
        });

        // invalid text is reverted on focus loss; valid values are passed on by our InputVerifier
        this._jftf.setFocusLostBehavior(JFormattedTextField.REVERT); // maybe we need PERSIST, also with
        this._jftf.setVerifyInputWhenFocusTarget(true);  //  ...InputVerifier
        this._jftf.setInputVerifier(new MyTextFieldVerifier());

        setValue(this._value);

        // Added after the slider was positioned, so construction fires no JTF_CHANGE. Later slider
        // moves convert ticks back by dividing by _multiplier and update the field.
        this._jslider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                JSlider source = (JSlider)e.getSource();
                double new_value=((double)source.getValue()/(double)JTFSliderDouble.this._multiplier);
                double old_value=JTFSliderDouble.this._value;
                JTFSliderDouble.this._value=new_value;
                JTFSliderDouble.this._jftf.setValue(JTFSliderDouble.this._value);
                firePropertyChange(JTF_CHANGE, new Double(old_value), new Double(new_value));
            }
        });

        // Shows the initial value as formatted text in the field.
        this._jftf.setValue(new Double(this._value)); // sets formated text of JTF
        
    }
    public JTFSliderDouble(double min, double max, double def, int int_digits, int fract_digits) {
        this(SwingConstants.HORIZONTAL, min, max, def, int_digits, fract_digits);
    }

    public JTFSliderDouble(double min, double max, double def) {
        this(min, max, def, DEF_INT_DIGITS, DEF_FRAC_DIGITS);
    }

    /**
     * Parses the field text with the bounded formatter. verify stores a valid result in _value as
     * a side effect, and shouldYieldFocus records the old value first so it can report the change.
     */
    private class MyTextFieldVerifier extends InputVerifier {

        @Override
       public boolean verify(JComponent input) {
            String text = JTFSliderDouble.this._jftf.getText();
            boolean result;
            try {
                Double new_value=(Double)(JTFSliderDouble.this._formatter.stringToValue(text));
                JTFSliderDouble.this._value=new_value;
                result= true;
            } catch (Exception ex) {
                result= false;
            }
            return result;
        }

       @Override
       public boolean shouldYieldFocus(JComponent input) {
           double old_value=JTFSliderDouble.this._value;
           if(verify(input)) {
               double new_value=JTFSliderDouble.this._value;
               JTFSliderDouble.this._jslider.setValue((int)(new_value*JTFSliderDouble.this._multiplier));
               firePropertyChange(JTF_CHANGE, new Double(old_value), new Double(new_value));
           }
           // Returning true never keeps focus in the field, even after a failed parse.
           return true;
       }

   }

    public double getValue() {
        return this._value;
    }

    public double getMinimum() {
        return this._min;
    }

    public double getMaximum() {
        return this._max;
    }

    /**
     * Ignored when the value equals the current one or lies outside [min, max].
     */
    public void setValue(double value) {
        if( (value != this._value) && (this._min<=value) && (this._max>=value)) {
            int int_value=(int)(value*this._multiplier);

            this._value=value;
            this._jslider.setValue(int_value);
            this._jftf.setValue(new Double(value));
        }
    }

    // sets value and fires a JTF_CHANGE property change as if it was changed by the user
    public void setValueAndFireEvent(double value)  {
        if( (value != this._value) && (this._min<=value) && (this._max>=value)) {
            double old_value=this._value;
            int int_value=(int)(value*this._multiplier);

            this._value=value;
            this._jslider.setValue(int_value);
            this._jftf.setValue(new Double(value));
            firePropertyChange(JTF_CHANGE, new Double(old_value), new Double(value));
        }
    }

    /**
     * Changes the bound on both the slider and the formatter; the current value is not clamped.
     */
    public void setMinimum(double value) {
        this._min=value;
        int int_value=(int)(value*this._multiplier);
        this._jslider.setMinimum(int_value);
        this._formatter.setMinimum(value);
    }

    public void setMaximum(double value) {
        this._max=value;
        int int_value=(int)(value*this._multiplier);
        this._jslider.setMaximum(int_value);
        this._formatter.setMaximum(value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this._jslider.setEnabled(enabled);
        this._jftf.setEnabled(enabled);
    }
}
