package raycaster.settings;

import java.awt.Color;

import javax.media.j3d.Transform3D;

/**
 *	This class holds all relevant settings for rendering an image.  
 */
public final class RenderSettings {

	/**
	 * These three start null and have no defaults, so callers must set them before the settings
	 * are used or written.
	 */
	private SegmentSettings _segment_settings;
	private LightingSettings _lighting_settings;
	private FilterSettings _filter_settings;
	private int _width = 512; //the width of the rendered image
	private int _height = 512; //the height of the rendered image
	private float _sampling_rate = 1.0f; //the samplingRate multiplier determines how often the ray is sampled
	private float _ray_termination = 0.005f; //at which accumulated opacity the ray should be terminated
	/**
	 * No setter checks its range; a zero or negative width, height, thread count or sampling rate
	 * is stored as given.
	 */
	private int _thread_count = 4; //How many threads are being used for rendering
	private boolean _use_octree = true; //whether the octree is being used for rendering or not.
	private Color _background_color = new Color(0,0,0); //The rendered images background color
	private boolean _use_transparency = false; //Should we let the image stack keep its transparency? (for transparent background)
	private Transform3D _light_transform = new Transform3D(); //the transform of the light when rendering.
	private Transform3D _view_transform = new Transform3D(); //the transform of the viewplatform and therefore the camera
	private Transform3D _world_transform = new Transform3D(); //the transform of the world
	/**
	 * Also starts null. RenderSettingsIO.write stores the render time in it, so it must be set
	 * before writing.
	 */
	private RenderInfo _render_info;
	/**
	 * Final with no setter, so it is never replaced; callers change its contents through the
	 * getter.
	 */
	private final TmpRenderSettings _tmp_settings = new TmpRenderSettings(); 
		
	/**
	 * Default constructor. Use the getters and setters to populate the fields.
	 */
	public RenderSettings()
	{
		
	}
	
	

	public SegmentSettings get_segment_settings() {
		return _segment_settings;
	}



	public void set_segment_settings(SegmentSettings segmentSettings) {
		_segment_settings = segmentSettings;
	}



	public LightingSettings get_lighting_settings() {
		return _lighting_settings;
	}



	public void set_lighting_settings(LightingSettings lightingSettings) {
		_lighting_settings = lightingSettings;
	}



	public int get_width() {
		return _width;
	}



	public void set_width(int width) {
		_width = width;
	}



	public int get_height() {
		return _height;
	}



	public void set_height(int height) {
		_height = height;
	}



	public float get_sampling_rate() {
		return _sampling_rate;
	}



	public void set_sampling_rate(float samplingRate) {
		_sampling_rate = samplingRate;
	}



	public int get_thread_count() {
		return _thread_count;
	}



	public void set_thread_count(int threadCount) {
		_thread_count = threadCount;
	}



	public boolean is_use_octree() {
		return _use_octree;
	}



	public void set_use_octree(boolean useOctree) {
		_use_octree = useOctree;
	}



	public Color get_background_color() {
		return _background_color;
	}



	public void set_background_color(Color backgroundColor) {
		_background_color = backgroundColor;
	}



	public boolean is_use_transparency() {
		return _use_transparency;
	}



	public void set_use_transparency(boolean useTransparency) {
		_use_transparency = useTransparency;
	}



	public Transform3D get_light_transform() {
		return _light_transform;
	}



	/**
	 * The transform setters store the given object itself, not a copy, so later changes by the
	 * caller show up in these settings. The background color setter does the same.
	 */
	public void set_light_transform(Transform3D lightTransform) {
		_light_transform = lightTransform;
	}



	public Transform3D get_view_transform() {
		return _view_transform;
	}



	public void set_view_transform(Transform3D viewTransform) {
		_view_transform = viewTransform;
	}



	public Transform3D get_world_transform() {
		return _world_transform;
	}



	public void set_world_transform(Transform3D worldTransform) {
		_world_transform = worldTransform;
	}



	public TmpRenderSettings get_tmp_settings() {
		return _tmp_settings;
	}



	public float get_ray_termination() {
		return _ray_termination;
	}



	public void set_ray_termination(float rayTermination) {
		_ray_termination = rayTermination;
	}



	public RenderInfo get_render_info() {
		return _render_info;
	}



	public void set_render_info(RenderInfo renderInfo) {
		_render_info = renderInfo;
	}



	public FilterSettings get_filter_settings() {
		return _filter_settings;
	}



	public void set_filter_settings(FilterSettings filter_settings) {
		_filter_settings = filter_settings;
	}
}
