/*
 * Lists the rendering methods, each tagged with the kind of style it uses: an image, a colour, or
 * nothing, for the debug views.
 */
package raycaster.renderer;

public enum RenderMethod
{
	PHONG_SHADING(Style.COLOR),
	LSM_DEFAULT(Style.IMAGE),
	LSM_STYLE_CONTOURS(Style.IMAGE),
	LSM_CURVATURE_CONTOURS(Style.IMAGE),
	LSM_DOT_PRODUCT_CONTOURS(Style.IMAGE),

	//debug
	NORMALS(Style.BLANK),
	RAY_SURFACE_PRODUCT(Style.BLANK),
	CURVATURE(Style.BLANK);

	/**
	 * Fixed by the constant's declaration; get_style only reads it.
	 */
	private Style _style;

	public enum Style
	{
		IMAGE, COLOR, BLANK
	}

	RenderMethod(final Style style)
	{
		_style = style;
	}

	public Style get_style()
	{
		return _style;
	}
}
