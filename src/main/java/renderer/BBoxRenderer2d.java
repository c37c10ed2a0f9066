/*
 * Draws the outline of an axis-aligned bounding box into one of three 2D view buffers selected by
 * mode, but only on slices the box spans. Box changes and color or visibility option changes make
 * it ask its observers for a redraw. render_image clears the selected buffer before drawing while
 * the box is visible; toggling visibility clears all three buffers.
 */
package renderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import main.Message;

import misc.AxisAlignedBoundingBox;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

/**
 * This class draws a bounding box to a gui component.
 */
public final class BBoxRenderer2d extends Renderer2d implements SettingsOwner
{
	public static final String OPT_COLOR = Settings.register_color_opt(BBoxRenderer2d.class, "bbox color",
		"The color of the bounding box.", new Color(255, 255, 255));
	
	public static final String OPT_VISIBLE = Settings.register_bool_opt(BBoxRenderer2d.class, "visible",
		"True if the bounding box is visible, false if not.", false);
	
	/**
	 * Observed by the constructor, so M_BB_CHANGED from the box triggers a redraw request.
	 */
	private final AxisAlignedBoundingBox _bb_model;
	private final String _name;
	
	public BBoxRenderer2d(final AxisAlignedBoundingBox bb_model, final String name)
	{
		_name = name;
		_bb_model = bb_model;
		
		bb_model.addObserver(this, "BBoxRenderer2d()");
		
		Settings.register_owner(this);
	}

	@Override
  public Image render_image(int mode, int idx)
  {
		// When hidden, the buffer is returned as it is; settings_changed clears every buffer on a
		// visibility change, so nothing stale remains.
		if (Settings.get_bool_option(this, OPT_VISIBLE))
		{
			int i;
			int[] bb_min;
			int[] bb_max;
			
    	// Clear the pixel Data
			for (i=0; i < _pixels[mode].length; i++)
  			_pixels[mode][i] = 0; 
   
			final Graphics g = _bimg[mode].getGraphics();
			
			g.setColor(Settings.get_color_option(this, OPT_COLOR));
   
			bb_min = _bb_model.get_min();
			bb_max = _bb_model.get_max();
			
			// Mode 0 slices along z and draws in x/y, mode 1 along x in y/z, mode 2 along y in
			// x/z. drawRect covers both edges, so min 10 and max 20 outline pixels 10 through 20.
			if (mode == 0 && idx >= bb_min[2] && idx <= bb_max[2])
			{
				g.drawRect(bb_min[0], bb_min[1], bb_max[0]-bb_min[0], bb_max[1]-bb_min[1]);
			}
			else if (mode == 1 && idx >= bb_min[0] && idx <= bb_max[0])
			{
				g.drawRect(bb_min[1], bb_min[2], bb_max[1] - bb_min[1], bb_max[2] - bb_min[2]);
			}
			else if (mode == 2 && idx >= bb_min[1] && idx <= bb_max[1])
			{
				g.drawRect(bb_min[0], bb_min[2], bb_max[0] - bb_min[0], bb_max[2] - bb_min[2]);
			}
			
			g.dispose();
		}
		
    return _bimg[mode];
  }
	
	@Override
	public final void update(YObservable o, Message m)
	{
		super.update(o, m);
		
		if (m._type == AxisAlignedBoundingBox.M_BB_CHANGED)
		{ 	
	  	setChanged();
	  	notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
		}
	}

	@Override
  public String get_name()
  {
	  return _name;
  }

	@Override
  public void settings_changed(Object obj, String opt_name, Object opt)
  {
	  if (opt_name == OPT_COLOR)
	  {
	  	setChanged();
    	notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
	  }
	  else if (opt_name == OPT_VISIBLE)
		{
			// All three mode buffers are cleared, not just one, since visibility affects every
			// view.
			for (int mode=0; mode < 3; mode++)
				for (int i=0; i < _pixels[mode].length; i++)
	  			_pixels[mode][i] = 0;
			
			setChanged();
    	notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
		}
  }
}
