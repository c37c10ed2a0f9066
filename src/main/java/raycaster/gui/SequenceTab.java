/*
 * Records the ray-casting tool's render settings over time as a queue, then renders each queued
 * setting to a numbered PNG in a time-stamped directory. A state machine drives three buttons:
 * start, recording, recording paused, rendering and rendering paused, and the clear button goes
 * back to start from any of the later states. Recording samples the settings at the chosen frame
 * rate. Rendering drains the queue oldest first, one frame per task run, and returns to start when
 * the queue is empty. Both jobs run on one scheduled executor thread and share _setting_records
 * under its lock, while label updates from them are posted back to the Swing event thread.
 */
package raycaster.gui;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;
import javax.vecmath.Vector3f;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.tools.ToolRayCasting;

import misc.grid.RegularGrid3i;

import raycaster.RayCastingRenderer;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderSettings;

import settings.Settings;

/**
 * Tab for generating image series.
 */
public final class SequenceTab
        extends GMPanel {

    /**
     * Current step of the workflow. The background tasks read it to decide whether a sample or a
     * label update still applies.
     */
    private enum State {
        START, RECORDING, RECORDING_PAUSED, RENDERING, RENDERING_PAUSED
    }

    private State _state;

    //
    //  Properties
    //
    private final ToolRayCasting _tool_instance;
    private final JButton _jb_render, _jb_record, _jb_clear;
    private final JFormattedTextField _jtf_fps;
    private final JTextField _jtf_path_name;
    private final JLabel _state_label;
    private final JTextField _mencoder_command;
    /**
     * Recording pushes settings onto the front and rendering polls from the back, so frames come
     * out in capture order. The executor-thread tasks and start access the deque only while
     * synchronized on it.
     */
    private final Deque<RenderSettings> _setting_records;
    /**
     * Single-threaded, so a recording tick and a rendering frame never run at the same time, and
     * rendering frames run strictly one after another.
     */
    private final ScheduledExecutorService _scheduled_executor;
    /**
     * Handle of the recording or rendering task currently scheduled. Every state change that stops
     * work cancels it without interrupting a run already in progress.
     */
    private ScheduledFuture<?> _schedled_future = null;
    /**
     * Kept across pause and resume, so the frame counter and output directory carry on. It is null
     * outside a rendering session, and start reads it to fill in the mencoder command.
     */
    private RenderImage _render_runner = null;

    public SequenceTab(ToolRayCasting tool_instance) {
        _tool_instance = tool_instance;

        // Create buttons
        _jb_record = new JButton();
        _jb_clear = new JButton();
        _jb_render = new JButton();
        _state_label = new JLabel();

        // Create textfields
        _jtf_path_name = new JTextField(25);
        _mencoder_command = new JTextField(25);

        // fps
        final NumberFormatter fps_formatter;
        // Input is limited to 1 through 60 frames per second, starting at 10. recording divides by
        // this value, and the lower bound keeps the divisor above zero.
        fps_formatter = new NumberFormatter(NumberFormat.getNumberInstance());
        fps_formatter.setMinimum(new Integer(1));
        fps_formatter.setMaximum(new Integer(60));
        _jtf_fps = new JFormattedTextField(fps_formatter);
        _jtf_fps.setColumns(6);
        _jtf_fps.setValue(new Integer(10));

        _setting_records = new LinkedList<RenderSettings>();

        _scheduled_executor = Executors.newSingleThreadScheduledExecutor();
        _schedled_future = null;

            // Add components
            add("_jb_record", _jb_record);
            // The names passed to add are the placeholders between double colons in the layout
            // string below, so each name must match its placeholder exactly.
            add("_jb_clear", _jb_clear);
            add("_jb_render", _jb_render);
            add("_state_label", _state_label);

            add("_jtf_fps", _jtf_fps);
            add("_jtf_path_name", _jtf_path_name);
            add("_mencoder_command", _mencoder_command);

            // Set layout
            set_layout(
                    "<table>" +
                    "  <tr>" +
                    "    <td>" +
                    "      <table>" +
                    "        <tr>" +
                    "          <td>::_jb_record::</td>" +
                    "        </tr><tr>" +
                    "          <td>::_jb_clear::</td>" +
                    "        </tr><tr>" +
                    "          <td>::_jb_render::</td>" +
                    "        </tr><tr>" +
                    "          <td>::_state_label::</td>" +
                    "        </tr>" +
                    "      </table>" +
                    "    </td>" +
                    "    <td>" +
                    "      <table>" +
                    "        <tr>" +
                    "          <td anchor='east'>save to directory:</td>" +
                    "          <td anchor='west'>::_jtf_path_name::</td>" +
                    "        </tr><tr>" +
                    "          <td anchor='east'>mencoder cmd</td>" +
                    "          <td anchor='west'>::_mencoder_command::</td>" +
                   "       </tr><tr>" +
                    "          <td anchor='east'>frames per second:</td>" +
                    "          <td anchor='west'>::_jtf_fps::</td>" +
                    "        </tr>" +
                    "      </table>" +
                    "    </td>" +
                    "  </tr>" +
                    "</table>");

            // start can run here because the AbstractAction fields, though written below the
            // constructor, are initialised before the constructor body runs. It sets the START
            // state, the buttons and the proposed output path.
            start();
    }

    // Start button commands
    private final AbstractAction _goto_start = new AbstractAction(
    ) {
        @Override
        public void actionPerformed( ActionEvent e ) {
            start();
        }
    };

    // Start Recording button commands
    private final AbstractAction _goto_recording = new AbstractAction(
    ) {
        @Override
        public void actionPerformed( ActionEvent e ) {
            recording();
        }
    };

    // Stop Recording button commands
    private final AbstractAction _goto_recording_paused = new AbstractAction(
    ) {
        @Override
        public void actionPerformed( ActionEvent e ) {
            recording_paused();
        }
    };

    // Start Rendering button commands
    private final AbstractAction _goto_rendering = new AbstractAction(
    ) {
        @Override
        public void actionPerformed( ActionEvent e ) {
            rendering();
        }
    };

    /**
     * Bound to the render button while rendering runs, so that one button switches between pausing
     * and continuing.
     */
    private final AbstractAction _goto_rendering_paused = new AbstractAction(
    ) {
        @Override
        public void actionPerformed( ActionEvent e ) {
            rendering_paused();
        }
    };

    /**
     * One recording tick, run at a fixed rate on the executor thread.
     */
    private final class MakeRecord implements Runnable {

        @Override
        public void run() {
            // Fetched before taking the lock, so the lock covers only the state check and the
            // push.
            RenderSettings rs = _tool_instance.get_render_settings();
            final int frames;
            synchronized (_setting_records) {
                // A tick that runs after the state has left RECORDING drops its sample instead of
                // adding a frame after the pause.
                if (_state != State.RECORDING)
                    return;
                _setting_records.push(rs);
                // Copied out under the lock, so the label shows the count as of this push even if
                // more ticks run before the Swing thread does.
                frames = _setting_records.size();
            }
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the Swing thread so that a late update cannot overwrite the
                    // paused or rendering label.
                    if (_state == State.RECORDING)
                        _state_label.setText("recording (" + frames + " frames)");
                }
            });

        }

    }

    /**
     * One rendering session. Each run renders the oldest queued settings into one PNG, and the
     * same instance is rescheduled after each pause.
     */
    private final class RenderImage implements Runnable {

        /**
         * Captured once when the session is created, so every frame of the session uses this voxel
         * cube.
         */
        private final RegularGrid3i _voxel_cube = MasterControl.get_is().get_voxel_cube();
        private final String _path_name;
        private int _frame_number;

        public RenderImage() {
            // Read once at creation, so later edits to the text field do not change where this
            // session writes.
            _path_name = _jtf_path_name.getText();
            _frame_number = 1;
        }

        @Override
        public void run() {
            final RenderSettings settings;
            final int remaining;
            synchronized (_setting_records) {
                // The size is read before polling, so it counts the frame about to be rendered:
                // with 3 queued, the label says 3 remaining while the first of them renders.
                remaining = _setting_records.size();
                settings = _setting_records.pollLast();  // oldest settings obtained in recording
            }
            // An empty queue ends the session: the task cancels its own schedule. start is posted
            // only if this runner is still current, so a session already aborted through clear
            // does not reset the tab a second time.
            if ( settings == null ) {
                _schedled_future.cancel(false);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (_render_runner == RenderImage.this)
                            start();
                    }
                });
                return;
            }

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (_state == State.RENDERING)
                        _state_label.setText( "rendering (" + remaining + " frames remaining)" );
                }
            });

            // Create renderer
            final RayCastingRenderer renderer = new RayCastingRenderer(settings, _voxel_cube);

            // Create image
            final BufferedImage bimg = new BufferedImage(settings.get_width(), settings.get_height(), BufferedImage.TYPE_INT_ARGB);

            // Render into image data
            final int[] img_data = ((DataBufferInt)bimg.getRaster().getDataBuffer()).getData();
            // The renderer fills the int array that backs the ARGB image, so bimg holds the frame
            // once the array is filled, with no pixel copy.
            renderer.render(img_data, null, null);

            // Write image
            final String file_name = make_file_name(_path_name, _frame_number);
            // Frames are numbered from 1 in rendering order, so image00001.png is the earliest
            // recorded sample.
            ToolRayCasting.write_image(bimg, file_name);

            ++_frame_number;
        }

        private final RenderSettings combine_settings( final RenderSettings quality_settings, final RenderSettings appearance_settings ) {
             Transform3D view_transform = new Transform3D();
             view_transform.set(appearance_settings.get_view_transform());

             Transform3D world_transform = new Transform3D();
             world_transform.set(appearance_settings.get_world_transform());

             LightingSettings app_light = appearance_settings.get_lighting_settings();
             LightingSettings q_light = quality_settings.get_lighting_settings();

             Vector3f light_dir = app_light.get_light_direction();
             LightingSettings lighting_settings = new LightingSettings();
             lighting_settings.set_use_lighting( app_light.get_use_lighting() );
             lighting_settings.set_ambient( app_light.get_ambient() );
             lighting_settings.set_diffuse( app_light.get_diffuse() );
             lighting_settings.set_light_direction(light_dir);
             lighting_settings.set_specular( app_light.get_specular() );
             lighting_settings.set_specular_exponent( app_light.get_specular_exponent() );
             lighting_settings.set_gradient_settings(q_light.get_gradient_settings());

             RenderSettings render_settings = new RenderSettings();
             render_settings.set_segment_settings(appearance_settings.get_segment_settings());
             render_settings.set_lighting_settings(lighting_settings);
             render_settings.set_height(quality_settings.get_height());
             render_settings.set_width(quality_settings.get_width());
             render_settings.set_filter_settings(quality_settings.get_filter_settings());
             render_settings.set_ray_termination(quality_settings.get_ray_termination());
             render_settings.set_sampling_rate(quality_settings.get_sampling_rate());
             render_settings.set_thread_count(quality_settings.get_thread_count());
             render_settings.set_use_octree(quality_settings.is_use_octree());
             render_settings.set_light_transform(appearance_settings.get_light_transform());
             render_settings.set_view_transform(view_transform);
             render_settings.set_world_transform(world_transform);
             return render_settings;
        }

        /**
         * Left-pads with zeros to five digits so file names sort in frame order: path /out and
         * frame 42 give /out/image00042.png. Numbers of six or more digits are used unchanged.
         */
        private final String make_file_name( final String path, final int sequence_number ) {
            String padded_number = Integer.toString(sequence_number);
            while ( padded_number.length() < 5 ) {
                padded_number = "0" + padded_number;
            }
            return path + "/image" + padded_number + ".png";
        }

        /**
         * Builds a mencoder command that reads every image*.png in this session's directory at the
         * fps field's value and encodes them as MPEG-4 into /tmp/video.avi. start only puts it in
         * the text field.
         */
        public final String get_command() {
             return "mencoder \"mf://" + _path_name + "/image*.png\"" +
                     " -mf fps=" + (Integer)_jtf_fps.getValue() +
                     ":type=png -ovc lavc -lavcopts" +
                     " vcodec=mpeg4 -of avi -o /tmp/video.avi";
        }

    }

    /**
     * Returns to the initial state from any other. Besides the clear button, it runs when the
     * rendering queue empties.
     */
    private final void start() {

        // Stops recording or rendering; a task run already in progress is not interrupted.
        if (_schedled_future != null)
            _schedled_future.cancel(false);

        // End of rendering job messages
        if (_render_runner != null)
            // Set mencoder
            _mencoder_command.setText( _render_runner.get_command() );

        //
        //  Update gui
        //

        // Record button
        _state = State.START;
        _jb_record.setEnabled(true);
        // The actions carry no name and setAction takes the button text from its action, so
        // setText must follow setAction, as it does in every state method.
        _jb_record.setAction(_goto_recording);
        _jb_record.setText("start recording");

        // Clear button
        _jb_clear.setEnabled(false);
        // In this state the clear and render buttons stay disabled and keep whatever action they
        // had before.
        _jb_clear.setText("clear");

        // Render button
        _jb_render.setEnabled(false);
        _jb_render.setText("start rendering");

        // Textfields
        _jtf_fps.setEnabled(true);
        _jtf_path_name.setEnabled(true);
        // A fresh time-stamped directory is proposed each time the tab returns to start.
        _jtf_path_name.setText( make_base_path() );

        // Clear setting records
        synchronized (_setting_records) {
            // Discards recorded frames, including any left over from an aborted rendering.
            _setting_records.clear();
        }

        // Render runner message
        _render_runner = null;
        _state_label.setText("ready");
    }

    private final void recording() {
        //
        //  Update gui
        //

        // State label
        _state = State.RECORDING;
        _state_label.setText("recording");

        // Record button
        _jb_record.setEnabled(true);
        _jb_record.setAction(_goto_recording_paused);
        _jb_record.setText("stop/pause recording");

        // Clear button
        _jb_clear.setEnabled(true);
        _jb_clear.setAction(_goto_start);
        _jb_clear.setText("clear");

        // Render button
        _jb_render.setEnabled(false);
        _jb_render.setText("start rendering");

        // Textfields
        _jtf_fps.setEnabled(false);

        // Read once per recording start; the field is disabled below, so the rate stays fixed
        // while recording.
        final int fps = ((Integer)_jtf_fps.getValue()).intValue();
        System.out.println("recoding with " + fps + "fps");

        // Integer nanosecond period: 10 fps gives 1000000000 / 10 = 100000000 ns (0.1 s), and 60
        // fps gives 16666666 ns, with the remainder dropped.
        final long period_ns = 1000000000 / fps;
        System.out.println("period: " + period_ns + "ns");

        // The first tick runs at once, then at a fixed rate. Resuming after a pause schedules a
        // new task that keeps appending to the same queue.
        _schedled_future = _scheduled_executor.scheduleAtFixedRate(new MakeRecord(), 0, period_ns, TimeUnit.NANOSECONDS);
    }

    private final void recording_paused() {
        //
        //  Update gui
        //

        // State label
        _state = State.RECORDING_PAUSED;
        // Shows how many frames have been captured so far, which the render button will then turn
        // into images.
        _state_label.setText("paused (" + _setting_records.size() + " frames)");

        // Record button
        _jb_record.setEnabled(true);
        _jb_record.setAction(_goto_recording);
        _jb_record.setText("continue recording");

        // Clear button
        _jb_clear.setEnabled(true);
        _jb_clear.setAction(_goto_start);
        _jb_clear.setText("clear");

        // Render button
        _jb_render.setEnabled(true);
         // render button now switches to rendering
        _jb_render.setAction(_goto_rendering);
        _jb_render.setText("start rendering");

        // Textfields
        _jtf_fps.setEnabled(false);

        // A tick already in progress finishes, but the state is already RECORDING_PAUSED, so its
        // sample is dropped.
        _schedled_future.cancel(false);
    }

    private final void rendering() {
        //
        //  Update gui
        //
        _state = State.RENDERING;
        _state_label.setText(_state.toString());
        _jb_record.setEnabled(false);
        _jb_record.setText("start recording");

        _jb_clear.setEnabled(true);
        _jb_clear.setAction( _goto_start );
        _jb_clear.setText("abort rendering");

        _jb_render.setEnabled(true);
        _jb_render.setAction( _goto_rendering_paused );
        _jb_render.setText("pause rendering");

        _jtf_fps.setEnabled(false);

        // A new runner is created only when coming from recording; on resume the existing one
        // continues its numbering and directory.
        if (_render_runner == null)
            _render_runner = new RenderImage();

        // With a fixed delay, each frame starts 1 ns after the previous one finishes, so frames
        // render back to back and never overlap.
        _schedled_future = _scheduled_executor.scheduleWithFixedDelay(_render_runner, 1, 1, TimeUnit.NANOSECONDS);

    }

    private final void rendering_paused() {
        //
        //  Update gui
        //
        _state = State.RENDERING_PAUSED;
        _state_label.setText(_state.toString());
        _jb_record.setEnabled(false);
        _jb_record.setText("start recording");

        _jb_clear.setEnabled(true);
        _jb_clear.setAction( _goto_start );
        _jb_clear.setText("abort rendering");

        _jb_render.setEnabled(true);
        _jb_render.setAction( _goto_rendering );
        _jb_render.setText("continue rendering");

        _jtf_fps.setEnabled(false);

        // A frame already being rendered completes and is written; no further frame starts until
        // rendering resumes.
        _schedled_future.cancel(false);
        // Replaces the label just set from the state name with the number of frames still queued.
        _state_label.setText("rendering paused (" + _setting_records.size() + " frames remaining)");
    }


    /**
     * Returns the results directory option followed by "/seq" and the current date, formatted with
     * the pattern option. SimpleDateFormat throws IllegalArgumentException if that pattern is
     * invalid.
     */
    private final String make_base_path() {

        // Get datetime for file name
        final Date date = new Date();
        final DateFormat date_format = new SimpleDateFormat(
            Settings.get_str_option( _tool_instance, ToolRayCasting.OPT_DATE_FORMAT_STRING) );

        // Get results directory from settings
        final String results_dir = Settings.get_str_option(_tool_instance, ToolRayCasting.OPT_RESULT_DIR);

        return results_dir + "/seq" + date_format.format( date );
    }

}
