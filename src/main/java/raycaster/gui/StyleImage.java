package raycaster.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import raycaster.LitSphereMapFile;

import settings.Settings;
import settings.SettingsListener;

/**
 * Wrapper file for BufferedImage. Used by LitSphereRenderer to give default
 * icon functionality and converting File to resolution Also hopefully will help
 * reduce number of times an image is loaded and stored
 */
public class StyleImage implements SettingsListener
{
	/**
	 * Cache helper class to help keep track of StyleImages
	 */
	private static final class Cache
	{
		/**
		 * Map from Paths to StyleImages
		 */
		private final Map<String, WeakReference<StyleImage>>	_style_cache	= new HashMap<String, WeakReference<StyleImage>>();

		/**
		 * Puts a StyleImage into the cache
		 * 
		 * @param style
		 *            StyleImage to add
		 */
		private void add(StyleImage style)
		{
			// The key is read at add time, so _absolute_path must be set before calling this.
			String key = style.get_absolute_path();
			if (_style_cache.containsKey(key) && _style_cache.get(key).get() == null)
			{
				_style_cache.remove(key);
			}
			// A newer instance replaces any existing entry under the same key.
			_style_cache.put(style.get_absolute_path(), new WeakReference<StyleImage>(style));
		}

		/**
		 * Returns a style associated with source path
		 * 
		 * @param source
		 *            Path to use
		 * @return StyleImage associated with path
		 */
		private StyleImage get(String source)
		{
			// Callers must check contains first: an absent key makes _style_cache.get return null
			// and this throws. A present key whose image was collected returns null.
			return _style_cache.get(source).get();
		}

		/**
		 * Checks if cache contains a PATH associated with a StyleImage
		 * 
		 * @return True if cache contains a path, otherwise false
		 */
		private boolean contains(String source)
		{
			return _style_cache.containsKey(source);
		}

		/**
		 * Attempts to remove a path from cache
		 * 
		 * @param source
		 *            Path to remove
		 * @return True if item got deleted
		 */
		private boolean delete(String source)
		{
			return _style_cache.remove(source) != null;
		}

		private Iterator<StyleImage> get_iterator()
		{
			// The list is a snapshot, so later cache changes do not affect it. Entries whose image
			// was collected appear as null.
			List<StyleImage> list = new ArrayList<StyleImage>(_style_cache.size());
			for (WeakReference<StyleImage> ref : _style_cache.values())
			{
				list.add(ref.get());
			}
			return list.iterator();
		}
	}

	/**
	 * How big the small icon is (small icons are used a lot in tools)
	 */
	private static int						smallIconSize		= Settings.get_int_option(	TransferFunctionPanel.class,
																								TransferFunctionPanel.OPT_CONTROL_POINT_SIZE);

	/**
	 * Icon size when displaying thumbnails
	 */
	private static final int				iconSize			= 25;

	/**
	 * Used to store StyleImages
	 */
	private static final Cache				cache				= new Cache();

	/**
	 * Name of the file
	 */
	private String							_file_name;

	/**
	 * Absolute path to where the file is located
	 */
	private String							_absolute_path;

	/**
	 * Copy of the source image
	 */
	private final BufferedImage				_image;

	/**
	 * Same as image above, but much smaller (for use on tools)
	 */
	private final ImageIcon					_icon;

	/**
	 * Smallest icon (for curve)
	 */
	private ImageIcon						_small_icon;

	public static boolean delete(StyleImage image)
	{
		// Only removes the cache entry; the image object itself is untouched and stays usable.
		return cache.delete(image.get_absolute_path());
	}

	public static Iterator<StyleImage> get_iterator()
	{
		return cache.get_iterator();
	}

	/**
	 * Creates a StyleImage object using source path
	 * 
	 * @param source
	 *            Absolute path to style
	 * @return Newly/Previously made StyleImage
	 * @throws IOException
	 *             If failed to load image
	 */
	public static StyleImage create(String source) throws IOException
	{
		return create(LitSphereMapFile.create(source));
	}

	/**
	 * Creates a StyleImage from the File
	 * 
	 * @param source
	 *            File to use
	 * @return Newly/Previously made StyleImage
	 * @throws IOException
	 *             If cannot load image
	 */
	public static StyleImage create(File source) throws IOException
	{
		return create(LitSphereMapFile.create(source));
	}

	/**
	 * Returns a SytleImage from the LitSphereMapFile
	 * 
	 * @param source
	 *            LitSphereMapFile to use
	 * @return Newly/Previously made StyleImage
	 * @throws IOException
	 *             If cannot load image
	 */
	public static StyleImage create(LitSphereMapFile source) throws IOException
	{
		// Checks to see if there is an existing style
		// associated with File that is still alive
		if (cache.contains(source.get_trimmed_path()))
		{
			// The key can remain after its image was collected; in that case the file is loaded
			// again below.
			StyleImage cached = cache.get(source.get_trimmed_path());
			if (cached != null)
			{
				return cached;
			}
		}
		// ImageIO.read returns null when no reader fits the file. Construction then fails with a
		// NullPointerException rather than an IOException.
		StyleImage result = new StyleImage(ImageIO.read(source));
		// The real name and path are set after construction, and the object is then added to the
		// cache under the trimmed path only.
		result._file_name = source.getName();
		result._absolute_path = source.get_trimmed_path();
		cache.add(result);
		return result;
	}

	/**
	 * Creates a StyleImage from the BufferedImage
	 * 
	 * @param buffered_image
	 *            Image to use for the StyleImage
	 * @return StyleImage from the image
	 */
	public static StyleImage create(BufferedImage buffered_image)
	{
		StyleImage result = new StyleImage(buffered_image);
		cache.add(result);
		return result;
	}

	/**
	 * Constructor
	 * 
	 * @param bimg
	 *            Image to use to generate StyleImage
	 */
	private StyleImage(BufferedImage bimg)
	{
		// Copying into TYPE_INT_ARGB gives every style the same pixel layout whatever the source
		// type.
		_image = new BufferedImage(bimg.getWidth(), bimg.getHeight(), BufferedImage.TYPE_INT_ARGB);
		_image.createGraphics().drawImage(bimg, 0, 0, null);
		// The small icon is derived from this 25x25 icon, not from the full image. A control point
		// size above 25 therefore upscales it.
		_icon = new ImageIcon(_image.getScaledInstance(iconSize, iconSize, Image.SCALE_SMOOTH));
		create_small_icon();
		// Placeholder keys use the image hash code. Two images with the same hash share a key, and
		// the later one replaces the earlier in the cache.
		_file_name = "DEBUG_" + _image.hashCode();
		_absolute_path = "DEBUG_ABSOLUTE_" + _image.hashCode();
		// Every instance registers, so each rebuilds its own small icon when the control point
		// size changes.
		Settings.register_class_listener(TransferFunctionPanel.class, this);
	}

	/**
	 * Getter
	 * 
	 * @return File name associated with StyleImage
	 */
	public String get_file_name()
	{
		return _file_name;
	}

	/**
	 * Getter
	 * 
	 * @return Absolute path to file associated with StyleImage
	 */
	public String get_absolute_path()
	{
		return _absolute_path;
	}

	/**
	 * Getter
	 * 
	 * @return Image of StyleImage
	 */
	public BufferedImage get_image()
	{
		return _image;
	}

	/**
	 * Getter
	 * 
	 * @return Icon to use when displaying a list of StyleImages
	 */
	public ImageIcon get_icon()
	{
		return _icon;
	}

	/**
	 * Getter
	 * 
	 * @return Icon to use when displaying small in things like a curve
	 */
	public ImageIcon get_small_icon()
	{
		return _small_icon;
	}

	public static int get_small_icon_size()
	{
		return smallIconSize;
	}

	/**
	 * Getter
	 * 
	 * @return Normal size for an icon
	 */
	public static int get_icon_size()
	{
		return StyleImage.iconSize;
	}

	/**
	 * Creates the just the small icon
	 */
	private void create_small_icon()
	{
		_small_icon = new ImageIcon(_icon.getImage().getScaledInstance(smallIconSize, smallIconSize, Image.SCALE_FAST));
	}

	/**
	 * Listens to settings changes, and updates the CONTROL_POINT_SIZE as needed
	 */
	@Override
	public void settings_changed(Object source, String opt, Object new_val)
	{
		if (source == TransferFunctionPanel.class)
		{
			if (opt == TransferFunctionPanel.OPT_CONTROL_POINT_SIZE)
			{
				// The size is static and shared; each instance rereads it, then rebuilds its own
				// icon.
				smallIconSize = Settings.get_int_option(TransferFunctionPanel.class, TransferFunctionPanel.OPT_CONTROL_POINT_SIZE);
				create_small_icon();
			}
		}
	}
}
