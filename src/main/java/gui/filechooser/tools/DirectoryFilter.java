package gui.filechooser.tools;

import java.io.File;

public class DirectoryFilter extends DefaultFilter {
	public DirectoryFilter() {
		// Directories are what this filter is for, so they are allowed from the start; links and
		// hidden files keep DefaultFilter's defaults.
		allowDirectories(true);
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory() && super.accept(f))
			return true;
		return false;
	}
}
