/*
 * Shows the image stack's segments in a list, each row drawn by one shared renderer as a colour
 * box and a name, and keeps a separate list of the selected segments. The constructor registers
 * with the ImageStack and with every listed segment. After that, update adds or removes rows on
 * the stack's new and delete messages, and repaints when a segment's name or colour changes. Each
 * list selection event runs check_for_changes. When the selected set changes,
 * SEG_SELECTION_CHANGED is fired with null as both old and new value, and that pair is never
 * treated as "no change", so the event always reaches listeners.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;

import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

/**
 * Lists the segments of the image stack, kept current through observer messages. It fires the
 * property SEG_SELECTION_CHANGED when the selected set changes.
 */
public class SegSelector extends JPanel implements YObserverWantsAWTThread, ListSelectionListener
{
	public static final String SEG_SELECTION_CHANGED = "__seg__selector__";

	private final JList<Segment> _jl_seg_list;
	private final DefaultListModel<Segment> _seg_list_model;
	/** Selected segments in the order they were selected; get_selected_segment returns the head. */
	private final LinkedList<Segment> _selected_segs;

	/** A colour box and the segment name. */
	private final class MyCellRenderer extends JPanel implements ListCellRenderer<Segment>
	{
		private final JLabel _jl_text;
		private final JPanel _jp_color_box;

		public MyCellRenderer()
		{
			setOpaque(true);
			_jl_text = new JLabel("---");

			final Dimension box_size = new Dimension(12, 12);
			_jp_color_box = new JPanel();
			_jp_color_box.setPreferredSize(box_size);
			_jp_color_box.setOpaque(true);
			_jp_color_box.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black));

			// The FlowLayout parent keeps the box at its 12 by 12 preferred size, which the WEST
			// side of a BorderLayout would otherwise stretch to the row height. The parent is not
			// opaque, so the row background shows around the box.
			final JPanel jp_color_box_parent = new JPanel(new FlowLayout());
			jp_color_box_parent.setOpaque(false);
			jp_color_box_parent.add(_jp_color_box);

			setLayout(new BorderLayout());
			add(jp_color_box_parent, BorderLayout.WEST);
			add(_jl_text, BorderLayout.CENTER);
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends Segment> list, Segment seg, int index, boolean selected,
				boolean focus)
		{
			// One renderer instance is refilled for each row and returned as it is, so the
			// returned component only shows the row it was last asked for.
			_jl_text.setText(seg.get_name());
			_jp_color_box.setBackground(new Color(seg.get_color()));
			setBackground(selected ? list.getSelectionBackground() : list.getBackground());
			_jl_text.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
			return this;
		}
	}

	public SegSelector()
	{
		_selected_segs = new LinkedList<Segment>();
		_seg_list_model = new DefaultListModel<Segment>();
		_jl_seg_list = new JList<Segment>(_seg_list_model);
		_jl_seg_list.setCellRenderer(new MyCellRenderer());
		_jl_seg_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With a prototype value the list renders this segment once and uses that cell size for
		// every row, instead of measuring each row on its own.
		_jl_seg_list.setPrototypeCellValue(new Segment("Fingerknochen", 1, 1, 1));
		_jl_seg_list.addListSelectionListener(this);

		final JScrollPane jsp_list_scroller = new JScrollPane(_jl_seg_list);
		jsp_list_scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jsp_list_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		setLayout(new BorderLayout());
		add(jsp_list_scroller, BorderLayout.CENTER);

		final ImageStack is = MasterControl.get_is();
		is.addObserver(this, "SegSelector()");
		// Segments that already exist are listed here, and later ones arrive through M_NEW_SEGMENT
		// in update.
		for (Segment seg : is.get_segment_list())
			add_segment(seg);
	}

	/** Adds a centred title above the list. */
	public SegSelector(String label)
	{
		this();
		add(new JLabel(label, SwingConstants.CENTER), BorderLayout.NORTH);
	}

	/** The live list, not a copy. */
	public LinkedList<Segment> get_selected_segments()
	{
		return _selected_segs;
	}

	/** The first selected segment, or null when none is selected. */
	public Segment get_selected_segment()
	{
		return _selected_segs.isEmpty() ? null : _selected_segs.getFirst();
	}

	public void setSelectionMode(int mode)
	{
		_jl_seg_list.setSelectionMode(mode);
	}

	private void add_segment(Segment seg)
	{
		_seg_list_model.addElement(seg);
		seg.addObserver(this, "SegSelector::add_segment");
	}

	private void remove_segment(Segment seg)
	{
		seg.deleteObserver(this);
		_seg_list_model.removeElement(seg);
		// check_for_changes only walks segments still in the model, so a removed segment has to be
		// dropped from _selected_segs here or it would stay selected. The event fires only if the
		// segment was selected.
		if (_selected_segs.remove(seg))
			firePropertyChange(SEG_SELECTION_CHANGED, null, null);
	}

	/**
	 * Brings _selected_segs in line with the list selection: newly selected segments are appended,
	 * deselected ones dropped. Returns true if anything changed.
	 */
	private boolean check_for_changes()
	{
		boolean change = false;
		for (int i = 0; i < _seg_list_model.getSize(); i++)
		{
			final Segment seg = _seg_list_model.getElementAt(i);
			// Acts only where the list and _selected_segs disagree. Newly selected rows are
			// appended in index order: if rows 3 and 1 become selected in one event, row 1's
			// segment is added before row 3's.
			if (_jl_seg_list.isSelectedIndex(i) != _selected_segs.contains(seg))
			{
				if (_jl_seg_list.isSelectedIndex(i))
					_selected_segs.add(seg);
				else
					_selected_segs.remove(seg);
				change = true;
			}
		}
		return change;
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		if (check_for_changes())
			firePropertyChange(SEG_SELECTION_CHANGED, null, null);
	}

	@Override
	public void update(YObservable yo, Message m)
	{
		if (yo instanceof ImageStack)
		{
			if (m._type == ImageStack.M_NEW_SEGMENT)
				add_segment((Segment) m._obj);
			else if (m._type == ImageStack.M_DEL_SEGMENT)
				remove_segment((Segment) m._obj);
		}
		else if (m._type == Segment.M_SEG_NAME_CHANGED || m._type == Segment.M_SEG_COL_CHANGED)
			_jl_seg_list.repaint();
	}
}

