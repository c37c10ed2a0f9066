package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Creates an integer slider.
 * 
 * @see JTFSlider
 */
public class JTFSliderInt extends JTFSlider
{

	// CONSTANTS:
	private static final int DEF_COLS = 6;

	/**
	 * Shared by both widgets; the slider, the text field and the events all read and write this
	 * one field.
	 */
	protected int _value; // current value of either widget
	protected int _min; // min allowed value
	protected int _max; // max allowed value
	// True while setMinimum or setMaximum moves the slider bounds; a value clamped there is no user's change.
	private boolean _setting_bounds = false;

	/**
	 * Creates a slider.
	 * 
	 * @param orientation
	 *            style of slider
	 * @param min
	 *            lower limit
	 * @param max
	 *            upper limit
	 * @param def
	 *            default starting value
	 */
	public JTFSliderInt(int orientation, int min, int max, int def)
	{
		super(orientation);

		_min = min;
		_max = max;

		// A default outside [min, max] falls back to the midpoint, e.g. min 0, max 10, def 20
		// gives 5.
		if (def >= min && def <= max)
			_value = def;
		else
			_value = min + (max - min) / 2;

		_jslider.setMinimum(min);
		_jslider.setMaximum(max);
		_jslider.setValue(_value);

		_jslider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				JSlider source = (JSlider) e.getSource();
				int new_value = source.getValue();
				int old_value = _value;

				// Only changes that differ from _value are copied to the text field and fired.
				// The updates made in this class set _value before moving the slider, so they do
				// not echo back.
				if (new_value != _value && !_setting_bounds)
				{
					// transfer data from JSlider
					_value = new_value;

					// update textfield
					_jftf.setValue(_value);

					firePropertyChange(JTF_CHANGE, new Integer(old_value),
							new Integer(new_value));
				}
			}
		});

		// setup textfield
		_formatter.setFormat(NumberFormat.getIntegerInstance());
		// These bounds keep the text field from committing a value outside [min, max].
		_formatter.setMinimum(min);
		_formatter.setMaximum(max);
		_jftf.setValue(new Integer(_value));
		_jftf.setColumns(DEF_COLS);
		_jftf.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int new_value = ((Integer) _jftf.getValue()).intValue();
				int old_value = _value;

				// transfer data from textfield
				_value = new_value;

				// update JSlider
				_jslider.setValue(new_value);

				firePropertyChange(JTF_CHANGE, new Integer(old_value),
						new Integer(new_value));
			}
		});

		// set the input verifier for the text field
		_jftf.setInputVerifier(new MyTextFieldVerifier());
	}

	/**
	 * Creates a horizontal slider.
	 * 
	 * @param min
	 *            lower limit
	 * @param max
	 *            upper limit
	 * @param def
	 *            default starting value
	 */
	public JTFSliderInt(int min, int max, int def)
	{
		this(JSlider.HORIZONTAL, min, max, def);
	}

	@Override
	public JSlider get_slider()
	{
		return _jslider;
	}

	@Override
	public JFormattedTextField get_ftf()
	{
		return _jftf;
	}

	public int getValue()
	{
		return _value;
	}

	public int getMinimum()
	{
		return _min;
	}

	public int getMaximum()
	{
		return _max;
	}
	
	public void setValue(int value)
	{
		// Silent update with no event. Values equal to the current one or outside [min, max] are
		// dropped without notice.
		if ((value != _value) && (_min <= value) && (_max >= value))
		{
			_value = value;

			// update both GUI widgets:
			_jslider.setValue(value);
			_jftf.setValue(new Integer(value));
		}
	}

	/**
	 * Sets the value and fires a property change event.
	 * 
	 * @param value
	 */
	public void setValueAndFireEvent(int value)
	{
		// Same rules as setValue, but listeners receive the old and new value.
		if ((value != _value) && (_min <= value) && (_max >= value))
		{
			int old_value = _value;

			_value = value;

			// update both GUI widgets:
			_jslider.setValue(value);
			_jftf.setValue(new Integer(value));

			// inform anyone who wants to know
			firePropertyChange(JTF_CHANGE, new Integer(old_value), new Integer(
					value));
		}
	}

	/**
	 * Only the bounds change; _value stays as it is, even if it now lies outside them.
	 */
	public void setMinimum(int value)
	{
		_min = value;
		_setting_bounds = true;
		_jslider.setMinimum(value);
		_setting_bounds = false;
		_formatter.setMinimum(value);
	}

	public void setMaximum(int value)
	{
		_max = value;
		_setting_bounds = true;
		_jslider.setMaximum(value);
		_setting_bounds = false;
		_formatter.setMaximum(value);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		_jslider.setEnabled(enabled);
		_jftf.setEnabled(enabled);
	}

	/* ********************************************** */

	// InputVerifier class for checking the JFormattedTextField

	private class MyTextFieldVerifier extends InputVerifier
	{
		/**
		 * When the text parses, this stores it in _value as a side effect, with no event and no
		 * slider update.
		 */
		@Override
		public boolean verify(JComponent input)
		{
			boolean result = false;

			String text = _jftf.getText();

			try
			{
				Integer new_value = (Integer) _formatter
						.stringToValue(text);
				_value = new_value.intValue();
				result = true;
			}
			catch (Exception ex)
			{
				result = false;
			}

			return result;
		}

		/**
		 * Always returns true, so focus leaves even when the text does not parse; the slider is
		 * synced only for valid text.
		 */
		@Override
		public boolean shouldYieldFocus(JComponent input)
		{
			int old_value = _value;

			if (verify(input))
			{
				_jslider.setValue(_value);

				if (_value != old_value)
					firePropertyChange(JTF_CHANGE, new Integer(old_value),
							new Integer(_value));
			}

			return true;
		}
	}

}
