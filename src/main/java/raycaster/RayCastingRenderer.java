/*
 * Renders a voxel grid into a packed RGB pixel array by casting one ray per pixel through the
 * grid's bounding box. The constructor builds the camera, the box, the segment opacity data, an
 * opacity-corrected color table and, when the octree setting is on, a visibility octree; after
 * that, workers only read these fields. render splits the image rows among worker threads,
 * interleaved by thread index, each with its own ray and strategy, and waits for all of them to
 * finish. stop_soon sets a flag that workers check before each row.
 */
package raycaster;

import javax.media.j3d.Transform3D;
import javax.swing.JFrame;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3f;

import misc.StopWatch;
import misc.grid.RegularGrid3i;

import raycaster.gui.GuiTransferFunction;
import raycaster.gui.SegmentService;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentSettings;

import threads.RSThread;

public final class RayCastingRenderer {

    private final RenderSettings _render_settings;
    private final SegmentSettings _segment_settings;
    private final int _width;
    private final int _height;
    private final float _sample_dist;
    /**
     * Not final because init_bouding_boxes assigns them after construction begins; they hold the
     * box corners in voxel index space.
     */
    private float[] _box_min;
    private float[] _box_max;
    private final Color4f[] _color_table;
    private final RegularGrid3i _vc;
    private final Camera _camera;
    private final Transform3D _ray_to_cube_transform;
    private final SegmentInfoOctree _segment_opacity;
    private final BinVolumeOctree _bvo;
    private final int _thread_count;
    /**
     * Volatile so that a stop_soon call on another thread becomes visible to workers, which read
     * it once per row.
     */
    private volatile boolean _stop = false;
    private final Color4f _background;

    

    public RayCastingRenderer( RenderSettings render_settings, RegularGrid3i voxel_cube ) {
        _render_settings = render_settings;
        _vc = voxel_cube;

        _width = render_settings.get_width();
        _height = render_settings.get_height();
        _background = new Color4f(render_settings.get_background_color());
        // Alpha is forced to 1 so the background is opaque whatever the settings supply.
        _background.w = 1.0f;

        // Step between samples; a sampling rate of 2 gives 0.5, which make_color_table uses to
        // correct the opacities.
        _sample_dist = 1.0f / _render_settings.get_sampling_rate();

        // init camera, rays, ...
        _ray_to_cube_transform = new Transform3D();
        _camera = init_environment(_ray_to_cube_transform);
        init_bouding_boxes();

        // Must be assigned before make_color_table runs, since that method reads it along with
        // _sample_dist.
        _segment_settings = _render_settings.get_segment_settings();

        int max_intensity_value = _render_settings.get_render_info().get_max_voxel_value();
        
        StopWatch op_seg_sw = new StopWatch(true);
        _segment_opacity = new SegmentInfoOctree(
                _vc.get_dim_x(), _vc.get_dim_y(), _vc.get_dim_z(),
                max_intensity_value,
                _segment_settings);
        op_seg_sw.stop();
        
        System.out.println("RayCastingRenderer::RayCastingRenderer - Created Segment Opacity Octree in " + op_seg_sw);

        _color_table = make_color_table(max_intensity_value);

        // The octree is built from the color table, so it must follow make_color_table; when the
        // flag is off, _bvo stays null and new_ray_strategy, guarded by the same flag, never reads
        // it.
        if( render_settings.is_use_octree() ) {
            StopWatch bvo_gen_sw = new StopWatch(true);
            _bvo = new BinVolumeOctree(_color_table, voxel_cube, _segment_opacity);
            bvo_gen_sw.stop();
            System.out.println("RayCastingRenderer::RayCastingRenderer - Created Bin Visibility Volume on " + bvo_gen_sw);
        } else {
            _bvo = null;
        }

        _thread_count = render_settings.get_thread_count();
    }

    public final void stop_soon() {
        _stop = true;
    }

    /**
     * Fills pixels row by row as width*height ints and blocks until every worker ends; progress
     * runs from 0 to height-1.
     */
    public final void render( int[] pixels, JFrame frame, RSThread starting_thread ) {
        if( starting_thread != null ) {
            starting_thread.set_progress_min(0);
            starting_thread.set_progress_max(_height-1);
            starting_thread.set_progress_val(0);
        }

        final RenderThread[] threads = new RenderThread[ _thread_count ];
        
        for( int i = 0; i < _thread_count ; i++ ) {
            threads[ i ] = new RenderThread( i, pixels, frame, starting_thread );
        }

        for( Thread t : threads ) {
            t.start();
        }

        // If an interrupt arrives, the stack trace is printed and the loop moves on to the next
        // thread without waiting for this one to finish.
        for( Thread t : threads ) {
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    private final Camera init_environment(Transform3D ray_to_cube_transform) {
        // copy world_transform inverted
        ray_to_cube_transform.set( _render_settings.get_world_transform() );
        // Inverting the copied world transform gives the transform the camera applies to map rays
        // into the cube's frame.
        ray_to_cube_transform.invert();

        // init camera
        final Transform3D view_transform = new Transform3D();
        view_transform.set( _render_settings.get_view_transform() );

        // pass camera the view transform and the world -> cube transform
        return new Camera(_width, _height, view_transform, ray_to_cube_transform);
    }

    
    /**
     * Takes the transfer function of the all-voxels segment and adjusts each entry's alpha so that
     * accumulated opacity stays consistent when the sample spacing changes.
     */
    private final Color4f[] make_color_table(int size) {
    	Color4f[] color_table = null;
    	
    
        final GuiTransferFunction transfer_function =
         new GuiTransferFunction(_segment_settings.get_setting_for_segment(SegmentService.ALL_VOXELS_SEGMENT).get_transfer_function());
      
        color_table = transfer_function.calculateColorTable(size);
    	
        for( Color4f color : color_table ) {
            // Opacity correction alpha' = 1 - (1 - alpha)^sample_dist; with alpha 0.75 and
            // sample_dist 0.5 this gives 1 - 0.25^0.5 = 0.5.
            color.w = (float)( 1 - Math.pow(1 - color.w, _sample_dist) );
        }

        return color_table;
    }
    

    private final void init_bouding_boxes() {
        // The box spans voxel indices 0 to dim-1 on each axis; a dimension of 64 gives 0..63.
        _box_min = new float[] { 0, 0, 0 };
        _box_max = new float[] {
                _vc.get_dim_x() - 1,
                _vc.get_dim_y() - 1,
                _vc.get_dim_z() - 1 };
    }

    
    /**
     * Worker that renders every _thread_count-th row starting at row _i, writing into the shared
     * pixel array and optionally reporting progress and repainting.
     */
    private final class RenderThread extends Thread {
        private final int _i;
        private final int[] _data;
        private final RSThread _starting_thread;
        private final JFrame _frame;

        public RenderThread(int i, int[] data, JFrame frame, RSThread starting_thread) {
            super();
            _i = i;
            _data = data;
            _starting_thread = starting_thread;
            _frame = frame;
        }

        @Override
        public final void run() {
            // Scratch objects, context, strategy and ray are created per thread, so workers share
            // only read-only renderer state and the pixel array.
            final Color4f color = new Color4f();
            final Vector3f ray_dir = new Vector3f();
            final Ray.BoxIntersection intersection_result = new Ray.BoxIntersection();
            final RenderContext _render_context = new RenderContext(_render_settings, _vc);
            final RayStrategy ray_strategy = new_ray_strategy();
            final Ray ray = new Ray();
            
            ray.set_render_context(_render_context);
            ray.set_base(_camera.get_eye_in_world());

            // With 4 threads, thread 1 renders rows 1, 5, 9, and so on; rows never overlap, so
            // each pixel is written by exactly one thread.
            for( int y = _i ; y < _height ; y+=_thread_count ) {

                if( _stop ) {
                    break;
                }

                // Each row that is a multiple of 10 adds 10 to the shared progress value, so
                // across all threads the total roughly matches the row count.
                if( y % 10 == 0 ){
                    if( _starting_thread != null ) {
                        _starting_thread.inc_progress_value(10);
                    }

                    if( _frame != null ) {
                        _frame.repaint();
                    }
                }

                for( int x = 0 ; x < _width ; x++ ) {

                    _camera.make_dir(x, y, ray_dir);

                    ray.init(ray_dir);

                    // Rays that miss the box skip casting and take the background color directly.
                    if( ray.box_intersection(_box_min, _box_max, intersection_result) ) {
                        ray_strategy.cast_ray( ray, intersection_result.get_near(), intersection_result.get_far() );
                        ray.get_color( color, _background );
                    } else {
                        color.set(_background);
                    }

                    // Keeps every component at most 1, because converting to a Color rejects
                    // values above 1.
                    color.clampMax(1);

                    // Row-major index: x=3, y=2 at width 100 goes to slot 203.
                    _data[x + y*_width] = color.get().getRGB();
                }

            }
        }

        /**
         * Chooses octree-based empty-space skipping only when the octree was built; otherwise each
         * ray is sampled over its whole box interval.
         */
        private final RayStrategy new_ray_strategy() {
            if( _render_settings.is_use_octree() ) {
                return new EmptySpaceSkipping( _bvo );
            } else {
                return new SimpleRayStrategy();
            }
        }
    }

    /**
     * Samples the whole near-to-far interval with no skipping.
     */
    private class SimpleRayStrategy implements RayStrategy {
        @Override
        public void cast_ray(Ray ray, float t_start, float t_stop) {
            ray.render_interval(t_start, t_stop);
        }
    }
    
}
