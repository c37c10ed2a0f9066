/*
 * Draws one segment's voxels into per-orientation pixel buffers for 2D slice views and keeps them
 * in step with the segment and the settings. The constructors subscribe to the segment's messages
 * and register as a settings owner, which free_all later undoes. render_image fills _pixels[mode]
 * for one slice with the segment colour at the configured alpha, can add a bounding-box outline,
 * and returns _bimg[mode]. update and settings_changed turn segment changes and option changes
 * into M_REQUEST_REDRAW messages for this renderer's own observers, and render_image recomputes
 * the pixels on the next call.
 */
package renderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;

import misc.grid.BitCube;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Renders a given segment in a 2D view. This renderer is
 * derived from the Renderer2d class.
 * 
 */
public class SegRenderer2d extends Renderer2d implements SettingsOwner
{
    /******************************************************************
     *                          Options
     ******************************************************************/
    /** Specifies the alpha value of the renderer. */
    public static final String OPT_ALPHA = Settings.register_int_opt(SegRenderer2d.class, "alpha",
            "Transparency value for segment rendering", 50);

    /**
     * When false, render_image returns the current image without writing any pixels, and
     * settings_changed zeroes every pixel buffer.
     */
    public static final String OPT_VISIBLE = Settings.register_bool_opt(SegRenderer2d.class, "visible",
            "If false, the segment is not rendered", true);

    /**
     * The outline is drawn in white over the slice, using the two bounding-box axes that lie in
     * that slice's plane.
     */
    public static final String OPT_SHOW_BB = Settings.register_bool_opt(SegRenderer2d.class, "show bb",
            "Enables tha optional rendering of the segment bounding box", false);

    /******************************************************************
     *                          Members
     ******************************************************************/
    private final Segment _seg; 
    /**
     * The name depends on the constructor: "SR2d " plus the segment name, or the segment name plus
     * the given suffix.
     */
    private final String _name;

    /******************************************************************
     *                     Public methods
     ******************************************************************/
    /** Constructor for the segment renderer.
     * Registers observers from the given segment.
     */
    public SegRenderer2d(Segment seg)
    {
        _seg = seg;
        _name = "SR2d " + _seg.get_name();
        // Subscribing here is what lets update receive size, content, colour and slice-load
        // messages from this segment.
        _seg.addObserver(this, "SegRenderer2d() ");
        // Registering as owner makes options resolve per instance and routes option changes to
        // settings_changed.
        Settings.register_owner(this);
    }

    /** Constructor for the segment renderer.
     * Registers observers from the given segment.
     */
    public SegRenderer2d(Segment seg, String name)
    {
        _seg = seg;
        _name = _seg.get_name() + " " + name; 
        _seg.addObserver(this, "SegRenderer2d() " + _name);
        Settings.register_owner(this);
    }

    /**
     * Detaches from the segment, the image stack and the settings; update calls it when this
     * renderer's own segment is deleted.
     */
    public void free_all()
    {
        _seg.deleteObserver(this);
        MasterControl.get_is().deleteObserver(this);
        Settings.unregister_owner(this);
    }

    @Override
    public void set_visible(boolean visible)
    {
        // Observers are only added or removed on a real change of visibility, so repeated calls
        // with the same value leave the subscription as it is.
        if(_visible == true && visible == false)
            _seg.deleteObserver(this);
        if(_visible == false && visible == true)
            _seg.addObserver(this, "SegRenderer2d::set_visible");
        super.set_visible(visible);
    }

    @Override
    public Image render_image(int mode, int slice_number)
    {
        ImageStack is = MasterControl.get_is();
        // Before the stack is loaded, or while the visible option is off, the previous image is
        // returned and no pixels are written.
        if( is.get_state() == ImageStack.STATE_PRE_LOAD || 
                !Settings.get_bool_option(this, OPT_VISIBLE) )
            return _bimg[mode];

        // Get alpha value and color
        int alpha = Settings.get_int_option(this, OPT_ALPHA);
        // Alpha goes into the top byte of the ARGB value; for example, colour 0x00FF0000 with the
        // default alpha 50 gives 0x32FF0000.
        int argb = _seg.get_color() | (alpha << 24);

        BitCube bc = _seg.get_bc();
        int pixels[] = _pixels[mode];

        // z slice
        if(mode == 0)
        {                
            // Plane mode 0 fixes z at slice_number, with rows as y and columns as x; a pixel's
            // index is y*w+x, so with w=256 the voxel at x=3, y=2 goes to index 515.
            for(int y=0; y<_h[mode]; y++)
            {
                int pixel_counter = y * _w[mode];
                for(int x=0; x<_w[mode]; x++)
                {
                    // Voxels that are not set are written as fully transparent 0, which clears
                    // anything left in the buffer from an earlier slice.
                    if( bc.getXYZ(x,y,slice_number) )
                        pixels[pixel_counter] = argb;
                    else
                        pixels[pixel_counter] = 0x00000000;
                    pixel_counter++;
                }
            }
            if(Settings.get_bool_option(this, OPT_SHOW_BB) == true)
            {
                Graphics g = _bimg[mode].getGraphics();
                g.setColor(Color.WHITE);
                // drawRect with width max-min covers max-min+1 pixels, so the outline runs from
                // the minimum to the maximum coordinate inclusive.
                g.drawRect(_seg.get_bc()._bb_min[0], _seg.get_bc()._bb_min[1], _seg.get_bc()._bb_max[0]-_seg.get_bc()._bb_min[0], 
                        _seg.get_bc()._bb_max[1]-_seg.get_bc()._bb_min[1]);
                g.dispose();
            }
        }
        else
        // y slice 
        if(mode == 1)
        {
            // Mode 1 fixes x at slice_number, with columns taken from y and rows from z.
            for(int z=0; z<_h[mode]; z++)
            {
                int pixel_counter = z * _w[mode];
                for(int y=0; y<_w[mode]; y++)
                {
                    if( bc.getXYZ(slice_number,y,z) )
                        pixels[pixel_counter] = argb;
                    else
                        pixels[pixel_counter] = 0x00000000;                        
                    pixel_counter++;
                }
            }
            if(Settings.get_bool_option(this, OPT_SHOW_BB) == true)
            {
                Graphics g = _bimg[mode].getGraphics();
                g.setColor(Color.WHITE);
                g.drawRect(_seg.get_bc()._bb_min[1], _seg.get_bc()._bb_min[2], _seg.get_bc()._bb_max[1]-_seg.get_bc()._bb_min[1], 
                        _seg.get_bc()._bb_max[2]-_seg.get_bc()._bb_min[2]);
                g.dispose();
            }
        }
        else
        // x slice    
        {
            // Any other mode fixes y at slice_number, with columns taken from x and rows from z.
            for(int z=0; z<_h[mode]; z++)
            {
                int pixel_counter = z * _w[mode];
                for(int x=0; x<_w[mode]; x++)
                {
                    if( bc.getXYZ(x, slice_number, z) )
                        pixels[pixel_counter] = argb;
                    else
                        pixels[pixel_counter] = 0x00000000;
                    pixel_counter++;
                }
            }
            if(Settings.get_bool_option(this, OPT_SHOW_BB) == true)
            {
                Graphics g = _bimg[mode].getGraphics();
                g.setColor(Color.WHITE);
                g.drawRect(_seg.get_bc()._bb_min[0], _seg.get_bc()._bb_min[2], _seg.get_bc()._bb_max[0]-_seg.get_bc()._bb_min[0], 
                        _seg.get_bc()._bb_max[2]-_seg.get_bc()._bb_min[2]);
                g.dispose();
            }
        }

        // Return rendered image
        return _bimg[mode];
    }

    public final Segment get_seg()
    {
        return _seg;
    }

    /******************************************************************
     *                     Observer methods
     ******************************************************************/
    @Override
    public void update(YObservable o, Message m)
    {     
        // The base class handles the message first, and then the segment-specific cases below run.
        super.update(o, m);

        // Segment size changed
        if(m._type == Segment.M_SEG_SIZE_CHANGED)
        {
            // A size change reallocates the buffers through the base class, so the loops above
            // match the new dimensions.
            allocate();
        }
        else
        // Segment was deleted?
        if(m._type == ImageStack.M_DEL_SEGMENT && m._obj == _seg )
        {
            // The renderer is only freed when the deleted object is this renderer's own segment.
            free_all();
        }
        else
        // Segment data changed?
        if(m._type == Segment.M_SEG_CHANGED || m._type == Segment.M_SEG_COL_CHANGED || m._type == Segment.M_SEG_SLICE_LOADED )
        {
            // Only a redraw is requested here; the pixels are filled again on the next
            // render_image call.
            setChanged();
            notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
        }
    }
    
    /******************************************************************
     *                    Info Methods
     ******************************************************************/
    @Override
    public String get_name()
    {
        return _name;
    }

    @Override
    public String toString()
    {
        return "SegRenderer2D: " + get_name();
    }

    /******************************************************************
     *                   Settings Methods
     ******************************************************************/
    @Override
    public void settings_changed(Object obj, String opt_name, Object opt)
    {
        // Option names are compared by reference with the registered constants.
        if(opt_name == OPT_ALPHA || opt_name == OPT_SHOW_BB)
        {
            setChanged();
            notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
        }

        if(opt_name == OPT_VISIBLE)
        {
            // render_image stops writing while hidden, so all three buffers are zeroed here to
            // drop the last drawn segment pixels.
            if((Boolean)opt == false)
            {
                for(int m=0; m<3; m++)
                {
                    for(int i=0; i<_pixels[m].length; i++)
                    {
                        _pixels[m][i] = 0;
                    }
                }
            }
            setChanged();
            notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
        }
    }
}
