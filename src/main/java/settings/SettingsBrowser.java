/*
 * Swing panel that shows registered settings as a three-level tree (the root, one node per class,
 * one node per owner instance) and, on the right, an editor table for whichever class or owner is
 * selected. The tree is filled at construction from the class and object maps in Settings. After
 * that, it is kept in step by the NEW_OBJ and DEL_OBJ notices it receives as a listener on
 * Settings.class. Selecting a node rebuilds the right-hand panel from cached editor widgets, laid
 * out by JGridMaker from a generated table string. The Load and Save buttons pass the panel's id
 * to Settings.
 */
package settings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import jgridmaker.JGridMaker;

public final class SettingsBrowser extends JPanel implements SettingsListener {
    private final JTree                     _tree;
    private final DefaultTreeModel          _model;
    /**
     * Maps each class node's label, the simple class name, back to its Class, because a tree
     * selection only yields the label.
     */
    private final HashMap<String, Class<?>> _known_classes;
    /**
     * Class node for each class, used to find the parent when an owner node is attached.
     */
    private final HashMap<Class<?>,DefaultMutableTreeNode>	_class_nodes;
    /**
     * Owner name to owner, the counterpart of _known_classes for owner nodes; the key is whatever
     * get_name() returns when the owner is inserted or deleted.
     */
    private final HashMap<String, SettingsOwner>			_known_objects;
    /**
     * Node for each owner, so a DEL_OBJ notice can find what to remove from the model.
     */
    private final HashMap<SettingsOwner,DefaultMutableTreeNode>	_obj_nodes;
    private final DefaultMutableTreeNode    _top;
    private final JPanel _jp_right, _jp_left;
    /**
     * Label of the selected node; after any class or owner selection exactly one of these two is
     * set, which tells which kind of panel is showing.
     */
    private String                          _sel_class_str = null;
    private String                          _sel_owner_str = null;
    /**
     * Handed to Settings.load and Settings.save by the Load and Save buttons.
     */
    private String                          _unique_id     = null;
    /**
     * Editor widgets cached per class and per owner, keyed by option name plus the "jl_" label
     * keys and the "def" checkbox keys, so reselecting a node reuses the same editors.
     */
    private final HashMap<Class<?>, HashMap<String, JComponent>> _class_components;
    private final HashMap<SettingsOwner, HashMap<String, JComponent>> _owner_components;

    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void insert_obj_node(SettingsOwner opt_owner) {
	final Class<?> owner_class = opt_owner.getClass();
	final String owner_name = opt_owner.get_name();
	if (!_class_nodes.containsKey(owner_class))
	    insert_class_node(owner_class);

	// Starts an empty editor cache for this owner; inserting the same owner again replaces its
	// cache.
	_owner_components.put(opt_owner, new HashMap<String, JComponent>());

	final DefaultMutableTreeNode class_node = _class_nodes.get(owner_class);
	final DefaultMutableTreeNode obj_node = new DefaultMutableTreeNode(owner_name);

	int i;
	for (i = 0; i < class_node.getChildCount(); i++) {
	    final DefaultMutableTreeNode node = (DefaultMutableTreeNode) class_node.getChildAt(i);
	    if (((String) node.getUserObject()).compareTo(owner_name) > 0)
		break;
	}
	// Inserting through the model rather than the node notifies the JTree, so the view updates.
	_model.insertNodeInto(obj_node, class_node, i);

	_known_objects.put(owner_name, opt_owner);
	_obj_nodes.put(opt_owner, obj_node);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void delete_obj_node(SettingsOwner opt_owner) {
	final DefaultMutableTreeNode obj_node = _obj_nodes.get(opt_owner);

	_model.removeNodeFromParent(obj_node);

	_obj_nodes.remove(opt_owner);
	_owner_components.remove(opt_owner);
	_known_objects.remove(opt_owner.get_name());
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void insert_class_node(Class<?> opt_class) {
	_class_components.put(opt_class, new HashMap<String, JComponent>());

	final String opt_class_name = opt_class.getSimpleName();
	DefaultMutableTreeNode class_node = null;

	class_node = new DefaultMutableTreeNode(opt_class_name);

	_known_classes.put(opt_class_name, opt_class);
	_class_nodes.put(opt_class, class_node);

	int i;
	for (i = 0; i < _top.getChildCount(); i++) {
	    final DefaultMutableTreeNode node = (DefaultMutableTreeNode) _top.getChildAt(i);
	    if (((String) node.getUserObject()).compareTo(opt_class_name) > 0)
		break;
	}

	_model.insertNodeInto(class_node, _top, i);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void build_nodes() {
	// For each class in Settings._class_map, every owner in Settings._obj_map is scanned, so the
	// work grows with classes times owners.
	final Set<Class<?>> class_keys = Settings._class_map.keySet();
	final Iterator<Class<?>> class_iterator = class_keys.iterator();
	while (class_iterator.hasNext()) {
	    final Class<?> next_class = class_iterator.next();
	    insert_class_node(next_class);

	    final Set<SettingsOwner> obj_keys = Settings._obj_map.keySet();
	    final Iterator<SettingsOwner> obj_iterator = obj_keys.iterator();
	    while (obj_iterator.hasNext()) {
		final SettingsOwner next_obj = obj_iterator.next();
		// Identity test on Class: an owner is only placed under the node for its exact runtime
		// class.
		if (next_obj.getClass() == next_class)
		    insert_obj_node(next_obj);
	    }
	}
    }

    /**
     * Rebuilds the right panel for the selected class, with one row per option in alphabetical
     * order from the TreeSet. Each row shows a name label with the option's description as
     * tooltip, plus the class-level editor. The layout is a table string whose "::key::" tokens
     * name entries of opt_map, which is passed with it to JGridMaker.make_grid. For option
     * "width", the row holds "::jl_width::" and "::width::".
     */
    private void update_class_panel() {
	final Class<?> opt_class = _known_classes.get(_sel_class_str);
	final HashMap<String, OptionWrapper> class_options = Settings._class_map.get(opt_class);
	String opt_name;

	final TreeSet<String> sorted_opt_keys = new TreeSet<String>();
	final HashMap<String, JComponent> opt_map = _class_components.get(opt_class);

	_jp_right.removeAll();

	final JPanel inner_panel = new JPanel();
	String str = new String(
		"<table border='0' width='100%' anchor='north' margin='0' padding='0'><tr bgcolor='#eeeeee'><td anchor='west'>Name</td><td anchor='west'>Class Value</td></tr>");

	sorted_opt_keys.addAll(class_options.keySet());
	final Iterator<String> it = sorted_opt_keys.iterator();
	while (it.hasNext()) {
	    opt_name = it.next();
	    JComponent comp;
	    String			opt_layout_str;

	    // Editors are created once and cached. A null from the factory is cached too, so
	    // containsKey stops it from being requested again.
	    if (!opt_map.containsKey(opt_name))
		opt_map.put(opt_name, SettingsComponentFactory.create_component(opt_class, opt_name));

	    comp = opt_map.get(opt_name);

	    // A null editor means the value type has no widget; the cell then gets the option name as
	    // plain text instead of a token.
	    if (comp != null) {
		opt_layout_str = new StringBuilder().append("::").append(opt_name).append("::").toString();
		opt_map.put(opt_name, comp);
		// The checkbox's own text is blanked because the name already appears in the label column.
		if (comp instanceof JBoolOptionCheckbox)
		    ((JBoolOptionCheckbox) comp).setText("");
	    }
	    else
		opt_layout_str = opt_name;

	    final JLabel jl_opt_name = new JLabel(opt_name);
	    jl_opt_name.setToolTipText(Settings.get_descr(opt_class, opt_name));	    

	    opt_map.put(new StringBuilder().append("jl_").append(opt_name).toString(), jl_opt_name);
	    str = new StringBuilder().append(str).append("<tr><td anchor='west'>::jl_").append(opt_name).append("::</td>")
	    .append("<td anchor='west'>").append(opt_layout_str).append("</td>").append("</tr>").toString();
	}
	str = new StringBuilder().append(str).append("</table>").toString();

	// The panels and scroll pane are re-created on each selection; only the editors come from the
	// cache.
	JGridMaker.make_grid(inner_panel, str, opt_map);
	final JPanel outer_panel = new JPanel();
	outer_panel.setLayout(new BorderLayout());
	// Placing the grid at NORTH of a BorderLayout keeps it at its preferred height at the top
	// instead of stretched over the viewport.
	outer_panel.add(inner_panel, BorderLayout.NORTH);
	final JScrollPane opt_scroller = new JScrollPane(outer_panel);
	opt_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	opt_scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	_jp_right.add(opt_scroller, BorderLayout.CENTER);
	_jp_right.updateUI();
    }

    /**
     * Same rebuild as update_class_panel, but for the selected owner. It uses the owner's cache
     * and owner-level editors, and adds a third column holding a checkbox. Option names still come
     * from the owner's class entry in Settings._class_map, so an owner lists all of its class's
     * options.
     */
    private void update_obj_panel() {
	final SettingsOwner owner = _known_objects.get(_sel_owner_str);
	final HashMap<String, OptionWrapper> class_options = Settings._class_map.get(owner.getClass());
	String opt_name;

	final HashMap<String, JComponent> opt_map = _owner_components.get(owner);
	final TreeSet<String> sorted_opt_keys = new TreeSet<String>();

	_jp_right.removeAll();

	final JPanel inner_panel = new JPanel();
	String str = new String(
	"<table border='0' width='100%' anchor='north'><tr bgcolor='#eeeeee'><td anchor='west'>Name</td><td anchor='west'>Class Value</td>"
	+ "<td anchor='west'>Use Class</td></tr>");

	sorted_opt_keys.addAll(class_options.keySet());
	final Iterator<String> it = sorted_opt_keys.iterator();
	while (it.hasNext()) {
	    boolean is_default_opt;
	    opt_name = it.next();
	    final String class_opt_name = opt_name;
	    // For option "width" the checkbox key is "widthdef", which appears as the token
	    // "::widthdef::" in the third cell.
	    final String class_opt_def_map_name = new StringBuilder().append(class_opt_name).append("def").toString();
	    is_default_opt = Settings.uses_class_option(owner, class_opt_name);
	    JComponent comp;
	    String			opt_layout_str;
	    if (!opt_map.containsKey(class_opt_name))
		opt_map.put(class_opt_name, SettingsComponentFactory.create_component(owner, class_opt_name));

	    comp = opt_map.get(class_opt_name);

	    if (comp != null) {
		opt_layout_str = "::" + class_opt_name + "::";
		opt_map.put(class_opt_name, comp);
		// Cached editors keep their old enabled state, so it is reset on each rebuild: greyed out
		// while the owner uses the class value for this option.
		comp.setEnabled(!is_default_opt);
		if (comp instanceof JBoolOptionCheckbox)
		    ((JBoolOptionCheckbox) comp).setText("");
	    }
	    else
		opt_layout_str = class_opt_name;

	    // A new checkbox replaces the cached one on every rebuild; it receives the owner, the
	    // option name and the editor, which may be null.
	    final JCheckBox jcb_default = SettingsComponentFactory.create_default_checkbox(owner, class_opt_name, comp);
	    opt_map.put(class_opt_def_map_name, jcb_default);

	    final JLabel jl_opt_name = new JLabel(class_opt_name);
	    jl_opt_name.setToolTipText(Settings.get_descr(owner.getClass(), class_opt_name));
	    opt_map.put(new StringBuilder().append("jl_").append(class_opt_name).toString(), jl_opt_name);
	    str += "<tr><td anchor='west'>::jl_" + class_opt_name + "::</td>" +
	    		"<td anchor='west'>" + opt_layout_str + "</td>" +
	    		"<td anchor='west'>::" + class_opt_def_map_name + "::</td>" +
	    				"</tr>";
	}
	str += "</table>";

	JGridMaker.make_grid(inner_panel, str, opt_map);

	JPanel outer_panel = new JPanel();
	outer_panel.setLayout(new BorderLayout());
	outer_panel.add(inner_panel, BorderLayout.NORTH);
	final JScrollPane opt_scroller = new JScrollPane(outer_panel);
	opt_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	opt_scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	_jp_right.add(opt_scroller, BorderLayout.CENTER);

	_jp_right.validate();
    }

    /**
     * The maps and tree model must exist before build_nodes fills them, and the JTree is built
     * from the already filled model. Registration as a listener comes last, after every field the
     * callback uses is set.
     */
    public SettingsBrowser(String unique_id) {
	_unique_id = unique_id;
	_class_components = new HashMap<Class<?>, HashMap<String, JComponent>>();
	_owner_components = new HashMap<SettingsOwner, HashMap<String, JComponent>>();
	_known_classes = new HashMap<String, Class<?>>();
	_class_nodes = new HashMap<Class<?>,DefaultMutableTreeNode>();
	_known_objects = new HashMap<String, SettingsOwner>();
	_obj_nodes = new HashMap<SettingsOwner,DefaultMutableTreeNode>();
	_top = new DefaultMutableTreeNode("Classes");
	_model = new DefaultTreeModel(_top);
	build_nodes();

	_tree = new JTree(_model);
	_tree.addTreeSelectionListener(new TreeSelectionListener() {
	    @Override
	    public void valueChanged(TreeSelectionEvent e) {
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) _tree.getLastSelectedPathComponent();

		if (node == null)
		    // Nothing is selected.
		    return;

		// Selecting the root leaves the right panel unchanged.
		if (node != _top) {
		    // Only class nodes hang directly under the root, so any other non-root node is an
		    // owner node. Its label is later resolved through _known_classes or _known_objects.
		    if (node.getParent() == _top) {
			_sel_class_str = (String) node.getUserObject();
			_sel_owner_str = null;
			update_class_panel();
		    }
		    else {
			_sel_class_str = null;
			_sel_owner_str = (String) node.getUserObject();
			update_obj_panel();
		    }
		}
	    }
	});

	JPanel button_row = new JPanel();
	JButton jb_load = new JButton("Load");
	jb_load.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		Settings.load(_unique_id);
	    }
	});

	JButton jb_save = new JButton("Save");
	jb_save.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		Settings.save(_unique_id);
	    }
	});

	JButton jb_reset = new JButton("Reset");
	jb_reset.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
	    }
	});

	button_row.add(jb_load);
	button_row.add(jb_save);
	button_row.add(jb_reset);

	final JScrollPane class_scroller = new JScrollPane(_tree);
	class_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	class_scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

	_jp_left = new JPanel();
	_jp_left.setLayout(new BorderLayout());
	_jp_left.add(class_scroller, BorderLayout.CENTER);
	_jp_left.add(button_row, BorderLayout.SOUTH);
	_jp_right = new JPanel();
	_jp_right.setLayout(new BorderLayout());
	// With the splitter's resize weight of 0, all extra width on resize goes to this right side.
	_jp_right.setPreferredSize(new Dimension(500, 400));

	final JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _jp_left, _jp_right);
	splitter.setResizeWeight(0);

	setLayout(new BorderLayout());
	add(splitter, BorderLayout.CENTER);

	// Listens on Settings.class itself, which settings_changed expects as the source of owner
	// creation and deletion notices.
	Settings.register_class_listener(Settings.class, this);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void settings_changed(Object obj, String opt_name, Object opt) {
	// Only notices whose source is Settings.class are handled, and all others are ignored.
	// opt_name is compared by reference, so it must be the very NEW_OBJ or DEL_OBJ constant
	// object. opt is then the owner to add or remove.
	if (obj.getClass() == Class.class && obj == Settings.class) {
	    if (opt_name == Settings.NEW_OBJ)
		insert_obj_node((SettingsOwner) opt);
	    else if (opt_name == Settings.DEL_OBJ)
		delete_obj_node((SettingsOwner) opt);
	}
    }
}
