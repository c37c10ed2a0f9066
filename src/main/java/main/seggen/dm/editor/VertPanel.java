/*
 * Lets the user pick one vertex of the loaded surface by index and edit which vertex labels
 * contain it. Two lists are kept in step with the model's vertex label map: one shows every label,
 * the other only the labels that hold the current vertex. The add and remove buttons move that
 * vertex into or out of the labels selected in those lists, while new, edit and delete act on the
 * labels themselves. surface_loaded must run after each model load, because it builds the
 * index-to-vertex array the index listener reads. Each change is passed on to the canvas so it can
 * redraw.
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

import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class VertPanel extends LabelEditorPanel
	{
	/**
	 * Every label in the model's vertex label map; its selection drives add, edit, delete and the
	 * space-key toggle.
	 */
	private LabelList<LinkedVert> _all_label_list = new LabelList<LinkedVert>();
	/**
	 * Only the labels that contain _lv, rebuilt by update_obj_labels; its selection drives
	 * removal.
	 */
	private LabelList<LinkedVert> _obj_label_list = new LabelList<LinkedVert>();
	/**
	 * Vertices in the iteration order of the model's vertex list, so a value from the index
	 * control maps straight to a vertex; filled by surface_loaded.
	 */
	private LinkedVert _verts[];
	/**
	 * The current vertex, which every add, remove and toggle acts on.
	 */
	private LinkedVert _lv;
	
	
	public VertPanel()
		{
		super();

		jtfi_index.addPropertyChangeListener(new PropertyChangeListener()
			{
			@Override
			public void propertyChange(PropertyChangeEvent pce)
				{
				String property = pce.getPropertyName();
				if(JTFSliderInt.JTF_CHANGE.equals(property))
					{
					// Maps the new index to its vertex, then rebuilds the object-label list and
					// points the canvas at that vertex.
					_lv = _verts[jtfi_index.getValue()];
					update_obj_labels(true);
					}
				}
			});

		_jb_add_to.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				// Adds the current vertex to each label selected in the all-labels list, then
				// refreshes the object list and tells the canvas that vertex's labels changed.
				Iterator<Label<LinkedVert>> label_it = _all_label_list.get_selected_labels().iterator();
				while(label_it.hasNext())
					{
					Label<LinkedVert> label = label_it.next();
					label.add_element(_lv);
					}
				update_obj_labels(true);
				YDMEditor._canvas.vert_label_changed(_lv);
				}
			});
		
		_jb_del_from.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{				
				// Removal reads the selection in the object-label list, so it only offers labels
				// that already contain the vertex.
				Iterator<Label<LinkedVert>> label_it = _obj_label_list.get_selected_labels().iterator();
				while(label_it.hasNext())
					{
					Label<LinkedVert> label = label_it.next();
					label.del_element(_lv);
					}
				update_obj_labels(true);
				YDMEditor._canvas.vert_label_changed(_lv);
				YDMEditor._canvas.show_vert(_lv);
				}
			});

		_jb_new.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
		    	DMSurface sf = YDMEditor._model;
				// Passes null instead of an existing label, as the edit handler does, and then
				// rebuilds the all-labels list from the map.
				LabelDialog<LinkedVert> ld = new LabelDialog<LinkedVert>(null,sf._vert_labels);
				ld.setVisible(true);
								
				update_all_labels();
				}
			});
		
		_jb_edit.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{	
				// Null when zero or several labels are selected; the user has already been warned
				// in that case.
				Label<LinkedVert> label = get_selected_single();
				if(label != null)
					{
			    	DMSurface sf = YDMEditor._model;
					LabelDialog<LinkedVert> ld = new LabelDialog<LinkedVert>(label,sf._vert_labels);
					ld.setVisible(true);
					// The label's colour may have changed in the dialog, so the canvas recolours
					// that label before the list is rebuilt.
					YDMEditor._canvas.update_vert_label_color(label);				
					update_all_labels();
					}
				}
			});

		_jb_delete.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				int n = JOptionPane.showConfirmDialog(MasterControl.get_window(),
														    "Really delete the selected label(s) ?","Please Confirm",
														    JOptionPane.YES_NO_OPTION);
				
				if(n == JOptionPane.YES_OPTION)
					{
					DMSurface sf = YDMEditor._model;
					Iterator<Label<LinkedVert>> label_it = _all_label_list.get_selected_labels().iterator();
					while(label_it.hasNext())
						{
						Label<LinkedVert> label = label_it.next();
						// Each selected label is removed from the map by its id and emptied;
						// afterwards all label colours are redrawn and both lists rebuilt, with
						// false so the canvas focus stays put.
						sf._vert_labels.remove(label.id);
						label.clear();
						}
					
					YDMEditor._canvas.update_all_vert_label_colors();
					update_all_labels();
					update_obj_labels(false);
					}
				}
			});
		
		
		// Registers the two lists under the placeholder names used in the layout string below.
		add("obj_labels", _obj_label_list);
		add("all_labels", _all_label_list);

		// Three columns of 49%, 2% and 49%: object labels on the left, add and remove buttons in
		// the middle, and all labels on the right with the new, edit and delete buttons beneath.
		set_layout(
		"<table width='100%' height='100%' border='0'>" +
		"  <colgroup>" +
		"    <col width='49%' />" +
		"    <col width='2%' />" +
		"    <col width='49%' />" +
		"  </colgroup>" +		
		"  <tr height='1%'>" +
		"    <td fill='horizontal' colspan='3'>Select Vertex</td>" +
		"  </tr>" +
		"<tr height='1%'>" +
		"    <td fill='horizontal' colspan='3'>::idx_slider::</td>" +
		"  </tr>" +		
		"<tr height='1%'>" +
		"    <td>Object Labels</td>" +
		"    <td></td>" +
		"    <td>All Labels</td>" +
		"  </tr>" +
		"<tr height='97%'>" +
		"    <td fill='both'>::obj_labels::</td>" +
		"    <td><table><tr><td>::add_to::</td></tr><tr><td>::del_from::</td></tr></table></td>" +
		"    <td fill='both'>::all_labels::</td>" +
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
		"</table>");
		}

	/**
	 * Returns the single selected label from the all-labels list; with none or more than one
	 * selected it shows a warning and returns null, so callers must check.
	 */
	private Label<LinkedVert>  get_selected_single()
		{
		LinkedList<Label<LinkedVert>> selected  = _all_label_list.get_selected_labels();
		if(selected.size() == 0)
			{
			JOptionPane.showMessageDialog(YDMEditor._win,
					                            "You need to select a Label first",
					                            "Nothing selected",
					                            JOptionPane.WARNING_MESSAGE);
			return null;
			}
		
		if(selected.size() > 1)
			{
			JOptionPane.showMessageDialog(YDMEditor._win,
					                            "Please select only one Label!",
					                            "More than one Label selected",
					                            JOptionPane.WARNING_MESSAGE);
			return null;
			}
		
		return selected.getFirst();
		}

	
	public void surface_loaded()
		{
		DMSurface sf = YDMEditor._model;
		update_all_labels();
		// The model needs at least one vertex, since an index is read from this array right after
		// it is filled.
		_verts  = new LinkedVert[sf._vlist.size()];
		Iterator<LinkedVert> lvi = sf._vlist.iterator();
		int vert_idx = 0;
		while(lvi.hasNext())
			{
			_verts[vert_idx++] = lvi.next();
			}

		// With 10 vertices the maximum becomes 9, and a previous index of 15 is clamped to 9.
		jtfi_index.setMaximum(sf._vlist.size()-1);
		// A smaller model can leave the old index past the end, so it is clamped first.
		jtfi_index.setValue(Math.min(jtfi_index.getValue(), sf._vlist.size()-1));
		_lv = _verts[jtfi_index.getValue()];
		// False keeps a load from moving the canvas focus.
		update_obj_labels(false);
		}
	
	/**
	 * Clears and refills so that deleted labels disappear; the order follows the map's key
	 * iteration.
	 */
	public void update_all_labels()
		{
    	DMSurface sf = YDMEditor._model;
		_all_label_list.clear();
		Iterator<String> id_it = sf._vert_labels.keySet().iterator();
		while(id_it.hasNext())
			{
			String id = id_it.next();
			_all_label_list.add_label(sf._vert_labels.get(id));
			}
		}

	/**
	 * Scans every vertex label and keeps those containing _lv; with show set it also points the
	 * canvas at the vertex and clears the triangle and edge highlights by passing null.
	 */
	public void update_obj_labels(boolean show)
		{
		_obj_label_list.clear();

		DMSurface sf = YDMEditor._model;
		Iterator<String> id_it = sf._vert_labels.keySet().iterator();
		while(id_it.hasNext())
			{
			String id = id_it.next();
			Label<LinkedVert> label = sf._vert_labels.get(id);
			if(label.contains(_lv))
				_obj_label_list.add_label(label);
			}
		if(show)
			{
			YDMEditor._canvas.show_vert(_lv);
			YDMEditor._canvas.show_tria(null);
			YDMEditor._canvas.show_edge(null);
			}
		}

	/**
	 * Called from the space-key handler; it does nothing silently unless exactly one label is
	 * selected, then flips the current vertex's membership in that label.
	 */
	public void toggle_selection()
		{
		if(_all_label_list.get_selected_labels().size() != 1)
			return;
		Label<LinkedVert> lv_label = _all_label_list.get_selected_labels().getFirst();

		if(lv_label.contains(_lv))
			lv_label.del_element(_lv);
		else
			lv_label.add_element(_lv);
		update_obj_labels(true);
		YDMEditor._canvas.vert_label_changed(_lv);
		YDMEditor._canvas.show_vert(_lv);
		}
	}
