package raycaster.settings;

import java.util.HashMap;

import main.ImageStack;
import main.MasterControl;

import misc.dicom.DiDataElement;
import misc.dicom.DiFile;

/**
 * Factory that creates RenderInfo objects. Provides convenience, to not always
 * have to extract all the needed data from other objects.
 * 
 *
 */
public class RenderInfoFactory
{
	// DICOM tag (0008,0018), the SOP Instance UID
	private static final int ID_TAG = 524312;
	
	/**
	 * With no image stack loaded, an empty RenderInfo is returned. Otherwise the identifier comes
	 * from the first slice's file only.
	 */
	public static RenderInfo create_render_info() {
		RenderInfo render_info = new RenderInfo();
		
		ImageStack image_stack = MasterControl.get_is();
		
		if (image_stack != null) {
			render_info.set_source_path(image_stack.get_dir_name());
			render_info.set_slice_count(image_stack.get_dim_z());
			render_info.set_slice_height(image_stack.get_dim_y());
			render_info.set_slice_width(image_stack.get_dim_x());
			render_info.set_image_depth(image_stack.get_voxel_value_range());
			render_info.set_max_voxel_value(image_stack.get_voxel_value_range());
		
			DiFile dicom_file = image_stack.get_dicom_file(0);
			
			HashMap<Integer, DiDataElement> data_elements = dicom_file.get_data_elements();
			// 524312 is 0x00080018: group 0x0008 in the high 16 bits, element 0x0018 in the low 16
			// bits.
			DiDataElement data_element = data_elements.get(ID_TAG);
			
			if (data_element != null) {
				render_info.set_dicom_identifier(data_element.get_value_as_string());
			} else {
				render_info.set_dicom_identifier("unknown");
			}
		}
		
		return render_info;
	}
}
