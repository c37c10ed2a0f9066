/*
 * Shows a BufferedImage in a Swing panel and lets the user zoom it with the wheel and shift it
 * with right-drag or the arrow keys. A per-axis mapping, screen = pixel * scale + shift, converts
 * image pixels to panel pixels. calc_scaling rebuilds that mapping from the zoom factor, the zoom
 * center and the per-axis scalings, while do_pan, do_zoom and kb_pan change it directly.
 * adjust_view then clamps the shift and writes the resulting center back. The last mouse position
 * is kept in image pixels and re-derived after each change, so listeners, the zoomed cursor brush
 * and the preview overlay all follow the same pixel. set_image must run before any resize or
 * paint, since those read _the_image.
 */
package main.view2d;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import main.YaDiV;

import misc.StopWatch;

/**
 * <p/>
 * Displays an Image and allows zooming & shifting.
 * <p/>
 * Properties fired:
 * <ul>
 *  <li>zoom_factor: Double: new zoom factor</li>
 *  <li>zoom_center: Point2D: new zoom center</li>
 * </ul>
 *
 * Mouse controls:
 * <ul>
 *  <li>Right button to shift</li>
 *  <li>mouse wheel -> zoom (with right mouse button held it still shifts)</li>
 * </ul>
 */
public class ImageZoomer extends JPanel
{
  /**
   * Fully transparent 16x16 custom cursor with its hot spot at the top-left, built once when the
   * class loads; a freshly allocated ARGB image has all pixels transparent.
   */
  public final static Cursor NO_CURSOR;
  public static final String ZOOM_FACTOR_CHANGE = "zoom_factor";
  public static final String ZOOM_CENTER_CHANGE = "zoom_center";
  /**
   * Hot spot of the zoomed cursor brush in brush pixels; it is subtracted so that this brush pixel
   * lands on the image pixel under the pointer.
   */
  private int _cursor_hot_x;
  private int _cursor_hot_y;
  /**
   * Brush image drawn in image-pixel coordinates, so it is scaled together with the image; null
   * disables it.
   */
  private BufferedImage _zoomed_cursor;

  static
  {
    BufferedImage no_cursor = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Point hotspot = new Point(0, 0);
    NO_CURSOR = toolkit.createCustomCursor(no_cursor, hotspot, "No Cursor");
  }

  private ScaleFuncType _scale_function = ScaleFuncType.SCALE_FAST;
  /**
   * Per-axis factors applied to image pixels before fitting, so non-square pixels keep their
   * proportions; both feed into _transform_x_scale and _transform_y_scale.
   */
  private double _img_w_scaling;
  private double _img_h_scaling;
  private BufferedImage _the_image;
  Robot _rob;

  /**
   * To construct the panel once, and re-use the buffer
   */
  private BufferedImage _output_buffer;
  /**
   * Scaled background without the cursor brush, reused while only the pointer moves. calc_scaling,
   * imageChanged and set_scale_function set it to null, which forces a rescale.
   */
  private BufferedImage _zoomed_background_cache;
  /**
   * Never below 1, which set_zoom_factor enforces; at 1 the whole image fits the panel.
   */
  private double _zoom = 1;
  /**
   * Zoom center in image pixels; calc_scaling maps it to the panel center.
   */
  private double _center_x;
  private double _center_y;
  /**
   * Current mapping from image pixel to panel pixel: screen = pixel * scale + shift, per axis.
   */
  private double _transform_x_scale = 1;
  private double _transform_y_scale = 1;
  private double _transform_x_shift;
  private double _transform_y_shift;
  private boolean _mouse_inside;
  /**
   * Last pointer position in image pixels, not screen pixels, so it stays valid when the transform
   * changes.
   */
  private double _last_mouse_x;
  private double _last_mouse_y;
  private boolean _button_3_down;
  /**
   * True while the space key is held; the pointer is then kept pinned at the panel center.
   */
  private boolean _mouse_centering = false;
  /**
   * Image pixel grabbed when the right button went down; panning keeps it under the pointer.
   */
  private double _pan_anchor_x;
  private double _pan_anchor_y;
  private Thread _zoom_overlay_fader;
  private final Object _syncher = new Object();
  /**
   * Time of the last overlay fade request. It is read by paint and by the fader thread, hence
   * volatile. It starts at 0, so no overlay shows until the first right-button release.
   */
  private volatile long _zoom_overly_request_time;

  public ImageZoomer()
  {
    setBackground(Color.black);
    ImageZoomerListener listener = new ImageZoomerListener();
    addMouseListener(listener);
    addMouseMotionListener(listener);
    addMouseWheelListener(listener);
    addComponentListener(listener);
    addKeyListener(listener);
    setFocusable(true);
    setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    // Robot is needed only for warping the pointer; if creation fails, keyPressed never enables
    // centering because it checks for null.
    try
    {
      _rob = new Robot();
    } catch (AWTException e)
    {
      _rob = null;
      YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Could not construct robot. Centering of Viewport2D won't work");
    }
  }

  public ScaleFuncType get_scale_function()
  {
    return _scale_function;
  }

  public void set_scale_function(ScaleFuncType _scale_function)
  {
    // The cached background was produced by the previous strategy, so it must be dropped.
    this._scale_function = _scale_function;
    _zoomed_background_cache = null;
    repaint();
  }

  public double get_mouse_pos_x()
  {
    return _last_mouse_x;
  }

  public double get_mouse_pos_y()
  {
    return _last_mouse_y;
  }

  /**
   * Keep the current image pixel under the cursor but warp it to the panel center
   */
  void center_mouse()
  {
    _pan_anchor_x = _last_mouse_x;
    _pan_anchor_y = _last_mouse_y;

    do_pan(getWidth() / 2, getHeight() / 2);
    adjust_view();
    move_mouse((int) pixel_to_screen_x(_last_mouse_x), (int) pixel_to_screen_y(_last_mouse_y));
    repaint();
  }

  /**
   * Move the mouse cursor to a new position. Position is relative to panel topleft when this function returns (see getLocationOnScreen)
   */
  void move_mouse(int x, int y)
  {
    // getLocationOnScreen requires the panel to be showing on screen; the robot works in screen
    // coordinates.
    Point pos = getLocationOnScreen();
    _rob.mouseMove(pos.x + x, pos.y + y);
  }

  public void set_zoomed_cursor(BufferedImage cursor, int hot_x, int hot_y)
  {
    _zoomed_cursor = cursor;
    _cursor_hot_x = hot_x;
    _cursor_hot_y = hot_y;
    // The brush is only painted while the pointer is inside, so outside no repaint is needed.
    if (_mouse_inside)
    {//redraw only when the mouse is inside
      repaint();
    }
  }

  public double pixel_to_screen_x(double pixel_x)
  {
    // Example: scale 2 and shift 10 map pixel 5 to screen 20; the screen_to_pixel methods invert
    // this.
    return pixel_x * _transform_x_scale + _transform_x_shift;
  }

  public double pixel_to_screen_y(double pixel_y)
  {
    return pixel_y * _transform_y_scale + _transform_y_shift;
  }

  public double screen_to_pixel_x(double screen_x)
  {
    return (screen_x - _transform_x_shift) / _transform_x_scale;
  }

  public double screen_to_pixel_y(double screen_y)
  {
    return (screen_y - _transform_y_shift) / _transform_y_scale;
  }

  public boolean is_mouse_inside()
  {
    return _mouse_inside;
  }

  public void set_image(BufferedImage bg, double x_scaling, double y_scaling, double center_x, double center_y, double zoom)
  {
    _the_image = bg;
    _img_w_scaling = x_scaling;
    _img_h_scaling = y_scaling;
    // The center is set first without clamping. set_zoom_factor returns early when the zoom is
    // unchanged, so calc_scaling and adjust_view are called explicitly afterwards to make sure the
    // new image and scalings take effect.
    set_zoom_center_no_adjust(center_x, center_y);
    set_zoom_factor(zoom);
    calc_scaling();
    adjust_view();
    repaint();
  }

  public void set_scaling(double x_scaling, double y_scaling)
  {
    _img_w_scaling = x_scaling;
    _img_h_scaling = y_scaling;
    calc_scaling();
    adjust_view();
    repaint();
  }

  public void set_zoom_factor(double zoom)
  {
    // Zoom below 1 would leave borders around the fitted image, so it is clamped.
    if (zoom < 1)
    {
      zoom = 1;
    }
    if (zoom == _zoom)
    {
      return;
    }
    double old_zoom = _zoom;
    // The pointer's screen position is captured under the old transform and converted back to
    // pixels under the new one. The pointer stays where it is on screen while the pixel under it
    // is updated.
    double mouse_x = pixel_to_screen_x(_last_mouse_x);
    double mouse_y = pixel_to_screen_y(_last_mouse_y);
    _zoom = zoom;
    calc_scaling();
    adjust_view();
    rememberMousePosition(mouse_x, mouse_y);
    firePropertyChange(ZOOM_FACTOR_CHANGE, new Double(old_zoom), new Double(zoom));
    repaint();
  }

  /**
   * Set the zoom center in image pixels
   *
   * @param center_x_new new center (image pixels)
   * @param center_y_new new center (image pixels)
   */
  public void set_zoom_center(double center_x_new, double center_y_new)
  {
    // Unchanged input returns early, so no property change is fired and no recomputation happens.
    if (center_x_new == _center_x && center_y_new == _center_y)
    {
      return;
    }
    Point2D old = new Point2D.Double(_center_x, _center_y);
    double mouse_x = pixel_to_screen_x(_last_mouse_x);
    double mouse_y = pixel_to_screen_y(_last_mouse_y);
    _center_x = center_x_new;
    _center_y = center_y_new;
    calc_scaling();
    adjust_view();
    rememberMousePosition(mouse_x, mouse_y);
    Point2D neu = new Point2D.Double(_center_x, _center_y);
    firePropertyChange(ZOOM_CENTER_CHANGE, old, neu);
    repaint();
  }

  /**
   * Set zoom center but not call adjust_view().
   */
  private void set_zoom_center_no_adjust(double center_x_new, double center_y_new)
  {
    if (center_x_new == _center_x && center_y_new == _center_y)
    {
      return;
    }
    Point2D old = new Point2D.Double(_center_x, _center_y);
    double mouse_x = pixel_to_screen_x(_last_mouse_x);
    double mouse_y = pixel_to_screen_y(_last_mouse_y);
    _center_x = center_x_new;
    _center_y = center_y_new;
    calc_scaling();
    rememberMousePosition(mouse_x, mouse_y);
    Point2D neu = new Point2D.Double(_center_x, _center_y);
    firePropertyChange(ZOOM_CENTER_CHANGE, old, neu);
  }

  /**
   * Returns the zoom boxed as Double.
   */
  public Double get_zoom_factor()
  {
    return _zoom;
  }

  public double get_zoom_center_x()
  {
    return _center_x;
  }

  public double get_zoom_center_y()
  {
    return _center_y;
  }

  public void imageChanged()
  {
    // The cached scaled background holds the old pixel contents, so it is dropped and the next
    // paint rescales.
    _zoomed_background_cache = null;//enforce re-scaling
    repaint();
  }

  @Override
  final public void paint(Graphics g)
  {
    // Returns null when it has already painted onto g through Graphics2D interpolation. Otherwise
    // it returns the buffer, and the overlay is drawn into that buffer before the buffer is copied
    // to g.
    BufferedImage buffer = paintZoomedParts((Graphics2D) g);
    Graphics2D g2;
    if (buffer == null)
    {
      g2 = (Graphics2D) g;
    } else
    {
      g2 = buffer.createGraphics();
    }

    // Alpha falls linearly from 2 by 0.003 per millisecond since the last request, so it stays at
    // or above 1 for about 333 ms and reaches 0 at about 667 ms. Example: at 500 ms the value is
    // 0.5.
    double zoom_overlay_alpha = -(System.currentTimeMillis() - _zoom_overly_request_time) * 0.003 + 2;
    if (_button_3_down)
    {
      // The overlay is held fully visible while the right button pans.
      zoom_overlay_alpha = 1;
    }
    if (zoom_overlay_alpha > 1)
    {
      zoom_overlay_alpha = 1;
    }
    if (zoom_overlay_alpha > 0)
    {
      // Cosine easing maps 0..1 onto a smooth 0..1 curve; the example value 0.5 stays 0.5.
      zoom_overlay_alpha = .5 - .5 * Math.cos(zoom_overlay_alpha * Math.PI);
      double img_w = _the_image.getWidth(null);
      double img_h = _the_image.getHeight(null);
      double spare = .4;
      // r is the ratio of scaled image height to width, so the preview keeps the image's displayed
      // aspect.
      double r = (_img_h_scaling * img_h) / (_img_w_scaling * img_w);
      //preview of width x and height x * r, chosen so that (w - x) * (h - x * r) = w * h * spare
      //<=> x^2 + p * x + q = 0 with p = -(w * r + h) / r, q = w * h * (1 - spare) / r
      double p = -(getWidth() * r + getHeight()) / r;
      double q = getWidth() * getHeight() * .60 / r;
      // This is the smaller root of the quadratic; the discriminant stays positive because
      // (w*r+h)^2/4 >= w*h*r > 0.6*w*h*r. Example: a 100x100 panel with r=1 gives p=-200, q=6000,
      // x=100-sqrt(4000)≈36.75, and (100-36.75)^2≈4000 is 40% of the area.
      double prev_width = -.5 * p - Math.sqrt(.25 * p * p - q);
      double prev_height = prev_width * r;


      g2.setColor(new Color(0, 0, .5f, (float) (zoom_overlay_alpha * .30)));
      g2.fillRect(0, 0, (int) prev_width, (int) prev_height);
      Composite comp_save2 = g2.getComposite();
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (zoom_overlay_alpha * .7)));
      g2.drawImage(_the_image, 0, 0, (int) prev_width, (int) prev_height, null);
      g2.setComposite(comp_save2);

      g2.setColor(new Color(0, 0, 1, (float) zoom_overlay_alpha));
      g2.drawRect(0, 0, (int) prev_width, (int) prev_height);

      g2.setColor(new Color(1, 0, 0, (float) zoom_overlay_alpha));
      // The pointer pixel is scaled into preview coordinates; the crosshair lines are drawn only
      // when the pointer falls within the preview.
      double cursor_x = (_last_mouse_x * prev_width) / img_w;
      double cursor_y = (_last_mouse_y * prev_height) / img_h;
      if (0 <= cursor_y && cursor_y <= prev_height)
      {
        g2.drawLine(0, (int) cursor_y, (int) prev_width, (int) cursor_y);
      }
      if (0 <= cursor_x && cursor_x <= prev_width)
      {
        g2.drawLine((int) cursor_x, 0, (int) cursor_x, (int) prev_height);
      }

      //transform the visible panel area into preview coordinates
      double up_y = (0 - _transform_y_shift) / _transform_y_scale * prev_height / img_h;
      double dim_y = (getHeight() - _transform_y_shift) / _transform_y_scale * prev_height / img_h - up_y;
      double left_x = (0 - _transform_x_shift) / _transform_x_scale * prev_width / img_w;
      double dim_x = (getWidth() - _transform_x_shift) / _transform_x_scale * prev_width / img_w - left_x;

      g2.setColor(new Color(0, 1, 0, (float) (zoom_overlay_alpha * .3)));
      g2.fillRect((int) left_x, (int) up_y, (int) dim_x, (int) dim_y);

      g2.setColor(new Color(0, 1, 0, (float) zoom_overlay_alpha));
      g2.drawRect((int) left_x, (int) up_y, (int) dim_x, (int) dim_y);
    }
    if (buffer != null)
    {
      // The overlay has been drawn into the buffer, which is released here and then blitted to the
      // panel in one step.
      g2.dispose();
      g.drawImage(buffer, 0, 0, null);
    }
  }

  /**
   * Draw the zoomed parts of paintComponent. A graphics object which can be gotten from a parent JComponent::paint(Graphics g);
   * or null to send the zoomed image to the panel.
   *
   * @param alternative if not null and the scale function is one Graphics2D supports, this will be the output pane, otherwise the output will be stored
   * @return _output_buffer if this.paint(Graphics g) should send the zoomed image to panel or null if already sent
   */
  final public BufferedImage paintZoomedParts(Graphics2D alternative)
  {
    ScaleFuncType sft = _scale_function;
    ScaleStrategy strat = _scale_function.createStrategy();
    Graphics2D g2;
    // The label lets the default case leave this block and fall through to the ScaleStrategy path
    // for scale types that Graphics2D cannot express.
    direct_paint:
    if (alternative != null)
    {
      g2 = alternative;
      switch (sft)
      {
        case SCALE_FAST:
          g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
          break;
        case SCALE_QUALITY_MEDIUM:
          g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
          break;
        case SCALE_QUALITY_BEST:
          g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
          break;
        default:
          break direct_paint;//no matching Graphics2D interpolation, use the scale strategy
      }
      g2.setColor(Color.black);
      g2.fillRect(0, 0, getWidth(), getHeight());
      AffineTransform saved_transform = g2.getTransform();
      // After translate and scale, drawing at image-pixel coordinates lands exactly where
      // pixel_to_screen puts it; the brush also uses image-pixel coordinates and so is magnified
      // with the image.
      g2.translate(_transform_x_shift, _transform_y_shift);
      g2.scale(_transform_x_scale, _transform_y_scale);

      g2.drawImage(_the_image, 0, 0, null);
      if (_mouse_inside && _zoomed_cursor != null)
      {
        g2.drawImage(_zoomed_cursor, (int) _last_mouse_x - _cursor_hot_x, (int) _last_mouse_y - _cursor_hot_y, null);
      }
      // The transform is restored so that paint's overlay is drawn in plain panel coordinates.
      g2.setTransform(saved_transform);
      return null;
    }

    // The cache is only valid for the current panel size; on a hit it is copied into
    // _output_buffer so the brush can be drawn over the copy without dirtying the cache.
    if (_zoomed_background_cache != null
        && _zoomed_background_cache.getWidth() == getWidth()
        && _zoomed_background_cache.getHeight() == getHeight())
    {//re-use the cached scaled background
      Graphics cached_g = _output_buffer.getGraphics();
      cached_g.drawImage(_zoomed_background_cache, 0, 0, null);
      cached_g.dispose();
    } else
    {
      // Caching pays off only when a brush forces repaints on every pointer move and the strategy
      // is expensive. In that case the strategy renders into the cache, which is then copied into
      // _output_buffer.
      boolean useCache = _zoomed_cursor != null && _scale_function.isExpensive();
      BufferedImage buffer = _output_buffer;
      if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight())
      {
        // The output buffer is reused across paints and reallocated only when the panel size
        // changes.
        buffer = _output_buffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
      }
      if (useCache)
      {
        buffer = _zoomed_background_cache = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
      }
      Graphics g = buffer.createGraphics();
      // The buffer is cleared to white before the strategy draws the scaled image over it.
      g.setColor(Color.white);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.dispose();
      StopWatch sw = new StopWatch();
      sw.start();
      // The time spent rescaling is reported through YaDiV under REPORT_TIME.
      strat.paintScaled(buffer, _the_image, (float) _transform_x_scale, (float) _transform_y_scale, (float) _transform_x_shift, (float) _transform_y_shift, false);
      sw.stop();
      YaDiV.report(YaDiV.ReportType.REPORT_TIME, "ImageZoomer: paintScaled = " + sw);
      if (useCache)
      {
        Graphics out_g = _output_buffer.getGraphics();
        out_g.drawImage(_zoomed_background_cache, 0, 0, null);
        out_g.dispose();
      }
    }
    if (_mouse_inside && _zoomed_cursor != null)
    {
      BufferedImage brush = _zoomed_cursor;
      // Brush origin in screen coordinates is the truncated pointer pixel minus the hot spot,
      // mapped through the transform. Example: mouse 10.7, hot 2, scale 3, shift 5 gives
      // (10-2)*3+5 = 29.
      double tx = _transform_x_shift + ((int) _last_mouse_x - _cursor_hot_x) * _transform_x_scale;
      double ty = _transform_y_shift + ((int) _last_mouse_y - _cursor_hot_y) * _transform_y_scale;
      strat.paintScaled(_output_buffer,
          brush,
          (float) _transform_x_scale, (float) _transform_y_scale,
          (float) tx, (float) ty,
          true);
    }
    return _output_buffer;
  }

  /**
   * Calculate or Recalculate transformation factors according to zoom and panel size.
   */
  private void calc_scaling()
  {
    int panel_w = getWidth();
    int panel_h = getHeight();
    // A zero-sized panel, for example before layout, keeps the previous transform.
    if (panel_w == 0 || panel_h == 0)
    {
      return;
    }
    double img_w = _the_image.getWidth(null);
    double img_h = _the_image.getHeight(null);

    double zoom = _zoom;

    //the zoom center is mapped to the panel center
    double center_x = _center_x;
    double center_y = _center_y;
    //shape_factor: scale at which the whole image just fits into the panel
    double shape_factor = Math.min((double) panel_w / (_img_w_scaling * img_w), (double) panel_h / (_img_h_scaling * img_h));
    _transform_x_scale = _img_w_scaling * zoom * shape_factor;
    _transform_y_scale = _img_h_scaling * zoom * shape_factor;
    _transform_x_shift = panel_w * .5 - center_x * zoom * shape_factor * _img_w_scaling;
    _transform_y_shift = panel_h * .5 - center_y * zoom * shape_factor * _img_h_scaling;
    // Any change of the transform invalidates the scaled background.
    _zoomed_background_cache = null;
  }

  /**
   * Records the request time and starts at most one fader thread. The check and the reset of
   * _zoom_overlay_fader both happen under _syncher, so a new thread starts only after the old one
   * has finished.
   */
  private void fade_out_pan_overlay()
  {
    synchronized (_syncher)
    {
      _zoom_overly_request_time = System.currentTimeMillis();
      if (_zoom_overlay_fader == null)
      {
        _zoom_overlay_fader = new Thread()
        {
          @Override
          public void run()
          {
            synchronized (_syncher)
            {
              while (true)
              {
                long t = System.currentTimeMillis() - _zoom_overly_request_time;
                if (t < 2000)
                {
                  try
                  {
                    // wait releases the _syncher monitor, so further requests can refresh the
                    // timestamp meanwhile. The thread repaints about every 30 ms until 2000 ms
                    // have passed since the latest request.
                    _syncher.wait(30);
                  } catch (InterruptedException e)
                  {
                    e.printStackTrace();
                  }
                  repaint();
                } else break;
              }
              _zoom_overlay_fader = null;
            }
          }
        };
        _zoom_overlay_fader.start();
      }
    }
  }

  /**
   * Remember the last mouse position, stored in image pixel coordinates,
   * so that it can be mapped back to the screen when the transformation changes.
   *
   * @param x screen x coordinate of last mouse position
   * @param y screen y coordinate of last mouse position
   */
  private void rememberMousePosition(double x, double y)
  {
    _last_mouse_x = (x - _transform_x_shift) / _transform_x_scale;
    _last_mouse_y = (y - _transform_y_shift) / _transform_y_scale;
  }

  /**
   * Drag the image, so that the pan anchor pixel lies under the given screen position.
   *
   * @param mouse_x x position the mouse cursor was moved to
   * @param mouse_y y position the mouse cursor was moved to.
   */
  private void do_pan(int mouse_x, int mouse_y)
  {
    // move is the distance, in image pixels, between the pixel now under the target point and the
    // anchor pixel. Example: scale 2, shift 0, anchor 50, target 120 gives move 10 and shift 20,
    // so 50*2+20 = 120.
    double move_x = (mouse_x - _transform_x_shift) / _transform_x_scale - _pan_anchor_x;
    double move_y = (mouse_y - _transform_y_shift) / _transform_y_scale - _pan_anchor_y;

    _transform_x_shift += move_x * _transform_x_scale;
    _transform_y_shift += move_y * _transform_y_scale;
  }

  /**
   * Enlarge the image by a given factor around a given center.
   *
   * @param zoom_change factor zoom change  > 1 => enlarge, < 1 => shrink
   * @param fix_x       Screen point of the zoom center.
   * @param fix_y       Screen point of the zoom center.
   */
  private void do_zoom(double zoom_change, double fix_x, double fix_y)
  {
    // Screen point fix stays on the same image pixel. Example: shift 0, fix 100, factor 2 gives a
    // new shift of -100, and the pixel that showed at 100 still shows at 100.
    _transform_x_shift = fix_x - (fix_x - _transform_x_shift) * zoom_change;
    _transform_y_shift = fix_y - (fix_y - _transform_y_shift) * zoom_change;

    _transform_y_scale *= zoom_change;
    _transform_x_scale *= zoom_change;

    double zoom = _zoom;
    zoom *= zoom_change;
    double panel_w = getWidth();
    double panel_h = getHeight();
    // The center is read back from the directly modified transform. Passing it through
    // set_zoom_center_no_adjust and set_zoom_factor makes the stored center and zoom follow that
    // transform and notifies listeners.
    double center_x_new = (panel_w * .5 - _transform_x_shift) / _transform_x_scale;
    double center_y_new = (panel_h * .5 - _transform_y_shift) / _transform_y_scale;
    set_zoom_center_no_adjust(center_x_new, center_y_new);
    set_zoom_factor(zoom);
  }

  /**
   * Prefer to show the image filling the panel completely when panning or zooming out.
   */
  private void adjust_view()
  {
    double img_w_scaled = _img_w_scaling * _the_image.getWidth(null);
    double img_h_scaled = _img_h_scaling * _the_image.getHeight(null);
    // Scale at which the whole image just fits the panel, the same formula as in calc_scaling.
    double shape_factor = Math.min(getWidth() / img_w_scaled, getHeight() / img_h_scaled);

    //Y-axis
    int panel_h = getHeight();
    double up = _transform_y_shift;
    double down = up + _the_image.getHeight(null) * _transform_y_scale;
    double y_shift = 0;
    {
      // If the image is taller than the panel, empty gaps at the top or bottom are removed by
      // shifting the image flush with that edge.
      if (down - up > panel_h)
      {
        if (up > 0)
        {
          y_shift = -up;
        } else if (down < panel_h)
        {
          y_shift = panel_h - down;
        }
      } else
      {
        // If the image is not taller than the panel, it is first moved fully inside the panel.
        if (up < 0)
        {
          y_shift = -up;
        } else if (down > panel_h)
        {
          y_shift = panel_h - down;
        }
        up += y_shift;
        down += y_shift;
        // It must then cover the band a fitted, centered image would occupy. With zoom >= 1 the
        // image is at least that tall, so this is always possible. Example: panel 300, fit height
        // 200 gives band 50..250.
        double max_up = (panel_h - shape_factor * img_h_scaled) * .5;//the image is centered in the panel
        double min_down = (panel_h + shape_factor * img_h_scaled) * .5;
        if (up > max_up)
        {
          y_shift += max_up - up;
        } else if (down < min_down)
        {
          y_shift += min_down - down;
        }
      }
    }
    _transform_y_shift += y_shift;
    double center_y_new = (panel_h * .5 - _transform_y_shift) / _transform_y_scale;

    //X_AXIS
    int panel_w = getWidth();
    double left = _transform_x_shift;
    double right = left + _the_image.getWidth(null) * _transform_x_scale;
    double x_shift = 0;
    {
      if (right - left > panel_w)
      {
        if (left > 0)
        {
          x_shift = -left;
        } else if (right < panel_w)
        {
          x_shift = panel_w - right;
        }
      } else
      {
        if (left < 0)
        {
          x_shift = -left;
        } else if (right > panel_w)
        {
          x_shift = panel_w - right;
        }
        left += x_shift;
        right += x_shift;
        double max_left = (panel_w - shape_factor * img_w_scaled) * 0.5;
        double min_right = (panel_w + shape_factor * img_w_scaled) * 0.5;
        if (left > max_left)
        {
          x_shift += max_left - left;
        } else if (right < min_right)
        {
          x_shift += min_right - right;
        }
      }
    }
    _transform_x_shift += x_shift;
    double center_x_new = (panel_w * .5 - _transform_x_shift) / _transform_x_scale;
    // The center is derived from the clamped shifts and stored without re-adjusting, to avoid
    // recursion; its calc_scaling rebuilds the same transform from that center.
    set_zoom_center_no_adjust(center_x_new, center_y_new);
  }

  /**
   * Mouse, wheel, key and resize listener of the panel.
   */
  class ImageZoomerListener implements MouseListener, MouseWheelListener, ComponentListener, MouseMotionListener, KeyListener
  {
    /**
     * Screen distance, in panel pixels, of one arrow-key pan step before rounding to whole image
     * pixels.
     */
    public final static int SHIFT_MAGIC = 40;

    @Override
    public void keyPressed(KeyEvent e)
    {
      // The _mouse_centering guard ignores key auto-repeat. While the right button is down,
      // centering is deferred to mouseReleased.
      if (e.getKeyCode() == KeyEvent.VK_SPACE && !_mouse_centering && _rob != null)
      { //center
        _mouse_centering = true;
        if (!_button_3_down)
        {
          center_mouse();
        }
      } else if (!_mouse_centering)
      {
        // Arrow keys are ignored while space holds the pointer centered.
        switch (e.getKeyCode())
        {
          case KeyEvent.VK_LEFT:
            kb_pan(+1, 0);//shift to right means pan to left
            break;
          case KeyEvent.VK_UP:
            kb_pan(0, +1);
            break;
          case KeyEvent.VK_RIGHT:
            kb_pan(-1, 0);
            break;
          case KeyEvent.VK_DOWN:
            kb_pan(0, -1);
            break;
        }
      }
    }

    private void kb_pan(int dx, int dy)
    {
      double old_transform_x_shift = _transform_x_shift;
      double old_transform_y_shift = _transform_y_shift;
      // The step is rounded down to whole image pixels, with at least 1. Example: scale 16 gives
      // 40/16=2.5, so 2 pixels or 32 screen pixels; scale 100 gives 0, raised to 1.
      int x_shift_image_pixels = (int) (SHIFT_MAGIC / _transform_x_scale);
      int y_shift_image_pixels = (int) (SHIFT_MAGIC / _transform_y_scale);
      if (x_shift_image_pixels == 0)
      {
        x_shift_image_pixels = 1;
      }
      if (y_shift_image_pixels == 0)
      {
        y_shift_image_pixels = 1;
      }
      _transform_x_shift += x_shift_image_pixels * _transform_x_scale * dx;
      _transform_y_shift += y_shift_image_pixels * _transform_y_scale * dy;

      adjust_view();
      // The pointer did not move on screen, so its image pixel shifts by the actually applied
      // shift, measured after adjust_view's clamping.
      _last_mouse_x -= (_transform_x_shift - old_transform_x_shift) / _transform_x_scale;
      _last_mouse_y -= (_transform_y_shift - old_transform_y_shift) / _transform_y_scale;
      repaint();
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
      if (e.getKeyCode() == KeyEvent.VK_SPACE)
      {
        _mouse_centering = false;
      }
    }

    @Override
    public void mousePressed(MouseEvent me)
    {
      // Focus is required so that the space and arrow keys reach keyPressed.
      requestFocusInWindow();
      rememberMousePosition(me.getX(), me.getY());
      int modifiers = me.getModifiersEx();
      _button_3_down = (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0;
      if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0)
      {
        // The pixel under the pointer becomes the anchor that mouseDragged keeps under the
        // pointer.
        _pan_anchor_x = _last_mouse_x;
        _pan_anchor_y = _last_mouse_y;
      }
    }

    @Override
    final public void mouseReleased(MouseEvent me)
    {
      int modifiers = me.getModifiersEx();
      _button_3_down = (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0;
      if (me.getButton() == MouseEvent.BUTTON3)
      {
        // The overlay stayed fully visible during the pan; from now on it fades out.
        fade_out_pan_overlay();
        if (_mouse_centering)
        {
          // Applies a centering request that keyPressed postponed while the right button was held.
          center_mouse();
        }
      }
    }

    @Override
    public void mouseClicked(MouseEvent me)
    {
    }

    @Override
    final public void mouseEntered(MouseEvent me)
    {
      requestFocusInWindow();
      rememberMousePosition(me.getX(), me.getY());
      _mouse_inside = true;
      if (_zoomed_cursor != null)
      {
        repaint();
      }
    }

    @Override
    final public void mouseExited(MouseEvent me)
    {
      _mouse_inside = false;
      if (_zoomed_cursor != null)
      {
        repaint();
      }
    }

    @Override
    final public void mouseDragged(MouseEvent me)
    {
      rememberMousePosition(me.getX(), me.getY());
      int modifiers = me.getModifiersEx();
      // While space is held and no right button is down, each drag re-centers instead of panning.
      if (_mouse_centering && (modifiers & InputEvent.BUTTON3_DOWN_MASK) == 0)
      {
        center_mouse();
        return;
      }
      if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0)
      {//dragged with button 3 = Panning
        int mouse_x = me.getX();
        int mouse_y = me.getY();
        do_pan(mouse_x, mouse_y);
        adjust_view();
        // Must come after adjust_view, because clamping may have moved the image away from the
        // pointer.
        rememberMousePosition(me.getX(), me.getY());//this must be after adjust_view,
        // because adjust_view changes the transformation
        repaint();
      }
    }

    @Override
    public void mouseMoved(MouseEvent me)
    {
      rememberMousePosition(me.getX(), me.getY());
      if (_mouse_centering)
      {
        center_mouse();
        return;
      }
      if (_zoomed_cursor != null)
      {
        repaint();
      }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e)
    {
      rememberMousePosition(e.getX(), e.getY());
      // 0.5^(1/6) ≈ 0.891, so six notches with positive rotation halve the zoom, and negative
      // rotation enlarges by about 1.122 per notch.
      double zoom_per_rotation = Math.pow(.5, 1.0 / 6);
      double zoom_change = Math.pow(zoom_per_rotation, e.getWheelRotation());
      double fix_x = e.getX();
      double fix_y = e.getY();
      double zoom = _zoom;
      // The change is limited so the zoom lands exactly on 1. Example: zoom 1.05 times 0.891 would
      // go below 1, so the change becomes 1/1.05.
      if (zoom * zoom_change < 1)
      {
        zoom_change = 1 / zoom;
      }
      do_zoom(zoom_change, fix_x, fix_y);
      int modifiers = e.getModifiersEx();
      // With the right button held, the wheel still pans, so the anchor pixel is put back under
      // the pointer.
      if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0)
      {
        do_pan(e.getX(), e.getY());
        adjust_view();
      }
      rememberMousePosition(e.getX(), e.getY());
      repaint();
    }

    /**
     * Recalculate the transformation for the new panel size.
     */
    @Override
    public void componentResized(ComponentEvent e)
    {
      // The fit scale depends on panel size, so the transform is rebuilt and clamped again; this
      // reads _the_image.
      calc_scaling();
      adjust_view();
      repaint();
    }

    @Override
    public void componentMoved(ComponentEvent e)
    {
    }

    @Override
    public void componentHidden(ComponentEvent e)
    {
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
    }

    @Override
    public void keyTyped(KeyEvent e)
    {
    }
  }
}
