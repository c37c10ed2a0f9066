/*
 * Shows the segments of a list model supplied by a SegmentService in a scrolling JList, drawing
 * each row as a colour box next to the segment name. Besides the JList selection, the panel keeps
 * its own list of selected segments. check_for_changes brings that list in line with the JList and
 * the model and reports whether it changed. The selection listener fires
 * SegSelector.SEG_SELECTION_CHANGED only when that check reports a change, and the index setters
 * run the same check. Selection starts as single and can be changed through setSelectionMode.
 */
package raycaster.gui;

import gui.SegSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import main.Segment;

public class SegSelectorUsingExternalModel extends JPanel {
    private final JList _jl_seg_list;
    private final ListModel _seg_list_model;
    private final LinkedList<Segment> _selected_segs ;
    private JLabel _label = null ;

    /**
     * One renderer instance draws every row: each call reconfigures the same panel and returns it,
     * so for a value that is not a Segment the panel keeps whatever the previous call set.
     */
    final class MyCellRenderer extends JPanel implements ListCellRenderer
    {

        final JLabel _jl_text ;
        final JPanel _jp_color_box ;
        public MyCellRenderer() {
            // Opaque so that the background set for each row, selected or not, is actually
            // painted.
            setOpaque(true);

            _jl_text = new JLabel("---");

            Dimension box_size = new Dimension(12, 12) ;

            _jp_color_box = new JPanel() ;
            _jp_color_box.setPreferredSize(box_size);
            _jp_color_box.setMaximumSize(box_size);
            _jp_color_box.setMinimumSize(box_size);
            _jp_color_box.setOpaque(true) ;
            _jp_color_box.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black)) ;

            JPanel jp_color_box_parent = new JPanel(new FlowLayout()) ;
            jp_color_box_parent.setOpaque(false) ;
            jp_color_box_parent.add(_jp_color_box);

            setLayout(new BorderLayout()) ;
            add(jp_color_box_parent, BorderLayout.WEST);
            add(_jl_text, BorderLayout.CENTER) ;
        }

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {

            if (value instanceof Segment) {
                Segment seg = (Segment)value ;

                _jl_text.setText(seg.get_name());
                // Color(int) takes the low 24 bits as RGB and ignores the top byte, so the box is
                // always fully opaque.
                _jp_color_box.setBackground(new Color(seg.get_color())) ;

                Color bg, fg ;
                Color def_bg, def_fg;
                if (isSelected) {
                    def_bg = list.getSelectionBackground();
                    def_fg = list.getSelectionForeground();
                } else {
                    def_bg = list.getBackground();
                    def_fg = list.getForeground();
                }

                // plain Color copies of the look-and-feel colours
                bg = new Color(def_bg.getRed(), def_bg.getGreen(), def_bg.getBlue()) ;
                fg = new Color(def_fg.getRed(), def_fg.getGreen(), def_fg.getBlue()) ;

                // Applied to the whole row, so the name area and the space around the colour box
                // show the selection state; the copies carry no alpha and are opaque.
                setBackground(bg);
                setForeground(fg);
            }

            return this;
        }
    }

    public SegSelectorUsingExternalModel(SegmentService segment_service) {
        _selected_segs = new LinkedList<Segment>() ;

        _seg_list_model = segment_service.get_segment_list_model() ;
        _jl_seg_list = new JList(_seg_list_model) ;
        _jl_seg_list.setCellRenderer(new MyCellRenderer()) ;
        _jl_seg_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // JList computes one fixed cell width and height by rendering this sample segment instead
        // of measuring every element of the model.
        _jl_seg_list.setPrototypeCellValue(new Segment("Fingerknochen", 10, 10, 10));

        _jl_seg_list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // An event is produced only when the JList and the tracked list really differ, so
                // repeated notifications for the same selection fire nothing.
                if (check_for_changes()) {
                    firePropertyChange(SegSelector.SEG_SELECTION_CHANGED, null, null);
                }
            }
        });

        JScrollPane jsp_list_scroller = new JScrollPane(_jl_seg_list) ;
        jsp_list_scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Horizontal scrolling is off and the vertical bar is always shown, so its width is
        // reserved even when the list is short.
        jsp_list_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        setLayout(new BorderLayout());
        add(jsp_list_scroller, BorderLayout.CENTER);
    }

    public SegSelectorUsingExternalModel(SegmentService segment_service, String label) {
        this(segment_service) ;
        _label = new JLabel(label, JLabel.CENTER) ;

        add(_label, BorderLayout.NORTH);
    }


    /**
     * Returns the internal list itself, not a copy, ordered by when each segment was first seen as
     * selected.
     */
    public LinkedList<Segment> get_selected_segments() {
        return _selected_segs ;
    }

    /**
     * Returns the first tracked segment or null. With multiple selection this is the earliest
     * still-selected one: selecting index 3 and then adding index 1 yields the segment at index 3.
     */
    public Segment get_selected_segment() {
        return _selected_segs.isEmpty() ? null : _selected_segs.getFirst() ;
    }

    public void setSelectionMode(int mode) {
        _jl_seg_list.setSelectionMode(mode);
    }

    /**
     * Selecting fires the JList listener, which normally reconciles and fires the event; this
     * second check then finds nothing new, and its result is ignored.
     */
    public void setSelectedIndex(int index) {
        _jl_seg_list.setSelectedIndex(index);
        check_for_changes() ;
    }

    public void setSelectedIndex(int[] indices) {
        _jl_seg_list.setSelectedIndices(indices);
        check_for_changes() ;
    }

    /**
     * The first pass walks the model: selected segments missing from the tracked list are appended
     * and unselected ones are removed. Lookups use equals, so segments that compare equal count as
     * one entry.
     */
    public boolean check_for_changes() {
        boolean change = false ;

        for (int i = 0 ; i < _seg_list_model.getSize() ; i++) {
            Segment seg = (Segment)_seg_list_model.getElementAt(i) ;

            if (_jl_seg_list.isSelectedIndex(i)) {
                if (!_selected_segs.contains(seg)) {
                    _selected_segs.add(seg) ;
                    change = true ;
                }
            } else {
                if (_selected_segs.contains(seg)) {
                    _selected_segs.remove(seg) ;
                    change = true ;
                }
            }
        }

        // The second pass drops tracked segments that no longer appear in the model at all, which
        // the first pass cannot see; removal goes through the iterator so the list is not changed
        // behind the loop.
        for (Iterator<Segment> it = _selected_segs.iterator() ; it.hasNext() ; ) {
            Segment seg = it.next() ;
            boolean in_model = false ;
            for (int i = 0 ; i < _seg_list_model.getSize() && !in_model ; i++) {
                in_model = seg.equals(_seg_list_model.getElementAt(i)) ;
            }
            if (!in_model) {
                it.remove() ;
                change = true ;
            }
        }

        return change ;
    }
}
