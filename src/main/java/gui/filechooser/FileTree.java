/*
 * Shows the file system as a lazily loaded JTree of directories under the first FileSystemView
 * root. A directory node gets one child with a null user object, so the tree draws an expand
 * handle before its contents are read. treeWillExpand replaces the children with a sorted,
 * filtered listing through expandNode, and treeWillCollapse puts the single null child back.
 * showPath collects a file and its parents, walks down from the root matching nodes by system
 * display name, expands each level and selects the deepest node reached.
 */
package gui.filechooser;

import gui.filechooser.tools.DirectoryFilter;
import gui.filechooser.tools.FileComparator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FileTree extends JPanel implements TreeWillExpandListener, TreeSelectionListener
    {
        protected static final Comparator<File> FILE_COMPARATOR = FileComparator.getFileComparator();
        /**
         * Shared by every instance.
         */
        protected static FileSystemView _fsv = FileSystemView.getFileSystemView();
        /**
         * Set in the constructor to accept directories only, without links or hidden entries.
         */
        protected DirectoryFilter _filter;
        /**
         * Field initialisers run before the constructor body, so the root exists when the tree
         * model is built.
         */
        protected DefaultMutableTreeNode _root = new DefaultMutableTreeNode(_fsv.getRoots()[0]);
        protected JTree _tree;
        protected JScrollPane _jsp;

        public FileTree()
        {
            // Opens at the user's home directory.
            this(_fsv.getHomeDirectory());
        }

        public FileTree(File path)
        {
            super();
            _filter = new DirectoryFilter();
            _filter.allowLinks(false);
            _filter.allowHidden(false);
            _filter.allowDirectories(true);

            DefaultTreeModel model = new DefaultTreeModel(_root);
            _tree = new JTree(model);

            _jsp = new JScrollPane(_tree);
            _tree.setShowsRootHandles(true);

            _tree.setCellRenderer(new FileTreeRenderer());

            // The root is listed directly; the listeners are added only after showPath, so the
            // constructor's own expansions reach no listener.
            expandNode(_root);
            
            showPath(path);
            _tree.addTreeWillExpandListener(this);
            _tree.addTreeSelectionListener(this);
            _tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

            setLayout(new BorderLayout());
            add(_jsp, BorderLayout.CENTER);

            setPreferredSize(new Dimension(300, 400));
        }

        public void setPath(File path)
        {            
          showPath(path);
        }

        /**
         * Tells whether a directory has at least one subdirectory. Entries outside the real file
         * system are assumed to have some, and an unlistable directory counts as having none.
         */
        private boolean containsSubdir(File file)
        {
            if (!_fsv.isFileSystem(file)) {
                return true;
            }
            File[] file_array = file.listFiles();
            if (file_array == null) {
                return false;
            }

            for (int i = 0; i < file_array.length; i++) {
                if (file_array[i].isDirectory()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Replaces the children of d with its sorted, filtered entries; if the directory cannot be
         * listed, d is left without children.
         */
        private void expandNode(DefaultMutableTreeNode d) {
            d.removeAllChildren();

            File[] file_array = ((File) d.getUserObject()).listFiles();
            if (file_array == null) {
                return;
            }

            // Arrays.asList is backed by the array, so sorting the list sorts file_array in place.
            List<File> file_list = Arrays.asList(file_array);

            Collections.sort(file_list, FILE_COMPARATOR);
            DefaultMutableTreeNode temp = null;

            for (File file : file_list) {
                if (_filter != null && !_filter.accept(file)) {
                    continue;
                }
                temp = new DefaultMutableTreeNode(file);
                if (file.isDirectory())
                {
                    // setAllowsChildren(false) removes all children, so a directory without
                    // subdirectories loses its null child and shows as a leaf.
                    temp.add(new DefaultMutableTreeNode(null));
                    temp.setAllowsChildren(containsSubdir(file));
                }
                d.add(temp);
            }

            ((DefaultTreeModel) _tree.getModel()).reload(d);
        }

        /**
         * Selects and scrolls to path, expanding every level on the way down.
         */
        public void showPath(File path)
        {
            File current_dir = path;
            //try to find all parent dirs
            Stack<File> dirs = new Stack<File>();

            do
            {
                dirs.add(current_dir);
                // The stack ends with the topmost ancestor, which stands for _root and is popped
                // below.
                current_dir = _fsv.getParentDirectory(current_dir);
            } while (current_dir != null);

            DefaultMutableTreeNode node = _root;
            // A collapsed root holds only the placeholder child, so it is read again first.
            if (_root.getChildCount() == 1 && ((DefaultMutableTreeNode)_root.getFirstChild()).getUserObject() == null)
                expandNode(_root);
            dirs.pop();

            while (!dirs.empty())
            {
                File f = dirs.pop();
                String sysname = _fsv.getSystemDisplayName(f);
                                
                // An unreadable directory cannot be listed, so a node for it is added by hand.
                // Under it goes a node for the next path entry with a null child, and the descent
                // continues into it.
                if (!f.canRead())
                {
                    DefaultMutableTreeNode dummy_node = new DefaultMutableTreeNode(f);
                    if (!dirs.empty())
                    {
                        DefaultMutableTreeNode temp = new DefaultMutableTreeNode(dirs.peek());
                        temp.add(new DefaultMutableTreeNode(null));
                        temp.setAllowsChildren(true);

                        dummy_node.add(temp);
                    }
                    dummy_node.setAllowsChildren(true);

                    node.add(dummy_node);

                    node = dummy_node;
                    continue;
                 }

                // Children are matched by system display name. With no match the node stays the
                // same, and the next entry is searched under it.
                for (int i=0; i < node.getChildCount(); i++)
                {
                    DefaultMutableTreeNode search_node = (DefaultMutableTreeNode)node.getChildAt(i);
                    File dir_file = (File)search_node.getUserObject();
                    if (dir_file != null && _fsv.getSystemDisplayName(dir_file).equals(sysname))
                    {
                        expandNode(search_node);
                        node = search_node;
                        break;
                    }
                }
            }

            // The final node is listed, expanded, selected and scrolled into view.
            expandNode(node);
            TreePath tp = new TreePath(node.getPath());
            _tree.expandPath(tp);
            _tree.setSelectionPath(tp);
            _tree.scrollPathToVisible(tp);
        }

        /**
         * Returns null when nothing is selected.
         */
        public File getSelectedFile()
        {
            TreePath selectionPath = _tree.getSelectionPath();
            if (selectionPath == null)
                return null;
            
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
            return (File) node.getUserObject();
        }

        /**
         * Dropping the children and restoring the null child makes the next expansion read the
         * directory again.
         */
        @Override
        public void treeWillCollapse(TreeExpansionEvent e)
        {
            ((DefaultMutableTreeNode)e.getPath().getLastPathComponent()).removeAllChildren();
            ((DefaultMutableTreeNode)e.getPath().getLastPathComponent()).add(new DefaultMutableTreeNode(null));
        }

        @Override
        public void treeWillExpand(TreeExpansionEvent e)
        {
            expandNode((DefaultMutableTreeNode) e.getPath().getLastPathComponent());
        }

        @Override
        public void valueChanged(TreeSelectionEvent arg0)
        {
        }
     
        public JTree getTree()
        {
            return _tree;
        }
    }
