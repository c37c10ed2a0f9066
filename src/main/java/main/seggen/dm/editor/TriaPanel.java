/*
 * Edits the triangle labels of the model held by YDMEditor. An inherited index slider picks one
 * face, the left list shows the labels that contain it, and the right list shows every label in
 * the model's _tria_labels map. surface_loaded copies the face list into an array so slider values
 * map to faces. It must run before the slider or buttons are used, since they read _trias and _lt.
 * Membership changes go through the label's add_element and del_element, after which
 * update_obj_labels rebuilds the left list and the canvas is told which triangle changed.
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

import misc.linkedsurface.LinkedTriaSurface.LinkedTria;

public class TriaPanel extends LabelEditorPanel
{

  /**
   * Mirrors every label in the model and is rebuilt from the map by update_all_labels.
   */
  private LabelList<LinkedTria> _all_label_list;
  /**
   * Holds only the labels that contain _lt; update_obj_labels rebuilds it whenever _lt or a
   * membership changes.
   */
  private LabelList<LinkedTria> _obj_label_list;

  /**
   * Snapshot of _flist in iteration order, so slider value i selects the i-th face. _lt is the
   * face currently selected.
   */
  private LinkedTria[] _trias;
  private LinkedTria _lt;

  public TriaPanel()
  {
    _all_label_list = new LabelList<LinkedTria>();
    _obj_label_list = new LabelList<LinkedTria>();

    jtfi_index.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent propertyChangeEvent)
      {
        String property = propertyChangeEvent.getPropertyName();
        // Only JTF_CHANGE events move the selection; other property changes fired by the component
        // are ignored.
        if (JTFSliderInt.JTF_CHANGE.equals(property))
        {
          // value changed
          _lt = _trias[jtfi_index.getValue()];
          update_obj_labels(true);
        }
      }
    });

    // Labels to join come from the right-hand list, while removal below uses the left-hand list,
    // because only labels in the left list already contain _lt.
    _jb_add_to.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Iterator<Label<LinkedTria>> label_it =
            _all_label_list.get_selected_labels().iterator();

        while (label_it.hasNext())
        {
          Label<LinkedTria> label = label_it.next();
          label.add_element(_lt);
        }

        update_obj_labels(true);

        YDMEditor._canvas.tria_label_changed(_lt);
        YDMEditor._canvas.show_tria(_lt);
      }
    });

    _jb_del_from.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Iterator<Label<LinkedTria>> label_it =
            _obj_label_list.get_selected_labels().iterator();

        while (label_it.hasNext())
        {
          Label<LinkedTria> label = label_it.next();
          label.del_element(_lt);
        }

        update_obj_labels(true);

        YDMEditor._canvas.tria_label_changed(_lt);
        YDMEditor._canvas.show_tria(_lt);
      }
    });

    _jb_new.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        DMSurface sf = YDMEditor._model;
        // A null first argument is given here, whereas Edit passes the selected label. The
        // all-labels list is rebuilt once setVisible returns, so any change the dialog made to the
        // map shows up.
        LabelDialog<LinkedTria> ld = new LabelDialog<LinkedTria>(null, sf._tria_labels);
        ld.setVisible(true);

        update_all_labels();
      }
    });
    _jb_edit.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Label<LinkedTria> label = get_selected_single();
        if (label != null)
        {
          DMSurface sf = YDMEditor._model;
          LabelDialog<LinkedTria> ld = new LabelDialog<LinkedTria>(label, sf._tria_labels);
          ld.setVisible(true);

          YDMEditor._canvas.update_tria_label_color(label);
          update_all_labels();
        }
      }
    });
    _jb_delete.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        int n =
            JOptionPane.showConfirmDialog(MasterControl.get_window(),
                "Really delete the selected label(s) ?", "Please Confirm",
                JOptionPane.YES_NO_OPTION);

        if (n == JOptionPane.YES_OPTION)
        {
          DMSurface sf = YDMEditor._model;
          Iterator<Label<LinkedTria>> label_it =
              _all_label_list.get_selected_labels().iterator();
          while (label_it.hasNext())
          {
            Label<LinkedTria> label = label_it.next();
            // The label is taken out of the map by its id and then emptied with clear.
            sf._tria_labels.remove(label.id);
            label.clear();
          }
          // Colors are recomputed for all triangles because a deleted label may have covered many
          // faces. update_obj_labels(false) refreshes the left list without moving the canvas
          // view.
          YDMEditor._canvas.update_all_tria_label_colors();
          update_all_labels();
          update_obj_labels(false);
        }
      }
    });

    add("obj_labels", _obj_label_list);
    add("all_labels", _all_label_list);

    set_layout(""
        + "<table width='100%' height='100%' border='0'>"
        + "  <colgroup>"
        + "    <col width='49%' />"
        + "    <col width='2%' />"
        + "    <col width='49%' />"
        + "  </colgroup>"
        + "  <tr height='1%'>"
        + "    <td fill='horizontal' colspan='3'>Select Triangle</td>"
        + "  </tr>"
        + "<tr height='1%'>"
        + "    <td fill='horizontal' colspan='3'>::idx_slider::</td>"
        + "  </tr>"
        + "<tr height='1%'>"
        + "    <td>Object Labels</td>"
        + "    <td></td>"
        + "    <td>All Labels</td>"
        + "  </tr>"
        + "<tr height='97%'>"
        + "    <td fill='both'>::obj_labels::</td>"
        + "    <td><table><tr><td>::add_to::</td></tr><tr><td>::del_from::</td></tr></table></td>"
        + "    <td fill='both'>::all_labels::</td>"
        + "  </tr>"
        + "<tr height='1%'>"
        + "    <td colspan='2'></td>"
        + "    <td fill='horizontal'>"
        + "      <table cellpadding='1' cellspacing='0' margin='0' width='100%'>"
        + "        <tr>"
        + "          <td width='1%'>::new::</td>"
        + "          <td width='1%'>::edit::</td>"
        + "          <td width='1%'>::delete::</td>"
        + "          <td width='97%' anchor='east'>::paint::</td>"
        + "        </tr>"
        + "      </table>" + "    </td>" + "  </tr>" + "</table>");
  }

  /**
   * Returns the one label selected in the all-labels list. When none or more than one is selected,
   * it shows a warning and returns null, so callers only need a null check.
   */
  private Label<LinkedTria> get_selected_single()
  {
    LinkedList<Label<LinkedTria>> selected = _all_label_list.get_selected_labels();
    if (selected.size() == 0)
    {
      JOptionPane.showMessageDialog(YDMEditor._win, "You need to select a Label first",
          "Nothing selected", JOptionPane.WARNING_MESSAGE);
      return null;
    }
    if (selected.size() > 1)
    {
      JOptionPane.showMessageDialog(YDMEditor._win, "Please select only one Label!",
          "More than one Label selected", JOptionPane.WARNING_MESSAGE);
      return null;
    }

    return selected.getFirst();
  }

  /**
   * Rebuilds the right-hand list from scratch, in the map's key iteration order.
   */
  public void update_all_labels()
  {
    DMSurface sf = YDMEditor._model;
    _all_label_list.clear();
    for (Iterator<String> id_it = sf._tria_labels.keySet().iterator(); id_it.hasNext();)
    {
      String id = id_it.next();
      _all_label_list.add_label(sf._tria_labels.get(id));
    }
  }

  public void surface_loaded()
  {
    DMSurface sf = YDMEditor._model;

    update_all_labels();

    _all_label_list.clear();
    for (Iterator<String> id_it = sf._tria_labels.keySet().iterator(); id_it.hasNext();)
    {
      String id = id_it.next();
      _all_label_list.add_label(sf._tria_labels.get(id));
    }

    _trias = new LinkedTria[sf._flist.size()];
    Iterator<LinkedTria> lti = sf._flist.iterator();
    int tria_idx = 0;
    while (lti.hasNext())
      _trias[tria_idx++] = lti.next();
    jtfi_index.setMaximum(sf._flist.size() - 1);
    // A smaller model can leave the old index past the end, so it is clamped first. An empty face
    // list sets the maximum to -1, and this access throws ArrayIndexOutOfBoundsException.
    jtfi_index.setValue(Math.min(jtfi_index.getValue(), sf._flist.size() - 1));
    _lt = _trias[jtfi_index.getValue()];

    // Passing false keeps the canvas view unchanged while loading.
    update_obj_labels(false);
  }

  /**
   * Scans every label in the map and keeps those containing _lt, so the cost grows with the number
   * of labels. With show set to true, the canvas is focused on _lt alone, clearing any shown
   * vertex and edge.
   */
  public void update_obj_labels(boolean show)
  {
    _obj_label_list.clear();
    DMSurface sf = YDMEditor._model;

    for (Iterator<String> id_it = sf._tria_labels.keySet().iterator(); id_it.hasNext();)
    {
      String id = id_it.next();
      Label<LinkedTria> label = sf._tria_labels.get(id);
      if (label.contains(_lt))
        _obj_label_list.add_label(label);
    }

    if (show)
    {
      YDMEditor._canvas.show_vert(null);
      YDMEditor._canvas.show_tria(_lt);
      YDMEditor._canvas.show_edge(null);
    }
  }

  /**
   * Flips _lt's membership in the single selected label. With zero or several labels selected it
   * returns silently, unlike get_selected_single, which warns.
   */
  public void toggle_selection()
  {
    if (_all_label_list.get_selected_labels().size() != 1)
      return;
    Label<LinkedTria> lt_label = _all_label_list.get_selected_labels()
        .getFirst();
    if (lt_label.contains(_lt))
      lt_label.del_element(_lt);
    else
      lt_label.add_element(_lt);

    update_obj_labels(true);
    YDMEditor._canvas.tria_label_changed(_lt);
    YDMEditor._canvas.show_tria(_lt);
  }
}
