package loader;

import main.ImageStack;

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
		return new OpenDICOMDialog("Open " + TYPE_ID);
	}

	@Override
	public QuickLoadInfo get_info() {
		return new DICOMLoadInfo();
	}
}
