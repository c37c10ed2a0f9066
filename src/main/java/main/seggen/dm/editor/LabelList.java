/*
 * A scrollable single-selection list of labels, each drawn as a colored box beside its id.
 * check_for_changes mirrors the JList selection into _selected_labels. The LIST_SELECTION_CHANGED
 * property change fires when that mirror changes, and also after deletions and clearing. Callers
 * read the mirror through get_selected_labels rather than asking the JList.
 */
package main.seggen.dm.editor;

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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import main.seggen.dm.surface.Label;

public class LabelList<E> extends JPanel implements ListSelectionListener {
  
  public static String LIST_SELECTION_CHANGED = "__label__selector__";

  // the list bits
  protected final JList _jl_label_list;
  protected final DefaultListModel _label_list_model;

  /**
   * Returned directly by get_selected_labels, so callers see later changes to it.
   */
  protected final LinkedList<Label<E>> _selected_labels =
    new LinkedList<Label<E>>();

  protected JLabel _label;

  /**
   * One renderer instance is reused for every cell. Each call with a Label resets its text, box
   * color and colors, then returns the renderer itself.
   */
  final class MyCellRenderer extends JPanel implements ListCellRenderer {

    final JLabel _jl_text;
    final JPanel _jp_color_box;

    public MyCellRenderer(){
      setOpaque(true);
      _jl_text = new JLabel("---");
      Dimension box_size = new Dimension(12,12);
      _jp_color_box = new JPanel();
      _jp_color_box.setPreferredSize(box_size);
      _jp_color_box.setMaximumSize(box_size);
      _jp_color_box.setMinimumSize(box_size);
      _jp_color_box.setOpaque(true);
      _jp_color_box.setBorder
	(BorderFactory.createMatteBorder(1,1,1,1,Color.black));

      JPanel jp_color_box_parent = new JPanel(new FlowLayout());
      jp_color_box_parent.setOpaque(false);
      jp_color_box_parent.add(_jp_color_box);

      setLayout(new BorderLayout());
      add(jp_color_box_parent, BorderLayout.WEST);
      add(_jl_text, BorderLayout.CENTER);
      // The prototype value lets the JList size all cells from one label instead of measuring each
      // one. It needs _jl_label_list, which the LabelList constructor assigns before it creates
      // this renderer.
      Label<E> protoype_label = new Label<E>("WhatAGoodName","#ff00f");
      _jl_label_list.setPrototypeCellValue(protoype_label);
    }

    public Component getListCellRendererComponent
      (JList list, Object value, int index, 
       boolean isSelected, boolean cellHasFocus) 
    {
      if (value instanceof Label<?>) {
	Label<?> label = (Label<?>) value;
	_jl_text.setText(label.id);
	_jp_color_box.setBackground(Color.decode(label.color));
	Color def_bg;
	Color def_fg;
	// Selected cells take the list's selection colors and others its normal colors, so the whole
	// row, text included, follows the selection state.
	if (isSelected) {
	  def_bg = list.getSelectionBackground();
	  def_fg = list.getSelectionForeground();
	} else {
	  def_bg = list.getBackground();
	  def_fg = list.getForeground();
	}
	// remove "alpha values" from view Colors
	Color bg = new Color(def_bg.getRed(),def_bg.getGreen(),def_bg.getBlue());
	Color fg = new Color(def_fg.getRed(),def_fg.getGreen(),def_fg.getBlue());
	setBackground(bg);
	setForeground(fg);
	_jl_text.setForeground(fg);
      }
      return this;
    }
  }

  public LabelList() {

    _label_list_model = new DefaultListModel<Label<E>>();
    _jl_label_list = new JList<Label<E>>(_label_list_model);
    _jl_label_list.setCellRenderer(new MyCellRenderer());
    // Single selection means the JList allows at most one selected row.
    _jl_label_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _jl_label_list.addListSelectionListener(this);

    JScrollPane jsp_list_scroller = new JScrollPane(_jl_label_list);
    jsp_list_scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    jsp_list_scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    setLayout(new BorderLayout());
    add(jsp_list_scroller, BorderLayout.CENTER);

  }

  public LinkedList<Label<E>> get_selected_labels(){
    return _selected_labels;
  }

  /**
   * Walks every row. A selected row whose label is missing from _selected_labels is added, and an
   * unselected row whose label is present is removed. Returns true if anything changed. Example:
   * moving the selection from row 0 to row 2 removes one label and adds the other.
   */
  public boolean check_for_changes(){
    boolean change = false;
    for (int i = 0; i < _label_list_model.getSize(); i++) {
      Label<E> label = (Label<E>) _label_list_model.getElementAt(i);
      if (_jl_label_list.isSelectedIndex(i)) {
        // if selected (& currently added) => continue, else add
        if (!_selected_labels.contains(label)){
          _selected_labels.add(label);
	  change = true;
	}
      } else {
	// if currently in there => remove
        if (_selected_labels.contains(label)){
          _selected_labels.remove(label);
	  change = true;
	}
      }
    }
    return change;
  }
    
  /**
   * Fires only when the mirror really changed, so selection events with no net change stay silent.
   */
  public void valueChanged(ListSelectionEvent e) {
    if (check_for_changes()){
      firePropertyChange(LIST_SELECTION_CHANGED, null, null);
    }
  }

  public void add_label(Label<?> l){
    _label_list_model.addElement(l);
  }

  /**
   * Drops the label from the mirror first, then from the model, then resynchronises the mirror.
   * The event fires even when nothing changed.
   */
  public void del_label(Label<?> l){
    _selected_labels.remove(l);
    _label_list_model.removeElement(l);
    check_for_changes();
    firePropertyChange(LIST_SELECTION_CHANGED, null, null);
  }

  public void clear(){
    _selected_labels.clear();
    _label_list_model.clear();
    firePropertyChange(LIST_SELECTION_CHANGED, null, null);
  }

}
