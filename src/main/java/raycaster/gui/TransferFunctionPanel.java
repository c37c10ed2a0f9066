package raycaster.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Color4f;

import main.MasterControl;
import main.Message;

import misc.messages.YObservable;
import misc.messages.YObserver;

import org.apache.log4j.Logger;

import settings.Settings;
import settings.SettingsListener;

/**
 * Curve editor for one GuiTransferFunction: intensity from left to right, opacity from bottom to
 * top. A left click on free space adds a control point with the style and colour of the
 * StyleChooser, a left drag moves a point and a right click removes it. The last clicked point
 * takes the colour or style chosen afterwards in the StyleChooser.
 */
public final class TransferFunctionPanel extends JPanel implements YObserver, PropertyChangeListener, SettingsListener
{
	private static final Logger logger = Logger.getLogger(TransferFunctionPanel.class);

	/**
	 * Int. Edge length of a control point in pixels.
	 */
	public static final String OPT_CONTROL_POINT_SIZE = Settings.register_int_opt(TransferFunctionPanel.class,
		"control point size", "edge length of a control point in the transfer function editor in pixels", 11);

	/**
	 * Free pixels around the plot area, so points at the ends stay visible.
	 */
	private static final int MARGIN = 12;

	private final StyleChooser _style_chooser;

	private GuiTransferFunction _transfer_function;
	private GuiControlPoint _selected;
	private GuiControlPoint _hovered;
	private GuiControlPoint _dragged;

	/**
	 * The segment service is not needed here: the tab hands over the selected segment's function.
	 */
	public TransferFunctionPanel(StyleChooser style_chooser, SegmentService segment_service)
	{
		_style_chooser = style_chooser;
		_style_chooser.addPropertyChangeListener(StyleChooser.COLOR_CHANGE, this);
		_style_chooser.addPropertyChangeListener(StyleChooser.STYLE_CHANGE, this);

		setPreferredSize(new Dimension(250, 150));
		setBackground(Color.white);

		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (_transfer_function == null)
					return;
				GuiControlPoint cp = point_at(e.getX(), e.getY());
				if (SwingUtilities.isRightMouseButton(e))
				{
					if (cp != null)
					{
						if (cp == _selected)
							_selected = null;
						_hovered = null;
						_transfer_function.remove(cp);
					}
					return;
				}
				if (cp == null)
				{
					// A function holds one point per intensity; a click on a taken intensity picks
					// that point.
					final int intensity = to_intensity(e.getX());
					for (GuiControlPoint other : _transfer_function)
						if (other.get_intensity() == intensity)
							cp = other;
				}
				if (cp == null)
				{
					cp = new GuiControlPoint(to_intensity(e.getX()), to_opacity(e.getY()),
						_style_chooser.get_display_mode(), new Color4f(_style_chooser.get_color()),
						_style_chooser.get_style());
					_transfer_function.add(cp);
				}
				_selected = cp;
				_dragged = cp;
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (_dragged != null)
					_transfer_function.move(_dragged, to_intensity(e.getX()), to_opacity(e.getY()));
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				_dragged = null;
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				GuiControlPoint cp = _transfer_function == null ? null : point_at(e.getX(), e.getY());
				if (cp != _hovered)
				{
					_hovered = cp;
					repaint();
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);

		Settings.register_class_listener(TransferFunctionPanel.class, this);
	}

	/**
	 * Shows and edits tf from now on; null shows an empty plot.
	 */
	void set_transfer_function(GuiTransferFunction tf)
	{
		if (_transfer_function != null)
			_transfer_function.deleteObserver(this);
		_transfer_function = tf;
		_selected = null;
		_hovered = null;
		_dragged = null;
		if (_transfer_function != null)
			_transfer_function.addObserver(this, "TransferFunctionPanel");
		repaint();
	}

	private static int get_max_intensity()
	{
		return Math.max(1, MasterControl.get_is().get_voxel_value_range());
	}

	private int plot_width()
	{
		return Math.max(1, getWidth() - 2 * MARGIN);
	}

	private int plot_height()
	{
		return Math.max(1, getHeight() - 2 * MARGIN);
	}

	private int to_x(int intensity)
	{
		return MARGIN + (int) Math.round((double) intensity * plot_width() / get_max_intensity());
	}

	private int to_y(float opacity)
	{
		return getHeight() - MARGIN - Math.round(opacity * plot_height());
	}

	private int to_intensity(int x)
	{
		int intensity = (int) Math.round((double) (x - MARGIN) * get_max_intensity() / plot_width());
		return Math.max(0, Math.min(get_max_intensity(), intensity));
	}

	private float to_opacity(int y)
	{
		float opacity = (float) (getHeight() - MARGIN - y) / plot_height();
		return Math.max(0f, Math.min(1f, opacity));
	}

	private GuiControlPoint point_at(int x, int y)
	{
		final int reach = GuiControlPoint.get_point_size() / 2 + 2;
		for (GuiControlPoint cp : _transfer_function)
		{
			if (Math.abs(to_x(cp.get_intensity()) - x) <= reach && Math.abs(to_y(cp.get_opacity()) - y) <= reach)
				return cp;
		}
		return null;
	}

	@Override
	protected void paintComponent(Graphics graphics)
	{
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D) graphics.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g.setColor(Color.lightGray);
		g.drawRect(MARGIN, MARGIN, plot_width(), plot_height());
		g.drawString("0", MARGIN, getHeight() - 1);
		String max = Integer.toString(get_max_intensity());
		g.drawString(max, getWidth() - MARGIN - g.getFontMetrics().stringWidth(max), getHeight() - 1);

		if (_transfer_function != null)
		{
			g.setColor(Color.darkGray);
			int prev_x = -1, prev_y = -1;
			for (GuiControlPoint cp : _transfer_function)
			{
				int x = to_x(cp.get_intensity());
				int y = to_y(cp.get_opacity());
				if (prev_x >= 0)
					g.drawLine(prev_x, prev_y, x, y);
				prev_x = x;
				prev_y = y;
			}
			for (GuiControlPoint cp : _transfer_function)
			{
				Graphics2D gp = (Graphics2D) g.create();
				gp.translate(to_x(cp.get_intensity()), to_y(cp.get_opacity()));
				gp.setColor(cp == _selected ? Color.red : Color.black);
				cp.paint(gp, _transfer_function.get_render_method(), cp == _hovered);
				gp.dispose();
			}
		}
		g.dispose();
	}

	/**
	 * Repaints on every change of the shown function.
	 */
	@Override
	public void update(YObservable o, Message m)
	{
		repaint();
	}

	/**
	 * Colour and style chosen in the StyleChooser go to the selected point.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (_selected == null)
			return;
		if (evt.getPropertyName() == StyleChooser.COLOR_CHANGE)
		{
			_selected.set_color(new Color4f((Color) evt.getNewValue()));
		}
		else if (evt.getPropertyName() == StyleChooser.STYLE_CHANGE)
		{
			_selected.set_style((StyleImage) evt.getNewValue());
		}
		logger.debug("control point changed: " + _selected);
	}

	/**
	 * A new control point size needs a repaint.
	 */
	@Override
	public void settings_changed(Object source, String opt, Object new_val)
	{
		if (opt == OPT_CONTROL_POINT_SIZE)
			repaint();
	}
}
