/*
 * Provides a tool panel for offline ray-cast rendering of the loaded volume: its GUI gathers image
 * size, thread count and tab settings, and the render button starts an OfflineRenderThread. That
 * thread takes a RenderSettings snapshot from get_render_settings and renders into an ARGB image
 * shown live in a result window. It announces start and end through image-stack messages and, when
 * not stopped and auto save is on, writes a PNG and an XML settings file under one timestamped
 * base name. Loading an XML file runs the reverse path, pushing its values back into Settings, the
 * tabs and the 3D viewport. The tool also observes the transfer function and forwards new segment
 * color tables to the 2D and 3D texture previews, and create_gui must run before rendering or
 * loading because both use the tabs it creates.
 */
package main.tools;

import gui.LazyInitComponent;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.media.j3d.Transform3D;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.view3d.Viewport3d;

import misc.StopWatch;
import misc.grid.gradients.GradientCachingMethod;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import raycaster.RayCastingRenderer;
import raycaster.gui.LightingTab;
import raycaster.gui.RayCasterGuiInitializer;
import raycaster.gui.RenderOptionTab;
import raycaster.gui.RenderResultWindow;
import raycaster.gui.SegmentOptionTab;
import raycaster.gui.SequenceTab;
import raycaster.gui.TransferFunctionTab;
import raycaster.settings.RenderInfoFactory;
import raycaster.settings.RenderSettings;
import raycaster.settings.RenderSettingsIO;

import renderer.BGImageRenderer2d;
import renderer.SegmentColorTableMap;

import settings.JIntegerOptionTextfield;
import settings.Settings;
import settings.SettingsOwner;

import threads.RSThread;

import talnedor.YModuleType;

/**
 * @see OfflineRenderThread
 * @see Settings
 * @see RenderSettings
 * 
 */
public final class ToolRayCasting extends ToolBox implements
    YObserverWantsAWTThread, SettingsOwner, LazyInitComponent
{
  /**
   * Message id registered once at class load; sent through the image stack when a render thread
   * begins, before the renderer is built.
   */
  public static final int M_RENDERING_STARTED = Message
      .register_message("Offline Rendering Started");

  /**
   * Sent at the end of every render run, whether it finished or was stopped, so listeners can pair
   * it with M_RENDERING_STARTED.
   */
  public static final int M_RENDERING_ENDED = Message
      .register_message("Offline Rendering Ended");

  // date format used for file naming (@see java.text.SimpleDateFormat)
  public static final String OPT_DATE_FORMAT_STRING =
      Settings.register_str_opt(ToolRayCasting.class,
                                "date format",
                                "date format used in output file naming "
                                    + "(see java.text.SimpleDateFormat)",
                                "yyyy_MM_dd_HHmmss");

  /**
   * When true, update hands each new segment color table to the 2D texture renderer's image
   * renderer.
   */
  public static final String OPT_UPDATE_TR2D =
      Settings.register_bool_opt(ToolRayCasting.class,
                                 "2D Texture Preview",
                                 "Use the 2D Texture Renderer as Preview",
                                 true);

  /**
   * Same as OPT_UPDATE_TR2D for the 3D texture renderer; the two are checked independently, so
   * both previews can be updated from one message.
   */
  public static final String OPT_UPDATE_TR3D =
      Settings.register_bool_opt(ToolRayCasting.class,
                                 "3D Texture Preview",
                                 "Use the 3D Texture Renderer as Preview",
                                 true);

  /**
   * path of the resources directory (lit sphere maps, etc.)
   */
  public static final String OPT_RESOURCES_DIR =
      Settings.register_str_opt(ToolRayCasting.class,
                                "resources directory",
                                "path of the directory where resources are "
                                    + "stored (Lit Sphere Maps, etc)",
                                "resources");

  /**
   * Base directory for rendered images and settings files, and the starting directory of the load
   * dialog; it is joined with a slash, so a relative value such as the default resolves against
   * the working directory.
   */
  public static final String OPT_RESULT_DIR =
      Settings.register_str_opt(ToolRayCasting.class,
                                "result directory",
                                "path of the directory where the rendered "
                                    + "images will be stored",
                                "results");

  /**
   * Checked only after a render that was not stopped; when false the result stays in the result
   * window only.
   */
  public static final String OPT_AUTO_SAVE =
      Settings.register_bool_opt(ToolRayCasting.class,
                                 "auto save",
                                 "automatic save of image and settings files "
                                     + "after rendering",
                                 true);

  public static final String OPT_GRADIENT_CACHING =
      Settings.register_enum_opt(ToolRayCasting.class,
                                 "gradient caching",
                                 "Method used to cache the gradients during "
                                     + "the calculation",
                                 GradientCachingMethod.HASH);

  /**
   * Bound to a text field in create_gui and copied into each settings snapshot, where it sets the
   * image width; with both 512 defaults the image holds 262144 pixels.
   */
  public static final String OPT_IMG_WIDTH =
      Settings.register_int_opt(ToolRayCasting.class,
                                "image width",
                                "width of the resulting image in pixels",
                                512);

  public static final String OPT_IMG_HEIGHT =
      Settings.register_int_opt(ToolRayCasting.class,
                                "image height",
                                "height of the resulting image in pixels",
                                512);

  /**
   * Double. Rate at which the ray is sampled along its way through the volume.
   */
  public static final String OPT_SAMPLING_RATE =
      Settings.register_double_opt(ToolRayCasting.class,
                                   "sampling rate",
                                   "Rate at which the ray is sampled along its "
                                       + "way through the volume. "
                                       + "1 is the voxel spacing.",
                                   1d);

  /**
   * Double. Epsilon parameter for early ray termination
   */
  public static final String OPT_RAY_TERM =
      Settings.register_double_opt(ToolRayCasting.class,
                                   "ray termination",
                                   "epsilon used for early ray termination",
                                   0.005d);

  /**
   * Copied into each settings snapshot for the renderer and edited through the two-column threads
   * field.
   */
  public static final String OPT_THREAD_COUNT =
      Settings.register_int_opt(ToolRayCasting.class,
                                "thread_count",
                                "Number of render threads to use",
                                4);

  public static final String OPT_USE_OCTREE =
      Settings.register_bool_opt(ToolRayCasting.class,
                                 "use octree",
                                 "If true, uses an binary hierarchy for "
                                     + "empty space skipping.",
                                 true);

  public static final String OPT_GRADIENT_WEIGHT =
      Settings.register_bool_opt(ToolRayCasting.class,
                                 "x use gradient weight",
                                 "weights the alpha value of a sample "
                                     + "depending on the gradient length",
                                 false);

  public static final String OPT_BISEC_STEPS =
      Settings.register_int_opt(ToolRayCasting.class,
                                "x bisec steps",
                                "maximum number of steps to find bisec position",
                                10);

  /**
   * Instance name of this particular component.
   */
  private final String _name;

  /**
   * Points to this, just needed for access in inner class.
   */
  private final ToolRayCasting _tool_instance;

  /**
   * Set only at the end of create_gui, so gui_created reports true only once every tab exists.
   */
  private boolean _gui_created = false;

  /**
   * The tabs below are assigned in create_gui; get_render_settings and restore_settings
   * dereference them, so both need the GUI built first.
   */
  private RenderOptionTab _render_tab;

  private TransferFunctionTab _tf_tab;

  private SegmentOptionTab _segment_option_tab;

  private LightingTab _lighting_tab;

  private SequenceTab _sequence_tab;

  /**
   * Starts a render through start_rendering.
   */
  private JButton _jb_render;

  /**
   * Opens the XML settings loader.
   */
  private JButton _jb_load_settings;

  /**
   * These text fields edit OPT_IMG_WIDTH, OPT_IMG_HEIGHT and OPT_THREAD_COUNT of this owner.
   */
  private JIntegerOptionTextfield _jiotf_width;

  private JIntegerOptionTextfield _jiotf_height;

  private JIntegerOptionTextfield _jiotfs_threads;

  /**
   * Creates a new tool instance for rendering an image file.
   */
  public ToolRayCasting() {
    // Fixed instance name returned by get_name.
    _name = "Offline Render Tool";
    _tool_instance = this;
  }

  /**
   * Builds the output base name from the result directory, the prefix image and the current time
   * in the configured date format, then starts a render thread for it. With the defaults the base
   * is results/image_ followed by the time in yyyy_MM_dd_HHmmss form; the writers later add .png
   * and _settings.xml, so both files of one render share that base.
   */
  private final void start_rendering() {
    Date date = new Date();
    String path = Settings.get_str_option(this, OPT_RESULT_DIR) + "/";
    String file_name_prefix = "image";
    // The formatter is built on every call, so a changed date format option takes effect on the
    // next render; an invalid pattern makes SimpleDateFormat throw IllegalArgumentException here,
    // before any thread starts.
    DateFormat date_format =
        new SimpleDateFormat(Settings.get_str_option(this,
            OPT_DATE_FORMAT_STRING));
    String file_name =
        path + file_name_prefix + "_" + date_format.format(date);
    // The thread snapshots the render settings in its constructor, on this calling thread, before
    // start runs my_run.
    OfflineRenderThread render_thread =
        new OfflineRenderThread(this, true, file_name);
    render_thread.start();
  }

  /**
   * Assembles a fresh RenderSettings from the GUI tabs, the 3D viewport transforms and the
   * Settings options. Each call returns a new object, so a render thread keeps its own copy
   * unaffected by later edits in the GUI.
   */
  public final RenderSettings get_render_settings() {
    RenderSettings render_settings = new RenderSettings();
    render_settings.set_render_info(RenderInfoFactory.create_render_info());
    render_settings.set_segment_settings(_tf_tab.get_segment_settings());
    render_settings.set_lighting_settings(_lighting_tab.get_lighting_settings());
    // The viewport getter fills the passed Transform3D in place, so a new instance is made for
    // each transform.
    Transform3D view_transform = new Transform3D();
    MasterControl.get_v3d().get_view_transform(view_transform);
    render_settings.set_view_transform(view_transform);
    Transform3D world_transform = new Transform3D();
    MasterControl.get_v3d().get_world_transform(world_transform);
    render_settings.set_world_transform(world_transform);
    render_settings.set_filter_settings(_render_tab.get_filter_settings());
    render_settings.set_light_transform(
                                        MasterControl.get_v3d()
                                                     .get_data_to_light_transform(null));
    render_settings.set_width(Settings.get_int_option(this, OPT_IMG_WIDTH));
    render_settings.set_height(Settings.get_int_option(this, OPT_IMG_HEIGHT));
    // The double options are narrowed to float; a stored 0.005 becomes the nearest float value.
    render_settings.set_sampling_rate(Settings.get_double_option(this,
        OPT_SAMPLING_RATE).floatValue());
    render_settings.set_ray_termination(Settings.get_double_option(this,
        OPT_RAY_TERM).floatValue());
    render_settings.set_thread_count(Settings.get_int_option(this,
                                                             OPT_THREAD_COUNT));
    render_settings.set_use_octree(Settings.get_bool_option(this, OPT_USE_OCTREE));
    // Transparency and background color are options owned by TransferFunctionTab and Viewport3d,
    // so they are read by class rather than through this tool.
    render_settings.set_use_transparency(Settings.get_bool_option(TransferFunctionTab.class,
        TransferFunctionTab.OPT_USE_TRANSPARENCY));
    render_settings.set_background_color(Settings.get_color_option(Viewport3d.class,
                                                                   Viewport3d.OPT_BG_COLOR));

    return render_settings;
  }

  /**
   * Lets the user pick an XML settings file starting in the result directory, parses it with
   * RenderSettingsIO and applies it through restore_settings. Cancelling the dialog changes
   * nothing.
   */
  private void load_render_settings() {
    String start_dir = Settings.get_str_option(this, OPT_RESULT_DIR);

    JFileChooser chooser = new JFileChooser(start_dir);
    chooser.setFileFilter(new FileFilter() {
      @Override
      public boolean accept(File f) {
        // Directories are accepted so the chooser can navigate into them; the .xml check is
        // case-sensitive, so a name ending in .XML is hidden.
        if (f.isDirectory() || f.getName().endsWith(".xml")) {
          return true;
        } else {
          return false;
        }
      }

      @Override
      public String getDescription() {
        return "Render settings file (*.xml)";
      }
    });

    // With a null parent the dialog has no owner window; the call blocks until the user closes it.
    int dialog_return = chooser.showOpenDialog(null);

    if (dialog_return == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      RenderSettings render_settings = null;

      try {
        FileReader fileReader = new FileReader(file);
        render_settings = RenderSettingsIO.read(fileReader);
      } catch (Exception e) {
        System.err.println("ToolOfflineRenderer: Problems while parsing '"
            + file.getAbsolutePath() + "'");
        e.printStackTrace();
        return;
      }

      restore_settings(render_settings);

      System.out.println("ToolOfflineRenderer: Settings imported from '"
          + file.getName() + "'");
    }
  }

  /**
   * Writes a loaded RenderSettings back into the places get_render_settings reads: this tool's
   * options, options of TransferFunctionTab and Viewport3d, the render, lighting and transfer
   * function tabs, and the viewport's view and world transforms. Only the listed fields are
   * written, so options such as the thread count keep their current values.
   */
  private void restore_settings(RenderSettings render_settings) {
    // restore Render Tool Options
    Settings.set_int_option(this, OPT_IMG_WIDTH, render_settings.get_width());
    Settings.set_int_option(this, OPT_IMG_HEIGHT, render_settings.get_height());
    // Floats are widened back to double for storage, so a value read from file is kept as its
    // float value.
    Settings.set_double_option(this, OPT_SAMPLING_RATE,
                               (double) render_settings.get_sampling_rate());
    Settings.set_double_option(this, OPT_RAY_TERM,
                               (double) render_settings.get_ray_termination());
    Settings.set_bool_option(this, OPT_USE_OCTREE,
                             render_settings.is_use_octree());
    Settings.set_class_color_option(Viewport3d.class, Viewport3d.OPT_BG_COLOR,
                                    render_settings.get_background_color());
    // restore volume renderer options
    Settings.set_class_bool_option(TransferFunctionTab.class,
                                   TransferFunctionTab.OPT_USE_TRANSPARENCY,
                                   render_settings.is_use_transparency());
    // The merge mode is taken from the segment settings and stored as an option as well, before
    // the whole segment settings go to the transfer function tab.
    Settings.set_class_enum_option(TransferFunctionTab.class,
                                   TransferFunctionTab.OPT_SEGMENT_TF_MERGE_MODE,
                                   render_settings.get_segment_settings()
                                                  .get_segment_tf_merge_mode());
    // restore filter settings
    _render_tab.set_filter_settings(render_settings.get_filter_settings());
    // restore lighting options
    _lighting_tab.set_lighting_settings(render_settings.get_lighting_settings());
    // restore segment options
    _tf_tab.set_segment_settings(render_settings.get_segment_settings());
    // The viewport transforms are set directly, so the 3D view takes on the saved camera and world
    // orientation.
    MasterControl.get_v3d()
                 .set_view_transform(render_settings.get_view_transform());
    MasterControl.get_v3d()
                 .set_world_transform(render_settings.get_world_transform());
  }

  /**
   * Saves the image as PNG, appending .png unless the name already ends with it, and creates
   * missing parent directories first. Failures are reported on standard error and end the method
   * without throwing. Example: results/image_X becomes results/image_X.png.
   */
  public static final void write_image(BufferedImage bimg, String image_file_name) {
    if (!image_file_name.endsWith(".png")) {
      image_file_name += ".png";
    }
    File image_file = new File(image_file_name);
    // check if directory exists
    File parent_dir = image_file.getParentFile();
    // A name without a directory part has no parent, so the file goes to the working directory and
    // no directory is created.
    if ((parent_dir != null) && !parent_dir.isDirectory()) {
      // mkdirs also creates missing ancestors; if it fails the image is not written.
      if (!parent_dir.mkdirs()) {
        System.err.println("ToolOfflineRenderer: Failed to create directory '"
            + parent_dir.getPath() + "'.\nImage is not saved.");
        return;
      } else {
        System.out.println("ToolOfflineRenderer: Created directory '"
            + parent_dir.getPath() + "'.");
      }
    }
    // save image
    try {
      ImageIO.write(bimg, "png", image_file);
    } catch (IOException e1) {
      e1.printStackTrace();
      System.err.println("ToolOfflineRenderer: Image not written to file '"
          + image_file_name + "'");
      return;
    }
    System.out.println("ToolOfflineRenderer: Image written to file '"
        + image_file_name + "'");
  }

  /**
   * Writes the settings plus the render time in milliseconds as XML. A name not ending in .xml
   * gets _settings.xml appended, so results/image_X becomes results/image_X_settings.xml beside
   * the image. No directory is created here, and errors are printed rather than thrown.
   */
  public static final void write_settings(RenderSettings render_settings,
                                          long time_ms, String settings_file_name) {
    if (!settings_file_name.endsWith(".xml")) {
      settings_file_name += "_settings.xml";
    }
    try {
      RenderSettingsIO.write(new FileWriter(new File(settings_file_name)),
                             render_settings, time_ms);
      System.out.println("ToolOfflineRenderer: Settings written to file '"
          + settings_file_name + "'");
    } catch (Exception e) {
      System.out.println("ToolOfflineRenderer: Could not write Settings to file "
          + settings_file_name);
      e.printStackTrace();
    }
  }

  /**
   * Performs the ray casting on a separate thread.
   * 
   */
  public final class OfflineRenderThread
      extends RSThread
  {
    /**
     * Base file name without extension, passed to the result window and to both writers.
     */
    private final String _file_name;

    /**
     * Snapshot taken in the constructor; it sets the image size and feeds the renderer, the window
     * and the saved XML.
     */
    private final RenderSettings _render_settings;

    /**
     * Null until my_run builds the renderer; stop_soon checks for that.
     */
    private RayCastingRenderer _renderer;

    /**
     * @param file_name is the name of the file the result is written to.
     */
    public OfflineRenderThread(SettingsOwner parent, boolean monitor,
                               String file_name)
    {
      super(parent, monitor, true);
      _file_name = file_name;
      // Reads the tabs and viewport, so the thread is constructed from the button handler via
      // start_rendering, not inside my_run.
      _render_settings = get_render_settings();
      _renderer = null;
    }

    @Override
    public final void my_run() {
      // TYPE_INT_ARGB stores one packed int per pixel, which the DataBufferInt cast below depends
      // on.
      BufferedImage bimg =
          new BufferedImage(_render_settings.get_width(),
                            _render_settings.get_height(),
                            BufferedImage.TYPE_INT_ARGB);
      // Registers this thread with the status bar as the stoppable task for this render.
      MasterControl.get_status_bar().set_stopable(this);

      // The window shows the same image the renderer fills and is passed to render as the live
      // view.
      RenderResultWindow live_view =
          new RenderResultWindow(_tool_instance,
                                 bimg,
                                 _file_name,
                                 _render_settings);

      ImageStack image_stack = MasterControl.get_is();
      image_stack.send_message(new Message(M_RENDERING_STARTED, null));

      _renderer =
          new RayCastingRenderer(_render_settings,
              MasterControl.get_is().get_voxel_cube());
      // Direct reference to the raster's backing array of width times height ints in row order, so
      // pixels the renderer writes appear in bimg without copying.
      int[] img_data = ((DataBufferInt) (bimg.getRaster().getDataBuffer())).getData();

      // The watch spans only the render call; its milliseconds go into the settings file.
      StopWatch stop_watch = new StopWatch(true);

      // This thread is passed along, and stop_soon forwards to the renderer, so a stop can end
      // this call early.
      _renderer.render(img_data, live_view, this);

      stop_watch.stop();

      // A stopped render is neither reported nor saved, even with auto save on; the end message
      // below is still sent.
      if (!_stop_soon) {
        System.out.println("ToolOfflineRenderer: Image rendered in "
            + stop_watch);
        live_view.repaint();
        // save results
        if (Settings.get_bool_option(_tool_instance, OPT_AUTO_SAVE)) {
          // The image is written first: write_image creates the result directory that
          // write_settings then writes into.
          write_image(bimg, _file_name);
          write_settings(_render_settings, stop_watch.get_ms(), _file_name);
        }
      }

      image_stack.send_message(new Message(M_RENDERING_ENDED, null));
    }

    @Override
    public final void stop_soon() {
      if (_renderer != null) {
        _renderer.stop_soon();
      }
      super.stop_soon();
    }
  }

  /**
   * 
   * Implements the YObserverWantsAWTThread Method.
   * 
   * @see YObserverWantsAWTThread
   * 
   * @param m
   * @see SegmentColorTableMap
   */
  @Override()
  public final void update(YObservable o, Message m) {
    // Reacts only to messages carrying a SegmentColorTableMap; this tool is registered as an
    // observer of the transfer function tab in create_gui, and other messages are ignored.
    if (m._obj instanceof SegmentColorTableMap) {

      // Each preview option is read on every message, so toggling it takes effect with the next
      // color table.
      if (Settings.get_bool_option(this, OPT_UPDATE_TR2D)) {
        BGImageRenderer2d bgir =
            MasterControl.get_v3d().get_tex2_renderer().get_image_renderer();

        bgir.set_color_table_map((SegmentColorTableMap) m._obj);
      }

      if (Settings.get_bool_option(this, OPT_UPDATE_TR3D)) {
        BGImageRenderer2d bgir =
            MasterControl.get_v3d().get_tex3_renderer().get_image_renderer();

        bgir.set_color_table_map((SegmentColorTableMap) m._obj);
      }
    }
  }

  /**
   * 
   * Implements the ToolBox Method. Returns the name of the instance
   * 
   * @see ToolBox#get_name
   */
  @Override
  public final String get_name() {
    return _name;
  }

  /**
   * Implementation of the SettingsOwner interface. Does nothing.
   * 
   * @param obj Object with changed option
   * @param opt_name String name of the option that has changed
   * @param opt Object that stores the changed option.
   */
  @Override
  public final void settings_changed(Object obj, String opt_name, Object opt) {
  }

  /**
   * Builds the tool once: registers this as a Settings owner, creates the buttons, option fields
   * and tabs, adds them to the tabbed pane, and lays out a narrow settings column beside it,
   * setting _gui_created last.
   */
  @Override
  public void create_gui() {
    // create the gui components

    Settings.register_owner(this);

    _jb_render = new JButton("render :)");
    _jb_render.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Runs on the event thread, so the settings snapshot taken by the new thread's constructor
        // is read there.
        start_rendering();
      }
    });
    _jb_load_settings = new JButton("load settings");
    _jb_load_settings.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        load_render_settings();
      }
    });
    _jiotf_width = new JIntegerOptionTextfield(this, OPT_IMG_WIDTH, 5);
    _jiotf_height = new JIntegerOptionTextfield(this, OPT_IMG_HEIGHT, 5);
    _jiotfs_threads = new JIntegerOptionTextfield(this, OPT_THREAD_COUNT, 2);
    _lighting_tab = new LightingTab();
    _sequence_tab = new SequenceTab(this);

    // The render, transfer function and segment tabs come from the initializer, which is given
    // this tool; the lighting and sequence tabs are made directly above.
    RayCasterGuiInitializer initializer = new RayCasterGuiInitializer(this);
    _render_tab = initializer.get_render_options_tab();
    _tf_tab = initializer.get_transfer_function_tab();
    // Links update to transfer function changes, which is how new color tables reach the previews.
    _tf_tab.add_transfer_function_observer(this);
    _segment_option_tab = initializer.get_segment_options_tab();

    // now add the gui components to the tabbed pane

    _jtp.addTab("Control", null, _render_tab, "Render settings");
    _jtp.addTab("Transfer Function",
                null,
                _tf_tab,
                "Edit the transfer function");
    _jtp.addTab("Segment Options", null, _segment_option_tab,
        "Edit segment options");
    _jtp.addTab("Lighting", null, _lighting_tab, "Control Lighting Settings");
    _jtp.addTab("Sequence",
                null,
                _sequence_tab,
                "Record and render a sequence of images");

    // add plugin modules
    add_plugin_tabs(YModuleType.RAYCASTING);

    _jtp.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));

    final GMPanel yp_settings = new GMPanel();

    yp_settings.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
        Color.gray));

    // The keys passed to add are the names the ::key:: placeholders in the layout below refer to,
    // so renaming one needs the other renamed too.
    yp_settings.add("_jiotf_width", _jiotf_width);
    yp_settings.add("_jiotf_height", _jiotf_height);
    yp_settings.add("_jiotfs_threads", _jiotfs_threads);
    yp_settings.add("_jb_render", _jb_render);
    yp_settings.add("_jb_load_settings", _jb_load_settings);

    // Two full-width rows hold the buttons, followed by label and field rows for threads, width
    // and height.
    yp_settings.set_layout("<table>"
        + "  <tr>" + "    <td colspan='2' fill='horizontal'>::_jb_render::</td>"
        + "  </tr>" + "<tr>"
        + "    <td colspan='2' fill='horizontal'>::_jb_load_settings::</td>"
        + "  </tr>" + "<tr>"
        + "    <td anchor='east'>threads:</td>"
        + "    <td anchor='west'>::_jiotfs_threads::</td>" + "  </tr>"
        + "<tr>" + "    <td anchor='east'>width:</td>"
        + "    <td anchor='west'>::_jiotf_width::</td>" + "  </tr>" + "<tr>"
        + "    <td anchor='east'>height:</td>"
        + "    <td anchor='west'>::_jiotf_height::</td>" + "  </tr>"
        + "</table>");

    add("_jtp", _jtp);
    add("yp_settings", yp_settings);

    // The settings column is given 1% and the tabbed pane 99% of the width, both filling their
    // cells.
    set_layout("<table width='100%' height='100%'>"
        + "  <tr anchor='north'>"
        + "    <td width='1%' fill='both'>::yp_settings::</td>"
        + "    <td width='99%' fill='both'>::_jtp::</td>" + "  </tr>"
        + "</table>");

    _gui_created = true;
  }

  @Override
  public boolean gui_created() {
    return _gui_created;
  }
}
