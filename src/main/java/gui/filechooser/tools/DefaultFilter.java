package gui.filechooser.tools;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * This default filter filters a file according to the rules in
 * {@link FileFilter#accept}
 * 
 * 
 */
public class DefaultFilter extends FileFilter {
	/**
	 * Defaults: links shown, hidden files and directories rejected.
	 */
	private boolean _show_links = true;
	private boolean _show_hidden = false;
	private boolean _show_dir = false;

	/**
	 * Returns if the specified directory is a link.
	 */
	public static boolean isLink(File f) {
		if (FileSystemView.getFileSystemView().isLink(f)) {
			return true;
		} else if (!f.isFile() && f.list() == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns if the specified file is a hidden file
	 * */
	public static boolean isHidden(File f) {
		return FileSystemView.getFileSystemView().isHiddenFile(f);
	}

	/**
	 * Determines if this filter hides shortcut and symbolic links
	 * 
	 * @param allow
	 *            if links are allowed or not
	 */
	public void allowLinks(boolean allow) {
		this._show_links = allow;
	}

	/**
	 * Determines if this filter hides shortcut and symbolic links
	 * 
	 * @return allowShortcuts if links are allowed or not
	 */
	public boolean linksAllowed() {
		return _show_links;
	}

	/**
	 * Determines if this filter hides hidden files
	 * 
	 * @param allow
	 *            if hidden files are allowed or not
	 */
	public void allowHidden(boolean allow) {
		this._show_hidden = allow;
	}

	/**
	 * Determines if this filter hides hidden files
	 * 
	 * @return allowHiddenFiles if hidden files are allowed or not
	 */
	public boolean hiddenAllowed() {
		return _show_hidden;
	}

	/**
	 * Determines if this filter hides directories. default is false.
	 * @param allow if directories are allowed or not
	 */
	public void allowDirectories(boolean allow) {
		this._show_dir = allow;
	}

	/**
	 * Determines if this filter hides directories
	 * @return show if directories are allowed or not
	 */
	public boolean directoriesAllowed() {
		return _show_dir;
	}

	@Override
	public boolean accept(File f) {
		// && binds tighter than ||. A file is rejected if links are hidden and it is a link, or if
		// hidden files are disallowed and it is hidden, or if it is a directory while directories
		// are disallowed. Once allowHidden(true) is set, directories pass whatever
		// allowDirectories says.
		if ((!_show_links && isLink(f)) || !_show_hidden
				&& (isHidden(f) || ((!_show_dir) && f.isDirectory())))
			return false;
		return true;
	}

	@Override
	public String getDescription() {
		return "normal file";
	}
}
