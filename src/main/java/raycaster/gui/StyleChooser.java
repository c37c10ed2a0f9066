package raycaster.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import main.tools.ToolRayCasting;

import raycaster.renderer.RenderMethod;

import settings.Settings;
import settings.SettingsListener;

/**
 * Component used to choose the style of a point in a RGBA curve
 */
public class StyleChooser extends JComponent implements SettingsListener
{
	/**
	 * PropertyChangeEvent that can be fired
	 */
	public static final String	COLOR_CHANGE	= "Color Changed",
									STYLE_CHANGE	= "Style Changed";

	/**
	 * Path of the style used when nothing else was chosen
	 */
	private static final String	DEFAULT_STYLE_PATH	= "sphere1.png";

	/**
	 * Displays changing style
	 */
	private final JLabel					_style_display;

	/**
	 * Button to choose the next style
	 */
	private final JButton					_style_choose;

	/**
	 * Used to choose the style
	 */
	private final JFileChooser				_file_chooser	= new JFileChooser(Settings
																			.get_str_option(	ToolRayCasting.class,
																								ToolRayCasting.OPT_RESOURCES_DIR)
																			+ File.separator + "brushes");

	/**
	 * 1x1 RGBA image used to hold color
	 */
	private final BufferedImage				_image			= new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	/**
	 * What type of style are we displaying
	 */
	private RenderMethod.Style				_style_type		= TransferFunctionTab.get_current_render_method().get_style();

	/**
	 * Default color/style
	 */
	private static final Color			_default_color	= Color.blue;

	private static final StyleImage		_default_style	= init_default_style();

	/**
	 * Initializes the default style
	 * 
	 * @return The default style
	 */
	private static StyleImage init_default_style()
	{
		// Stays null if the file cannot be read, so get_default_style() and a fresh chooser's
		// _style can both be null.
		StyleImage default_style = null;
		try
		{
			default_style = StyleImage.create(DEFAULT_STYLE_PATH);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return default_style;
	}

	/**
	 * What color is currently displayed
	 */
	private Color					_color			= _default_color;

	/**
	 * What style is currently displayed
	 */
	private StyleImage				_style			= _default_style;

	/**
	 * Constructor
	 */
	public StyleChooser()
	{
		_style_display = new JLabel();
		int size = StyleImage.get_icon_size();
		_style_display.setPreferredSize(new Dimension(size, size));
		_style_choose = new JButton("New Style");
		_style_choose.addActionListener(create_style_chooser_listener());
		add(_style_display);
		add(_style_choose);
		setLayout(new FlowLayout());
		// Sets the first icon from _style_type, which was taken from the current render method
		// when the field was initialised.
		repaint();
		// Render method changes arrive through settings_changed and switch the display mode.
		Settings.register_class_listener(TransferFunctionTab.class, this);
	}

	/**
	 * Creates the listener for when the style chooser is clicked
	 * 
	 * @return ActionListener for when a style chooser is clicked
	 */
	private ActionListener create_style_chooser_listener()
	{
		return new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// BLANK has no case, so a click in that mode does nothing; set_style_type also
				// disables the button then.
				switch (_style_type)
				{
					case IMAGE:
						if (_file_chooser.showOpenDialog(StyleChooser.this) == JFileChooser.APPROVE_OPTION)
						{
							try
							{
								StyleImage style = StyleImage.create(_file_chooser.getSelectedFile());
								StyleChooser.this.set_style_and_repaint(style);
							} catch (Exception ex)
							{
								ex.printStackTrace();
								JOptionPane.showMessageDialog(StyleChooser.this, "The selected file could not be loaded as a style.",
										"New Style", JOptionPane.ERROR_MESSAGE);
							}
						}
						break;
					case COLOR:
						// Returns null when the dialog is cancelled, so the color is only replaced
						// on confirm.
						Color new_color = JColorChooser.showDialog(null, "Choose BG Color", _color);
						if (new_color != null)
						{
							set_color_and_repaint(new_color);
						}
						break;
				}
			}
		};
	}

	/**
	 * Getter
	 * 
	 * @return Current style
	 */
	public StyleImage get_style()
	{
		return _style;
	}

	/**
	 * Getter
	 * 
	 * @return The default style
	 */
	public static StyleImage get_default_style()
	{
		return _default_style;
	}

	/**
	 * Updates the internal style fields and repaints object
	 * 
	 * @param style
	 *            New style to use
	 */
	public void set_style_and_repaint(StyleImage style)
	{
		_style = style;
		repaint();
		// With null as the old value, the event fires even when the same style is set again. It is
		// only skipped when style itself is null.
		firePropertyChange(STYLE_CHANGE, null, style);
	}

	@Override
	public void repaint()
	{
		super.repaint();
		switch (_style_type)
		{
		case IMAGE:
			// Only the field matching the current mode is drawn; the other keeps its value for a
			// later mode switch.
			paint_style(_style);
			break;
		case COLOR:
			paint_color(_color);
			break;
		case BLANK:
			paint_blank();
			break;
		}
	}

	/**
	 * Paints a new style
	 * 
	 * @param style
	 *            Style to paint
	 */
	private void paint_style(StyleImage style)
	{
		_style_display.setIcon(style.get_icon());
	}

	/**
	 * Getter
	 * 
	 * @return The current color
	 */
	public Color get_color()
	{
		return _color;
	}

	/**
	 * Getter
	 * 
	 * @return Default color
	 */
	public static Color get_default_color()
	{
		return _default_color;
	}

	/**
	 * Updates the color, and repaints object
	 * 
	 * @param color
	 *            New color to use
	 */
	public void set_color_and_repaint(Color color)
	{
		_color = color;
		repaint();
		firePropertyChange(COLOR_CHANGE, null, _color);
	}

	/**
	 * Paints object as a color
	 * 
	 * @param color
	 *            Color to paint
	 */
	private void paint_color(Color color)
	{
		Graphics2D g = _image.createGraphics();
		g.setColor(color);
		// On a 1x1 image a 1x1 rectangle outline covers the only pixel. Scaling then turns it into
		// a solid square, e.g. 25x25 from get_icon_size().
		g.drawRect(0, 0, 1, 1);
		Dimension size = _style_display.getPreferredSize();
		int width = (int) size.getWidth();
		int height = (int) size.getHeight();
		ImageIcon icon = new ImageIcon(_image.getScaledInstance(width, height, Image.SCALE_FAST));
		_style_display.setIcon(icon);
		g.dispose();
	}

	/**
	 * Paints blank, clears icon box
	 */
	private void paint_blank()
	{
		Graphics2D g = _image.createGraphics();
		// _image is shared with paint_color, so it is overwritten here; the color is redrawn from
		// _color on the next COLOR repaint.
		g.clearRect(0, 0, 1, 1);
		Dimension size = _style_display.getPreferredSize();
		int width = (int) size.getWidth();
		int height = (int) size.getHeight();
		ImageIcon icon = new ImageIcon(_image.getScaledInstance(width, height, Image.SCALE_FAST));
		_style_display.setIcon(icon);
		g.dispose();
	}

	/**
	 * Sets the current display mode
	 * 
	 * @param mode
	 *            New mode to use
	 */
	private void set_style_type(RenderMethod.Style mode)
	{
		_style_type = mode;
		switch (_style_type)
		{
		case IMAGE:
			_style_choose.setEnabled(true);
			break;
		case BLANK:
			// BLANK is the only mode where the button is disabled.
			_style_choose.setEnabled(false);
			break;
		case COLOR:
			_style_choose.setEnabled(true);
			break;
		}
		repaint();
	}

	/**
	 * Getter
	 * 
	 * @return Current display mode
	 */
	public RenderMethod.Style get_display_mode()
	{
		return _style_type;
	}

	/**
	 * Updates display mode so that it matches RenderMethod settings
	 * 
	 * @param source
	 *            Source of the change
	 * @param opt
	 *            Name of the changed option
	 * @param new_val
	 *            New value of the option
	 */
	@Override
	public void settings_changed(Object source, String opt, Object new_val)
	{
		// Compared by reference, so it only matches when the same constant instance is passed as
		// opt.
		if (opt == TransferFunctionTab.OPT_RENDER_METHOD)
		{
			set_style_type(((RenderMethod) new_val).get_style());
		}
	}
}
