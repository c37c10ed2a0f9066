/*
 * Lets the user view and change which edge labels of YDMEditor._model contain one chosen edge.
 * surface_loaded copies the model's edge list into an array, and the index slider picks an edge
 * from it by position. One list shows every edge label and the other only those that contain the
 * current edge. The arrow buttons add the current edge to the selected labels or remove it, and
 * the other buttons create, edit or delete labels through LabelDialog. Every change rebuilds the
 * lists and notifies YDMEditor._canvas. surface_loaded has to run before the slider or buttons are
 * used, since they read _edges and _le.
 */
package main.seggen.dm.editor;

import gui.JTFSliderInt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import main.MasterControl;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.Label;

import misc.linkedsurface.LinkedTriaSurface;

public class EdgePanel extends LabelEditorPanel {

  private LabelList<LinkedTriaSurface.LinkedEdge> _all_label_list
  = new LabelList<LinkedTriaSurface.LinkedEdge>();

  private LabelList<LinkedTriaSurface.LinkedEdge> _obj_label_list
  = new LabelList<LinkedTriaSurface.LinkedEdge>();

  /**
   * Holds the edges in the model's list order, so slider value i selects the i-th edge; _le is the
   * edge selected that way.
   */
  private LinkedTriaSurface.LinkedEdge[] _edges;
  private LinkedTriaSurface.LinkedEdge _le;

  public EdgePanel(){

    jtfi_index.addPropertyChangeListener
      (new PropertyChangeListener() {
	public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
	  String property = propertyChangeEvent.getPropertyName();
	  // Only the slider's JTF_CHANGE property reacts; any other property event from the component
	  // is ignored.
	  if (JTFSliderInt.JTF_CHANGE.equals(property)) {
	    _le = _edges[jtfi_index.getValue()];
	    update_obj_labels(true);
	  }
	}});

    _jb_add_to.addActionListener
      (new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    Iterator<Label<LinkedTriaSurface.LinkedEdge>> label_it =
	      _all_label_list.get_selected_labels().iterator();
	    while(label_it.hasNext()){
	      Label<LinkedTriaSurface.LinkedEdge> label = label_it.next();
	      // Each label selected in the all-labels list gains the current edge, and the object list
	      // is then rebuilt so those labels appear there.
	      label.add_element(_le);
	    }
            update_obj_labels(true);
	    YDMEditor._canvas.edge_label_changed(_le);
	    YDMEditor._canvas.show_edge(_le);
	  }});

    _jb_del_from.addActionListener
      (new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    Iterator<Label<LinkedTriaSurface.LinkedEdge>> label_it =
	      _obj_label_list.get_selected_labels().iterator();
	    while(label_it.hasNext()){
	      Label<LinkedTriaSurface.LinkedEdge> label = label_it.next();
	      // Removal acts on the labels selected in the object list, which was filled with labels
	      // that contained the current edge.
	      label.del_element(_le);
	    }
            update_obj_labels(true);
	    YDMEditor._canvas.edge_label_changed(_le);
	    YDMEditor._canvas.show_edge(_le);
	  }});

    _jb_new.addActionListener
      (new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    DMSurface sf = YDMEditor._model;
	    LabelDialog<LinkedTriaSurface.LinkedEdge> ld =
	      new LabelDialog<LinkedTriaSurface.LinkedEdge>
	      (null, sf._edge_labels);
	    // The dialog is modal, so setVisible blocks until it closes, and the rebuild that follows
	    // sees any label it added.
	    ld.setVisible(true);
	    update_all_labels();
	  }});

    _jb_edit.addActionListener
      (new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    Label<LinkedTriaSurface.LinkedEdge> label = get_selected_single();
	    if (label != null){
	      DMSurface sf = YDMEditor._model;
	      LabelDialog<LinkedTriaSurface.LinkedEdge> ld =
		new LabelDialog<LinkedTriaSurface.LinkedEdge>
		(label, sf._edge_labels);
	      ld.setVisible(true);
	      // The label's color may have changed in the dialog, so the canvas recolors before the
	      // list is redrawn.
	      YDMEditor._canvas.update_edge_label_color(label);
	      update_all_labels();
	    }
	  }});

    _jb_delete.addActionListener
      (new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    int n = JOptionPane.showConfirmDialog(
      MasterControl.get_window(),
	      "Really delete the selected label(s) ?",
	      "Please Confirm",
	      JOptionPane.YES_NO_OPTION);
	    if (n==JOptionPane.YES_OPTION){
	      DMSurface sf = YDMEditor._model;
	      Iterator<Label<LinkedTriaSurface.LinkedEdge>> label_it =
		_all_label_list.get_selected_labels().iterator();
	      while(label_it.hasNext()){
		Label<LinkedTriaSurface.LinkedEdge> l = label_it.next();
		// After confirmation, each selected label is removed from the model's map by its id and
		// then cleared. The canvas then recolors every edge and both lists are rebuilt, the object
		// list without moving the view.
		sf._edge_labels.remove(l.id);
		l.clear();
	      }
	      YDMEditor._canvas.update_all_edge_label_colors();
	      update_all_labels();
	      update_obj_labels(false);
	    }
	  }});

    add("obj_labels", _obj_label_list);
    add("all_labels", _all_label_list);

    set_layout(
     "<table width='100%' height='100%' border='0'>" +
     "  <colgroup>" +
     "    <col width='49%' />" +
     "    <col width='2%' />" +
     "    <col width='49%' />" +
     "  </colgroup>" +
     "  <tr height='1%'>" +
     "    <td fill='horizontal' colspan='3'>Select Edge</td>" +
     "  </tr>" +
     "<tr height='1%'>" +
     "    <td fill='horizontal' colspan='3'>" +
     "::idx_slider::" +
     "</td>" +
     "  </tr>" +
     "<tr height='1%'>" +
     "    <td>Object Labels</td>" +
     "    <td></td>" +
     "    <td>All Labels</td>" +
     "  </tr>" +
     "<tr height='97%'>" +
     "    <td fill='both'>" +
     "::obj_labels::" +
     "</td>" +
     "    <td><table>" +
     "<tr><td>::add_to::</td></tr>" +
     "<tr><td>::del_from::</td></tr>" +
     "</table></td>" +
     "    <td fill='both'>" +
     "::all_labels::" +
     "</td>" +
     "  </tr>" +
     "<tr height='1%'>" +
     "    <td colspan='2'></td>" +
     "    <td fill='horizontal'>" +
     "      <table cellpadding='1' cellspacing='0' margin='0' width='100%'>" +
     "        <tr>" +
     "          <td width='1%'>::new::</td>" +
     "          <td width='1%'>::edit::</td>" +
     "          <td width='1%'>::delete::</td>" +
     "          <td width='97%' anchor='east'>::paint::</td>" +
     "        </tr>" +
     "      </table>" +
     "    </td>" +
     "  </tr>" +
     "</table>"
    );
  }

  /**
   * Returns the one label selected in the all-labels list, or shows a warning and returns null
   * when none or more than one is selected.
   */
  private Label<LinkedTriaSurface.LinkedEdge> get_selected_single() {
    LinkedList<Label<LinkedTriaSurface.LinkedEdge>> selected =
      _all_label_list.get_selected_labels();
    if (selected.size()==0){
      JOptionPane.showMessageDialog
	(YDMEditor._win, 
	 "You need to select a Label first", 
	 "Nothing selected", 
	 JOptionPane.WARNING_MESSAGE);
      return null;
    } else if (selected.size()>1){
      JOptionPane.showMessageDialog
	(YDMEditor._win, 
	 "Please select only one Label!", 
	 "More than one Label selected", 
	 JOptionPane.WARNING_MESSAGE);
      return null;
    }
    return selected.getFirst();
  }

  /**
   * Rebuilds the all-labels list from scratch out of the model's edge_labels map, in the map's key
   * order.
   */
  public void update_all_labels(){
    DMSurface sf = YDMEditor._model;
    _all_label_list.clear();
    Iterator<String> id_it = sf._edge_labels.keySet().iterator();
    while(id_it.hasNext()){
      String id = id_it.next();
      _all_label_list.add_label(sf._edge_labels.get(id));
    }
  }

  public void surface_loaded(){
    DMSurface sf = YDMEditor._model;
    update_all_labels();
    // Example: a model with 10 edges gives an array of 10 and a slider maximum of 9.
    _edges = new LinkedTriaSurface.LinkedEdge[sf._elist.size()];
    Iterator<LinkedTriaSurface.LinkedEdge> lei = sf._elist.iterator();
    int edge_idx=0;
    while(lei.hasNext())
      _edges[edge_idx++] = lei.next();
    
    jtfi_index.setMaximum(sf._elist.size()-1);
    // A smaller model can leave the old index past the end, so it is clamped first.
    jtfi_index.setValue(Math.min(jtfi_index.getValue(), sf._elist.size()-1));
    _le = _edges[jtfi_index.getValue()];
    update_obj_labels(false);
  }

  /**
   * Rebuilds the object list with every label that contains the current edge. With show true it
   * also passes null to show_vert and show_tria and shows this edge on the canvas.
   */
  public void update_obj_labels(boolean show){
    _obj_label_list.clear();
    DMSurface sf = YDMEditor._model;
    Iterator<String> id_it = sf._edge_labels.keySet().iterator();
    while(id_it.hasNext()){
      String id = id_it.next();
      Label<LinkedTriaSurface.LinkedEdge> label = sf._edge_labels.get(id);
      if (label.contains(_le))
	_obj_label_list.add_label(label);
    }
    if (show){
      YDMEditor._canvas.show_vert(null);
      YDMEditor._canvas.show_tria(null);
      YDMEditor._canvas.show_edge(_le);
    }
  }

  /**
   * Flips the current edge's membership in the selected label, and does nothing unless exactly one
   * label is selected in the all-labels list.
   */
  public void toggle_selection() {
    if (_all_label_list.get_selected_labels().size() != 1)
      return;
    Label<LinkedTriaSurface.LinkedEdge> le_label =
      _all_label_list.get_selected_labels().getFirst();
    if (le_label.contains(_le))
      le_label.del_element(_le);
    else
      le_label.add_element(_le);
    update_obj_labels(true);
    YDMEditor._canvas.edge_label_changed(_le);
    YDMEditor._canvas.show_edge(_le);
  }

}
