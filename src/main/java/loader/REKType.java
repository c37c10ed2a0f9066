/*
 * Binds the REK type id to its loader, its import dialog and an empty REKLoadInfo.
 */
package loader;

import main.ImageStack;
import main.YaDiV;

import settings.Settings;

public class REKType extends VolumeDataType {
	
	public static String TYPE_ID = "REK";

	public REKType() {
		super(TYPE_ID);
	}

	@Override
	public VolumeDataLoader get_loader(ImageStack is, QuickLoadInfo qli) {
		// The info must be a REKLoadInfo, otherwise the cast throws ClassCastException.
		return new REKLoader(is, (REKLoadInfo) qli);
	}

	@Override
	public OpenDialog get_dialog() {
		return new OpenREKDialog(Settings.get_str_option(YaDiV.class, YaDiV.OPT_DEF_DIR));
	}

	@Override
	public QuickLoadInfo get_info() {
		return new REKLoadInfo();
	}

}
