/*
 * Builds the options tool for the 3D view: create_gui fills the inherited tab pane _jtp with six
 * tabs (segments, markers, texture volumes, slice planes, lights, miscellaneous) and then any
 * VIEW3D plugin tabs. Each tab is a GMPanel whose table-style layout string places components by
 * the names passed to add, written as "::name::". Most widgets are tied to a settings key, either
 * on a renderer class or on a renderer instance fetched from MasterControl's 3D viewport. The
 * segment and marker tabs, like the tool itself, build their widgets only when their own
 * create_gui runs and report this through gui_created. The other tabs build everything in their
 * constructors, so the viewport and its renderers must already exist when the outer create_gui
 * runs.
 */
package main.tools;

import gui.GeoMarkerShowTable;
import gui.LazyInitComponent;
import gui.SegSelector;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.Segment;
import main.view3d.Viewport3d;

import misc.geomarker.GMPoint;
import misc.geomarker.editor.GeoMarkerEditor;

import renderer.BBoxRenderer3d;
import renderer.BGImageRenderer2d;
import renderer.SegRenderer3d;
import renderer.Tex2Renderer3d;
import renderer.Tex3Renderer3d;

import settings.JBoolOptionCheckbox;
import settings.JColorOption;
import settings.JDoubleOptionTFSlider;
import settings.JEnumOptionComboBox;
import settings.JIntegerOptionSpinner;
import settings.JIntegerOptionTFSlider;
import settings.JIntegerOptionTextfield;
import settings.Settings;
import settings.SettingsListener;

import talnedor.YModuleType;

/**
 * The lighting tool is made in the constructor; the other tabs are made only in create_gui. The
 * tab pane _jtp and add_plugin_tabs are inherited, since neither is declared here.
 */
public final class ToolView3d extends ToolBox
                              implements LazyInitComponent
{

  /**
   * Marker tab: the marker renderer's show table sits beside an editor for GMPoint markers. Every
   * widget is made in create_gui.
   */
  private final class MarkerViewingOptions extends GMPanel
                                           implements LazyInitComponent
  {
    
    /**
     * Does no work, so a fresh instance is an empty panel until create_gui is called on it. The
     * outer create_gui does not call it.
     */
    public MarkerViewingOptions()
    {
      
      
    }

    /**
     * Besides holding the table, this field serves as the created flag for gui_created.
     */
    private GeoMarkerShowTable _gm_show_table;
    
    @Override
    public void create_gui()
    {
      // The table is built on the viewport's marker renderer, so MasterControl.get_v3d() must
      // return a live viewport by the time this runs.
      _gm_show_table = new GeoMarkerShowTable(MasterControl.get_v3d().get_marker_renderer());
      
      add("_gm_show_table", _gm_show_table);
      // The editor is set up for GMPoint markers, and its own create_gui is called before it is
      // added to this panel.
      GeoMarkerEditor gm_editor = new GeoMarkerEditor(GMPoint.class);
      gm_editor.create_gui();
      add("gm_editor", gm_editor);
      
      // The table only fills vertically, so it keeps its preferred width; the editor cell takes
      // 99% of the width and fills both ways.
      set_layout(
          "<table cellpadding='2' border='0' width='100%' height='100%'>"+
          "  <tr>"+
          "    <td fill='vertical'>::_gm_show_table::</td>"+
          "    <td width='99%' fill='both'>::gm_editor::</td>"+
          "  </tr>"+
          "</table>");
      
    }

    /**
     * True once create_gui has assigned the table. If the table's constructor throws, the field
     * stays null and this reports false.
     */
    @Override
    public boolean gui_created()
    {
      if(_gm_show_table != null) return(true);
      else return(false);
    }
    
  }
  
  /**
   * Segment tab: a segment selector on the left and, on the right, option groups tied to the
   * SegRenderer3d of the chosen segment. _sr3d is the state shared by the listener, update and the
   * widgets. It starts as the renderer of the temporary segment and is replaced each time the
   * selection changes.
   */
  private final class SegViewingOptions extends    GMPanel
                                        implements SettingsListener,
                                                   LazyInitComponent
  {

    private SegSelector _seg_sel;
    private JBoolOptionCheckbox _jbocb_show_seg;
    private JBoolOptionCheckbox _jbocb_show_points;

    private JIntegerOptionSpinner _jiot_point_dist;
    private JIntegerOptionTFSlider _jiotfs_point_size;
    private JDoubleOptionTFSlider _jdotfs_point_transparency;

    private JBoolOptionCheckbox   _jbocb_show_tex2;
    private JBoolOptionCheckbox   _jbocb_show_tex3;

    private JBoolOptionCheckbox _jbocb_show_mc;
    private JIntegerOptionTextfield _jiotf_mc_smooth;
    private JBoolOptionCheckbox _jbocb_mc_closing;
    private JBoolOptionCheckbox _jbocbmc_wire;

    /**
     * The renderer whose options the widgets now edit. It is null when the chosen segment has no
     * renderer, and update then disables the option group.
     */
    private SegRenderer3d _sr3d;

    /**
     * Outer container for the visibility checkbox and the three titled groups. update enables or
     * disables it as one unit.
     */
    private GMPanel _gmp_seg_options;
    private GMPanel _gmp_seg_mc_options;
    private GMPanel _gmp_seg_pc_options;
    private GMPanel _gmp_seg_tex_options;
    private GMPanel _gmp_seg_sel;

    /**
     * Leaves every field null. update must not run before create_gui, because it dereferences
     * _gmp_seg_options at once.
     */
    public SegViewingOptions()
    {

    }

    /**
     * Sets the group's enabled state from whether a renderer is bound. If one is, it reads the
     * five boolean options of that renderer from Settings into their checkboxes. The integer and
     * double widgets are not refreshed here. With no renderer, the checkboxes keep whatever they
     * showed last.
     */
    public void update()
    {

      _gmp_seg_options.setEnabled(_sr3d != null);

      if(_sr3d != null)
      {
        _jbocb_show_seg.setSelected(     Settings.get_bool_option( _sr3d, SegRenderer3d.OPT_VISIBLE      ) );
        _jbocb_show_points.setSelected(  Settings.get_bool_option( _sr3d, SegRenderer3d.OPT_SHOW_POINTS  ) );
        _jbocb_show_mc.setSelected(      Settings.get_bool_option( _sr3d, SegRenderer3d.OPT_SHOW_MC      ) );
        _jbocb_show_tex2.setSelected(    Settings.get_bool_option( _sr3d, SegRenderer3d.OPT_SHOW_TEX2D   ) );
        _jbocb_show_tex3.setSelected(    Settings.get_bool_option( _sr3d, SegRenderer3d.OPT_SHOW_TEX3D   ) );

      }

    }

    /**
     * Ignores which option changed and who changed it; any call re-reads all five flags through
     * update.
     */
    public void settings_changed(Object source, String opt_name, Object opt)
    {
      update();
    }

    @Override
    public void create_gui()
    {

      _sr3d  =  null;

      _seg_sel = new SegSelector();
      // Reacts only to SEG_SELECTION_CHANGED. It looks up the renderer for the chosen segment and,
      // when there is one, rebinds each of the eleven option widgets to the same keys on that
      // renderer.
      _seg_sel.addPropertyChangeListener(new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

          String property =  propertyChangeEvent.getPropertyName();

          if (SegSelector.SEG_SELECTION_CHANGED.equals(property)) {

            Segment seg = _seg_sel.get_selected_segment(); 
            
            // If this returns null, the widgets stay bound to the previous renderer, and the
            // update call below disables the group.
            _sr3d = MasterControl.get_v3d().get_seg_renderer(seg);

            if(_sr3d != null){

              _jbocb_show_seg.set_owner_option( _sr3d, SegRenderer3d.OPT_VISIBLE);
              // The checkbox text now names the chosen segment, replacing the "---" placeholder
              // set when the widget was made.
              _jbocb_show_seg.setText("Show " + seg.get_name());

              _jbocb_show_mc.set_owner_option( _sr3d , SegRenderer3d.OPT_SHOW_MC );
              _jiotf_mc_smooth.set_owner_option( _sr3d , SegRenderer3d.OPT_MC_SMOOTH );
              _jbocb_mc_closing.set_owner_option( _sr3d , SegRenderer3d.OPT_MC_CLOSING );
              _jbocbmc_wire.set_owner_option( _sr3d , SegRenderer3d.OPT_MC_WIREFRAME );

              _jbocb_show_points.set_owner_option( _sr3d , SegRenderer3d.OPT_SHOW_POINTS );
              _jiot_point_dist.set_owner_option(   _sr3d , SegRenderer3d.OPT_POINT_DIST );
              _jiotfs_point_size.set_owner_option( _sr3d , SegRenderer3d.OPT_POINT_SIZE );
              _jdotfs_point_transparency.set_owner_option( _sr3d , SegRenderer3d.OPT_POINT_TRANS );

              _jbocb_show_tex2.set_owner_option( _sr3d , SegRenderer3d.OPT_SHOW_TEX2D );
              _jbocb_show_tex3.set_owner_option( _sr3d , SegRenderer3d.OPT_SHOW_TEX3D );
            }

            // Runs whether or not a renderer was found, so the group's enabled state and the
            // checkboxes match the new selection.
            SegViewingOptions.this.update();
          }
        }
      });

      // The widgets are first bound to the renderer of the segment named ToolSegGen.TMP_SEG_NAME.
      // The selector listener above rebinds them later.
      Segment tmp_seg =  MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME); 
              
      _sr3d  =  MasterControl.get_v3d().get_seg_renderer(tmp_seg);

      _jbocb_show_seg = new JBoolOptionCheckbox(_sr3d, SegRenderer3d.OPT_VISIBLE );
      // Placeholder text until a selection gives the segment's name.
      _jbocb_show_seg.setText("---");

      _gmp_seg_sel = new GMPanel();
      _gmp_seg_sel.add("_seg_sel" ,_seg_sel);
      // The caption row gets 1% of the height and the selector gets 98%, filling both ways.
      _gmp_seg_sel.set_layout(
          "<table cellpadding='0' border='0' width='100%' height='100%'>"+
          "  <tr height='1%'>"+
          "    <td>Select segment</td>"+
          "  </tr>"+
          "<tr height='98%'>"+
          "    <td fill='both'>::_seg_sel::</td>"+
          "  </tr>"+
          "</table>");
      


      _jbocb_show_mc = new JBoolOptionCheckbox(_sr3d , SegRenderer3d.OPT_SHOW_MC );
      _jiotf_mc_smooth = new JIntegerOptionTextfield( _sr3d, SegRenderer3d.OPT_MC_SMOOTH, 3);
      _jbocb_mc_closing = new JBoolOptionCheckbox( _sr3d, SegRenderer3d.OPT_MC_CLOSING);
      _jbocbmc_wire = new JBoolOptionCheckbox(_sr3d, SegRenderer3d.OPT_MC_WIREFRAME);

      _gmp_seg_mc_options = new GMPanel();
      _gmp_seg_mc_options.setBorder(BorderFactory.createTitledBorder(
          BorderFactory.createEtchedBorder(), "Marching Cube", TitledBorder.CENTER, TitledBorder.TOP));

      _gmp_seg_mc_options.add("_cb_show_mc", _jbocb_show_mc);
      _gmp_seg_mc_options.add("_jbocb_show_mc_closing", _jbocb_mc_closing);
      _gmp_seg_mc_options.add("_jiot_mc_smooth", _jiotf_mc_smooth);
      _gmp_seg_mc_options.add("_jbocbmc_wire", _jbocbmc_wire);

      // The three checkboxes each span both columns. Only the smoothing row splits into an
      // east-anchored label and a west-anchored field.
      _gmp_seg_mc_options.set_layout(
          "<table cellpadding='0' border='0' width='100%'>"+
          "  <tr>"+
          "    <td colspan='2'>::_cb_show_mc::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td colspan='2'>::_jbocbmc_wire::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td colspan='2'>::_jbocb_show_mc_closing::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td anchor='east'>Smoothing Steps</td>"+
          "    <td anchor='west'>::_jiot_mc_smooth::</td>"+
          "  </tr>"+
          "</table>");

      _jbocb_show_points = new JBoolOptionCheckbox(_sr3d, SegRenderer3d.OPT_SHOW_POINTS );
      _jiot_point_dist = new JIntegerOptionSpinner(_sr3d, SegRenderer3d.OPT_POINT_DIST,1 ,10 ,1 );
      _jdotfs_point_transparency = new JDoubleOptionTFSlider(_sr3d , SegRenderer3d.OPT_POINT_TRANS ,0.0,1.0);
      _jiotfs_point_size = new JIntegerOptionTFSlider( _sr3d , SegRenderer3d.OPT_POINT_SIZE , 1, 10 );


      _gmp_seg_pc_options = new GMPanel();
      _gmp_seg_pc_options.setBorder(BorderFactory.createTitledBorder(
          BorderFactory.createEtchedBorder(), "Point Cloud", TitledBorder.CENTER, TitledBorder.TOP));
      _gmp_seg_pc_options.add("_cb_show_points", _jbocb_show_points);
      _gmp_seg_pc_options.add("_jiot_point_dist", _jiot_point_dist);
      _gmp_seg_pc_options.add("_jdotfs_point_transparency" ,_jdotfs_point_transparency);
      _gmp_seg_pc_options.add("_jiotfs_point_size",_jiotfs_point_size);

      // The show checkbox spans both columns; each row below puts a right-aligned label next to
      // its widget.
      _gmp_seg_pc_options.set_layout(
          "<table cellpadding='0' border='0' width='100%'>"+
          "  <tr>"+
          "    <td colspan='2'>::_cb_show_points::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td anchor='east'>Point Distance</td>"+
          "    <td anchor='west'>::_jiot_point_dist::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td anchor='east'>Point Size</td>"+
          "    <td anchor='west'>::_jiotfs_point_size::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td anchor='east'>Transparency</td>"+
          "    <td anchor='west'>::_jdotfs_point_transparency::</td>"+
          "  </tr>"+
          "</table>");

      _jbocb_show_tex2 = new JBoolOptionCheckbox(_sr3d , SegRenderer3d.OPT_SHOW_TEX2D);
      _jbocb_show_tex3 = new JBoolOptionCheckbox(_sr3d , SegRenderer3d.OPT_SHOW_TEX3D);

      _gmp_seg_tex_options = new GMPanel();
      _gmp_seg_tex_options.setBorder(BorderFactory.createTitledBorder(
          BorderFactory.createEtchedBorder(), "Texture", TitledBorder.CENTER, TitledBorder.TOP));

      _gmp_seg_tex_options.add("_cb_show_tex2" ,_jbocb_show_tex2);
      _gmp_seg_tex_options.add("_cb_show_tex3",_jbocb_show_tex3);

      // Single column: the 2D texture checkbox above the 3D one.
      _gmp_seg_tex_options.set_layout(
          "<table cellpadding='0' border='0' width='100%'>"+
          "  <tr>"+
          "    <td>::_cb_show_tex2::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td>::_cb_show_tex3::</td>"+
          "  </tr>"+
          "</table>");
      
      _gmp_seg_options =  new GMPanel();
      _gmp_seg_options.add("_cb_show_seg"              , _jbocb_show_seg);
      _gmp_seg_options.add("_yseg_mc_options"          , _gmp_seg_mc_options);
      _gmp_seg_options.add("_yseg_pc_options"          , _gmp_seg_pc_options);
      _gmp_seg_options.add("_yseg_tex_options"         , _gmp_seg_tex_options);

      // Left column, top to bottom: segment visibility, marching cube group, texture group. The
      // point cloud group fills the right column across all three rows.
      _gmp_seg_options.set_layout(
          "<table cellpadding='0' border='0' width='100%' height='100%'>"+
          "  <tr>"+
          "    <td>::_cb_show_seg::</td>"+
          "    <td fill='both' rowspan='3'>::_yseg_pc_options::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td fill='both' anchor='north'>::_yseg_mc_options::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td fill='both'>::_yseg_tex_options::</td>"+
          "  </tr>"+
          "</table>");

      // Stays disabled until the first selection event, or a settings_changed call, runs update.
      // create_gui itself never calls update.
      _gmp_seg_options.setEnabled(false);

      add("_gm_seg_sel"                 , _gmp_seg_sel);
      add("gm_options"                 , _gmp_seg_options);

      // The selector column gets 1% of the width and the options 99%, so the options take any
      // spare space.
      set_layout(
        "<table cellpadding='2' border='0' width='100%' height='100%'>"+
        "  <tr>"+
        "    <td width='1%' fill='both'>::_gm_seg_sel::</td>"+
        "    <td width='99%' fill='both'>::gm_options::</td>"+
        "  </tr>"+
        "</table>");
    }

    /**
     * _seg_sel is assigned near the top of create_gui, so this reports true even if a later step
     * in create_gui throws.
     */
    public boolean gui_created()
    {
      if(_seg_sel != null) return(true);
      else return(false);
    }
    
  }

  /**
   * Volume tab: the 2D and 3D texture panels side by side, each taking 50% of the width. It is
   * built in its constructor.
   */
  private final class TexOptions extends GMPanel
  {
    
    private final Tex2dOptions _t2do;
    private final Tex3dOptions _t3do;
    
    public TexOptions()
    {
      
      _t2do = new Tex2dOptions();
      _t3do = new Tex3dOptions();
      
      add("_t2do", _t2do);
      add("_t3do", _t3do);
      
      set_layout(
          "<table cellpadding='2' border='0' width='100%' height='100%'>"+
          "  <tr>"+
          "    <td width='50%' anchor='west' fill='both'>::_t2do::</td>"+
          "    <td width='50%' anchor='west' fill='both'>::_t3do::</td>"+
          "  </tr>"+
          "</table>");
    }
    
    
  }
  
  /**
   * Options for 2D texture volume rendering. Alpha, colour, steps and enable are keyed on the
   * Tex2Renderer3d class. The colour mode box is tied to the image renderer of the viewport's
   * actual Tex2Renderer3d instance, so that renderer must exist when this constructor runs.
   */
  private final class Tex2dOptions extends GMPanel
  {

    private final JColorOption _jco_tex2_bg_color;
    private final JBoolOptionCheckbox _jboc_show_bg2d;
    private final JEnumOptionComboBox _jeocb_color_mode_tex2d;
    private final JDoubleOptionTFSlider _jdotfs_tex2_bg_transparency;
    private final JIntegerOptionSpinner _jios_tex2d_steps;
    
    public Tex2dOptions()
    {
      
      setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Texture2D Volume Rendering", TitledBorder.CENTER, TitledBorder.TOP));
      
      // Used only to reach the image renderer for the colour mode box.
      Tex2Renderer3d t2r = MasterControl.get_v3d().get_tex2_renderer();
      
      _jdotfs_tex2_bg_transparency = new JDoubleOptionTFSlider(Tex2Renderer3d.class, Tex2Renderer3d.OPT_BG_TRANS,0.0,1.0);
      
      _jco_tex2_bg_color = new  JColorOption(Tex2Renderer3d.class, Tex2Renderer3d.OPT_BG_COLOR);
      
      _jios_tex2d_steps = new JIntegerOptionSpinner(Tex2Renderer3d.class,Tex2Renderer3d.OPT_TEX_STEPS,1,8,1);
      
      _jboc_show_bg2d = new JBoolOptionCheckbox(Tex2Renderer3d.class,Tex2Renderer3d.OPT_RENDER_BG);
      _jboc_show_bg2d.setText("Enable");
      
      _jeocb_color_mode_tex2d =  new JEnumOptionComboBox(t2r.get_image_renderer(),BGImageRenderer2d.OPT_COLOR_MODE);

      // A plain JPanel, so the enable checkbox, the label and the combo box sit in one row under
      // its default flow layout. That row spans all four columns of the table.
      JPanel title_panel =  new JPanel();
      title_panel.add(_jboc_show_bg2d);
      title_panel.add(new JLabel("Color Mode:"));
      title_panel.add(_jeocb_color_mode_tex2d);
      
      add("_jtf_tex2_bg_transparency", _jdotfs_tex2_bg_transparency);
      add("_jco_tex2_bg_color", _jco_tex2_bg_color);
      add("_jspin_tex2d_steps", _jios_tex2d_steps);
      add("title_panel", title_panel);
      
      // Row two puts the alpha slider across three columns. Row three pairs steps and colour, each
      // with a right-aligned label.
      set_layout(
          "<table cellpadding='2' border='0' width='100%'>"+
          "  <tr>"+
          "    <td colspan='4'>::title_panel::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td>Alpha:</td>"+
          "    <td colspan='3' fill='horizontal'>::_jtf_tex2_bg_transparency::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td anchor='east'>Steps:</td>"+
          "    <td anchor='west'>::_jspin_tex2d_steps::</td>"+
          "    <td anchor='east'>Color:</td>"+
          "    <td anchor='west'>::_jco_tex2_bg_color::</td>"+
          "  </tr>"+
          "</table>");
    }
  }
  
  /**
   * Same layout and keys as the 2D panel, but on Tex3Renderer3d, with an extra row for the shading
   * and filtering checkboxes.
   */
  private final class Tex3dOptions extends GMPanel
  {

    private final JColorOption _jco_tex3_bg_color;
    private final JBoolOptionCheckbox _jboc_show_bg3d;
    private final JEnumOptionComboBox _jeocb_color_mode_tex3d;
    private final JDoubleOptionTFSlider _jdotfs_bg_tex3_transparency;
    private final JIntegerOptionSpinner _jios_tex3d_steps;
    private final JBoolOptionCheckbox _jboc_use_shading;
    private final JBoolOptionCheckbox _jboc_best_filtering;
    
    public Tex3dOptions()
    {
      
      setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Texture3D Volume Rendering", TitledBorder.CENTER, TitledBorder.TOP));
      
      // As in the 2D panel, only the colour mode box needs the renderer instance; every other
      // widget is keyed on the class.
      Tex3Renderer3d t3r = MasterControl.get_v3d().get_tex3_renderer();
      
      _jdotfs_bg_tex3_transparency = new JDoubleOptionTFSlider(Tex3Renderer3d.class, Tex3Renderer3d.OPT_BG_TRANS, 0.0, 1.0);
      
      _jco_tex3_bg_color = new  JColorOption(Tex3Renderer3d.class, Tex3Renderer3d.OPT_BG_COLOR);
      
      _jios_tex3d_steps = new JIntegerOptionSpinner(Tex3Renderer3d.class,Tex3Renderer3d.OPT_TEX_STEPS,1,8,1);
      
      _jboc_show_bg3d = new JBoolOptionCheckbox(Tex3Renderer3d.class,Tex3Renderer3d.OPT_RENDER_BG);
      _jboc_show_bg3d.setText("Enable");
      
      _jeocb_color_mode_tex3d =  new JEnumOptionComboBox(t3r.get_image_renderer(),BGImageRenderer2d.OPT_COLOR_MODE);
      
      _jboc_use_shading = new JBoolOptionCheckbox(Tex3Renderer3d.class,Tex3Renderer3d.OPT_RENDER_SHADED);
      
      _jboc_best_filtering = new JBoolOptionCheckbox(Tex3Renderer3d.class,Tex3Renderer3d.OPT_NICEST_FILTERING);

      JPanel title_panel =  new JPanel();
      title_panel.add(_jboc_show_bg3d);
      title_panel.add(new JLabel("Color Mode:"));
      title_panel.add(_jeocb_color_mode_tex3d);
      
      add("_jtf_bg_tex3_transparency", _jdotfs_bg_tex3_transparency);
      add("_jco_tex3_bg_color", _jco_tex3_bg_color);
      add("_jspin_tex3d_steps", _jios_tex3d_steps);
      add("_jboc_use_shading", _jboc_use_shading);
      add("_jboc_best_filtering", _jboc_best_filtering);
      add("title_panel", title_panel);
      
      // The last row splits the four columns into two pairs, one for each new checkbox.
      set_layout(
          "<table cellpadding='2' border='0' width='100%'>"+
          "  <tr>"+
          "    <td colspan='4'>::title_panel::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td>Alpha:</td>"+
          "    <td colspan='3' fill='horizontal'>::_jtf_bg_tex3_transparency::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td anchor='east'>Steps:</td>"+
          "    <td anchor='west'>::_jspin_tex3d_steps::</td>"+
          "    <td anchor='east'>Color:</td>"+
          "    <td anchor='west'>::_jco_tex3_bg_color::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td colspan='2'>::_jboc_use_shading::</td>"+
          "    <td colspan='2'>::_jboc_best_filtering::</td>"+
          "  </tr>"+
          "</table>");
    }
  }
  
  /**
   * Slice plane tab: visibility checkboxes and plane colours, all keyed on the Tex2Renderer3d
   * class. The field initialisers run before the constructor body, so these three widgets exist
   * when the body first uses them.
   */
  private final class SlicePlaneOptions extends GMPanel
  {
    
    private final JBoolOptionCheckbox _cb_show_slice_plane = new JBoolOptionCheckbox(Tex2Renderer3d.class, Tex2Renderer3d.OPT_RENDER_PLANE);
    private final JBoolOptionCheckbox _cb_show_ortho_slices = new JBoolOptionCheckbox(Tex2Renderer3d.class, Tex2Renderer3d.OPT_RENDER_ORTHO);
    private final JDoubleOptionTFSlider _jtf_slice_plane_transparency = new JDoubleOptionTFSlider(Tex2Renderer3d.class, Tex2Renderer3d.OPT_PLANE_TRANS,0.0,1.0);
    
    private final JColorOption _jco_trans;
    private final JColorOption _jco_saggi;
    private final JColorOption _jco_front;

    
    public SlicePlaneOptions()
    {
      // The slider's value is set from the stored setting right after the slider is made. None of
      // the other widgets here gets such a call.
      _jtf_slice_plane_transparency.setValue(Settings.get_double_option(Tex2Renderer3d.class, Tex2Renderer3d.OPT_PLANE_TRANS));

      // One colour option per plane key; the layout below labels them Transversal, Sagittal and
      // Frontal.
      _jco_trans = new JColorOption(Tex2Renderer3d.class, Tex2Renderer3d.OPT_PLANE_T_COLOR);
      _jco_saggi = new JColorOption(Tex2Renderer3d.class, Tex2Renderer3d.OPT_PLANE_S_COLOR);
      _jco_front = new JColorOption(Tex2Renderer3d.class, Tex2Renderer3d.OPT_PLANE_F_COLOR);
      
      GMPanel gm_show_options =  new GMPanel();
      gm_show_options.add("_cb_show_slice_plane" ,_cb_show_slice_plane);
      gm_show_options.add("_cb_show_ortho_slices" ,_cb_show_ortho_slices);
      gm_show_options.set_layout(
          "<table width='100%'>"+
          "  <tr>"+
          "    <td anchor='east'>::_cb_show_slice_plane::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td anchor='east'>::_cb_show_ortho_slices::</td>"+
          "  </tr>"+
          "</table>");
      
      gm_show_options.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Visibility", TitledBorder.CENTER, TitledBorder.TOP));
      

      GMPanel gm_plane_colors =  new GMPanel();
      gm_plane_colors.add("_jco_trans" ,_jco_trans);
      gm_plane_colors.add("_jco_saggi" ,_jco_saggi);
      gm_plane_colors.add("_jco_front" ,_jco_front);
      gm_plane_colors.add("_jtf_slice_plane_transparency", _jtf_slice_plane_transparency);
      // Three label-and-colour pairs fill six columns. The transparency row uses a nested table
      // spanning all six, with a 1% label cell so the slider gets the rest.
      gm_plane_colors.set_layout(
          "<table width='100%'>"+
          "  <tr>"+
          "    <td anchor='east'>Transversal</td>"+
          "    <td anchor='west'>::_jco_trans::</td>"+
          "    <td anchor='east'>Sagittal</td>"+
          "    <td anchor='west'>::_jco_saggi::</td>"+
          "    <td anchor='east'>Frontal</td>"+
          "    <td anchor='west'>::_jco_front::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td colspan='6'>"+
          "      <table width='100%'>"+
          "        <tr>"+
          "          <td width='1%'>Transparency</td>"+
          "          <td width='99%' fill='horizontal'>::_jtf_slice_plane_transparency::</td>"+
          "        </tr>"+
          "      </table>"+
          "    </td>"+
          "  </tr>"+
          "</table>");
      gm_plane_colors.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Plane Colors", TitledBorder.CENTER, TitledBorder.TOP));
      
      
      add("gm_show_options",gm_show_options);
      add("gm_plane_colors",gm_plane_colors);
      
      // The visibility group keeps its preferred width (1%), and the colour group takes the rest.
      set_layout(
          "<table cellpadding='2' border='0' width='100%' height='100%'>"+
          "  <tr>"+
          "    <td width='1%' fill='both'>::gm_show_options::</td>"+
          "    <td width='99%'  fill='both'>::gm_plane_colors::</td>"+
          "  </tr>"+
          "</table>");
      
    }
    
  }
  
  /**
   * Viewport-wide options keyed on the Viewport3d class, plus the volume box's visibility keyed on
   * the BBoxRenderer3d class.
   */
  private final class MiscOptions extends GMPanel
  {
    
    private final JBoolOptionCheckbox _jbcb_show_fog;
    /**
     * Made in its field initialiser, before the constructor body; the other widgets are made in
     * the body.
     */
    private final JDoubleOptionTFSlider _jtf_foginess =  new JDoubleOptionTFSlider(Viewport3d.class, Viewport3d.OPT_FOGGINESS, 0.0, 1.0);
    private final JBoolOptionCheckbox    _jco_stereo_mode;
    private final JDoubleOptionTFSlider _jtf_stereo_eye_dist;
    private final JColorOption _jco_bg;
    private final JBoolOptionCheckbox _jbcb_bb_show;
    
    public MiscOptions()
    {
      
      _jbcb_show_fog = new JBoolOptionCheckbox(Viewport3d.class, Viewport3d.OPT_FOG_SHOW);
      
      _jco_bg = new JColorOption(Viewport3d.class, Viewport3d.OPT_BG_COLOR);
      
      _jco_stereo_mode = new JBoolOptionCheckbox(Viewport3d.class,  Viewport3d.OPT_STEREO);
      
      // The range runs from -0.2 to 0.2, so negative eye distances can be entered.
      _jtf_stereo_eye_dist = new JDoubleOptionTFSlider(Viewport3d.class, Viewport3d.OPT_STEREO_EYE_DIST, -0.2, 0.2);
      
      _jbcb_bb_show = new JBoolOptionCheckbox(BBoxRenderer3d.class, BBoxRenderer3d.OPT_VISIBLE);
      
      GMPanel gm_fog =  new GMPanel();
      gm_fog.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Fog", TitledBorder.CENTER, TitledBorder.TOP));
      gm_fog.add("_jtf_foginess", _jtf_foginess);
      gm_fog.add("_cb_show_fog",_jbcb_show_fog);
      gm_fog.set_layout(
          "<table>"+
          "  <tr>"+
          "    <td>Fogginess:</td>"+
          "    <td>::_jtf_foginess::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td colspan='2'>::_cb_show_fog::</td>"+
          "  </tr>"+
          "</table>");
      
      GMPanel gm_bg  = new GMPanel();
      gm_bg.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Background", TitledBorder.CENTER, TitledBorder.TOP));
      gm_bg.add("_jco_bg", _jco_bg);
      gm_bg.set_layout(
          "<table cellpadding='2' border='0'>"+
          "  <tr>"+
          "    <td>::_jco_bg::</td>"+
          "  </tr>"+
          "</table>");
      
      GMPanel gm_bounding_box = new GMPanel();
      gm_bounding_box.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Volume Box", TitledBorder.CENTER, TitledBorder.TOP));
      gm_bounding_box.add("_jbcb_bb_show", _jbcb_bb_show);
      gm_bounding_box.set_layout(
          "<table cellpadding='2' border='0' width='100%'>"+
          "  <tr>"+
          "    <td>::_jbcb_bb_show::</td>"+
          "  </tr>"+
          "</table>");
      
      GMPanel gm_stereo = new GMPanel();
      gm_stereo.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Stereo View", TitledBorder.CENTER, TitledBorder.TOP));
      gm_stereo.add("_jco_stereo_mode", _jco_stereo_mode);
      gm_stereo.add("_jtf_stereo_eye_dist",_jtf_stereo_eye_dist);
      gm_stereo.set_layout(
          "<table cellpadding='2' border='0' width='100%'>"+
          "  <tr>"+
          "    <td width='99%' fill='horizontal'>::_jtf_stereo_eye_dist::</td>"+
          "    <td width='1%'>::_jco_stereo_mode::</td>"+
          "  </tr>"+
          "</table>");
      
      // Checked once, at construction. If stereo support changes later, this group's enabled state
      // does not follow it.
      if(!MasterControl.get_v3d().get_stereo_available())
      {
        gm_stereo.setEnabled(false);
      }
      
      add("gm_fog", gm_fog);
      add("gm_bg", gm_bg);
      add("gm_bounding_box",gm_bounding_box);
      add("gm_stereo", gm_stereo);
      
      
      // Fog, background and volume box sit side by side in one row; the stereo group spans all
      // three columns below them.
      set_layout(
          "<table cellpadding='2' border='0' width='100%' height='100%'>"+
          "  <tr>"+
          "    <td fill='both'>::gm_fog::</td>"+
          "    <td fill='both'>::gm_bg::</td>"+
          "    <td fill='both'>::gm_bounding_box::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td fill='both' colspan='3'>::gm_stereo::</td>"+
          "  </tr>"+
          "</table>");
      
      
    }
    
  }
  
  /**
   * Made and initialised in the constructor, so this tab exists before create_gui adds it. Unlike
   * the other tabs, it is reused rather than rebuilt.
   */
  private final ToolLighting _tool_lighting;

  /**
   * Set only as the last step of create_gui, so it stays false if any tab constructor or plugin
   * step throws.
   */
  private boolean _gui_created;

  /**
   * Builds only the lighting tool; all other tabs wait for create_gui.
   */
  public ToolView3d()
  {
    
    _tool_lighting = new ToolLighting();
    _tool_lighting.initialize();
    _gui_created = false;
    
  }
  
  @Override
  public void create_gui()
  {
    
    // Each call gives a title, no icon, the panel and a tooltip, and tabs appear in call order.
    // The segment and marker panels are added while still empty, because their create_gui is not
    // called here.
    _jtp.addTab("segments", null, new SegViewingOptions(), "Segment Rendering");
    _jtp.addTab("marker" , null , new MarkerViewingOptions(), "Marker Rendering");
    _jtp.addTab("volume", null, new TexOptions(), "Texture Rendering");
    _jtp.addTab("slice planes", null, new SlicePlaneOptions(), "Slice Plane Rendering");
    _jtp.addTab("lights", null, _tool_lighting, "Light Settings");
    _jtp.addTab("misc", null, new MiscOptions(), "Miscellaneous Settings");
    
    // Plugin tabs for the VIEW3D module type come after the six built-in tabs.
    add_plugin_tabs(YModuleType.VIEW3D);
    
    // The tab pane sits in the centre of a BorderLayout, so it fills the whole tool.
    setLayout(new BorderLayout());

    add(_jtp,BorderLayout.CENTER);

    // Set after every tab and plugin tab has been added, so gui_created reports true only after a
    // full build.
    _gui_created = true;
    
  }

  @Override
  public boolean gui_created()
  {
    // Reflects the flag set at the end of create_gui; it is false from construction until then.
    return(_gui_created);
  }
    
}
