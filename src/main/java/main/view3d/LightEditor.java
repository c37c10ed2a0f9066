/*
 * Swing form for editing one LightModel: general options and spot options sit side by side in the
 * centre, and a 3D direction preview fills the west slot at component index 1. The preview is
 * either a LightEditor3D this panel builds itself or a shared one passed in through set_editor_3d,
 * which points the shared one at this model. Option widgets and buttons write to the model
 * directly, so edits take effect at once.
 */
package main.view3d;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.vecmath.Point3f;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.YDialogs;

import misc.Voxel;

import settings.JBoolOptionCheckbox;
import settings.JColorOption;
import settings.JDoubleOptionTFSlider;
import settings.JDoubleOptionTextfield;
import settings.JEnumOptionComboBox;

/**
 * Editor for a single light source.
 */
public class LightEditor extends GMPanel
{
  /**
   * The edited light; each widget and button in this panel is bound to it.
   */
  public final LightModel _model;
  /**
   * Shared preview handed in from outside, or null when this panel shows its own. While null,
   * index 1 holds a component owned by this panel (the placeholder or its own LightEditor3D) that
   * set_editor_3d may remove; while non-null, index 1 is empty.
   */
  private LightEditor3D _prev;

  public LightEditor(LightModel m, LightEditor3D prev)
    {
      _model = m;

      // create form

      setLayout(new BorderLayout());

      // horiz box with some stuff

      Box b = Box.createHorizontalBox();

      b.add(build_general_panel());
      b.add(build_spot_panel());

      // The explicit indices matter, because set_editor_3d relies on the west component being at
      // index 1.
      add(b, BorderLayout.CENTER, 0);

      // placeholder panel at index 1, replaced in set_editor_3d
      add(new JPanel(), BorderLayout.WEST, 1);

      // create 3d

      set_editor_3d(prev);
    }

  /**
   * Moving to a shared view removes the panel's own component at index 1 and points the shared
   * view at _model; moving back to null detaches the model from the old shared view and builds a
   * fresh LightEditor3D at index 1. Swapping one shared view for another only moves the model
   * between them.
   */
  public void set_editor_3d(LightEditor3D prev)
    {
      // With no shared view before or after there is nothing to swap, so a constructor call with a
      // null prev leaves the placeholder in place.
      if (_prev == null && prev == null)
        return;

      if (_prev == null)
        {
          // no previous perspective
          remove(1);
          invalidate();
        }
      else
        // set perspective to null so that it does not receive model updates
          _prev.set_model(null);


      _prev = prev;

      if (_prev == null)
        {
          // create a new perspective
          // remove() has been called or there wasn't one
          add(build_3d(), BorderLayout.WEST, 1);
          invalidate();
        }
      else
        // set new perspective
          _prev.set_model(_model);
    }

  /**
   * This walks the tree recursively. Every component gets its state set, and containers are also
   * descended into.
   */
  public static void setEnabled(Component c, boolean on)
    {
      c.setEnabled(on);
      // Swing components are Containers too, so the recursion reaches every nested child.
      if (c instanceof Container)
        {
          Container c2 = (Container) c;
          for (int i = 0; i < c2.getComponentCount(); i++)
            {
              setEnabled(c2.getComponent(i), on);
            }
        }
    }

  // **************************** private/etc

  private JComponent build_3d()
    {
      JComponent r = new LightEditor3D(_model);

      r.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Direction settings and preview",
              TitledBorder.CENTER, TitledBorder.TOP));

      return r;
    }

  private JComponent build_spot_panel()
    {
      GMPanel r = new GMPanel();

      // The keys passed to add are the names used as ::key:: placeholders in the set_layout markup
      // below, so both must be changed together.
      r.add("_trace_on", new JBoolOptionCheckbox(_model, _model.OPT_IS_TRACING));
      r.add("_spread", new JDoubleOptionTFSlider(_model, _model.OPT_CONE_SPREAD, 0.0, 1.6));
      r.add("_concentration", new JDoubleOptionTFSlider(_model, _model.OPT_CONE_CONCENTRATION, 0.0, 128.0));
      r.add("_center", new JButton(new AbstractAction("shine at center")
      {
        public void actionPerformed(ActionEvent e)
              {
                _model.set_focus(new Point3f(0.0f, 0.0f, 0.0f));
              }
       }
       ));
      r.add("_seed", new JButton(new AbstractAction("shine at seed")
      {
        public void actionPerformed(ActionEvent e)
              {
                // Tracing is switched on before the seed check, so it stays on even when there is
                // no seed and the button only beeps.
                _model.set_tracing(true);

                List<Voxel> seeds = MasterControl.get_is().get_seeds();

                if (seeds.size() == 0)
                  {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                  }

                // Only the first seed is used; its voxel coordinates are mapped through the
                // transform returned by the viewport's get_data_transform before becoming the
                // focus.
                Voxel seed = seeds.get(0);

                Point3f seed_pos = new Point3f (seed._x, seed._y, seed._z);
                Transform3D seedtrans =
                    MasterControl.get_v3d().get_data_transform(null);

                seedtrans.transform(seed_pos);

                _model.set_focus(seed_pos);
              }
        }
        ));      r.set_layout(
            "<table cellpadding='0' border='0' anchor='west'>"
          + "  "
          // spread
          + "<tr>    "
          + "<td>Spread angle</td>    "
          + "<td>::_spread::</td>  "
          + "</tr>"
          // concentration
          + "<tr>    "
          + "<td>Concentration</td>    "
          + "<td>::_concentration::</td>  "
          + "</tr>"
          // shine at buttons
          + "<tr>    "
          + "<td colspan='2' anchor='center'>      "
          + "<table cellpadding='0' border='0'>        "
          + "<tr>          <td>::_center::</td>          <td>::_seed::</td>        </tr>"
          + "<tr>          <td>Follow focus</td>          <td>::_trace_on::</td>        </tr>      "
          + "</table>    </td>  "
          + "</tr>"
          // end of table
          + "</table>");

      r.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Spot light specific options", TitledBorder.CENTER,
                TitledBorder.TOP));

      return r;
    }

  private GMPanel build_general_panel()
    {
      GMPanel r = new GMPanel();

      r.add("_type_select", new JEnumOptionComboBox(_model, _model.OPT_TYPE));
      r.add("_light_on", new JBoolOptionCheckbox(_model, _model.OPT_IS_ACTIVE));
      r.add("_marker_switch", new JBoolOptionCheckbox(_model, _model.OPT_SHOW_MARKER));

      r.add("_color", new JColorOption(_model, _model.OPT_COLOR));

      r.add("_remove_light", new JButton(new AbstractAction("delete light")
      {
        public void actionPerformed(ActionEvent e)
              {
                // Deletion is refused while the list holds one or fewer lights, so this button can
                // never empty the list.
                if (MasterControl.get_lights().size() <=1)
                  {
                    // there can be only one!
                    final String text =
                        "<html>Behold, baleful wright of darkness: <br>"
                        + "Thy nefarious scheme to shroud everything in <br>"
                        + "night forever is in vain, for I have long <br>"
                        + " anticipated this disruptive move of thine!</html>";
                        JOptionPane.showMessageDialog(LightEditor.this, text, "Cannot delete last light", JOptionPane.ERROR_MESSAGE);
                        return;
                  }

                MasterControl.get_lights().remove_light(_model);
              }
            }
        ));

      r.add("_clone_light", new JButton(new AbstractAction("clone light")
      {
        public void actionPerformed(ActionEvent e)
              {
                YDialogs.light_dialog(_model);
              }
      }
      ));

     r.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "General options", TitledBorder.CENTER, TitledBorder.TOP));

      r.set_layout(
                "<table cellpadding='0' border='0' anchor='west'>"
              + "  "
              // type
              + "<tr>    "
              + "<td>Type</td>    <td>::_type_select::</td>  "
              + "</tr>"
              // switches
              + "<tr>    "
              + "<td>::_light_on::</td>    <td colspan='3'>::_marker_switch::</td>  "
              + "</tr>"
              // color
              + "<tr>    "
              + "<td>Color</td>    <td>::_color::</td>  "
              + "</tr>"
              // rem & new light
              + "<tr>    "
              + "<td>::_remove_light::</td>    <td>::_clone_light::</td>  "
              + "</tr>"
              // end of table
              + "</table>");
      return r;
    }

  /**
   * Three text fields of width 7 bound to the X, Y and Z position options, one per table row.
   */
  private JComponent build_pos_panel()
    {
      GMPanel r = new GMPanel();

      r.add("_x", new JDoubleOptionTextfield(_model, _model.OPT_POS_X, 7));
      r.add("_y", new JDoubleOptionTextfield(_model, _model.OPT_POS_Y, 7));
      r.add("_z", new JDoubleOptionTextfield(_model, _model.OPT_POS_Z, 7));

      r.set_layout(
                "<table cellpadding='0' border='0' anchor='west'>"
              + "  "
              // x
              + "<tr>    "
              + "<td>::_x::</td>  "
              + "</tr>"
              // y
              + "<tr>    "
              + "<td>::_y::</td>  "
              + "</tr>"
              // z
              + "<tr>    "
              + "<td>::_z::</td>  "
              + "</tr>"
              // end of table
              + "</table>");

      return r;
    }
}
