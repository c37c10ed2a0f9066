package gui.filechooser.tools;

/**
 * This is a default filter that allows only non-directory files, i.e., no
 * directories
 * 
 * 
 */
public class NoDirFilter extends DefaultFilter {
	public NoDirFilter() {
		// Directories are rejected only while hidden files are also disallowed, which is the
		// default.
		allowDirectories(false);
	}
}
