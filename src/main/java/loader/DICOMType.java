/*
 * Registers DICOM as a volume data type: it supplies an empty DICOMLoadInfo, an open dialog
 * starting in the configured default directory, and a DICOMLoader built from the load info.
 */
package loader;

import main.ImageStack;
import main.YaDiV;

import settings.Settings;

public class DICOMType extends VolumeDataType
{
	public static String TYPE_ID = "DICOM";

	public DICOMType() {
		super(TYPE_ID);
	}
	
	@Override
	public VolumeDataLoader get_loader(ImageStack is, QuickLoadInfo qli) {
		return new DICOMLoader(is, (DICOMLoadInfo) qli);
	}

	@Override
	public OpenDialog get_dialog() {
		return new OpenDICOMDialog(Settings.get_str_option(YaDiV.class, YaDiV.OPT_DEF_DIR));
	}

	@Override
	public QuickLoadInfo get_info() {
		return new DICOMLoadInfo();
	}
}
