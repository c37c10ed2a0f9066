/*
 * Registers the "IMAGES" volume type, supplying its loader, open dialog and empty load-info
 * instance; get_loader requires an ImagesLoadInfo.
 */
package loader;

import main.ImageStack;
import main.YaDiV;

import settings.Settings;

public class ImagesType extends VolumeDataType {
	static public String TYPE_ID="IMAGES";

	public ImagesType() {
		super(TYPE_ID);
	}
	
	public VolumeDataLoader get_loader(ImageStack is, QuickLoadInfo qli) {
		return new ImagesLoader(is, (ImagesLoadInfo)qli);
	}
	
	public OpenDialog get_dialog() {
		return new OpenImagesDialog(Settings.get_str_option(YaDiV.class, YaDiV.OPT_DEF_IMPORT_DIR));
	}
	
	public QuickLoadInfo get_info() {
		return new ImagesLoadInfo();
	}

}
