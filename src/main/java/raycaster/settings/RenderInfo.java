/*
 * Carries facts about the rendered volume and the render itself, stored next to the RenderSettings
 * in its XML. RenderInfoFactory fills it from the current image stack, and RenderSettingsIO.write
 * sets the render time just before serialising.
 */
package raycaster.settings;

/**
 * Data Object that corresponds to a RenderInfo Tag of the RenderSettings
 * XML File.
 */
public class RenderInfo 
{
	/**
	 * Name of the DICOM tag whose value RenderInfoFactory stores as the identifier.
	 */
	private static final String ID_TAG_NAME = "SOP Instance UID";
	
	/**
	 * Overwritten by RenderSettingsIO.write on every save.
	 */
	private long _render_time;
	private String _source_path;
	private int _slice_count;
	private int _slice_width;
	private int _slice_height;
	/**
	 * RenderInfoFactory fills this and the max voxel value from the same voxel value range.
	 */
	private int _image_depth;
	private int _max_voxel_value;
	/**
	 * Set to "unknown" by the factory when the first slice lacks the tag; it stays null when no
	 * image stack is loaded.
	 */
	private String _dicom_identifier;
	
	
	/**
	 * Fields stay zero or null until the setters run.
	 */
	public RenderInfo()
	{}


	public String get_dicom_identifier() {
		return _dicom_identifier;
	}


	public int get_image_depth() {
		return _image_depth;
	}


	public long get_render_time() {
		return _render_time;
	}


	public int get_slice_count() {
		return _slice_count;
	}


	public int get_slice_height() {
		return _slice_height;
	}


	public int get_slice_width() {
		return _slice_width;
	}


	public String get_source_path() {
		return _source_path;
	}


	public static String getIdTagName() {
		return ID_TAG_NAME;
	}


	public int get_max_voxel_value() {
		return _max_voxel_value;
	}


	public void set_render_time(long renderTime) {
		_render_time = renderTime;
	}


	public void set_source_path(String sourcePath) {
		_source_path = sourcePath;
	}


	public void set_slice_count(int sliceCount) {
		_slice_count = sliceCount;
	}


	public void set_slice_width(int sliceWidth) {
		_slice_width = sliceWidth;
	}


	public void set_slice_height(int sliceHeight) {
		_slice_height = sliceHeight;
	}


	public void set_image_depth(int imageDepth) {
		_image_depth = imageDepth;
	}


	public void set_max_voxel_value(int maxVoxelValue) {
		_max_voxel_value = maxVoxelValue;
	}


	public void set_dicom_identifier(String dicomIdentifier) {
		_dicom_identifier = dicomIdentifier;
	}
}
