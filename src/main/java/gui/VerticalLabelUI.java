package gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Paints a label turned by a quarter: clockwise reads top to bottom, otherwise bottom to top. The
 * preferred size is the one of the unturned label with width and height swapped.
 */
public class VerticalLabelUI extends BasicLabelUI
{
	private final boolean _clockwise;

	public VerticalLabelUI(boolean clockwise)
	{
		_clockwise = clockwise;
	}

	@Override
	public Dimension getPreferredSize(JComponent c)
	{
		final Dimension d = super.getPreferredSize(c);
		return new Dimension(d.height, d.width);
	}

	@Override
	public void paint(Graphics g, JComponent c)
	{
		final JLabel label = (JLabel) c;
		final String text = label.getText();
		final Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
		if (icon == null && text == null)
			return;

		final FontMetrics fm = g.getFontMetrics(label.getFont());
		final Insets in = c.getInsets();
		final int w = c.getWidth() - in.left - in.right;
		final int h = c.getHeight() - in.top - in.bottom;
		// lay out in the turned frame, where the label is h wide and w high
		final Rectangle view_r = new Rectangle(0, 0, h, w);
		final Rectangle icon_r = new Rectangle();
		final Rectangle text_r = new Rectangle();
		final String clipped = layoutCL(label, fm, text, icon, view_r, icon_r, text_r);

		final Graphics2D g2 = (Graphics2D) g.create();
		if (_clockwise)
		{
			g2.translate(in.left + w, in.top);
			g2.rotate(Math.PI / 2);
		}
		else
		{
			g2.translate(in.left, in.top + h);
			g2.rotate(-Math.PI / 2);
		}
		if (icon != null)
			icon.paintIcon(c, g2, icon_r.x, icon_r.y);
		if (text != null)
		{
			final int text_y = text_r.y + fm.getAscent();
			if (label.isEnabled())
				paintEnabledText(label, g2, clipped, text_r.x, text_y);
			else
				paintDisabledText(label, g2, clipped, text_r.x, text_y);
		}
		g2.dispose();
	}
}
