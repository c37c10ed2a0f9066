package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider with two thumbs that selects the range low..high within min..max. Dragging a thumb
 * moves one end, dragging the bar between them moves the whole range, a click beside the range
 * moves the nearer end there. Change listeners hear every change of low or high.
 */
public class JRangeSlider extends JComponent
{
	/** Size of a thumb along the track in pixels; the low thumb sits before, the high one after its value. */
	private static final int THUMB = 8;

	private static final int DRAG_NONE = 0, DRAG_LOW = 1, DRAG_HIGH = 2, DRAG_RANGE = 3;

	private final boolean _horizontal;
	private int _min, _max, _low, _high;
	private int _drag = DRAG_NONE;
	/** Value under the mouse minus low when a range drag started. */
	private int _drag_offset;

	/**
	 * @param orient 1 lays the slider out horizontally (low to the left), 0 vertically (low at the
	 *            bottom)
	 */
	public JRangeSlider(int min, int max, int low, int high, int orient)
	{
		_horizontal = orient == 1;
		_min = min;
		_max = max;
		set_values(low, high);
		setPreferredSize(_horizontal ? new Dimension(200, 20) : new Dimension(20, 200));
		setMinimumSize(_horizontal ? new Dimension(4 * THUMB, 20) : new Dimension(20, 4 * THUMB));

		final MouseAdapter ma = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (!isEnabled())
					return;
				final int p = along(e);
				final int v = value_at(p);
				if (p < pixel_of(_low))
					_drag = p >= pixel_of(_low) - THUMB ? DRAG_LOW : DRAG_NONE;
				else if (p >= pixel_of(_high))
					_drag = p <= pixel_of(_high) + THUMB ? DRAG_HIGH : DRAG_NONE;
				else
					_drag = DRAG_RANGE;
				_drag_offset = v - _low;
				if (_drag == DRAG_NONE)
				{
					// a click beside the range moves the nearer end to it
					_drag = p < pixel_of(_low) ? DRAG_LOW : DRAG_HIGH;
					mouseDragged(e);
				}
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				final int v = value_at(along(e));
				if (_drag == DRAG_LOW)
					set_values(Math.min(v, _high), _high);
				else if (_drag == DRAG_HIGH)
					set_values(_low, Math.max(v, _low));
				else if (_drag == DRAG_RANGE)
				{
					final int width = _high - _low;
					final int low = Math.max(_min, Math.min(_max - width, v - _drag_offset));
					set_values(low, low + width);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				_drag = DRAG_NONE;
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
	}

	public void setMinimum(int min)
	{
		_min = min;
		_max = Math.max(_max, min);
		set_values(_low, _high);
		repaint();
	}

	public void setMaximum(int max)
	{
		_max = max;
		_min = Math.min(_min, max);
		set_values(_low, _high);
		repaint();
	}

	public void setRange(int low, int high)
	{
		set_values(low, high);
	}

	public int getLowValue()
	{
		return _low;
	}

	public int getHighValue()
	{
		return _high;
	}

	public void addChangeListener(ChangeListener l)
	{
		listenerList.add(ChangeListener.class, l);
	}

	/** Clamps both ends into min..max and tells the listeners if low or high changed. */
	private void set_values(int low, int high)
	{
		final int l = Math.max(_min, Math.min(_max, Math.min(low, high)));
		final int h = Math.max(_min, Math.min(_max, Math.max(low, high)));
		if (l == _low && h == _high)
			return;
		_low = l;
		_high = h;
		repaint();
		final ChangeEvent ce = new ChangeEvent(this);
		for (ChangeListener cl : listenerList.getListeners(ChangeListener.class))
			cl.stateChanged(ce);
	}

	private int length()
	{
		return _horizontal ? getWidth() : getHeight();
	}

	private int along(MouseEvent e)
	{
		return _horizontal ? e.getX() : getHeight() - e.getY();
	}

	/** Pixel along the track of value v; the track leaves room for a thumb at either end. */
	private int pixel_of(int v)
	{
		final int track = Math.max(1, length() - 2 * THUMB);
		return _max == _min ? THUMB : THUMB + (int) ((long) (v - _min) * track / (_max - _min));
	}

	private int value_at(int p)
	{
		final int track = Math.max(1, length() - 2 * THUMB);
		final int v = _min + (int) Math.round((double) (p - THUMB) * (_max - _min) / track);
		return Math.max(_min, Math.min(_max, v));
	}

	/** The rectangle from a0 to a1 along the track and from c0 to c1 across it. */
	private Rectangle rect(int a0, int a1, int c0, int c1)
	{
		return _horizontal ? new Rectangle(a0, c0, a1 - a0, c1 - c0) : new Rectangle(c0, getHeight() - a1, c1 - c0, a1 - a0);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		final int across = _horizontal ? getHeight() : getWidth();
		final int pl = pixel_of(_low), ph = pixel_of(_high);
		fill(g, rect(THUMB, length() - THUMB, across / 2 - 2, across / 2 + 2), Color.GRAY);
		fill(g, rect(pl, ph, 3, across - 3), isEnabled() ? SystemColor.textHighlight : Color.LIGHT_GRAY);
		final Color thumb = isEnabled() ? Color.DARK_GRAY : Color.GRAY;
		fill(g, rect(pl - THUMB, pl, 1, across - 1), thumb);
		fill(g, rect(ph, ph + THUMB, 1, across - 1), thumb);
	}

	private static void fill(Graphics g, Rectangle r, Color c)
	{
		g.setColor(c);
		g.fillRect(r.x, r.y, r.width, r.height);
	}
}
