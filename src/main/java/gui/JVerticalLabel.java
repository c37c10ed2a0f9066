package gui;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A very easy way to place labels in a vertical state.
 * 
 * @see VerticalLabelUI
 */
public class JVerticalLabel extends JLabel
{

	/**
	 * setUI runs after super so the vertical painter replaces the default label UI installed by
	 * JLabel.
	 */
	public JVerticalLabel(String text, Icon icon, int horizontalAlignment)
	{
		super(text, icon, horizontalAlignment);

		// tell it to use the vertical painter
		setUI(new VerticalLabelUI(true));
		setVerticalAlignment(SwingConstants.CENTER);
	}

	public JVerticalLabel(String text, int horizontalAlignment)
	{
		this(text, null, horizontalAlignment);
	}

	public JVerticalLabel(String text)
	{
		this(text, null, SwingConstants.LEADING);
	}

	public JVerticalLabel(Icon image, int horizontalAlignment)
	{
		this(null, image, horizontalAlignment);
	}

	public JVerticalLabel(Icon image)
	{
		this(null, image, SwingConstants.CENTER);
	}

	public JVerticalLabel()
	{
		// Empty text rather than null, matching the plain JLabel default.
		this("", null, SwingConstants.LEADING);
	}

}
