package gui.filechooser.tools;

import java.io.File;

public class DirectoryFilter extends DefaultFilter {
	@Override
	public boolean accept(File f) {
		// With DefaultFilter's defaults, super rejects every directory. Either
		// allowDirectories(true) or allowHidden(true) is needed for anything to pass.
		if (f.isDirectory() && super.accept(f))
			return true;
		return false;
	}
}
