/*
 * A Swing panel that shows one slice of the loaded volume in one of three view modes, with a
 * zoomable image, a slice slider and a toolbar. Several 2D renderers are kept in a depth-sorted
 * layer list, each with a cached image, and are composited into one ARGB buffer that is handed to
 * the zoomer. The panel observes the image stack, its own model and each renderer, and chooses
 * which layers to re-render from the message type. Mouse input goes both to a fixed panel
 * listener, which drives the magnifier and zoom state, and to exactly one swappable interaction
 * listener at a time.
 */
package main.view2d;

import gui.JTFSliderInt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import main.ImageStack;
import main.Magnifier;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.Viewport;
import main.seggen.SegGen;
import main.tools.ToolSegGen;

import misc.Voxel;
import misc.messages.YObservable;

import renderer.BBoxRenderer2d;
import renderer.BGImageRenderer2d;
import renderer.Renderer2d;
import renderer.SegRenderer2d;

import settings.Settings;
import settings.SettingsOwner;

public final class Viewport2d extends Viewport implements SettingsOwner
	{

	/**
	 * Each register call returns the key string that later calls use to look up and match this
	 * option; settings_changed compares against these very instances.
	 */
	public final static String OPT_SCALE_FUNC = Settings.register_enum_opt(Viewport2d.class, "scale function","Sets the quality of the scaling", ScaleFuncType.SCALE_FAST);
	public final static String OPT_ZOOM = Settings.register_double_opt(Viewport2d.class, "zoom", "Zoom level", 1.0);
	public final static String OPT_NEAR_ALPHA = Settings.register_double_opt(Viewport2d.class, "near slice alpha", "Render intensity of the next and previous slice. Values from 0 to  0.5", 0.0);

	/**
	 * The mode decides the in-plane axes and the slice axis: T shows x/y and slices along z, S
	 * shows y/z and slices along x, F shows x/z and slices along y. VIEWMODE_STR is indexed by
	 * these values.
	 */
	public final static int VIEWMODE_T = 0;
	public final static int VIEWMODE_S = 1;
	public final static int VIEWMODE_F = 2;
	public final static String VIEWMODE_STR[] = {"Transversal", "Sagittal", "Frontal"};

	public final static int MODE_XYZ = 0;
	public final static int MODE_DRAW = 1;
	public final static int MODE_ERASE = 2;
	public final static int MODE_TRANS = 3;

	/**
	 * Displays the composite buffer and converts between screen positions and image pixels.
	 */
	private final ImageZoomer _izoom;
	private final ImageSelector _img_sel;
	private final Viewport2dModel _v2d_model;
	private final Viewport2dToolbar _view2d_toolbar;
	/**
	 * Sort key for _layers; also used as the membership test that makes add_renderer reject
	 * duplicates.
	 */
	private final Hashtable<Renderer2d, Integer> _layer_depths;
	/**
	 * Last rendered image of each layer; render_all(false) composites these without re-rendering,
	 * so hidden or untouched layers keep stale images.
	 */
	private final Hashtable<Renderer2d, Image> _layer_imgs;
	/**
	 * One renderer per segment, created on new-segment messages and removed on delete messages.
	 */
	private final Hashtable<Segment, SegRenderer2d> _seg_renderers;
	/**
	 * Layers in ascending depth order, painted first to last, so higher depths end up on top.
	 */
	private final LinkedList<Renderer2d> _layers;
	private final BBoxRenderer2d _seg_bbox_renderer;
	private final BGImageRenderer2d _bg_img_renderer;
	/**
	 * The below and above renderers get their alpha from OPT_NEAR_ALPHA and are in the layer list
	 * only while that alpha is non-zero.
	 */
	private final BGImageRenderer2d _below_renderer;
	private final BGImageRenderer2d _above_renderer;
	private final PanelListener _pl; 

	/**
	 * Zoom center per volume axis in voxel units; each view uses two of them, so switching views
	 * keeps the center of the shared axis.
	 */
	private double _zoom_center_x;
	private double _zoom_center_y;
	private double _zoom_center_z;
	private BufferedImage _bimg;

	/**
	 * Created once in the constructor; switching modes passes one of these to
	 * setInteractionListener.
	 */
	public SeedInteractionListener seed_listener;
	public TranslateSegInteractionListener _translate_seg_listener;
	public SegDrawInteractionListener _draw_seg_listener;
	public SegDrawInteractionListener _erase_seg_listener;
	public BBoxInteractionListener _bbox_listener;
	
	/**
	 * Always attached to the zoomer, independently of whichever interaction listener is active.
	 */
	public class PanelListener implements MouseListener, MouseMotionListener, PropertyChangeListener
		{
		@Override
		public void mouseClicked(MouseEvent e) { }

		@Override
		public void mouseEntered(MouseEvent e)
			{
			update_magnifier_state();
			}

		@Override
		public void mouseReleased(MouseEvent e) { }


		/**
		 * Repaints on drag so that changes made by an active drawing listener show while the
		 * button is held.
		 */
		@Override
		public void mouseDragged(MouseEvent me)
			{
			update_magnifier_position();
			repaint();
			}

		@Override
		public void mouseMoved(MouseEvent e)
			{
			update_magnifier_position();
			}

		@Override
		public void mouseExited(MouseEvent e)
			{
			update_magnifier_state();
			}

		@Override
		public void mousePressed(MouseEvent me)
			{
			update_magnifier_position();
			}

		/**
		 * Mirrors the zoomer's zoom factor into OPT_ZOOM and its 2D center into the per-axis zoom
		 * center fields, so reallocate can restore them later.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent e)
			{
			Settings.set_double_option(Viewport2d.this, Viewport2d.OPT_ZOOM, Viewport2d.this._izoom.get_zoom_factor());
			set_zoom_center_2d(Viewport2d.this._izoom.get_zoom_center_x(), Viewport2d.this._izoom.get_zoom_center_y());
			update_magnifier_position();
			}

		/**
		 * Maps the zoomer's 2D center onto the two in-plane axes of the current view and leaves
		 * the slice axis untouched. Example: in S mode a center of (30, 70) sets y to 30 and z to
		 * 70, and x is unchanged.
		 */
		private void set_zoom_center_2d(double center_x_new, double center_y_new)
			{
			int viewmode = _v2d_model.get_view_mode();
			if (viewmode == VIEWMODE_T)
				{
				_zoom_center_x = center_x_new;
				_zoom_center_y = center_y_new;
				}
			else if (viewmode == VIEWMODE_S)
				{
				_zoom_center_y = center_x_new;
				_zoom_center_z = center_y_new;
				}
			else // frontal
				{
				_zoom_center_x = center_x_new;
				_zoom_center_z = center_y_new;
				}
			}		
		}

	/**
	 * The order matters: the model and zoomer must exist before reallocate, and the observers are
	 * registered last, after every field that update() reads has been set.
	 */
	public Viewport2d()
		{
		Settings.register_owner(this);

		_v2d_model = new Viewport2dModel();
		_izoom = new ImageZoomer();
		_izoom.setMinimumSize(new Dimension(Viewport.DEF_WIDTH / 4,
				Viewport.DEF_HEIGHT / 4));
		_izoom.setPreferredSize(new Dimension(Viewport.DEF_WIDTH,
				Viewport.DEF_HEIGHT));
		_pl = new PanelListener();
		_izoom.addMouseListener(_pl);
		_izoom.addMouseMotionListener(_pl);
		_izoom.addPropertyChangeListener(_pl);

		_izoom.set_scale_function((ScaleFuncType)Settings.get_enum_option(this, OPT_SCALE_FUNC));

		// Builds the initial buffer, a 10x10 dummy when no volume is present yet.
		reallocate();

		
		seed_listener = new SeedInteractionListener(this);
		_translate_seg_listener = new TranslateSegInteractionListener(this);
		_draw_seg_listener = new SegDrawInteractionListener(this, true);
		_erase_seg_listener = new SegDrawInteractionListener(this, false);
		_bbox_listener = new BBoxInteractionListener(this);
		
		// The seed listener is what removeInteractionListener falls back to when no previous
		// listener is remembered.
		_v2d_model.default_listener = seed_listener; 
		setInteractionListener(seed_listener);
		
		_img_sel = new ImageSelector(_v2d_model);

		_img_sel.addPropertyChangeListener(new PropertyChangeListener()
			{

			@Override
			public void propertyChange(PropertyChangeEvent evt)
				{
				String property = evt.getPropertyName();
				if (JTFSliderInt.JTF_CHANGE.equals(property))
					{
					int slice_index = _img_sel.getValue();
					// Negative slider values are ignored, so the model never receives a negative
					// slice index.
					if (slice_index >= 0)
						{
						_v2d_model.set_active_image(slice_index);
						}
						
					}
				}
			});
		// Stays disabled until the first image of a load arrives.
		_img_sel.setEnabled(false);

		_layer_depths = new Hashtable<Renderer2d, Integer>();
		_layer_imgs = new Hashtable<Renderer2d, Image>();
		_layers = new LinkedList<Renderer2d>();
		_seg_renderers = new Hashtable<Segment, SegRenderer2d>();
		setLayout(new BorderLayout());

		// Toggles visibility of the temporary segment's renderer; that renderer must already
		// exist, which happens at the first load end.
		JCheckBox jbc = new JCheckBox("Show Selection", true);
		jbc.addItemListener(new ItemListener()
			{

			@Override
			public void itemStateChanged(ItemEvent e)
				{
				boolean show = (e.getStateChange() == ItemEvent.SELECTED);
				show_seg(MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME), show);
				}
			});
		_view2d_toolbar = new Viewport2dToolbar(this, _img_sel.get_ftf());

		JPanel title_panel = new JPanel();
		title_panel.setLayout(new BorderLayout());
		title_panel.add(new JLabel("  View 2d"), BorderLayout.CENTER);
		title_panel.add(_view2d_toolbar, BorderLayout.EAST);


		setLayout(new BorderLayout());

		add(title_panel, BorderLayout.NORTH);
		add(_izoom, BorderLayout.CENTER);
		add(_img_sel.get_slider(), BorderLayout.EAST);
		
		double alpha = Settings.get_double_option(this, OPT_NEAR_ALPHA);

		_bg_img_renderer = new BGImageRenderer2d("BGIR View2d");
		// Example with alpha 0.25: below gets (int)(255*0.25/0.75) = 85 and above gets
		// (int)(63.75) = 63; with alpha 0.5 they get 255 and 127.
		_below_renderer = new BGImageRenderer2d("below",-1, (int)(255*alpha/(1-alpha)) );
		_above_renderer = new BGImageRenderer2d("above",+1, (int)(255*alpha) );

		// Im View2d muss der BGImageRenderer zuunterst liegen
		add_renderer(_bg_img_renderer, 0);
		// With alpha 0 the neighbour layers are not added, so they cost nothing during rendering.
		if(alpha != 0)
			{
			add_renderer(_below_renderer,1);
			add_renderer(_above_renderer,2);
			}
			
		
		// Depth 100 keeps the bounding box above the background (0), the neighbour layers (1, 2)
		// and the segment layers (10 and up).
		_seg_bbox_renderer = new BBoxRenderer2d(SegGen.get_seg_gen_bb(),
				"Seg Generator Bounding Box");
		Settings.set_color_option(_seg_bbox_renderer, BBoxRenderer2d.OPT_COLOR,
				new Color(255, 128, 128));
		add_renderer(_seg_bbox_renderer, 100);

		// Once registered, messages from the model and the image stack reach update().
		_v2d_model.addObserver(this, "Viewport2d()");
		MasterControl.get_is().addObserver(this, "Viewport2d()");
		}

	/**
	 * Renders into a caller-supplied buffer without touching the cached layer images, either every
	 * visible layer freshly or only the background. The cast requires a buffer backed by int
	 * pixels, or it throws ClassCastException.
	 */
	public void render_into_image(BufferedImage bimg, int view_mode, int slice,
			boolean volume_data_only)
		{
		int[] bimg_alpha_pixels = ((DataBufferInt) bimg.getRaster()
				.getDataBuffer()).getData();
		// Starts from opaque black so that transparent layer pixels show black rather than
		// leftover content.
		java.util.Arrays.fill(bimg_alpha_pixels, 0xff000000);

		int w = bimg.getWidth();
		int h = bimg.getHeight();
		Graphics2D g2 = (Graphics2D) bimg.getGraphics();
		BufferedImage layer_image = new BufferedImage(w, h, bimg.getType());
		
		if(!volume_data_only)
			{
			Iterator<Renderer2d> lri = _layers.iterator();
			while(lri.hasNext())
				{
				Renderer2d lr = lri.next();
	
				if(lr.is_visible())
					{
					layer_image = (BufferedImage)lr.render_image(view_mode, slice);
					g2.drawImage(layer_image, 0, 0, w, h, null);
					}
				}
			}
		else
			{
			layer_image = (BufferedImage)_bg_img_renderer.render_image(view_mode, slice);			
			g2.drawImage(layer_image, 0, 0, w, h, null);
			}
		g2.dispose();
		}

	/**
	 * Composites every visible layer into _bimg, stretched to the buffer size; with
	 * update_everything each visible layer is re-rendered first, otherwise its cached image is
	 * reused.
	 */
	public void render_all(boolean update_everything)
		{
		int[] bimg_alpha_pixels = ((DataBufferInt) _bimg.getRaster()
				.getDataBuffer()).getData();
		Arrays.fill(bimg_alpha_pixels, 0xff000000);
		Graphics2D g2 = (Graphics2D) _bimg.getGraphics();

		int viewmode = _v2d_model.get_view_mode();
		int active_image_index = _v2d_model.get_active_image();

		Iterator<Renderer2d> lri = _layers.iterator();
		while (lri.hasNext())
			{
			Renderer2d lr = lri.next();

			if (lr.is_visible())
				{
				// A hidden layer is neither redrawn nor re-rendered, so its cache is refreshed
				// only when it is shown again.
				if (update_everything)
					_layer_imgs.put(lr, lr.render_image(viewmode, active_image_index));

				g2.drawImage(_layer_imgs.get(lr), 0, 0, _bimg.getWidth(),
						_bimg.getHeight(), null);

				}
			}
		g2.dispose();

		_izoom.imageChanged();
		repaint();
		}

	/**
	 * Recreates _bimg sized to the current view's plane and passes the voxel spacing as the pixel
	 * aspect, together with the stored center and zoom. Any change of view mode or volume size
	 * must pass through here before render_all, because render_all draws into _bimg.
	 */
	private void reallocate()
		{
		ImageStack is = MasterControl.get_is();
		double x_spacing = is.get_x_spacing();
		double y_spacing = is.get_y_spacing();
		double z_spacing = is.get_z_spacing();
		double zoom = Settings.get_double_option(this, OPT_ZOOM);

		// A zero x dimension means no volume, so a 10x10 placeholder is used with its center at
		// (5, 5).
		if (is.get_dim_x() == 0)
			{
			double img_w_scaling = 1.0;
			double img_h_scaling = 1.0;
			_bimg = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
			_izoom.set_image(_bimg, img_w_scaling, img_h_scaling, 5, 5, zoom); // Dummy Image (with initial position)
			}
		else
			{
			// Example: a 256x256x100 volume in S mode gets a 256x100 buffer, scaled by y and z
			// spacing and centered at (_zoom_center_y, _zoom_center_z).
			int view_mode = _v2d_model.get_view_mode();

			switch (view_mode)
				{
				case VIEWMODE_T:
					{
					_bimg = new BufferedImage(is.get_dim_x(), is.get_dim_y(),
							BufferedImage.TYPE_INT_ARGB);
					double img_w_scaling = x_spacing;
					double img_h_scaling = y_spacing;
					_izoom.set_image(_bimg, img_w_scaling, img_h_scaling,
							_zoom_center_x, _zoom_center_y, zoom);
					}
					break;
				case VIEWMODE_S:
					{
					_bimg = new BufferedImage(is.get_dim_y(), is.get_dim_z(),
							BufferedImage.TYPE_INT_ARGB);
					double img_w_scaling = y_spacing;
					double img_h_scaling = z_spacing;
					_izoom.set_image(_bimg, img_w_scaling, img_h_scaling,
							_zoom_center_y, _zoom_center_z, zoom);
					}
					break;
				default:
					assert (view_mode == VIEWMODE_F);
					{
					_bimg = new BufferedImage(is.get_dim_x(), is.get_dim_z(),
							BufferedImage.TYPE_INT_ARGB);
					double img_w_scaling = x_spacing;
					double img_h_scaling = z_spacing;
					_izoom.set_image(_bimg, img_w_scaling, img_h_scaling,
							_zoom_center_x, _zoom_center_z, zoom);
					}
					break;
				}

			update_magnifier_state();
			}
		}

	/**
	 * Converts the mouse position to image pixels (truncated) and moves the magnifier there, but
	 * only while a volume is loaded.
	 */
	public void update_magnifier_position()
		{
		ImageStack is = MasterControl.get_is();
		int x = (int) _izoom.get_mouse_pos_x();
		int y = (int) _izoom.get_mouse_pos_y();

		if (is.get_state() == ImageStack.STATE_LOADED)
			{
			int viewmode = _v2d_model.get_view_mode();
			int active_image_index = _v2d_model.get_active_image();

			// The last three arguments follow the same axis order as convert_panel_pos_to_voxel,
			// with the slice index on the slice axis, so in S mode (x, y) becomes (slice, x, y).
			if (viewmode == VIEWMODE_T)
				Magnifier.magnify(x, y, x, y, active_image_index);
			else if (viewmode == VIEWMODE_S)
				Magnifier.magnify(x, y, active_image_index, x, y);
			else
				Magnifier.magnify(x, y, x, active_image_index, y);
			}
		}

	/**
	 * While the mouse is inside and a volume is loaded, the magnifier receives the cached
	 * background layer and the composite; otherwise both are set to null.
	 */
	private void update_magnifier_state()
		{
		if ((_izoom.is_mouse_inside())
				&& (MasterControl.get_is().get_state() == ImageStack.STATE_LOADED))
			{
			Magnifier.set_image(_layer_imgs.get(_bg_img_renderer), _bimg);
			update_magnifier_position();
			}
		else
			Magnifier.set_image(null, null);
		}
	
	/**
	 * Fills the caller's Voxel instead of returning one. The (int) casts truncate toward zero;
	 * example in T mode: pixel (12.7, 3.2) on slice 40 gives voxel (12, 3, 40).
	 */
	public void convert_panel_pos_to_voxel(int x, int y, Voxel v)
		{
		double tx = _izoom.screen_to_pixel_x(x);
		double ty = _izoom.screen_to_pixel_y(y);

		int viewmode = _v2d_model.get_view_mode();
		int active_image_index = _v2d_model.get_active_image();

		if (viewmode == VIEWMODE_T)
			{
			v._x = (int) tx;
			v._y = (int) ty;
			v._z = active_image_index;
			}
		else if (viewmode == VIEWMODE_S)
			{
			v._x = active_image_index;
			v._y = (int) tx;
			v._z = (int) ty;
			}
		else
			{
			v._x = (int) tx;
			v._y = active_image_index;
			v._z = (int) ty;
			}
		}	
	
	/**
	 * Returns false and changes nothing if the renderer is already a layer; otherwise it allocates
	 * the renderer, inserts it by depth, caches its first image, observes it and recomposites.
	 */
	public boolean add_renderer(Renderer2d lr, int depth)
		{
		if (_layer_depths.containsKey(lr))
			return false;

		lr.allocate();

		_layer_depths.put(lr, depth);
		// The scan stops at the first layer deeper than the new one, and previous() steps back so
		// that add() inserts in front of it; equal depths therefore keep insertion order. Example:
		// for depths [0, 1, 2, 10, 100], depth 11 lands before 100, and if no deeper layer exists
		// the renderer is appended.
		ListIterator<Renderer2d> ilr = _layers.listIterator();
		while (ilr.hasNext())
			{
			Renderer2d l = ilr.next();
			if (_layer_depths.get(l) > depth)
				{
				ilr.previous();
				break;
				}
			}
		ilr.add(lr);

		_layer_imgs.put(lr, lr.render_image(_v2d_model.get_view_mode(),
				_v2d_model.get_active_image()));

		lr.addObserver(this, "Viewport2d::add_renderer()");
		render_all(false);

		return true;
		}

	/**
	 * Removing a renderer that is not a layer leaves the collections unchanged but still
	 * recomposites.
	 */
	public void del_renderer(Renderer2d lr)
		{
		_layer_depths.remove(lr);
		_layers.remove(lr);
		_layer_imgs.remove(lr);

		lr.deleteObserver(this);

		render_all(false);
		}

	/**
	 * Depths run 10, 11, ... in creation order, so later segments paint over earlier ones; after
	 * deletions two segments can share a depth, and insertion order then decides which is on top.
	 */
	private final void add_seg_renderer(Segment seg)
		{
		SegRenderer2d sr = new SegRenderer2d(seg);
		add_renderer(sr, 10 + _seg_renderers.size());
		_seg_renderers.put(seg, sr);
		show_seg(seg, true);
		}

	private final void del_seg_renderer(Segment seg)
		{
		SegRenderer2d sr = _seg_renderers.get(seg);
		show_seg(seg, false);
		_seg_renderers.remove(seg);
		del_renderer(sr);
		}

	/**
	 * Observation follows visibility: a hidden renderer no longer triggers redraws, and showing it
	 * registers the panel again. The segment must already have a renderer.
	 */
	public final void show_seg(Segment seg, boolean show)
		{
		Renderer2d lr = _seg_renderers.get(seg);
		if(show && !lr.is_visible()) 
			lr.addObserver(this, "Viewport2d::show_seg()");
		if(!show && lr.is_visible())
			lr.deleteObserver(this);
		
		_seg_renderers.get(seg).set_visible(show);
		_layer_imgs.put(lr, lr.render_image(_v2d_model
				.get_view_mode(), _v2d_model.get_active_image()));

		repaint();

		ImageStack is = MasterControl.get_is();
		// During loading or resizing only the layer cache is refreshed; the end-of-load and
		// resize-end messages recomposite everything.
		if(is.get_state() == ImageStack.STATE_LOADING || is.get_state() == ImageStack.STATE_RESIZING)
			return;
		
		render_all(false);
		}
	
	public SegRenderer2d get_seg_renderer(Segment seg)
		{
		return _seg_renderers.get(seg);
		}

	public BBoxRenderer2d get_seg_bbox_renderer()
		{
		return _seg_bbox_renderer;
		}

	public BGImageRenderer2d get_bg_image_renderer()
		{
		return _bg_img_renderer;
		}
	
	
	
	/**
	 * Handles each message type separately; branches that change the volume size or the view mode
	 * reallocate before rendering.
	 */
	@Override
	public void update(YObservable o, Message m)
		{

		ImageStack is = MasterControl.get_is();
		// Read before any branch modifies the model; they are used only by branches that leave the
		// model unchanged.
		int _viewmode = _v2d_model.get_view_mode();
		int _active_image_index = _v2d_model.get_active_image();

		// Resets all three slice indices to 0 and returns to T mode; the slider stays off until
		// the next load delivers an image.
		if (m._type == ImageStack.M_CLEAR)
			{
			_v2d_model.set_active_image(VIEWMODE_T, 0);
			_v2d_model.set_active_image(VIEWMODE_S, 0);
			_v2d_model.set_active_image(VIEWMODE_F, 0);
			_v2d_model.set_view_mode(VIEWMODE_T);
			
			_img_sel.setEnabled(false);
			}
		else if (m._type == ImageStack.M_LOADING_START)
			{
			_view2d_toolbar.setEnabled(false);
			}
		else if (m._type == ImageStack.M_LOADING_FIRST_IMAGE)
			_img_sel.setEnabled(true);
		else if (m._type == ImageStack.M_VC_SET)
			{

			ImageStack.MessageDimChangedInfo info = (ImageStack.MessageDimChangedInfo) m._obj;

			// A new volume resets zoom to 1 and centers on the volume's middle, and these centers
			// must be set before reallocate uses them.
			Settings.set_double_option(this, OPT_ZOOM, 1.0);
			
			_zoom_center_x = 0.5 * is.get_dim_x(); // TODO: Relative Position zu alten Daten beibehalten
			_zoom_center_y = 0.5 * is.get_dim_y();
			_zoom_center_z = 0.5 * is.get_dim_z();
			_bg_img_renderer.init_roi_func();
			_below_renderer.init_roi_func();
			_above_renderer.init_roi_func();
			reallocate();

			// Each slice index is scaled by its own slice axis and rounded. Example: a T slice of
			// 50 with z going from 100 to 200 gives 50*2.0+0.5 = 100.5, so 100.
			double x_fact = (double) info._dim_x_new / (double) info._dim_x_old;
			double y_fact = (double) info._dim_y_new / (double) info._dim_y_old;
			double z_fact = (double) info._dim_z_new / (double) info._dim_z_old;

			int new_active_image_t = (int) (_v2d_model.get_active_image(VIEWMODE_T) * z_fact + 0.5);
			int new_active_image_s = (int) (_v2d_model.get_active_image(VIEWMODE_S) * x_fact + 0.5);
			int new_active_image_f = (int) (_v2d_model.get_active_image(VIEWMODE_F) * y_fact + 0.5);

			// Rounding can overshoot. Example: slice 99 with z going from 100 to 50 gives
			// 99*0.5+0.5 = 50, which is clamped to 49.
			if (new_active_image_t > info._dim_z_new - 1)
				new_active_image_t = info._dim_z_new - 1;
			if (new_active_image_s > info._dim_x_new - 1)
				new_active_image_s = info._dim_x_new - 1;
			if (new_active_image_f > info._dim_y_new - 1)
				new_active_image_f = info._dim_y_new - 1;

			_v2d_model.set_active_image(VIEWMODE_T, new_active_image_t);
			_v2d_model.set_active_image(VIEWMODE_S, new_active_image_s);
			_v2d_model.set_active_image(VIEWMODE_F, new_active_image_f);

			render_all(true);
			}
		else if (m._type == ImageStack.M_VC_SPACING_CHANGED)
			{
			// Only the pixel aspect changes, so the buffer keeps its size and just the zoomer's
			// scaling is updated for the two in-plane axes.
			double x_spacing = is.get_x_spacing();
			double y_spacing = is.get_y_spacing();
			double z_spacing = is.get_z_spacing();
			

			int view_mode = _v2d_model.get_view_mode();
			switch (view_mode)
				{
				case VIEWMODE_T:
					_izoom.set_scaling(x_spacing, y_spacing);
					break;
				case VIEWMODE_S:
					_izoom.set_scaling(y_spacing, z_spacing);
					break;
				default:
					assert (view_mode == VIEWMODE_F);
					_izoom.set_scaling(x_spacing, z_spacing);
					break;
				}
			
			render_all(true);

			}
		else if (m._type == ImageStack.M_LOADING_NEW_IMAGE)
			{
			// Copies the stack's grey window into the class-wide renderer options, so background
			// renderers follow the window of the data being loaded.
			Settings.set_class_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH, is.get_grey_window_width());
			Settings.set_class_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER, is.get_grey_window_center());
			}
		else if (m._type == ImageStack.M_LOADING_END)
			{
			_view2d_toolbar.setEnabled(true);

			// The temporary segment survives clear(), so it gets its renderer at the first load
			// end only.
			Segment tmp_seg = is.get_segment(ToolSegGen.TMP_SEG_NAME);
			if (!_seg_renderers.containsKey(tmp_seg))
				add_seg_renderer(tmp_seg);
			
			// Centers the z axis, which the T slice index does not touch but which S and F use for
			// their vertical center.
			_zoom_center_z = (double)is.get_dim_z() * 0.5;
			
			update_magnifier_state();
			render_all(true);
			}
		else if(m._type == ImageStack.M_SELECTXYZ)
			{
			if(is.get_state() == ImageStack.STATE_LOADED)
				{
				// Only the three background renderers are re-rendered, and the rest of the layers
				// are composited from cache.
				_layer_imgs.put(_bg_img_renderer, _bg_img_renderer.render_image(_viewmode, _active_image_index));
				_layer_imgs.put(_below_renderer, _below_renderer.render_image(_viewmode, _active_image_index));
				_layer_imgs.put(_above_renderer, _above_renderer.render_image(_viewmode, _active_image_index));
				render_all(false);
				}
			}
		else if (m._type == Viewport2dModel.M_NEW_ACTIVE_IMAGE)
			render_all(true);
		else if (m._type == Viewport2dModel.M_NEW_VIEW_MODE)
			{
			// The view mode changes the buffer's dimensions, so reallocate has to run before the
			// full render.
			reallocate();
			render_all(true);
			}
		else if (m._type == Renderer2d.M_REQUEST_REDRAW)
			{
			// The sender is the renderer that requested the redraw, and only its image is
			// refreshed before compositing. While the volume is loaded or resized (states 1 and
			// 3) the slice index may still be the old volume's; the end messages redraw all.
			if (is.get_state() != ImageStack.STATE_LOADING && is.get_state() != ImageStack.STATE_RESIZING)
				{
				Renderer2d lr = (Renderer2d) o;
				_layer_imgs.put(lr, lr.render_image(_viewmode, _active_image_index));
				render_all(false);
				}
			}
		else if (m._type == ImageStack.M_NEW_SEGMENT)
			{
			Segment seg = (Segment) m._obj;
			add_seg_renderer(seg);
			}
		else if (m._type == ImageStack.M_DEL_SEGMENT)
			{
			Segment seg = (Segment) m._obj;
			del_seg_renderer(seg);
			}		
		else if (m._type == ImageStack.M_RESIZE_END)
			render_all(true);
	
		}

	@Override
	public final String get_name()
		{
		return "Viewport 2d";
		}
	
	@Override
	public final void settings_changed(Object obj, String opt_name, Object opt)
		{
		// Option names are compared by reference, so the name passed in must be the very string
		// returned at registration.
		if (opt_name == OPT_SCALE_FUNC)
			_izoom.set_scale_function((ScaleFuncType) opt);
		if (opt_name == OPT_ZOOM)
			{
			_izoom.set_zoom_factor((Double) opt);
			_view2d_toolbar._zoom_spinner.setValue(opt);
			}
		if (opt_name == OPT_NEAR_ALPHA)
			{
			double alpha = Settings.get_double_option(this, OPT_NEAR_ALPHA);

			// Out-of-range values are written back clamped to [0, 0.5] and not applied in this
			// call.
			if (alpha > 0.5)
				{
				Settings.set_double_option(this, opt_name, 0.5);
				return;
				}
			if (alpha < 0.0)
				{
				Settings.set_double_option(this, opt_name, 0.0);
				return;
				}

			// The below and above alphas use the same formulas as in the constructor.
			_below_renderer.set_default_alpha( (int)(255*alpha/(1-alpha)) );
			_above_renderer.set_default_alpha( (int)(255*alpha) );
			
			if(alpha == 0)
				{
				del_renderer(_below_renderer);
				del_renderer(_above_renderer);
				}
			else
				{
				// The non-short-circuit & makes both add calls run; only when both layers were
				// already present (both false) is a full render needed to apply the new alphas.
				if( !add_renderer(_below_renderer,1) & !add_renderer(_above_renderer,2) )
					render_all(true);
				}
			}
		}

	public Viewport2dModel get_model(){ return _v2d_model; }

	/**
	 * Setting the active listener again does nothing. Otherwise the old listener is ended and
	 * unregistered before the new one is set, begun and registered.
	 */
	public void setInteractionListener(InteractionListener ml)
		{
		if(ml == _v2d_model.getActiveInteractionListener())
			return;
		
		if(_v2d_model.getActiveInteractionListener() != null)
			{
			_v2d_model.getActiveInteractionListener().didEnd();
			
			 // needsMouse, needsMouseMotion and needsKeyboard are asked again here, so they must
			 // answer as they did at registration for the removal to match.
			 if(_v2d_model.getActiveInteractionListener().needsMouse())
					_izoom.removeMouseListener( _v2d_model.getActiveInteractionListener() );
				if(_v2d_model.getActiveInteractionListener().needsMouseMotion())
					 _izoom.removeMouseMotionListener( _v2d_model.getActiveInteractionListener() );
				 if(_v2d_model.getActiveInteractionListener().needsKeyboard())
					_izoom.removeKeyListener( _v2d_model.getActiveInteractionListener() );

			// Only the four mode listeners are remembered as previous. Example: ending the bbox
			// listener sets previous to null, so removing it later falls back to the default seed
			// listener.
			if(_v2d_model.getActiveInteractionListener() == seed_listener || 
					_v2d_model.getActiveInteractionListener() == _translate_seg_listener ||
					_v2d_model.getActiveInteractionListener() == _draw_seg_listener ||
					_v2d_model.getActiveInteractionListener() == _erase_seg_listener
					)
				_v2d_model.previous_listener =  _v2d_model.getActiveInteractionListener();
			else
				 _v2d_model.previous_listener =  null;
			}

		
		 _v2d_model.setActiveInteractionListener(ml);
		
		// A null listener leaves no interaction listener active, and no begin call is made.
		if(ml == null)
			return;
		
		 _v2d_model.getActiveInteractionListener().willBegin();
		
		 if(_v2d_model.getActiveInteractionListener().needsMouse())
			_izoom.addMouseListener(_v2d_model.getActiveInteractionListener());
		 if(_v2d_model.getActiveInteractionListener().needsMouseMotion())
			_izoom.addMouseMotionListener( _v2d_model.getActiveInteractionListener() );
		 if(_v2d_model.getActiveInteractionListener().needsKeyboard())
			 _izoom.addKeyListener( _v2d_model.getActiveInteractionListener() );
		}

	/**
	 * Acts only when ml is the active listener and restores the remembered previous listener or
	 * else the default one; in turn the restored listener's own switch updates previous_listener.
	 */
	public void removeInteractionListener(InteractionListener ml)
		{
		if(ml == _v2d_model.getActiveInteractionListener())
			 if( _v2d_model.previous_listener == null)
				  setInteractionListener( _v2d_model.default_listener );
			 else
				  setInteractionListener( _v2d_model.previous_listener );
		}

	/**
	 * Only the active listener may change the cursor; calls from any other listener are ignored.
	 * The Swing cursor and the zoomer's image cursor with its hotspot are set together.
	 */
	public void updateCursor(InteractionListener ml, Cursor cursor, BufferedImage cursor_img, int hot_x, int hot_y)
		{
		if(ml == _v2d_model.getActiveInteractionListener())
			{
			_izoom.setCursor(cursor);			
			_izoom.set_zoomed_cursor(cursor_img, hot_x, hot_y);
			}
		}

	}
