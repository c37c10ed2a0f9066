/*
 * Paints into, or erases from, the temporary selection segment with a 2D brush mask while the left
 * mouse button is pressed or dragged in a 2D viewport. A press turns the panel position into a
 * voxel, sets an intensity window around that voxel's value and stamps the brush; each later drag
 * stamps again at the new voxel with the same window. seg_draw takes the slice plane from the
 * viewport's view mode, centres the mask on the voxel, clips it to SegGen's bounding box, sets or
 * clears the masked bits and reports the changed box to the segment. Ctrl inverts draw versus
 * erase and Shift inverts whether the intensity window is applied.
 */
package main.view2d;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import main.ImageStack;
import main.MasterControl;
import main.SegChangeInfo;
import main.Segment;
import main.YaDiV;
import main.seggen.SegGen;
import main.tools.ToolSegGen;

import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.BitMask;
import misc.grid.RegularGrid3i;

public class SegDrawInteractionListener extends InteractionListener {
	
	private BitMask   _brush_mask;
	private Image     _brush_cursor_img;
	private Viewport2d _v2d;
	/**
	 * Off by default; a held Shift flips it for that one event through the XOR in seg_draw.
	 */
	private boolean _use_brush_variance = false;
	/**
	 * Fraction of the pressed voxel's value that sets the window's half-width; at the default 0
	 * the window holds only that exact value.
	 */
	private double _brush_variance;
	/**
	 * These bounds are written only in mousePressed, so every drag of one stroke tests against the
	 * window of its first voxel.
	 */
	private int _brush_min;
	private int _brush_max;
	
	/**
	 * True means stamping sets bits and false means it clears them, before any Ctrl inversion.
	 */
	private boolean _draw_mode;
	
	public SegDrawInteractionListener(Viewport2d v2d, boolean draw_mode) {
		_v2d = v2d;
		_draw_mode = draw_mode;
	}

	public void mousePressed(MouseEvent me) {
		int modifiers = me.getModifiersEx();
		if((modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
			Voxel v = new Voxel();
			_v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v);
			ImageStack is = MasterControl.get_is();
			boolean erase_toggled = (modifiers & MouseEvent.CTRL_DOWN_MASK) != 0;
			boolean variance_toggled = (modifiers & MouseEvent.SHIFT_DOWN_MASK) != 0;
			// A press outside the volume draws nothing.
			if(v._x < 0 || v._y < 0 || v._z < 0
			   || v._x >= is.get_dim_x() || v._y >= is.get_dim_y() || v._z >= is.get_dim_z()) {
				_v2d.update_magnifier_position();
				return;
			}
			RegularGrid3i vc = is.get_voxel_cube();
			int brush_value = vc.get(v._x,v._y,v._z);
			// The intensity window is relative to the voxel under the press and is kept for the
			// drags that follow, so it is set before the first stamp. E.g. value 200 with variance
			// 0.1 gives 180..220.
			_brush_min = brush_value - (int)(_brush_variance * brush_value);
			_brush_max = brush_value + (int)(_brush_variance * brush_value);
			seg_draw(v._x, v._y, v._z, variance_toggled, erase_toggled);
		}
		_v2d.update_magnifier_position();
	}
	
	@Override
	public void mouseDragged(MouseEvent me) {
		int modifiers = me.getModifiersEx();
		if((modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
			Voxel v = new Voxel();
			_v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v);
			boolean erase_toggled = (modifiers & MouseEvent.CTRL_DOWN_MASK) != 0;
			boolean variance_toggled = (modifiers & MouseEvent.SHIFT_DOWN_MASK) != 0;
			// Unlike a press, a drag neither checks the voxel against the volume nor resets the
			// intensity window; seg_draw still clips the stamp to SegGen's bounding box.
			seg_draw(v._x, v._y, v._z, variance_toggled, erase_toggled);
		}
		_v2d.update_magnifier_position();
		_v2d.repaint();
	}
	
	@Override
	public void willBegin() {
		update_paint_cursor();
	}
	
	@Override
	public void didEnd() {
		// Brings back the plain crosshair and drops the brush image when this tool stops being the
		// active listener.
		_v2d.updateCursor(this, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), null,0,0);
	}

	@Override
	public boolean needsMouse()       {return true;}
	
	@Override
	public boolean needsMouseMotion() {return true;}
	
	/**
	 * Needs to be called with an image before willBegin runs, because update_paint_cursor reads
	 * the image's size.
	 */
	public final void set_brush_mask_cursor(BitMask bm, Image img) {
		_brush_mask = bm;
		_brush_cursor_img = img;
		update_paint_cursor();
	}
	
	/**
	 * Redraws the brush image at its own size into an ARGB buffer, turns each non-transparent
	 * pixel into the same translucent colour, and sets it as a custom cursor image over a hidden
	 * system cursor.
	 */
	private void update_paint_cursor() {
		int h = _brush_cursor_img.getHeight(null), w = _brush_cursor_img.getWidth(null);
		BufferedImage _cursor_img = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = _cursor_img.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(_brush_cursor_img, 0, 0, w, h, null);
		g2.dispose();
		// getData hands back the raster's own backing array, so the tint below changes _cursor_img
		// directly.
		int[] pixels = ((DataBufferInt)_cursor_img.getRaster().getDataBuffer()).getData();
		// tint every non-transparent pixel with a translucent magenta
		for(int i=0; i<pixels.length; ++i)
			if(pixels[i]!=0)
				pixels[i]= (80<<24)|(255<<16)|(0<<8)|(255); 
		// The hotspot is the image centre; for example, a 15x15 image gives (7,7), which matches
		// the way seg_draw centres the mask on the voxel.
		_v2d.updateCursor(this,
				          ImageZoomer.NO_CURSOR,
				          _cursor_img,
				          _cursor_img.getWidth(null)/2,
				          _cursor_img.getHeight(null)/2);
	}
	
	/**
	 * The three view modes differ only in which two volume axes the mask's x and y map to and
	 * which coordinate stays fixed as the slice.
	 */
	public final void seg_draw(int x, int y, int z,
			                   boolean varianceToggled,
			                   boolean eraseToggled) {
		ImageStack is = MasterControl.get_is();
		Segment tmp_seg = is.get_segment(ToolSegGen.TMP_SEG_NAME);
		BitCube bc = tmp_seg.get_bc();
		RegularGrid3i vc = is.get_voxel_cube();
		
		// For example, a draw tool with Ctrl held gives true^true = false, so it clears bits.
		boolean draw_or_clear = _draw_mode ^ eraseToggled;
		boolean use_brush_variance = _use_brush_variance ^ varianceToggled;
		
		int[] bb_min = SegGen.get_real_bb_min();
		int[] bb_max = SegGen.get_real_bb_max();
		
		int mode = _v2d.get_model().get_view_mode();
		
		switch(mode) {
		case Viewport2d.VIEWMODE_T: { // transversal
			// Mask min is inclusive and max exclusive; a mask 5 wide at x=10 covers columns 8..12.
			int ix_min = x - (_brush_mask.get_dim_x()-1)/2;
			int iy_min = y - (_brush_mask.get_dim_y()-1)/2;	
			int ix_max = x + (_brush_mask.get_dim_x()+1)/2;
			int iy_max = y + (_brush_mask.get_dim_y()+1)/2;	
			
			// The max is clipped to bb_max+1 because the loops stop before it. The min is clipped
			// into cix_min while ix_min stays the mask origin, so ix-ix_min still indexes the
			// right mask column; for example, x=1 with width 5 and bb_min 0 begins at mask column
			// 1.
			if(ix_max > bb_max[0]+1) ix_max = bb_max[0]+1;
			if(iy_max > bb_max[1]+1) iy_max = bb_max[1]+1;
			
			int cix_min = ix_min<bb_min[0]?bb_min[0]:ix_min;
			int ciy_min = iy_min<bb_min[1]?bb_min[1]:iy_min;
			
			for(int iy=ciy_min; iy<iy_max; ++iy)
				for(int ix=cix_min; ix<ix_max; ++ix) {
					if(_brush_mask.getXY(ix-ix_min, iy-iy_min)) {
						if(use_brush_variance) {
							int value = vc.get(ix,iy,z);
							if(value>=_brush_min && value<=_brush_max)
								bc.setXYZ(ix,iy,z,draw_or_clear);
						} else
							bc.setXYZ(ix,iy,z,draw_or_clear);
					}
				}
			// The box reported to the segment uses the clipped mins and exclusive maxes, with the
			// slice z as both its start and end.
			int[] bb = {cix_min, ciy_min, z, ix_max, iy_max, z};
			tmp_seg.new_data(new SegChangeInfo(SegChangeInfo.BOUNDED_CHANGE, bb), true);
			break;
		}
		
		// Here the mask's x axis runs along volume y, its y axis runs along volume z, and x is the
		// fixed slice.
		case Viewport2d.VIEWMODE_S: { // sagittal
			int iy_min = y - (_brush_mask.get_dim_x()-1)/2;
			int iz_min = z - (_brush_mask.get_dim_y()-1)/2;	
			int iy_max = y + (_brush_mask.get_dim_x()+1)/2;
			int iz_max = z + (_brush_mask.get_dim_y()+1)/2;	
			
			if(iy_max > bb_max[1]+1) iy_max = bb_max[1]+1;
			if(iz_max > bb_max[2]+1) iz_max = bb_max[2]+1;
			
			int ciy_min = iy_min<bb_min[1]?bb_min[1]:iy_min;
			int ciz_min = iz_min<bb_min[2]?bb_min[2]:iz_min;
			
			for(int iy=ciy_min; iy<iy_max; ++iy)
				for(int iz=ciz_min; iz<iz_max; ++iz) {
					if(_brush_mask.getXY(iy-iy_min, iz-iz_min)) {
						if(use_brush_variance) {
							int value = vc.get(x,iy,iz);
							if(value>=_brush_min && value<=_brush_max)
								bc.setXYZ(x,iy,iz,draw_or_clear);
						} else 	
							bc.setXYZ(x,iy,iz,draw_or_clear);
					}
				}
			int[] bb = {x, ciy_min, ciz_min, x, iy_max, iz_max};
			tmp_seg.new_data(new SegChangeInfo(SegChangeInfo.BOUNDED_CHANGE, bb), true);
			break;
		}
		
		// Here the mask's x axis runs along volume x, its y axis runs along volume z, and y is the
		// fixed slice.
		case Viewport2d.VIEWMODE_F: { // frontal
			int ix_min = x - (_brush_mask.get_dim_x()-1)/2;
			int iz_min = z - (_brush_mask.get_dim_y()-1)/2;	
			int ix_max = x + (_brush_mask.get_dim_x()+1)/2;
			int iz_max = z + (_brush_mask.get_dim_y()+1)/2;	
			
			if(ix_max > bb_max[0]+1) ix_max = bb_max[0]+1;
			if(iz_max > bb_max[2]+1) iz_max = bb_max[2]+1;
			
			int cix_min = ix_min<bb_min[0]?bb_min[0]:ix_min;
			int ciz_min = iz_min<bb_min[2]?bb_min[2]:iz_min;
			
			for(int iz=ciz_min; iz<iz_max; ++iz)
				for(int ix=cix_min; ix<ix_max; ++ix) {
					if(_brush_mask.getXY(ix-ix_min, iz-iz_min)) {
						if(use_brush_variance) {
							int value = vc.get(ix,y,iz);
							if(value>=_brush_min && value<=_brush_max)
								bc.setXYZ(ix,y,iz,draw_or_clear);
						} else
							bc.setXYZ(ix,y,iz,draw_or_clear);
					}
				}
			int[] bb = {cix_min, y, ciz_min, ix_max, y, iz_max};
			tmp_seg.new_data(new SegChangeInfo(SegChangeInfo.BOUNDED_CHANGE, bb), true);
			break;
		}
		// An unknown mode only reports an error; no bits are changed and no change is signalled.
		default:
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Error: Unsupported Viewmode: "+mode);
		}				
	}
	
	public final void use_brush_variance(boolean flag) {
		_use_brush_variance = flag;
	}
	
	/**
	 * Takes effect at the next press, because the window is computed only in mousePressed.
	 */
	public final void set_brush_variance(double variance) {
		_brush_variance = variance;
	}
}
