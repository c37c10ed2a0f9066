/*
 * Casts one ray interval through a volume and its segment volumes, and composites colour front to
 * back into the caller's accumulator. The constructor builds index-aligned arrays with one entry
 * for the base volume at index 0 and one per segment after it: an opacity table, a renderer, a
 * colour slot and a pair of filters (padded and unpadded). render_interval then visits evenly
 * spaced samples and fills the shared RenderData from the base volume. For each segment it tests a
 * score against a threshold, picks a normal, lets that entry's renderer write its colour slot, and
 * merges all slots into one sample colour. Scratch fields are reused across samples and calls,
 * including the previous normal and point.
 */
package raycaster;

import java.util.Iterator;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import main.Segment;
import main.view3d.Shader;

import misc.grid.PaddedRegularGrid3i;
import misc.grid.RegularGrid3i;
import misc.grid.filter.FilterFactory;
import misc.grid.filter.FilterOptions;
import misc.grid.filter.FilterType;
import misc.grid.filter.GridAndGradientFilter;
import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunction;
import misc.grid.gradients.GradientFunctionFactory;
import misc.grid.gradients.GradientFunctionType;
import misc.helper.Interpolation;

import org.apache.log4j.Logger;

import raycaster.renderer.RenderData;
import raycaster.renderer.Renderer;
import raycaster.renderer.RendererFactory;
import raycaster.settings.ControlPoint;
import raycaster.settings.FilterSettings;
import raycaster.settings.GradientSettings;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentSetting;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

public final class RenderContext {

	private static final Logger logger = Logger.getLogger(RenderContext.class);
	/**
	 * A sample whose segment score reaches this value counts as inside the segment. Bisection also
	 * searches for this value.
	 */
	private static final float SEGMENT_SCORE_THRESHOLD = 0.5f;
	
	private final RenderSettings _render_settings;
	private final SegmentSettings _segment_settings;
	/**
	 * Holds the base entry at index 0 and then one entry per segment. It is filled from
	 * get_segments(), which must therefore hold segment count + 1 items.
	 */
	private final SegmentSetting[] _segment_settings_array;
	private final RenderData _render_data = new RenderData();
	private final Segment[] _segments;
	private final SegmentTfMerger _segment_merger;
	
	private final Renderer[] _renderers;
	private GridAndGradientFilter[] _filters;
	/**
	 * Filters over the raw grids, used when the sample's full filter footprint lies inside the
	 * grid.
	 */
	private final GridAndGradientFilter[] _unsafe_filters;
	/**
	 * Filters over PaddedRegularGrid3i wrappers, used near the border where the footprint would
	 * leave the grid.
	 */
	private final GridAndGradientFilter[] _safe_filters;
	/**
	 * Sum of the value filter radius and the gradient filter radius, so a sample farther than this
	 * from each face needs no padding.
	 */
	private final int _safe_filter_padding;
	private final int _safe_upper_x_bound;
	private final int _safe_upper_y_bound;
	private final int _safe_upper_z_bound;

	private final boolean _illustrative_transparency;
	/**
	 * Each need flag is true if any renderer needs that value, so per-sample work no renderer
	 * reads is skipped.
	 */
	private final boolean _renderers_need_ray_surface_product;
	private final boolean _renderers_need_gradient_length;
	private final boolean _renderers_need_sample_point;
	private final boolean _renderers_need_curvature;
	private final boolean _renderers_need_contour_theshold;
	
	/**
	 * One table per entry, indexed by the integer part of the sample intensity.
	 */
	private final float[][] _opacity_tables;
	private final float _sample_dist;
	/**
	 * Accumulated alpha above this ends the ray; e.g. a ray termination of 0.05 gives a cap of
	 * 0.95.
	 */
	private final float _alpha_cap;
	private final Transform3D _light_transform;
	private final Transform3D _world_transform;
	private final LightingSettings _lighting; 
	private final Shader _shader_chain;

	private final Point3f _sample_point = new Point3f();
	/**
	 * Previous sample position, used by bisection as the other end of a surface crossing.
	 */
	private final Point3f _prev_sample_point = new Point3f();

	private final Vector3f _normal = new Vector3f();
	/**
	 * Normal of the previous sample. Curvature is measured against it, and it is reset to zero at
	 * the start of each interval.
	 */
	private final Vector3f _prev_normal = new Vector3f();
	private float _gradient_length;

	private final Vector3f _tmp_normal = new Vector3f();
	private final Vector3f _segment_normal = new Vector3f();
	private final Color4f _sample_color = new Color4f();

	/**
	 * Per-entry colour slots handed to the renderers at creation and read by the merger. A w of -1
	 * marks an entry that contributes nothing at this sample.
	 */
	private final Color4f[] _render_tmp_colors;
	private final Vector3f[] _grads = new Vector3f[8];
	private float _opacity_factor;
	private float _curvature;
	private float _pre_contour_threshold;
	private float _contour_threshold;


	public RenderContext(RenderSettings render_settings, RegularGrid3i vc) {
		_render_settings = render_settings;
		_segment_settings = _render_settings.get_segment_settings();
		_segment_merger = _segment_settings.get_segment_tf_merge_mode();

		_lighting = _render_settings.get_lighting_settings();
		_shader_chain = Shader.copy_all(_lighting.shader_chain());
		// Distance between samples in ray units; e.g. a sampling rate of 2 gives 0.5.
		_sample_dist = 1f / _render_settings.get_sampling_rate();
		_alpha_cap = 1f - _render_settings.get_ray_termination();
		
		RendererFactory renderer_factory = new RendererFactory(_render_settings, _render_data, _shader_chain);
		// One extra entry for the base volume at index 0.
		final int number_of_segments = _segment_settings.get_segment_count() + 1;

		_segment_settings_array = new SegmentSetting[number_of_segments]; 
		_segment_settings.get_segments().toArray(_segment_settings_array);
		
		_renderers = new Renderer[number_of_segments];
		_opacity_tables = new float[number_of_segments][];
		_render_tmp_colors = new Color4f[number_of_segments]; 
		
		// Segments skip the base entry, so _segments[i - 1] belongs to entry i.
		_segments = new Segment[number_of_segments - 1];
		for (int i = 0; i < _segments.length; ++i)
			_segments[i] = _segment_settings.get_segments().get(i + 1).segment();
		
		for (int i = 0; i < number_of_segments; ++i) {
			_render_tmp_colors[i] = new Color4f(); 
			final SegmentSetting segment_setting = _segment_settings_array[i];
			final TransferFunctionSetting tf_setting = segment_setting.get_transfer_function();
			// The table is built before the renderer because the factory receives it.
			final float[] opacity_table = create_opacity_table(tf_setting);
			_opacity_tables[i] = opacity_table;
			_renderers[i] = renderer_factory.create(segment_setting, opacity_table, _render_tmp_colors[i]);
		}
		
		final GradientSettings gradient_settings = render_settings.get_lighting_settings().get_gradient_settings();
		final GradientFunctionType gradient_type = gradient_settings.get_type();
		final GradientCachingMethod gradient_caching_method = gradient_settings.get_caching_method();

		final FilterSettings filter_settings = render_settings.get_filter_settings();
		final FilterType filter_type = filter_settings.get_filter_type();

		FilterOptions filter_options = null;
		if (filter_settings.get_filter_options() != null)
			filter_options = filter_settings.get_filter_options().toFilterOptions();
		
		_safe_filter_padding = filter_type.get_filter_radius() + gradient_type.get_filter_radius();
		
		// A coordinate at or above this bound is inside the border region, given the padding and
		// the trailing voxel.
		_safe_upper_x_bound = vc.get_dim_x() - _safe_filter_padding - 1;
		_safe_upper_y_bound = vc.get_dim_y() - _safe_filter_padding - 1;
		_safe_upper_z_bound = vc.get_dim_z() - _safe_filter_padding - 1;
		
		_unsafe_filters = new GridAndGradientFilter[number_of_segments];
		_safe_filters = new GridAndGradientFilter[number_of_segments];
		// Points at the padded set until the first sample picks per position.
		_filters = _safe_filters;
		for (int i = 0; i < number_of_segments; ++i) {
			RegularGrid3i volume = get_ith_volume(i, vc);
			// Both filters of an entry use the same filter type, gradient type and options, and
			// differ only in whether the grid is padded.
			RegularGrid3i safe_volume = new PaddedRegularGrid3i(volume, _safe_filter_padding);
			
			GradientFunction gradient_function = GradientFunctionFactory.get_gradient_function(volume, gradient_type, gradient_caching_method);
			GradientFunction safe_gradient_function = GradientFunctionFactory.get_gradient_function(safe_volume, gradient_type, gradient_caching_method);
			
			_unsafe_filters[i] = FilterFactory.create_grid_and_gradient_filter(volume, gradient_function, filter_type, filter_options);
			_safe_filters[i] = FilterFactory.create_grid_and_gradient_filter(safe_volume, safe_gradient_function, filter_type, filter_options);
		}
		
		boolean renderers_need_contour_theshold = false;
		boolean renderers_need_curvature = false;
		boolean renderers_need_gradient_length = false;
		boolean renderers_need_ray_surface_product = false;
		boolean renderers_need_sample_point = false;
		for(Renderer r : _renderers) {
			renderers_need_contour_theshold |= r.needs_contour_threshold();
			renderers_need_curvature |= r.needs_curvature();
			renderers_need_gradient_length |= r.needs_gradient_length();
			renderers_need_ray_surface_product |= r.needs_ray_surface_product();
			renderers_need_sample_point |= r.needs_sample_point();
		}
		_illustrative_transparency = render_settings.is_use_transparency();
		// Illustrative transparency reads the ray-surface product and the contour threshold.
		_renderers_need_contour_theshold = renderers_need_contour_theshold || _illustrative_transparency;
		_renderers_need_curvature = renderers_need_curvature;
		_renderers_need_gradient_length = renderers_need_gradient_length;
		_renderers_need_ray_surface_product = renderers_need_ray_surface_product || _illustrative_transparency;
		_renderers_need_sample_point = renderers_need_sample_point;

		_light_transform = render_settings.get_light_transform();
		_world_transform = render_settings.get_world_transform();
		for (int i = 0; i< _grads.length; i++)
			_grads[i] = new Vector3f();
	}
	/**
	 * Entry 0 samples the given grid and entry i samples the grid of segment i - 1.
	 */
	private RegularGrid3i get_ith_volume(int i, RegularGrid3i vc) {
		if (i == 0)
			return vc;
		return _segments[i - 1].get_bc();
	}

	/**
	 * Builds a table that interpolates linearly between consecutive control points and corrects
	 * each opacity for the sample distance as 1 - (1 - a)^d. For example, a = 0.5 and d = 0.5 give
	 * about 0.293. Intervals run from the left intensity inclusive to the right one exclusive, so
	 * the last point is written separately. Control points are taken in iteration order and their
	 * intensities index the table directly.
	 */
	private float[] create_opacity_table(TransferFunctionSetting transfer_function) {
		final int max_voxel_value = _render_settings.get_render_info().get_max_voxel_value();
		// One entry per voxel value 0..max_voxel_value. Values below the first control point,
		// above the last one, and all values when there are no control points, stay 0.
		final float[] opacity_table = new float[max_voxel_value + 1];
		Iterator<ControlPoint> map_iter = transfer_function.get_control_points().iterator();
		if (map_iter.hasNext()) {
			ControlPoint right = map_iter.next(); 
			while (map_iter.hasNext()) {
				final ControlPoint left = right;
				right = map_iter.next();
				for (int i = left.get_intensity(); i < right.get_intensity(); i++) {
					// this is slow but it's only a one time thing anyway
					final float opacity = Interpolation.linear(i, left.get_intensity(), 
							right.get_intensity(), left.get_opacity(), right.get_opacity());
					opacity_table[i] = (float)(1.0 - Math.pow ((1.0f - opacity), _sample_dist));
				}
			}
			opacity_table[right.get_intensity()] = (float)(1.0 - Math.pow ((1.0f - right.get_opacity()), _sample_dist));
			return opacity_table;
		}
		return opacity_table;
	}

	/**
	 * Returns true when the ray stopped because accumulated alpha passed the cap, and false when
	 * it reached t_max first. accumulated_color is read and updated in place.
	 */
	public final boolean render_interval(Ray ray, float t_min, float t_max, Color4f accumulated_color) {
		float t;
		float intensity;
		_prev_normal.set(0, 0, 0);
		// Aligns the first sample to a multiple of the sample distance; e.g. start 1.3 and
		// distance 0.5 give (int)2.6 = 2, so 1.0, which is below 1.3 and becomes 1.5.
		t = next_sampel_t(t_min, _sample_dist); 

		// The ray direction, moved into light space, gives the halfway vectors. These are computed
		// once per interval because the direction does not change along the ray.
		_tmp_normal.set(ray.get_dir());
		_light_transform.transform(_tmp_normal);
		_tmp_normal.normalize();
		Shader.calculate_halfway_all(_shader_chain, _tmp_normal);

		while (t < t_max &&  accumulated_color.w <= _alpha_cap) {
			ray.eval(t, _sample_point);
			// The filter set must be picked before any sampling at this position, including the
			// segment samples below.
			set_correct_filters();
			intensity = _filters[0].sample_grid_value_and_gradient_at(_sample_point, _normal);
			if (_renderers_need_gradient_length)
				_gradient_length = _normal.length();
			ray_dir.set(ray.get_dir());
			_world_transform.transform(ray_dir);
			ray_dir.normalize();
			_world_transform.transform(_normal);
			// A zero gradient is replaced by the view direction so that normalize() below gets a
			// non-zero vector.
			if (_normal.x == 0.f && _normal.y == 0.f && _normal.z == 0.f)
				_normal.set(ray_dir);
			_normal.normalize();
			set_render_data(intensity);
			set_renderer_specific_render_data(0);
			calculate_sample_color_contribution(0);
			// Entry i serves the segment whose per-ray state sits at index i - 1.
			for (int i = 1; i < _renderers.length; i++) {
				final int segment_index = i - 1;
				final SegmentSetting segment_setting = _segment_settings_array[i];
				set_renderer_specific_render_data(i);
				// Also overwrites _segment_normal, which is_surface_voxel reads next.
				final float segment_score = calculate_segment_score_and_normal(i, _sample_point);
				final boolean surface_traversed = ray.has_traversed_segment_surface(segment_index);
				// A segment sample is shaded when the point scores as inside, or when the ray
				// reports a crossing of this segment's surface.
				if (segment_score >= SEGMENT_SCORE_THRESHOLD || surface_traversed) {
					boolean accurate_surface_detection = _segment_settings.get_use_accurate_surface_detection();
					boolean is_direct_surface_voxel = (ray.has_traversed_segment_surface(segment_index) || surface_traversed)
					&& accurate_surface_detection;
					// Without accurate detection, any non-zero segment gradient counts as a
					// surface voxel.
					boolean is_surface_voxel = is_surface_voxel()
					&& !accurate_surface_detection && !surface_traversed;
					if (is_surface_voxel || is_direct_surface_voxel) {
						if (is_direct_surface_voxel) {
							// Locates the crossing between the previous and current sample and
							// takes the segment gradient there as the surface normal.
							aprox_intersection(i, _bisection_point);
							_filters[i].sample_gradient_at(_bisection_point, _tmp_normal);
							_world_transform.transform(_tmp_normal);
							_tmp_normal.normalize();
						}

						final SegmentNormalMerger normal_merger = segment_setting.get_segment_normal_merger();
						if (_segment_settings.get_use_accurate_surface_detection()) {
							normal_merger.calculate(_tmp_normal, _segment_normal);
						}
						else {
							normal_merger.calculate(_normal, _segment_normal);
						}

						_render_data.nx = _segment_normal.x;
						_render_data.ny = _segment_normal.y;
						_render_data.nz = _segment_normal.z;
						calculate_sample_color_contribution(i);

						final float surface_opacity = segment_setting.get_surface_opacity();
						// The fixed surface opacity replaces the renderer's alpha, but only for
						// slots not marked as skipped.
						if (surface_opacity > 0 && _render_tmp_colors[i].w >= 0) {
							_render_tmp_colors[i].w = surface_opacity;
						}
					} else if (segment_setting.is_surface_rendering()) {
						// Segments rendered as surfaces only give nothing inside their volume.
						clean_up_renderer_color(i);
					} else {
						_render_data.nx = _normal.x;
						_render_data.ny = _normal.y;
						_render_data.nz = _normal.z;
						calculate_sample_color_contribution(i);
					}
					// Only the score, not a reported surface crossing, marks the ray as inside.
					if (segment_score >= SEGMENT_SCORE_THRESHOLD)
						ray.set_inside_segment(segment_index);
				} else {
					clean_up_renderer_color(i);
					if (segment_setting.is_show_backplane())
						ray.set_outside_segment(segment_index);
				}
			}
			_sample_color.set(0, 0, 0, 0);
			_segment_merger.calculate(_sample_color, _render_tmp_colors);
			add_alpha_weighted(accumulated_color);
			// Previous normal and point are saved after compositing for the next sample's
			// curvature and bisection.
			t += _sample_dist;
			_prev_normal.set(_normal);
			_prev_sample_point.set(_sample_point);
		}
		if (accumulated_color.w > _alpha_cap)
			return true;
		return false;
	}

	/**
	 * Chooses padded filters near the border and unpadded ones elsewhere.
	 */
	private void set_correct_filters() {
		if (sample_point_is_in_border_region()) {
			_filters = _safe_filters;
		} else {
			_filters = _unsafe_filters;
		}

	}
	private boolean sample_point_is_in_border_region() {
		if(_sample_point.x < _safe_filter_padding || _sample_point.y < _safe_filter_padding || _sample_point.z < _safe_filter_padding 
				|| _sample_point.x >= _safe_upper_x_bound || _sample_point.y >= _safe_upper_y_bound|| _sample_point.z >= _safe_upper_z_bound)
			return true;
		return false;
	}
	private void clean_up_renderer_color(int renderer_index) {
		// -1 is kept apart from a fully transparent 0. The surface-opacity override tests for w >=
		// 0.
		_render_tmp_colors[renderer_index].w = -1.0f;
	}

	private void set_render_data(float density) {
		_render_data.intensity = density;
		_render_data.nx = _normal.x;
		_render_data.ny = _normal.y;
		_render_data.nz = _normal.z;
		_render_data.gradient_length = _gradient_length;
		if (_renderers_need_ray_surface_product) {
			_render_data.ray_surface_product = _normal.dot(ray_dir);
		}
		if(_renderers_need_sample_point) {
			_render_data.sample_point.set(_sample_point);
		}
		if (_renderers_need_curvature || _renderers_need_contour_theshold) {
			// Curvature is the angle between consecutive normals per unit distance; e.g. 0.1 rad
			// over a distance of 0.5 gives 0.2. At the first sample, where the previous normal is
			// zero, it is 0.
			if (_normal.lengthSquared() != 0 && _prev_normal.lengthSquared() != 0)
				_curvature = _normal.angle(_prev_normal) / _sample_dist;
			else
				_curvature = 0;
			_render_data.curvature = _curvature;
		}
	}

	/**
	 * Computes sqrt(T k (2 - T k)) from contour thickness T and curvature k. k is first clamped to
	 * 1/T, so Tk stays at most 1. For example, T = 2 and k = 0.25 give Tk = 0.5, then 0.75, then
	 * about 0.866. The clamp writes back to _curvature, so later entries at the same sample see
	 * the clamped value.
	 */
	private void set_renderer_specific_render_data(int renderer_index) {
		final Renderer renderer = _renderers[renderer_index];
		final SegmentSetting segment_setting = _segment_settings_array[renderer_index];
		if (renderer.needs_contour_threshold() || _illustrative_transparency) { 
			float contour_thickness = segment_setting.get_contour_thickness();
			if (_curvature > 1 / contour_thickness)
				_curvature = 1 / contour_thickness;
			_pre_contour_threshold=   contour_thickness * _curvature * ( 2 -  contour_thickness * _curvature);
			if (_pre_contour_threshold >= 0) {
				_contour_threshold = (float) Math.sqrt(_pre_contour_threshold);
			} else {
				// A negative radicand leaves the previous threshold in place.
				logger.warn(">>>>>>>>>>>>>>>>>>>>Failed contour-threshold calculation");
				logger.warn("curvature: "+_curvature +
						", pre-thresh: "+_pre_contour_threshold +
						", x:"+_normal.x+
						", y:"+_normal.y );
				logger.warn("ray_surface_prod: "+_normal.dot(ray_dir));
			}
			_render_data.contour_threshold = _contour_threshold;
		}
	}

	private void calculate_sample_color_contribution(int renderer_index) {
		final Renderer renderer = _renderers[renderer_index];
		// A renderer that needs a normal gets none at a zero normal, and its slot is marked as
		// skipped.
		if (renderer.needs_normal())
			if (_render_data.nx == 0 && 
					_render_data.ny == 0 &&
					_render_data.nz == 0) {
				clean_up_renderer_color(renderer_index);
				return;
			}                       
		renderer.calculate_sample_color();
		calculate_sample_transparency(renderer_index);
	}

	private void calculate_sample_transparency(int renderer_index) {
		// Truncation to int picks the table entry; the intensity must lie within 0..max voxel
		// value.
		int intensity =  (int) _render_data.intensity ;
		float[] opacity_table = _opacity_tables[renderer_index];
		if (_illustrative_transparency) {
			// The exponent is 0.5 + max(0, |n·v| - threshold). Silhouettes, where |n·v| is small,
			// keep opacity^0.5, and surfaces facing the viewer fade. For example, a table value of
			// 0.25 with n·v = 0.2 gives 0.5, while n·v = 0.9 with threshold 0.4 gives 0.25.
			_opacity_factor = (float) Math.pow(opacity_table[intensity] , 0.5 +
					Math.max(0, Math.abs(_render_data.ray_surface_product) - _render_data.contour_threshold));
		}
		else 
			_opacity_factor = opacity_table[intensity];
		_render_tmp_colors[renderer_index].w *= _opacity_factor;
	}

	private final float calculate_segment_score_and_normal(int segment_index, Point3f point) {
		// Returns the segment value at the point and leaves its world-space unit gradient in
		// _segment_normal. A zero gradient is left untouched because it cannot be normalised.
		float score = _filters[segment_index].sample_grid_value_and_gradient_at(point, _segment_normal);
		if (!(_segment_normal.x == 0 && _segment_normal.y == 0 && _segment_normal.z == 0)) {
			_world_transform.transform(_segment_normal);
			_segment_normal.normalize();
		}
		return score;
	}

	private static final float pow_aprox(float x, float n) {
		return x / (n - (n * x) + x);
	}

	private static float next_sampel_t (float start, float sample_dist) {
		// Rounds toward zero to the sample grid, then steps up one sample if that lies before
		// start.
		float ret =  (int) (start / sample_dist) * sample_dist;
		if (ret < start)
			ret += sample_dist;
		return ret;
	} 


	/**
	 * Front-to-back compositing: the sample counts with its alpha times the remaining
	 * transparency. For example, acc.w 0.6 and sample alpha 0.5 give a factor of 0.2 and a new
	 * acc.w of 0.8.
	 */
	private void add_alpha_weighted(Color4f acc) {
		if (_sample_color.w > 0) {
			float fac = _sample_color.w * (1 - acc.w);
			acc.x += _sample_color.x * fac;
			acc.y += _sample_color.y * fac;
			acc.z += _sample_color.z * fac;
			acc.w += fac;
		}
	}

	private final void aprox_intersection(int segment_index, Point3f bisec_point) {
		// fast bisection
		float bisec_t;
		float bisec_dt;
		int max_loops;
		float bisec_score;
		Point3f inside_point;
		Point3f outside_point;
		float bisec_threshold;

		// Orders the bracket by scoring the current sample, so that t = 0 is the outside end and t
		// = 1 the inside end.
		if (calculate_segment_score_and_normal(segment_index, _sample_point) >= SEGMENT_SCORE_THRESHOLD) {
			inside_point = _sample_point;
			outside_point = _prev_sample_point;
		} else {
			inside_point =_prev_sample_point;
			outside_point = _sample_point;
		}

		bisec_t = 0.5f;
		bisec_dt = 0.25f;
		max_loops = _render_settings.get_tmp_settings().get_bisec_steps();
		bisec_threshold = 0.0001f;
		bisec_score = 0;
		// Starts at the midpoint and halves the step each round, moving toward the outside end
		// when above the threshold and toward the inside end when below. It stops when the score
		// is within 1e-4 of the threshold or after the configured number of steps, leaving the
		// last point in bisec_point.
		for(int i = 0; i < max_loops; i++) {

			bisec_point.interpolate(outside_point, inside_point, bisec_t);
			bisec_score = calculate_segment_score_and_normal(segment_index, bisec_point);


			if (bisec_score > SEGMENT_SCORE_THRESHOLD) {

				if ((bisec_score - SEGMENT_SCORE_THRESHOLD) < bisec_threshold) {

					return;
				} else {
					bisec_t -= bisec_dt;
				}
			} else {

				if ((SEGMENT_SCORE_THRESHOLD - bisec_score) < bisec_threshold) {

					return;
				} else {
					bisec_t += bisec_dt;
				}
			}

			bisec_dt *= 0.5f;
		}
	}

	public final SegmentSettings get_segment_settings() {
		return _segment_settings;
	} 

	private boolean is_surface_voxel() {

		// Reads the gradient left by the most recent segment score call.
		if (!(_segment_normal.x == 0 && _segment_normal.y == 0 && _segment_normal.z == 0)) {
			return true;
		}
		return false;
	}
	private final Point3f _bisection_point = new Point3f();
	private final Vector3f ray_dir = new Vector3f();
}
