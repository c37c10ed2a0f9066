package gui.filechooser;

import gui.filechooser.tools.FileSelectionModel;
import gui.filechooser.tools.NoDirFilter;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser combining a directory tree with a view of the selected
 * directory's contents.
 */
public class FileTreeChooser extends JPanel implements TreeSelectionListener {

	private FileTree _dir_tree;
	private DirView _dir_view;
	private JComponent _accessory;

	/**
	 * C'tor. creating a File Tree Chooser for the directory 'path'
	 * 
	 * @param path
	 *            provide InitalDir
	 * @param filter
	 *            a file filter for filtering files, e.g, if only
	 *            DicomFiles are to be shown.
	 */
	public FileTreeChooser(File path, FileFilter filter) {
		// A null path falls back to FileTree's no-argument constructor.
		if (path != null)
			_dir_tree = new FileTree(path);
		else
			_dir_tree = new FileTree();
		_dir_tree.getTree().addTreeSelectionListener(this);
		// Without a filter the dir view gets a NoDirFilter, so with default settings it lists
		// files only and directories are reached through the tree.
		if (filter == null) {
			filter = new NoDirFilter();
		}
		// The dir view starts on whatever the tree has selected initially.
		_dir_view = new DirView(_dir_tree.getSelectedFile(), filter);

		// filter all events from the Dir view. We only want to pass fired
		// events
		// that are important for outside parties
		_dir_view.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
            public void propertyChange(PropertyChangeEvent e) {
				String property = e.getPropertyName();
				if (FileSelectionModel.SELECTED_FILE_CHANGED_PROPERTY
						.equals(property)) {
					// standard events that are not filtered get issued here
				} else if (FileSelectionModel.FILE_DOUBLE_CLICKED_PROPERTY
						.equals(property)) {
					// double click might mean: change of directory
					File f = (File) e.getNewValue();
					// A double-clicked directory is pushed to the tree. The event is still
					// forwarded below like any other.
					if (f.isDirectory()) {
						_dir_tree.setPath(f);
					}
				}
				// Every dir view event, whatever its name, is re-fired from this panel with the
				// same name and values. Outside listeners therefore register on the chooser, not
				// on DirView.
				FileTreeChooser.this.firePropertyChange(e.getPropertyName(),
						e.getOldValue(), e.getNewValue());
			}
		});

		setLayout(new BorderLayout());
		add(_dir_tree, BorderLayout.WEST);
		add(_dir_view, BorderLayout.CENTER);
	}

	/**
	 * C'tor with init string
	 * 
	 * @param path_name
	 */
	public FileTreeChooser(String path_name) {
		this(new File(path_name), null);
	}

	/**
	 * C'tor with init string and filter
	 * 
	 * @param path_name
	 * @param filter
	 */
	public FileTreeChooser(String path_name, FileFilter filter) {
		this(new File(path_name), filter);
	}

	@Override
    public void valueChanged(TreeSelectionEvent e) {
		// Keeps the dir view showing the directory selected in the tree.
		_dir_view.setDirectory(_dir_tree.getSelectedFile());
	}

	/**
	 * Set a new file filter for the dir view
	 * 
	 * @param filter
	 *            (FileFilter)
	 */
	public void setFileFilter(FileFilter filter) {
		_dir_view.setFileFilter(filter);
	}

	/**
	 * Adds a new accessory to the file chooser. Passing null removes the
	 * current accessory.
	 * 
	 * @param accessory
	 *            A JComponent that is to be added next to the dir view.
	 */
	public void setAccessory(JComponent accessory) {
		// Any current accessory is removed first. A non-null one is added to the EAST
		// region.
		if (_accessory != null)
			remove(_accessory);

		_accessory = accessory;
		if (_accessory != null)
			add(_accessory, BorderLayout.EAST);
	}

	/**
	 * allow multi selection of files
	 * 
	 * @param enabled
	 */
	public void setMultiSelectionEnabled(boolean enabled) {
		_dir_view.setMultiSelectionEnabled(enabled);
	}

	public DirView getDirView() {
		return _dir_view;
	}

	public File[] getSelectedFiles() {
		return _dir_view.getSelectedFiles();
	}

}
