/*
 * Edits the geometry of the model held by YDMEditor from three stacked sub-panels: a read-out of
 * bounding box and center of mass, translation controls, and per-axis scaling about a chosen
 * center. surface_loaded scans the model's vertices to fill the shared fields bbmin, bbmax, bbsize
 * and center_of_mass, then refreshes the read-out. The button handlers read those fields, so
 * surface_loaded must have run before any button is clicked, since the fields are null until then.
 * Each transform applies to every vertex in _vlist and then calls YDMEditor.reload_model.
 */
package main.seggen.dm.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class TransformPanel extends GMPanel
{
  /**
   * Axis-aligned bounding box of the vertices, indexed 0..2 for x, y, z, with bbsize = bbmax -
   * bbmin per axis. All three arrays are null until surface_loaded allocates them.
   */
  double[] bbmin, bbmax, bbsize;
  /**
   * Set by surface_loaded from the model; the center-of-mass buttons use its value as of that last
   * call.
   */
  Point3d center_of_mass;

  // pos/dim
  private JLabel jl_pd_size;
  private JLabel jl_pd_com;
  private JLabel jl_pd_max;
  private JLabel jl_pd_min;

  // translation
  private JTextField jt_tl_x;
  private JTextField jt_tl_y;
  private JTextField jt_tl_z;

  // scale
  private JTextField jt_sc_x;
  private JTextField jt_sc_y;
  private JTextField jt_sc_z;
  private JTextField jt_sc_center_x;
  private JTextField jt_sc_center_y;
  private JTextField jt_sc_center_z;

  /**
   * Builds the three sub-panels and their listeners. The read-out labels show zeros until
   * surface_loaded replaces their text.
   */
  public TransformPanel()
  {
    /////////////////////////////////
    // Position & Dimension

    GMPanel gm_position_dimension = new GMPanel();
    jl_pd_size = new JLabel("size: (0,0,0)");
    jl_pd_min = new JLabel("bb min: (0,0,0)");
    jl_pd_max = new JLabel("bb max: (0,0,0)");
    jl_pd_com = new JLabel("center of mass: (0,0,0)");
    gm_position_dimension.add("jl_pd_size", jl_pd_size);
    gm_position_dimension.add("jl_pd_min", jl_pd_min);
    gm_position_dimension.add("jl_pd_max", jl_pd_max);
    gm_position_dimension.add("jl_pd_com", jl_pd_com);
    // The ::name:: tokens in the layout string refer to components registered with add under the
    // same key, so a renamed key must be renamed in both places.
    gm_position_dimension.set_layout(""
        + "<table cellpadding='2' border='0' width='100%' >"
        + "  <tr>"
        + "    <td anchor='west'>::jl_pd_size::</td>"
        + "  </tr>"
        + "<tr>"
        + "    <td anchor='west'>::jl_pd_min::</td>"
        + "  </tr>"
        + "<tr>"
        + "    <td anchor='west'>::jl_pd_max::</td>"
        + "  </tr>"
        + "<tr>"
        + "    <td anchor='west'>::jl_pd_com::</td>"
        + "  </tr>"
        + "</table>");
    gm_position_dimension.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createEtchedBorder(), "Dimension & Position", TitledBorder.CENTER,
        TitledBorder.TOP));

    /////////////////////////////////
    // Translation

    GMPanel gm_translation = new GMPanel();
    gm_translation.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createEtchedBorder(), "Translation", TitledBorder.CENTER, TitledBorder.TOP));
    jt_tl_x = new JTextField("0.0");
    jt_tl_x.setHorizontalAlignment(JTextField.CENTER);
    jt_tl_x.setColumns(4);
    jt_tl_y = new JTextField("0.0");
    jt_tl_y.setHorizontalAlignment(JTextField.CENTER);
    jt_tl_y.setColumns(4);
    jt_tl_z = new JTextField("0.0");
    jt_tl_z.setHorizontalAlignment(JTextField.CENTER);
    jt_tl_z.setColumns(4);

    JButton jb_tl_translate = new JButton("Translate");
    jb_tl_translate.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // All three fields are parsed before any vertex is touched, so non-numeric text throws
        // NumberFormatException here and leaves the model unchanged.
        Point3d trans =
            new Point3d(Double.parseDouble(jt_tl_x.getText()), Double.parseDouble(jt_tl_y
                .getText()), Double.parseDouble(jt_tl_z.getText()));
        for (LinkedVert lv : YDMEditor._model._vlist)
          lv.add(trans);

        YDMEditor.reload_model();
      }
    });

    JButton jb_tl_com_to_origin = new JButton("Move center of mass to origin");
    jb_tl_com_to_origin.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Subtracts the stored center of mass from every vertex, so after the move that point sits
        // at (0,0,0).
        for (LinkedVert lv : YDMEditor._model._vlist)
          lv.sub(center_of_mass);

        YDMEditor.reload_model();
      }
    });

    JButton jb_tl_cobb_to_origin = new JButton("Move center of bounding box to origin");
    jb_tl_cobb_to_origin.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The box center is bbmin + bbsize/2, which is the midpoint of min and max; e.g. min 2 and
        // max 6 give size 4 and center 4 on that axis.
        Point3d trans =
            new Point3d(bbmin[0] + .5 * bbsize[0], bbmin[1] + .5 * bbsize[1], bbmin[2] + .5
                * bbsize[2]);

        for (LinkedVert lv : YDMEditor._model._vlist)
          lv.sub(trans);

        YDMEditor.reload_model();
      }
    });

    gm_translation.add("jb_tl_translate", jb_tl_translate);
    gm_translation.add("jb_tl_com_to_origin", jb_tl_com_to_origin);
    gm_translation.add("jb_tl_cobb_to_origin", jb_tl_cobb_to_origin);
    gm_translation.add("jt_tl_x", jt_tl_x);
    gm_translation.add("jt_tl_y", jt_tl_y);
    gm_translation.add("jt_tl_z", jt_tl_z);
    // Seven narrow cells hold the bracketed x, y, z fields, and the 93% spacer pushes them left.
    // The button rows use colspan 8, which spans all eight cells of the first row.
    gm_translation.set_layout(""
        + "<table cellpadding='2' border='0' width='100%' >"
        + "  <tr>"
        + "    <td width='1%'>(</td>"
        + "    <td width='1%'>::jt_tl_x::</td>"
        + "    <td width='1%'>,</td>"
        + "    <td width='1%'>::jt_tl_y::</td>"
        + "    <td width='1%'>,</td>"
        + "    <td width='1%'>::jt_tl_z::</td>"
        + "    <td width='1%'>)</td>"
        + "    <td width='93%'></td>"
        + "  </tr>"
        + "<tr>"
        + "    <td anchor='west' colspan='8'>::jb_tl_translate::</td>"
        + "  </tr>"
        + "<tr>"
        + "    <td anchor='west' colspan='8'>::jb_tl_com_to_origin::</td>"
        + "  </tr>"
        + "<tr>"
        + "    <td anchor='west' colspan='8'>::jb_tl_cobb_to_origin::</td>"
        + "  </tr>"
        + "</table>");

    /////////////////////////////////
    // Scalation

    GMPanel gm_scalation = new GMPanel();
    gm_scalation.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
        "Scale", TitledBorder.CENTER, TitledBorder.TOP));

    jt_sc_x = new JTextField("1.0");
    jt_sc_x.setHorizontalAlignment(JTextField.CENTER);
    jt_sc_x.setColumns(4);
    jt_sc_y = new JTextField("1.0");
    jt_sc_y.setHorizontalAlignment(JTextField.CENTER);
    jt_sc_y.setColumns(4);
    jt_sc_z = new JTextField("1.0");
    jt_sc_z.setHorizontalAlignment(JTextField.CENTER);
    jt_sc_z.setColumns(4);

    jt_sc_center_x = new JTextField("0.0");
    jt_sc_center_x.setHorizontalAlignment(JTextField.CENTER);
    jt_sc_center_x.setColumns(4);
    jt_sc_center_y = new JTextField("0.0");
    jt_sc_center_y.setHorizontalAlignment(JTextField.CENTER);
    jt_sc_center_y.setColumns(4);
    jt_sc_center_z = new JTextField("0.0");
    jt_sc_center_z.setHorizontalAlignment(JTextField.CENTER);
    jt_sc_center_z.setColumns(4);

    JButton jb_sc_use_cobb_as_center = new JButton("center of bb");
    jb_sc_use_cobb_as_center.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Uses the bounding box from the last surface_loaded call. Text built with "" + x keeps
        // full double precision, so Scale parses back the exact value rather than a rounded one.
        double x = (bbmin[0] + .5 * bbsize[0]);
        double y = (bbmin[1] + .5 * bbsize[1]);
        double z = (bbmin[2] + .5 * bbsize[2]);
        jt_sc_center_x.setText("" + x);
        jt_sc_center_y.setText("" + y);
        jt_sc_center_z.setText("" + z);

        // Cut begins at the left
        jt_sc_center_x.setCaretPosition(0);
        jt_sc_center_y.setCaretPosition(0);
        jt_sc_center_z.setCaretPosition(0);
      }
    });
    JButton jb_sc_use_com_as_center = new JButton("center of mass");
    jb_sc_use_com_as_center.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jt_sc_center_x.setText("" + center_of_mass.x);
        jt_sc_center_y.setText("" + center_of_mass.y);
        jt_sc_center_z.setText("" + center_of_mass.z);

        // Cut begins at the left
        jt_sc_center_x.setCaretPosition(0);
        jt_sc_center_y.setCaretPosition(0);
        jt_sc_center_z.setCaretPosition(0);
      }
    });

    JButton jb_sc_scale = new JButton("Scale");
    jb_sc_scale.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // As with Translate, every field is parsed before the loop, so a malformed entry throws
        // before any vertex changes.
        double sx = Double.parseDouble(jt_sc_x.getText());
        double sy = Double.parseDouble(jt_sc_y.getText());
        double sz = Double.parseDouble(jt_sc_z.getText());
        Point3d center =
            new Point3d(Double.parseDouble(jt_sc_center_x.getText()), Double
                .parseDouble(jt_sc_center_y.getText()), Double.parseDouble(jt_sc_center_z
                .getText()));

        // Shifting by -center, scaling, then shifting back makes center the fixed point instead of
        // the origin; e.g. x = 3, center 1, factor 2 gives (3 - 1) * 2 + 1 = 5, while a vertex at
        // the center stays put. Dropping either shift would move the center itself.
        for (LinkedVert lv : YDMEditor._model._vlist)
        {
          lv.sub(center);
          lv.scale(sx, sy, sz);
          lv.add(center);
        }

        YDMEditor.reload_model();
      }
    });

    gm_scalation.add("jt_sc_x", jt_sc_x);
    gm_scalation.add("jt_sc_y", jt_sc_y);
    gm_scalation.add("jt_sc_z", jt_sc_z);
    gm_scalation.add("jt_sc_center_x", jt_sc_center_x);
    gm_scalation.add("jt_sc_center_y", jt_sc_center_y);
    gm_scalation.add("jt_sc_center_z", jt_sc_center_z);
    gm_scalation.add("jb_sc_use_com_as_center", jb_sc_use_com_as_center);
    gm_scalation.add("jb_sc_use_cobb_as_center", jb_sc_use_cobb_as_center);
    gm_scalation.add("jb_sc_scale", jb_sc_scale);
    // The scale and center rows each have a caption cell plus eight more, hence colspan 9 for the
    // button rows. The two center-setting buttons sit in a nested table in the last row.
    gm_scalation.set_layout(""
        + "<table cellpadding='2' border='0' width='100%' >"
        + "  <tr>"
        + "    <td anchor='west' width='1%'>scale factor:</td>"
        + "    <td width='1%'>(</td>"
        + "    <td width='1%'>::jt_sc_x::</td>"
        + "    <td width='1%'>,</td>"
        + "    <td width='1%'>::jt_sc_y::</td>"
        + "    <td width='1%'>,</td>"
        + "    <td width='1%'>::jt_sc_z::</td>"
        + "    <td width='1%'>)</td>"
        + "    <td width='93%'></td>"
        + "  </tr>"
        + "<tr>"
        + "    <td anchor='west' width='1%'>center:</td>"
        + "    <td width='1%'>(</td>"
        + "    <td width='1%'>::jt_sc_center_x::</td>"
        + "    <td width='1%'>,</td>"
        + "    <td width='1%'>::jt_sc_center_y::</td>"
        + "    <td width='1%'>,</td>"
        + "    <td width='1%'>::jt_sc_center_z::</td>"
        + "    <td width='1%'>)</td>"
        + "    <td width='93%'></td>"
        + "  </tr>"
        + "<tr>"
        + "    <td anchor='west' colspan='9'>::jb_sc_scale::</td>"
        + "  </tr>"
        + "<tr>"
        + "    <td anchor='west' colspan='9'>"
        + "      <table>"
        + "        <tr>"
        + "          <td>Set center:</td>"
        + "          <td>::jb_sc_use_com_as_center::</td>"
        + "          <td>::jb_sc_use_cobb_as_center::</td>"
        + "        </tr>"
        + "       </table>"
        + "    </td>"
        + "  </tr>" + "</table>");

    add("gm_position_dimension", gm_position_dimension);
    add("gm_translation", gm_translation);
    add("gm_scalation", gm_scalation);
    // Each sub-panel row takes 1% of the height and the empty 97% row absorbs the rest, which
    // keeps the three boxes packed at the top.
    set_layout(""
        + "<table width='100%' height='100%' border='0'>"
        + "  <tr height='1%'>"
        + "    <td fill='horizontal'>::gm_position_dimension::</td>"
        + "  </tr>"
        + "<tr height='1%'>"
        + "    <td fill='horizontal'>::gm_translation::</td>"
        + "  </tr>"
        + "<tr height='1%'>"
        + "    <td fill='horizontal'>::gm_scalation::</td>"
        + "  </tr>"
        + "<tr height='97%'>" + "    <td></td>" + "  </tr>" + "</table>");
  }

  /**
   * Recomputes the bounding box and center of mass from the model's current vertices and writes
   * them into the read-out labels, rounded to three decimals.
   */
  public void surface_loaded()
  {
    bbmin = new double[3];
    bbmax = new double[3];
    bbsize = new double[3];
    for (int i = 0; i < 3; i++)
    {
      // Starting min at Double.MAX_VALUE and max at -Double.MAX_VALUE lets the first vertex
      // replace both. With no vertices they stay there, and bbsize becomes -MAX_VALUE - MAX_VALUE,
      // which overflows to negative infinity.
      bbmin[i] = Double.MAX_VALUE;
      bbmax[i] = -Double.MAX_VALUE;
      bbsize[i] = 0.0;
    }

    for (LinkedVert lv : YDMEditor._model._vlist)
    {
      // The min and max tests are independent ifs, not else-if, so a single vertex sets both
      // bounds; e.g. one vertex at x = 5 gives bbmin[0] = bbmax[0] = 5 and bbsize[0] = 0.
      if (lv._p.x < bbmin[0])
        bbmin[0] = lv._p.x;
      if (lv._p.y < bbmin[1])
        bbmin[1] = lv._p.y;
      if (lv._p.z < bbmin[2])
        bbmin[2] = lv._p.z;
      if (lv._p.x > bbmax[0])
        bbmax[0] = lv._p.x;
      if (lv._p.y > bbmax[1])
        bbmax[1] = lv._p.y;
      if (lv._p.z > bbmax[2])
        bbmax[2] = lv._p.z;
    }

    bbsize[0] = bbmax[0] - bbmin[0];
    bbsize[1] = bbmax[1] - bbmin[1];
    bbsize[2] = bbmax[2] - bbmin[2];

    center_of_mass = YDMEditor._model.CenterOfMassOfVertices();

    jl_pd_size.setText(String.format("size: (%.03f, %.03f, %.03f)", bbsize[0], bbsize[1], bbsize[2]));
    jl_pd_min
        .setText(String.format("bb min: (%.03f, %.03f, %.03f)", bbmin[0], bbmin[1], bbmin[2]));
    jl_pd_max
        .setText(String.format("bb max: (%.03f, %.03f, %.03f)", bbmax[0], bbmax[1], bbmax[2]));
    jl_pd_com.setText(String.format("center of mass: (%.03f, %.03f, %.03f)", center_of_mass.x,
        center_of_mass.y, center_of_mass.z));
  }
}
