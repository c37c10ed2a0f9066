package raycaster.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.vecmath.Color4f;

import main.Message;

import misc.messages.YObservable;

import raycaster.renderer.RenderMethod;
import raycaster.settings.ControlPoint;

import settings.Settings;

/**
 * Representation of a control point. Uses Swing's icon scaling to
 * properly scale the given image and handles stuff like opacity.
 *
 * TODO: use different scaling method, without Swings icons we probably get
 *       more control (antialiasing, interpolation)
 *
 */
public final class GuiControlPoint
    extends YObservable
    implements Comparable<GuiControlPoint>
{
    /**
     * Message id sent with every change notification of a control point; observers compare against
     * it.
     */
    static final int M_CP_CHANGED = Message.register_message("GuiControlPoint Changed");

    /**
     * The intensity value of the control point (the density where the control point is placed.)
     */
    private int _intensity;
    /**
     * The opacity for this control point; expected in the range [0.0, 1.0].
     */
    private float _opacity;
    /**
     * The color for this control point; not allowed to be null
     */
    private final Color4f _color;
    /**
     * The style for this control point;
     * Not allowed to be null.
     */
    private StyleImage _style;

    
    
    /**
     * Creates a new control point with the given values
     * @param intensity
     * @param opacity
     * @param method
     * @param color
     * @param style  
     */
    public GuiControlPoint(int intensity, float opacity,
                           RenderMethod.Style method, Color4f color, StyleImage style) {
        // Start from the defaults so that styles not handled below keep the default color.
        this(intensity, opacity);

        switch (method) {
            case COLOR:
                set_color(color);
                break;
            // The style is set first because get_color_from_style reads _style; the color then
            // mirrors the center pixel of the image.
            case IMAGE:
                set_style(style);
                set_color(new Color4f(get_color_from_style()));
                break;
            default:
                // don't touch the color then
                break;
        }
    }

    /**
     * Creates a new control point with the given intensity and opacity.
     * Color and style are set to default values.
     */
    public GuiControlPoint(int intensity, float opacity) {
        _intensity = intensity;
        _opacity = opacity;
        _color = new Color4f(StyleChooser.get_default_color());
        _style = StyleChooser.get_default_style();
    }

    /**
     * Creates a control point from the given settings
     * @param cps
     */
    public GuiControlPoint(ControlPoint cps) {
        // If the style image cannot be loaded, the stack trace is printed and the default style
        // from the delegated constructor stays in place.
        this(cps.get_intensity(), cps.get_opacity());
        set_color(new Color4f(cps.get_color()));
        try {
            StyleImage style = StyleImage.create(cps.get_style_source());
            set_style(style);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    /**
     * Draws this control point at the position specified by the density
     * value this CP has. Uses the given render method to determine if it is
     * a style image or a color that should be drawn (only color and image styles are acceptable).
     *
     * Draws a simple border if 'hovered' is set.
     * @param g
     * @param render_method   Render method to use when drawing this CP
     * @param hovered         set if mouse currently hovers over that CP
     */
    public void paint(Graphics2D g, RenderMethod render_method, boolean hovered) {
        // Centers the point on the origin, so the caller translates g to the point's position;
        // e.g. size 9 gives offset -4.
        int point_size = get_point_size();
        int offset = -point_size / 2;
        // The alpha of the caller's current color, not _opacity, fades the whole point.
        float alpha = g.getColor().getAlpha() / 255f;
        // Saved before draw_interior changes the color, so drawBorder can use it and restore it
        // afterwards.
        Color old_color = g.getColor();

        draw_interior(g, render_method, point_size, offset, alpha);
        drawBorder(g, hovered, point_size, offset, old_color);
    }

    private void draw_interior(Graphics2D g, RenderMethod render_method, 
                               int point_size, int offset, float alpha) {
        switch (render_method.get_style()) {
            case IMAGE:
                // RescaleOp is used to adjust the opacity of the image

                // ...draw image...
                ImageIcon icon = _style.get_small_icon();

                // The icon is copied into an ARGB image so that the four-factor RescaleOp below
                // has an alpha band to scale.
                BufferedImage image = new BufferedImage(icon.getIconWidth(),
                                                        icon.getIconHeight(),
                                                        BufferedImage.TYPE_INT_ARGB);

                Graphics2D image_graphics = image.createGraphics();
                image_graphics.drawImage(icon.getImage(), 0, 0, icon.getIconWidth(), icon.getIconHeight(), null);
                image_graphics.dispose();

                // RGB stays unchanged and only alpha is multiplied; e.g. alpha 0.5 halves every
                // pixel's opacity.
                float[] scale_factors = {1f, 1f, 1f, alpha};
                float[] offsets = new float[4];
                RescaleOp rop = new RescaleOp(scale_factors, offsets, null);

                g.drawImage(image, rop, offset, offset);
                break;
            case COLOR:
                // Works on a copy so that overriding the alpha never changes the stored _color.
                Color4f color = new Color4f();
                color.set(_color);
                color.w = alpha;
                g.setColor(color.get());
                g.fillRect(offset, offset, point_size, point_size);
                break;
            default:
                // just don't do anything
                break;
        }
    }


    /**
     * When hovered, each channel is shifted by 127 modulo 255 (e.g. red 0 gives 127, red 200 gives
     * 72) so the frame stands out from the fill color.
     */
    private void drawBorder(Graphics2D g, boolean hovered, int point_size, int offset, Color old_color) {
        if (hovered) {
            g.setColor(new Color((old_color.getRed() + 127) % 255,
                (old_color.getGreen() + 127) % 255,
                (old_color.getBlue() + 127) % 255,
                old_color.getAlpha()));
        } else {
            // draw a border around the image
            g.setColor(old_color);
        }
        // drawRect covers width + 1 pixels, so this frame lies one pixel outside the filled area
        // on every side.
        g.drawRect(offset - 1, offset - 1,
            point_size + 1, point_size + 1);
        // Restores the caller's color so later painting is not affected.
        g.setColor(old_color);
    }

    /**
     * Returns the difference between the intensity
     * of this control point and the given one.
     * @param o
     * @return
     */
    public int compareTo(GuiControlPoint o) {
        // Orders by intensity only, so a sorted set treats two points with equal intensity as the
        // same element.
        return _intensity - o._intensity;
    }

    /**
     * Returns a textual representation of this control point. 
     * This method is intended for debugging purposes only!
     * @return
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("density: ").append(_intensity).append(", ");
        sb.append("color: ").append(_color).append(", ");
        sb.append("opacity: ").append(_opacity).append(", ");
        sb.append("style: ").append(_style.get_file_name());
        sb.append("]");

        return sb.toString();
    }

    // --- getters & setters
    /**
     * Returns the intensity value where this control point is placed.
     * @return
     */
    public int get_intensity() {
        return _intensity;
    }

    /**
     * Changing the intensity of a point held in a sorted set breaks its order;
     * GuiTransferFunction.move removes the point first.
     */
    public void set_intensity(int intensity) {
        this._intensity = intensity;

        notifyObservers();
    }

    public float get_opacity() {
        return _opacity;
    }

    public void set_opacity(float opacity) {
        this._opacity = opacity;

        notifyObservers();
    }

    /**
     * Returns a copy, so callers cannot change the stored color without going through set_color.
     */
    public Color4f get_color() {
        return new Color4f(_color);
    }

    /**
     * Copies the values into the final field; the caller's object is not kept.
     */
    public void set_color(Color4f color) {
        this._color.set(color);

        notifyObservers();
    }

    public StyleImage get_style() {
        return _style;
    }

    public void set_style(StyleImage style) {
        _style = style;

        notifyObservers();
    }

    /**
     * Returns the color from the pixel in the middle
     * of the style image of this control point
     * @return  Color from the pixel in the middle of the
     *          style image of this control point.
     */
    public Color get_color_from_style() {
        // Center pixel, e.g. a 15 by 15 image gives (7, 7). Color(int) ignores the alpha byte, so
        // the result is opaque.
        int width = _style.get_image().getWidth();
        int height = _style.get_image().getHeight();
        
        return new Color(_style.get_image().getRGB(width / 2, height / 2));
    }

    /**
     * Notify all registered observers of changes to this control point
     */
    @Override
    public void notifyObservers() {
        // Marks the change before sending, so every setter passes M_CP_CHANGED on to observers
        // such as GuiTransferFunction.
        setChanged();
        super.notifyObservers(new Message(M_CP_CHANGED));
    }

    /**
     * Returns the preferred size for a control point (GUI)
     * @return  The preferred size for a control point (GUI)
     */
    public static int get_point_size() {
        return Settings.get_int_option(
            TransferFunctionPanel.class,
            TransferFunctionPanel.OPT_CONTROL_POINT_SIZE);
    }

    /**
     * Returns the settings of this control point
     * @return
     */
    public ControlPoint get_settings() {
        ControlPoint cps = new ControlPoint();
        cps.set_color(_color);
        cps.set_intensity(_intensity);
        cps.set_opacity(_opacity);
        // The absolute path is stored so that the ControlPoint constructor can load the image
        // again with StyleImage.create.
        cps.set_style_source(_style.get_absolute_path());

        return cps;
    }
}
