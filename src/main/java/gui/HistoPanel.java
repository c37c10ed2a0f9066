/*
 * Draws a histogram panel. A VoxelCubeHistogram renders bars into an off-screen image sized to the
 * panel. paintComponent draws that image, then overlays the display window (a center line and a
 * translucent band), the highlighted intervals, seed voxel values and, when bordered, min/max
 * labels in a strip below. The image is rebuilt by update_image on resize, histogram updates and
 * option changes, while overlay-only changes just repaint. The bin range in _histo_min and
 * _histo_max is set by init_min_max and must be current before update_image or a paint uses it.
 */
package gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.VoxelCubeHistogram;

import misc.Voxel;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.BGImageRenderer2d;

import settings.Settings;
import settings.SettingsOwner;

/**
 *looks like a histogram, contains of image and an additional panel;
 * draws the associated VoxelCubeHistogram
 */
public final class HistoPanel extends JPanel implements ComponentListener, YObserverWantsAWTThread, SettingsOwner {

      /**
       * Registered option keys. settings_changed compares incoming names with these exact String
       * instances by reference.
       */
      public static final String OPT_USE_LOG = Settings.register_bool_opt(HistoPanel.class,
                                                                  "use logarithm",
                                                                  "Use logarithmic scaling",
                                                                  true);
      public static final String OPT_SHOW_ALL = Settings.register_bool_opt(HistoPanel.class,
                                                                   "show full range",
                                                                   "Shows the complete histogram range or crops to first/last nonzero value",
                                                                   false);
      public static final String OPT_LABELS_USE_IS = Settings.register_bool_opt(HistoPanel.class,
                                                                        "use intercept+slope",
                                                                        "Shows the value labels modified with intercept/slope",
                                                                        true);

      /**
       * Small placeholder so paintComponent has an image to draw before the first render;
       * update_image replaces it whenever the target size differs.
       */
      private BufferedImage _bimg  = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
      private static final int DELTA_X= 0; // not to be changed
      /**
       * Height in pixels reserved under the bordered histogram for the min/max labels and tick
       * marks.
       */
      private static final int DELTA_Y= 15; // not to be changed

      /**
       * Usable size: the panel size minus the label strip when bordered, clamped to at least 3 so
       * the inner image (size minus 2 for the frame) stays at least 1x1.
       */
      private int    _w, _h;                // window size of image
      private int    _histo_min, _histo_max; // min and max indices in histogramm
      private BGImageRenderer2d _ir2d = null;
      private final String _name;
      /**
       * Pixels per histogram bin, recomputed on each paint; e.g. range 100..400 shown in 300
       * pixels gives 1.0.
       */
      private double _factor;               // histogram index to pixel scale
      /**
       * Parallel arrays: entry i paints the bins from _area_i1[i] to _area_i2[i] in _area_col[i].
       */
      private int[]  _area_i1 = new int[0]; // intervals for colored -- low      x-values
      private int[]  _area_i2 = new int[0]; // intervals for colored -- hight    x-values
      private Color[]_area_col= new Color[0];
     private final VoxelCubeHistogram _vch;
    private final boolean _draw_border;
    private final boolean _draw_roi;

      public HistoPanel(VoxelCubeHistogram vch, String name) {
        this(vch,name,true,true);
      }

    /**
     * Subscribes to histogram and image-stack messages, resize events and settings. It renders at
     * once only if data is already loaded; otherwise the first image comes from a later update
     * message or resize.
     */
    public HistoPanel(VoxelCubeHistogram vch, String name, boolean draw_border,boolean draw_roi) {
        this._name=name;
        this._draw_border=draw_border;
        this._draw_roi = draw_roi;
        this._vch = vch;
        _vch.addObserver(this, "HistoPanel()");
        addComponentListener(this);
        MasterControl.get_is().addObserver(this, "HistoPanel()");
        Settings.register_owner(this);
        this.setOpaque(false);

        ImageStack is = MasterControl.get_is();
        if(is.get_state()==ImageStack.STATE_LOADED) {
            init_min_max();
            update_image();
        }
    }

    /**
     * Recomputes _w and _h from the panel size and, when data is loaded, re-renders into _bimg
     * using the log and full-range options; e.g. a bordered 200x100 panel gives _w=200, _h=85 and
     * a 198x83 image drawn inside the 1-pixel frame.
     */
    private void update_image() {
        _w=getWidth();
        _h=getHeight();
        if(_draw_border) {
            _w-=DELTA_X;
            _h-=DELTA_Y;
        }
        if(_w<=2) {
            _w=3;
        }
        if(_h<=2) {
            _h=3;
        }
        
        ImageStack is=MasterControl.get_is();
        if(is.get_state()==ImageStack.STATE_LOADED) {
            int width,height;
            if(_draw_border) {
                width=_w-2; height=_h-2;
            } else {
                width=_w; height=_h;
            }
            // Reallocates only on a size change, so repeated renders at the same size reuse the
            // image.
            if(_bimg==null || (_bimg.getWidth()!=width || _bimg.getHeight()!=height))
                _bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            Color c=this.getBackground();
            _vch.render_image(_bimg, c, Color.LIGHT_GRAY, 
                              Settings.get_bool_option(this, OPT_USE_LOG), Settings.get_bool_option(this, OPT_SHOW_ALL));

            repaint();
        }
    }


    @Override
    public void paint(Graphics g) {
      super.paint(g);
    }

    /**
     * Replaces any existing highlights with a single interval, given in histogram bin indices.
     */
    public void highlight_interval(int i1,int i2, Color col) {
        _area_i1=new int[1];
        _area_i2=new int[1];
        _area_col = new Color[1];
        _area_i1[0]=i1;
        _area_i2[0]=i2;
        _area_col[0]=col;
        repaint();
    }

    /**
     * Replaces the highlights with copies of the given arrays. Only the first col.length entries
     * are copied, so i1 and i2 must be at least that long.
     */
    public void highlight_intervals(int[] i1,int[] i2, Color[] col) {
        _area_i1=new int[i1.length];
        _area_i2=new int[i2.length];
        _area_col = new Color[col.length];
        for(int i=0;i<col.length;i++) {
            _area_i1[i]=i1[i];
            _area_i2[i]=i2[i];
            _area_col[i]=col[i];
        }
        repaint();
    }

    /**
     * Chooses where window center and width are read. Null means the class-wide BGImageRenderer2d
     * settings; otherwise that renderer's own settings are used. The matching listener makes
     * settings_changed re-render when they change.
     */
    public void set_renderer(BGImageRenderer2d ir2d) {
        this._ir2d=ir2d;
        if(this._ir2d==null)
            Settings.register_class_listener(BGImageRenderer2d.class, this);
        else
            Settings.register_obj_listener(this._ir2d, this);
        if(MasterControl.get_is().get_state()!=ImageStack.STATE_PRE_LOAD) {
            update_image();
        }
    }

    /**
     * Full range spans every bin from 0; otherwise the range is cropped to the first and last
     * nonzero bins reported by the histogram.
     */
    private void init_min_max() {
        if(Settings.get_bool_option(this, OPT_SHOW_ALL)) {
            _histo_min=0;
            _histo_max=_vch._histo.length;
        } else {
            _histo_min=_vch._min_nonzero_index;
            _histo_max=_vch._max_nonzero_index;
        }
    }

    /**
     * A histogram update needs a new range and a new image; a selection change only needs the
     * overlay repainted.
     */
    public void update(YObservable o, Message m) {
        if(m._type==VoxelCubeHistogram.M_VCH_UPDATE) {
            init_min_max();
            update_image();
        }
        if(m._type==ImageStack.M_SELECTXYZ) {
            repaint();
        }
    }

    public String get_name() {
        return _name;
    }

    /**
     * Label changes affect only the overlay text, so they just repaint; log scaling and range
     * changes re-render the image.
     */
    public void settings_changed(Object obj, String opt_name, Object opt) {
        if(obj==this) {
            if(opt_name==OPT_LABELS_USE_IS)
                repaint();
            if(opt_name==OPT_USE_LOG) {
                update_image(); // will do repaint() internally
            }
            if(opt_name==OPT_SHOW_ALL) {
                init_min_max();
                update_image(); // will do repaint() internally
            }
        }
        // A change to the window settings of the chosen renderer, or to the class defaults,
        // triggers a re-render.
        if(obj==_ir2d || obj==BGImageRenderer2d.class) {
            update_image(); // will do repaint() internally
        }
    }

    public void componentHidden  (ComponentEvent e) {};
    public void componentMoved   (ComponentEvent e) {};
    /**
     * Keeps the off-screen image matched to the new panel size.
     */
    public void componentResized (ComponentEvent e) {
        update_image();
    }

    public void componentShown   (ComponentEvent e) {};

    /**
     * Draws the frame and the cached image first, then the overlays; until data is loaded only the
     * image is drawn.
     */
    @Override
    protected void paintComponent(Graphics g) {
        int border_width;
        if(_draw_border) {
            g.setColor(Color.black);
            g.drawRect(0, 0,  getWidth() - DELTA_X - 1,  getHeight() - DELTA_Y - 1);
            border_width=1;
        } else {
            border_width=0;
        }
        // Offset by the border width so the image sits inside the frame.
        g.drawImage(_bimg, border_width, border_width, _bimg.getWidth(), _bimg.getHeight(), null);

        ImageStack is= MasterControl.get_is();

        if(is.get_state()==ImageStack.STATE_LOADED) {
            int intercept     =is.get_intercept();
            int slope         =is.get_slope();
            int pixpos_w_center,pixpos_w_width;
            if(_ir2d==null) {
                pixpos_w_center= Settings.get_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER);
                pixpos_w_width = Settings.get_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH);
            } else {
                pixpos_w_center= Settings.get_int_option(_ir2d, BGImageRenderer2d.OPT_W_CENTER);
                pixpos_w_width = Settings.get_int_option(_ir2d, BGImageRenderer2d.OPT_W_WIDTH);
            }
            
            // In full-range mode the window center already counts from bin 0. In cropped mode it
            // is shifted by _histo_min so it lines up with the cropped axis.
            if(Settings.get_bool_option(this, OPT_SHOW_ALL)){
                _factor = ((double)_w) / _vch._histo.length;
            } else {
                _factor = (double)_w / (_histo_max-_histo_min); // factor needed for painting
                pixpos_w_center-=_histo_min; // to get the same value if not full range is shown
            }

            // translate w_center and w_width value to screen/raster values
            pixpos_w_center = (int)Math.round( (pixpos_w_center-intercept)/slope * _factor);
            // Both values are divided by slope and multiplied by _factor; e.g. center 250,
            // _histo_min 100, intercept 0, slope 1 and _factor 1.0 give pixel 150.
            pixpos_w_width=(int)Math.round(pixpos_w_width/slope * _factor);
            
            if(_draw_roi) {
                g.setColor(new Color(0, 0, 255, 255));
                g.drawLine(pixpos_w_center+border_width, _h-border_width, pixpos_w_center+border_width, border_width);
                g.setColor(new Color(128, 128, 255, 128));
                // Translucent band of the window width, centered on the center line.
                g.fillRect(pixpos_w_center - pixpos_w_width/2+border_width, border_width, pixpos_w_width, _h-2*border_width);
            }
            for(int i=0;i<_area_col.length;i++) {
                g.setColor(_area_col[i]);
                // Interval bounds are shifted by _histo_min and scaled; e.g. bins 150..250 with
                // _histo_min 100 and _factor 1.0 fill x from 50 to 150.
                int pix_pos_area1=(int)((double)(_area_i1[i]-_histo_min) * _factor);
                int pix_pos_area2=(int)((double)(_area_i2[i]-_histo_min) * _factor);
                g.fillRect(pix_pos_area1, border_width,  pix_pos_area2-pix_pos_area1, _h-2*border_width);
            }
            // Each seed voxel marks the histogram position of its value with a vertical magenta
            // line.
            LinkedList<Voxel> seeds = is.get_seeds();
            Iterator<Voxel> si = seeds.iterator();
            g.setColor(new Color(255, 0, 255, 128));
            while(si.hasNext()) {
                Voxel seed = si.next();
                int seed_value=is.get_voxel_cube().get(seed._x, seed._y, seed._z)-_histo_min;
                int pixpos_seed=(int)Math.round((double)seed_value * _factor);
                g.drawLine(pixpos_seed, 1, pixpos_seed, _h-2);
            }
            if(_draw_border) {
                g.setColor(new Color(0, 0, 0, 255));
                // The labels show the values at the ends of the displayed range, optionally
                // converted with slope and intercept; e.g. raw 100, slope 2 and intercept -1024
                // give -824.
                int min=is.get_raw_value(_histo_min);
                int max=is.get_raw_value(_histo_max);
                if(Settings.get_bool_option(this, OPT_LABELS_USE_IS)) {
                    min=min*slope+intercept;
                    max=max*slope+intercept;
                }
                String str_min=new String("" + min);
                String str_max=new String("" + max);
                FontMetrics fm=g.getFontMetrics(g.getFont());
                // The labels sit in the strip below the frame. The min label is left-aligned at x
                // 0, and the max label is right-aligned to _w using its measured width. Short tick
                // marks sit under the frame corners.
                g.drawString(str_min,0, _h + DELTA_Y);
                g.drawString(str_max,_w - fm.stringWidth(str_max), _h + DELTA_Y);
                g.drawLine(0, _h,0, _h+3);
                g.drawLine(_w - 1, _h,_w - 1, _h+3);
            }
        }
        // The panel is non-opaque, so this inherited painting does not fill the background over
        // what was drawn above.
        super.paintComponent(g);
    }
}
