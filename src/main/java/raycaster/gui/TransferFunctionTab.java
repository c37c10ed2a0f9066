package raycaster.gui;

import gui.SegSelector;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Color4f;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.Message;
import main.Segment;

import misc.Assertions;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.apache.log4j.Logger;

import raycaster.SegmentNormalMerger;
import raycaster.SegmentTfMerger;
import raycaster.renderer.RenderMethod;
import raycaster.settings.SegmentSetting;
import raycaster.settings.SegmentSettings;

import renderer.SegmentColorTableMap;

import settings.JEnumOptionComboBox;
import settings.Settings;
import settings.SettingsListener;

/**
 * Edits one transfer function per segment: the segment table (order and activation, "All Voxels"
 * first), the curve editor of the selected segment's function, the render method of that function
 * and the style chooser for new control points. Observers added with
 * add_transfer_function_observer get a SegmentColorTableMap whenever a function, the segment order
 * or a segment state changes.
 */
public final class TransferFunctionTab extends GMPanel implements YObserver, SettingsListener
{
	private static final Logger logger = Logger.getLogger(TransferFunctionTab.class);

	/**
	 * Sent to the transfer function observers; the object is a SegmentColorTableMap.
	 */
	public static final int M_TRANSFER_FUNCTION_CHANGED = Message.register_message("Transfer Function Changed");

	/**
	 * Enum RenderMethod of the selected segment's transfer function; new functions start with it.
	 */
	public static final String OPT_RENDER_METHOD = Settings.register_enum_opt(TransferFunctionTab.class,
		"render method", "render method of the selected segment's transfer function", RenderMethod.PHONG_SHADING);

	public static final String OPT_SEGMENT_TF_MERGE_MODE = Settings.register_enum_opt(TransferFunctionTab.class,
		"segment tf merge mode", "how the colours of overlapping segments are merged", SegmentTfMerger.SUM);

	public static final String OPT_SEGMENT_NORMAL_MERGE_MODE = Settings.register_enum_opt(TransferFunctionTab.class,
		"segment normal merge mode", "normal used on the surface of the selected segment",
		SegmentNormalMerger.GLOBAL_NORMAL);

	public static final String OPT_USE_TRANSPARENCY = Settings.register_bool_opt(TransferFunctionTab.class,
		"use transparency", "illustrative transparency: surfaces facing the viewer become more transparent", false);

	public static final String OPT_USE_ACCURATE_SURFACE_DETECTION = Settings.register_bool_opt(TransferFunctionTab.class,
		"accurate surface detection", "find segment surfaces by bisection between two samples", false);

	/**
	 * Double in 0..10.
	 */
	public static final String OPT_CONTOUR_THICKNESS = Settings.register_double_opt(TransferFunctionTab.class,
		"contour thickness", "thickness of the contours of the selected segment", 1d);

	public static final String OPT_CONTOUR_COLOR = Settings.register_color_opt(TransferFunctionTab.class,
		"contour color", "colour of the contours of the selected segment", Color.black);

	/**
	 * Int. Pixels cut from every edge of a lit sphere map before it is used.
	 */
	public static final String OPT_CROP_SIZE = Settings.register_int_opt(TransferFunctionTab.class,
		"lit sphere crop size", "pixels cut from every edge of a lit sphere map", 0);

	/**
	 * Makes the protected notification of YObservable usable here.
	 */
	private static final class TransferFunctionObservable extends YObservable
	{
		void send(Message m)
		{
			setChanged();
			notifyObservers(m);
		}
	}

	private final SegmentService _segment_service;
	private final TransferFunctionPanel _tf_panel;
	private final SegSelectorWithAllVoxelsSegment _segment_selector;
	private final Map<Segment, GuiTransferFunction> _transfer_functions = new HashMap<Segment, GuiTransferFunction>();
	private final TransferFunctionObservable _tf_observable = new TransferFunctionObservable();
	private Segment _selected_segment = null;

	public TransferFunctionTab(SegmentService segment_service, TransferFunctionPanel tf_panel, StyleChooser style_chooser)
	{
		_segment_service = segment_service;
		_tf_panel = tf_panel;

		_segment_selector = new SegSelectorWithAllVoxelsSegment(segment_service);
		_segment_selector.addPropertyChangeListener(SegSelector.SEG_SELECTION_CHANGED, new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				Segment segment = null;
				try
				{
					segment = _segment_selector.get_selected_segment();
				}
				catch (Assertions.ShouldNotReachHereException e)
				{
					// no row selected
				}
				select_segment(segment);
			}
		});

		add("_segment_selector", _segment_selector);
		add("_tf_panel", _tf_panel);
		add("_render_method", new JEnumOptionComboBox(TransferFunctionTab.class, OPT_RENDER_METHOD));
		add("_style_chooser", style_chooser);
		add("_lit_sphere_options", new LitSphereOptionsTab());
		set_layout("<table width='100%' height='100%'>"
			+ "  <tr>"
			+ "    <td fill='both' height='100%'>::_segment_selector::</td>"
			+ "    <td fill='both' width='100%' height='100%'>::_tf_panel::</td>"
			+ "    <td anchor='north'>"
			+ "      <table>"
			+ "        <tr><td anchor='west'>render method:</td></tr>"
			+ "        <tr><td anchor='west'>::_render_method::</td></tr>"
			+ "        <tr><td anchor='west'>::_style_chooser::</td></tr>"
			+ "        <tr><td anchor='west'>::_lit_sphere_options::</td></tr>"
			+ "      </table>"
			+ "    </td>"
			+ "  </tr>"
			+ "</table>");

		// The selector starts with its first row, "All Voxels", selected.
		select_segment(SegmentService.ALL_VOXELS_SEGMENT);
		_segment_service.addObserver(this, "TransferFunctionTab()");
		Settings.register_class_listener(TransferFunctionTab.class, this);
	}

	public static RenderMethod get_current_render_method()
	{
		return (RenderMethod) Settings.get_enum_option(TransferFunctionTab.class, OPT_RENDER_METHOD);
	}

	public void add_transfer_function_observer(YObserver observer)
	{
		_tf_observable.addObserver(observer, "TransferFunctionTab transfer function observer");
	}

	/**
	 * The segment's transfer function, created empty on first use.
	 */
	private GuiTransferFunction get_transfer_function(Segment segment)
	{
		GuiTransferFunction tf = _transfer_functions.get(segment);
		if (tf == null)
		{
			tf = new GuiTransferFunction();
			put_transfer_function(segment, tf);
		}
		return tf;
	}

	private void put_transfer_function(Segment segment, GuiTransferFunction tf)
	{
		GuiTransferFunction old = _transfer_functions.put(segment, tf);
		if (old != null)
			old.deleteObserver(this);
		tf.addObserver(this, "TransferFunctionTab");
	}

	private void select_segment(Segment segment)
	{
		_selected_segment = segment;
		if (segment == null)
		{
			_tf_panel.set_transfer_function(null);
			return;
		}
		GuiTransferFunction tf = get_transfer_function(segment);
		_tf_panel.set_transfer_function(tf);
		// The combo box shows the method of the selected function.
		Settings.set_class_enum_option(TransferFunctionTab.class, OPT_RENDER_METHOD, tf.get_render_method());
	}

	/**
	 * Settings of the active segments in list order, "All Voxels" first.
	 */
	public SegmentSettings get_segment_settings()
	{
		SegmentSettings segment_settings = new SegmentSettings();
		for (Segment segment : _segment_service.get_segment_list())
		{
			segment_settings.add_segment(segment, get_transfer_function(segment).get_settings());
			List<SegmentSetting> list = segment_settings.get_segments();
			SegmentSetting setting = list.get(list.size() - 1);
			setting.set_surface_opacity(_segment_service.get_surface_opacity(segment));
			setting.set_segment_normal_merger(_segment_service.get_segment_normal_merger(segment));
			setting.set_surface_rendering(_segment_service.is_surface_rendering(segment));
			setting.set_show_backplane(_segment_service.is_show_backplane(segment));
			setting.set_contour_color(new Color4f(_segment_service.get_contour_color(segment)));
			setting.set_contour_thickness(_segment_service.get_contour_thickness(segment));
		}
		segment_settings.set_segment_tf_merge_mode(
			(SegmentTfMerger) Settings.get_enum_option(TransferFunctionTab.class, OPT_SEGMENT_TF_MERGE_MODE));
		segment_settings.set_use_accurate_surface_detection(
			Settings.get_bool_option(TransferFunctionTab.class, OPT_USE_ACCURATE_SURFACE_DETECTION));
		return segment_settings;
	}

	/**
	 * Takes over the transfer functions and segment states of the segments known by name; others
	 * are skipped.
	 */
	public void set_segment_settings(SegmentSettings segment_settings)
	{
		for (SegmentSetting setting : segment_settings)
		{
			Segment segment = setting.segment() == null ? null
				: _segment_service.get_segment_by_name(setting.segment().get_name());
			if (segment == null)
			{
				logger.warn("No segment for a transfer function of the loaded settings, skipped.");
				continue;
			}
			put_transfer_function(segment, new GuiTransferFunction(setting.get_transfer_function()));
			_segment_service.set_surface_opacity(segment, setting.get_surface_opacity());
			_segment_service.set_segment_normal_merger(segment, setting.get_segment_normal_merger());
			_segment_service.set_surface_rendering(segment, setting.is_surface_rendering());
			_segment_service.set_show_backplane(segment, setting.is_show_backplane());
			_segment_service.set_contour_color(segment, setting.get_contour_color().get());
			_segment_service.set_contour_thickness(segment, setting.get_contour_thickness());
		}
		Settings.set_class_enum_option(TransferFunctionTab.class, OPT_SEGMENT_TF_MERGE_MODE,
			segment_settings.get_segment_tf_merge_mode());
		Settings.set_class_bool_option(TransferFunctionTab.class, OPT_USE_ACCURATE_SURFACE_DETECTION,
			segment_settings.get_use_accurate_surface_detection());
		select_segment(_selected_segment);
		send_color_table_map();
	}

	/**
	 * Colour tables of the active segments in list order, "All Voxels" first, for the texture
	 * previews.
	 */
	private void send_color_table_map()
	{
		List<Segment> segments = _segment_service.get_segment_list();
		List<int[]> tables = new ArrayList<int[]>(segments.size());
		for (Segment segment : segments)
			tables.add(get_transfer_function(segment).get_color_table());
		SegmentColorTableMap map = new SegmentColorTableMap(MasterControl.get_is().get_voxel_cube(), segments, tables);
		_tf_observable.send(new Message(M_TRANSFER_FUNCTION_CHANGED, map));
	}

	/**
	 * Any change of a transfer function, and order, activation or state changes of the segments.
	 */
	@Override
	public void update(YObservable o, Message m)
	{
		if (o instanceof GuiTransferFunction
			|| m._type == SegmentService.M_SEGMENT_ACTIVATION_CHANGED
			|| m._type == SegmentService.M_SEGMENT_POSITION_CHANGED
			|| m._type == SegmentService.M_SEGMENT_STATE_CHANGED)
		{
			send_color_table_map();
		}
	}

	/**
	 * A new render method goes to the selected segment's transfer function.
	 */
	@Override
	public void settings_changed(Object source, String opt, Object new_val)
	{
		if (opt == OPT_RENDER_METHOD && _selected_segment != null)
		{
			GuiTransferFunction tf = get_transfer_function(_selected_segment);
			if (tf.get_render_method() != new_val)
				tf.set_render_method((RenderMethod) new_val);
		}
	}
}
