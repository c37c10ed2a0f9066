package raycaster.settings;

import javax.vecmath.Color4f;

/**
 * 
 * This class models a single Control Point. In fact there isn't more to it to model.
 * 
 *
 */
public class ControlPoint 
{
	/**
	 * After the empty constructor, intensity and opacity are zero and the style source stays null
	 * until it is set.
	 */
	private float _opacity;
	private int _intensity;
	/**
	 * Final and never null; after the empty constructor all four components are zero.
	 */
	private final Color4f _color = new Color4f();
	private String _style_source;
	
	/**
	 * Empty constructor to enable the XML Parsing.
	 */
	public ControlPoint()
	{
		
	}
	
	/**
	 * Constructor. Takes the Intensity and the Opacity as Parameters, as these are the values that can be set on a Control Point.
	 * @param intensity Intensity value (x-value in the TransferFunctionEditor).
	 * @param opacity Opacity value (y-value in the TransferFunctionEditor).
	 */
	public ControlPoint(int intensity, float opacity)
	{
		_opacity = opacity;
		_intensity = intensity;
	}

	/**
	 * Returns the Opacity
	 * @return Opacity
	 */
	public float get_opacity() {
		return _opacity;
	}

	/**
	 * Sets the Opacity.
	 * @param opacity Opacity
	 */
	public void set_opacity(float opacity) {
		_opacity = opacity;
	}

	/**
	 * Returns the Intensity
	 * @return Intensity 
	 */
	public int get_intensity() {
		return _intensity;
	}
	
	/**
	 * Sets the Intensity
	 * @param intensity Intensity
	 */
	public void set_intensity(int intensity) {
		_intensity = intensity;
	}

	/**
	 * Returns the color at this Control Point
	 * @return The color
	 */
	public Color4f get_color() {
		// Returns the internal instance, so changing the returned color changes this point's
		// color.
		return _color;
	}

	/**
	 * Sets the color of this Control Point based on the given one.
	 * Not saving the reference, but copying the values into our own color.
	 * @param color The color to set the Control Point to.
	 */
	public void set_color(Color4f color) {
		_color.set(color);
	}

	/**
	 * Returns the path to the imagefile which is used as style information for this control point.
	 * @return Path to the image which is used as style as a String.
	 */
	public String get_style_source() {
		return _style_source;
	}

	/**
	 * Sets the style data.
	 * @param styleSource Path to image to be used as style.
	 */
	public void set_style_source(String styleSource) {
		_style_source = styleSource;
	}

}
