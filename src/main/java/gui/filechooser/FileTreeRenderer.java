package gui.filechooser;

import java.awt.Component;
import java.io.File;

import javax.swing.JTree;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a tree node holding a File with the system's name and icon for it. Placeholder nodes
 * (user object null) show an empty label.
 */
public class FileTreeRenderer extends DefaultTreeCellRenderer
{
	private static final FileSystemView FSV = FileSystemView.getFileSystemView();

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
			boolean has_focus)
	{
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, has_focus);
		final Object o = ((DefaultMutableTreeNode) value).getUserObject();
		if (o instanceof File)
		{
			final File f = (File) o;
			final String name = FSV.getSystemDisplayName(f);
			setText(name.isEmpty() ? f.getPath() : name);
			setIcon(FSV.getSystemIcon(f));
		}
		else
			setText("");
		return this;
	}
}
