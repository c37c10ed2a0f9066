/*
 * Provides the manual painting controls for a segment: a set of circle and square brushes plus a
 * variance slider and checkbox. Each brush PNG under resources/gfx is drawn into an ARGB image and
 * cropped to the bounding box of its non-zero pixels, giving a BitMask. That mask and the icon
 * image are then handed to both the draw and the erase listener of the 2D viewport, so painting
 * and erasing always share one brush. The constructor sets the starting circle brush before any
 * GUI exists. create_gui must run before the toolbars are built, because they read the icon and
 * mask arrays it fills.
 */
package main.seggen;

import gui.JTFSliderDouble;
import gui.JTFSliderInt;
import gui.MyToolbar;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.Segment;
import main.view2d.Viewport2d;

import misc.grid.BitMask;

public final class SegGenManual extends SegGen {

	/**
	 * Counts of circle and square brush images, loaded as freedraw_c1..c8 and freedraw_s1..s8;
	 * START_BRUSH is a zero-based index into the circle set.
	 */
	public static int C_BRUSH_NUMBER = 8;
	public static int S_BRUSH_NUMBER = 8;
	public static int START_BRUSH = 3;
	
	private JCheckBox _jcb_use_variance; 	
	
	private ImageIcon[] _c_brush_icons;
	private BitMask[] _c_brush_masks;
	
	private ImageIcon[] _s_brush_icons;
	private BitMask[] _s_brush_masks;
		
	private ButtonGroup _brush_group;
	
	private JTFSliderDouble _jtf_variance;

	/**
	 * Last variance sent to the listeners; the checkbox handler re-sends it so enabling variance
	 * uses the slider's current value.
	 */
	private double _variance = START_VALUE;
	
	/**
	 * Index of the chosen brush, shared by both toolbars; it indexes the circle or square arrays
	 * depending on which toolbar's action last fired.
	 */
	private int _brush_num = 2;
	
	public static final double START_VALUE = 0.1;
	
	public SegGenManual(Segment seg) {
		super(seg);
		
		load_start_brush_image();		
	}

	/**
	 * Gives both listeners a brush mask and cursor as soon as the panel is constructed, without
	 * waiting for create_gui. It uses START_BRUSH + 1 in the file name, so with START_BRUSH 3 it
	 * loads freedraw_c4.png, the same image create_gui later stores at _c_brush_icons[3].
	 */
	private void load_start_brush_image() {
		// preload start brush
		ImageIcon _c_brush_icon = new ImageIcon("resources/gfx/freedraw_c" + (START_BRUSH + 1) +  ".png");

		// Drawing the icon onto a fresh TYPE_INT_ARGB image leaves every uncovered pixel at 0. The
		// scan below can therefore treat any non-zero ARGB value as part of the brush.
		BufferedImage bi = new BufferedImage(_c_brush_icon.getIconWidth(), _c_brush_icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		bi.getGraphics().drawImage(_c_brush_icon.getImage(), 0, 0, this);
		// The bounds start inverted so that the first non-zero pixel sets all four of them.
		int bb_min_x = Integer.MAX_VALUE;
		int bb_min_y = Integer.MAX_VALUE;
		int bb_max_x = Integer.MIN_VALUE;
		int bb_max_y = Integer.MIN_VALUE;
		
		for (int y = 0; y < _c_brush_icon.getIconHeight(); ++y) {
			for (int x = 0; x < _c_brush_icon.getIconWidth(); ++x) {
				if (bi.getRGB(x,y) != 0) {
					if (x < bb_min_x)  bb_min_x = x;
					if (y < bb_min_y)  bb_min_y = y;
					if (x > bb_max_x)  bb_max_x = x;
					if (y > bb_max_y)  bb_max_y = y;
				}
			}
		}
		
		// The width is max minus min plus one because both ends are inclusive: non-zero columns 3
		// through 12 give a mask 10 wide.
		BitMask _c_brush_mask = new BitMask(bb_max_x - bb_min_x + 1, bb_max_y - bb_min_y + 1);

		for (int y = bb_min_y; y <= bb_max_y; ++y) {
			for (int x = bb_min_x; x <= bb_max_x; ++x) {
				if (bi.getRGB(x, y) != 0) {
					// Coordinates are shifted by the box origin, so the mask's (0,0) is the
					// top-left non-zero pixel rather than the icon's corner.
					_c_brush_mask.setXY(x - bb_min_x, y - bb_min_y, true);
				}
			}
		}

		MasterControl.get_v2d()._draw_seg_listener.set_brush_mask_cursor(_c_brush_mask, _c_brush_icon.getImage());
		MasterControl.get_v2d()._erase_seg_listener.set_brush_mask_cursor(_c_brush_mask, _c_brush_icon.getImage());
	}
	
	@Override
	public void create_gui() {
		
		_brush_group = new ButtonGroup();
				
		// builds the circle and square brush icons and their masks (cropped to the opaque pixels)
		_c_brush_icons = new ImageIcon[C_BRUSH_NUMBER];
		_c_brush_masks = new BitMask[C_BRUSH_NUMBER];
		
		// Same crop as load_start_brush_image, repeated for every circle icon; mask i always pairs
		// with icon i.
		for (int i = 0; i < C_BRUSH_NUMBER; ++i) {			
			_c_brush_icons[i] = new ImageIcon("resources/gfx/freedraw_c" + (i+1) + ".png");

			BufferedImage bi = new BufferedImage(_c_brush_icons[i].getIconWidth(), _c_brush_icons[i].getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			bi.getGraphics().drawImage(_c_brush_icons[i].getImage(), 0, 0, this);
			int bb_min_x = Integer.MAX_VALUE;
			int bb_min_y = Integer.MAX_VALUE;
			int bb_max_x = Integer.MIN_VALUE;
			int bb_max_y = Integer.MIN_VALUE;
			
			for (int y = 0; y < _c_brush_icons[i].getIconHeight(); ++y) {
				for (int x = 0; x < _c_brush_icons[i].getIconWidth(); ++x) {
					if (bi.getRGB(x,y) != 0) {
						if (x < bb_min_x)  bb_min_x = x;
						if (y < bb_min_y)  bb_min_y = y;
						if (x > bb_max_x)  bb_max_x = x;
						if (y > bb_max_y)  bb_max_y = y;
					}
				}
			}
			
			_c_brush_masks[i] = new BitMask(bb_max_x - bb_min_x + 1, bb_max_y - bb_min_y + 1);

			for (int y = bb_min_y; y <= bb_max_y; ++y) {
				for (int x = bb_min_x; x <= bb_max_x; ++x) {
					if (bi.getRGB(x, y) != 0) {
						_c_brush_masks[i].setXY(x - bb_min_x, y - bb_min_y, true);
					}
				}
			}
		}
		
		_s_brush_icons = new ImageIcon[S_BRUSH_NUMBER];
		_s_brush_masks = new BitMask[S_BRUSH_NUMBER];
		
		// Square brushes go through the identical crop into their own arrays.
		for (int i = 0; i < S_BRUSH_NUMBER; ++i) {			
			_s_brush_icons[i] = new ImageIcon("resources/gfx/freedraw_s" + (i+1) + ".png");
					
			BufferedImage bi = new BufferedImage(_s_brush_icons[i].getIconWidth(), _s_brush_icons[i].getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			bi.getGraphics().drawImage(_s_brush_icons[i].getImage(), 0, 0, this);
			int bb_min_x = Integer.MAX_VALUE;
			int bb_min_y = Integer.MAX_VALUE;
			int bb_max_x = Integer.MIN_VALUE;
			int bb_max_y = Integer.MIN_VALUE;
			
			for (int y = 0; y < _s_brush_icons[i].getIconHeight(); ++y) {
				for (int x = 0; x < _s_brush_icons[i].getIconWidth(); ++x) {
					if (bi.getRGB(x,y) != 0) {
						if (x < bb_min_x)  bb_min_x = x;
						if (y < bb_min_y)  bb_min_y = y;
						if (x > bb_max_x)  bb_max_x = x;
						if (y > bb_max_y)  bb_max_y = y;
					}
				}
			}
			
			_s_brush_masks[i] = new BitMask(bb_max_x - bb_min_x + 1, bb_max_y - bb_min_y + 1);

			for (int y = bb_min_y; y <= bb_max_y; ++y) {
				for (int x = bb_min_x; x <= bb_max_x; ++x) {
					if (bi.getRGB(x, y) != 0) {
						_s_brush_masks[i].setXY(x - bb_min_x, y - bb_min_y, true);
					}
				}
			}
		}

		// set initial brushes
		MasterControl.get_v2d()._draw_seg_listener.set_brush_mask_cursor(_c_brush_masks[START_BRUSH], _c_brush_icons[START_BRUSH].getImage());
		MasterControl.get_v2d()._erase_seg_listener.set_brush_mask_cursor(_c_brush_masks[START_BRUSH], _c_brush_icons[START_BRUSH].getImage());
		
		// toolbars
		CBrushToolBar cbtb = new CBrushToolBar();
		SBrushToolBar sbtb = new SBrushToolBar();
				
		_jcb_use_variance = new JCheckBox("Use Variance");
		_jcb_use_variance.setToolTipText("Hold shift key to toggle while drawing");
		// The checkbox turns variance on or off for both listeners together. It also sends
		// _variance each time, so the listeners never keep an older value.
		_jcb_use_variance.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {				
				Viewport2d v2d = MasterControl.get_v2d();
				
				v2d._draw_seg_listener.use_brush_variance(_jcb_use_variance.isSelected());
				v2d._draw_seg_listener.set_brush_variance(_variance);
				
				v2d._erase_seg_listener.use_brush_variance(_jcb_use_variance.isSelected());
				v2d._erase_seg_listener.set_brush_variance(_variance);
			}
		});
				
		_jtf_variance = new JTFSliderDouble(0.0, 1.0, START_VALUE);
		
		_jtf_variance.addPropertyChangeListener(new PropertyChangeListener() { 
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				String property = propertyChangeEvent.getPropertyName();

				// Only the named change event updates the variance; any other property events from
				// the slider are ignored.
				if (JTFSliderInt.JTF_CHANGE.equals(property)) {			
					Viewport2d v2d = MasterControl.get_v2d();

					// The new value arrives as an Object and is cast to Double, then unboxed into
					// _variance before both listeners get it.
					_variance = (Double) propertyChangeEvent.getNewValue();

					v2d._draw_seg_listener.set_brush_variance(_variance);
					v2d._erase_seg_listener.set_brush_variance(_variance);
				}
			}
		});
					
		GMPanel gm_brushes = new GMPanel();

		gm_brushes.add("cbtb", cbtb);
		gm_brushes.add("sbtb", sbtb);
		// GMPanel places each component where its registered name appears between double colons in
		// the HTML-like layout string.
		gm_brushes.set_layout(
				"<table cellpadding='2' border='0'>" +
				"  <tr>" +
				"    <td>::cbtb::</td>" +
				"  </tr>" + 						
				"<tr>" +
				"    <td>::sbtb::</td>" +
				"  </tr>" + 				
				"</table>");
		
		GMPanel gm_variance = new GMPanel();
		
		gm_variance.add("_jcb_use_variance", _jcb_use_variance);
		gm_variance.add("_jtf_variance", _jtf_variance);
		gm_variance.set_layout(
				"<table cellpadding='2' border='0'>" + 				
			    "  <tr>" +
			    "    <td>::_jtf_variance::</td>" +
			    "  </tr>" +			    		
				"  <tr>" +
				"    <td>::_jcb_use_variance::</td>" +
				"  </tr>" +
			    "</table>");		
		
		gm_brushes.setBorder(BorderFactory.createTitledBorder(		
				BorderFactory.createEtchedBorder(), "Brushes", TitledBorder.CENTER,
				TitledBorder.TOP));
		
		gm_variance.setBorder(BorderFactory.createTitledBorder(		
				BorderFactory.createEtchedBorder(), "Variance", TitledBorder.CENTER,
				TitledBorder.TOP));
				
		add("gm_brushes", gm_brushes);
		add("gm_variance", gm_variance);
		
		// Puts the brush panel and the variance panel side by side in one table row.
		set_layout(
				"<table cellpadding='2' border='0'>" +
				"  <tr>" +
				"    <td>::gm_brushes::</td>" +
				"    <td>::gm_variance::</td>" +
				"  </tr>" +
			    "</table>");
		
		check_state();
	}
	
	@Override
	public boolean gui_created() {		
		if (_jcb_use_variance != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds one toggle button per circle brush, all passed the shared _brush_group. Choosing a
	 * square brush can therefore affect the circle buttons too.
	 */
	private final class  CBrushToolBar extends MyToolbar {
		
		public CBrushToolBar() {
															
			for (int i = 0; i < C_BRUSH_NUMBER; ++i) {
				
				// Every button gets its own action, but the handler does not rely on the loop
				// variable. It reads the brush index back from the clicked button's action under
				// "brush_number".
				AbstractAction act_brush = new AbstractAction("brush " + (i+1), _c_brush_icons[i]) {

					public void actionPerformed(ActionEvent e) { 
						JToggleButton jtb = (JToggleButton) e.getSource();
						Action aa = jtb.getAction();
						
						_brush_num = (Integer) aa.getValue("brush_number");
												
						Viewport2d v2d = MasterControl.get_v2d();

						// Both listeners get the same mask and cursor image, so switching brushes
						// keeps drawing and erasing in step.
						v2d._draw_seg_listener.set_brush_mask_cursor(_c_brush_masks[_brush_num], _c_brush_icons[_brush_num].getImage());
						v2d._erase_seg_listener.set_brush_mask_cursor(_c_brush_masks[_brush_num], _c_brush_icons[_brush_num].getImage());
					}
				};
				
				act_brush.putValue("brush_number", new Integer(i)); 

				// The initial selected flag compares against _brush_num (2). START_BRUSH (3) is
				// then selected explicitly below, so the visible choice matches the brush loaded
				// in the constructor.
				JToggleButton jtb = add_toggle_button(act_brush, "Choose Circle Brush " + (i+1), (i == _brush_num), _brush_group);
				
				if (i == START_BRUSH) {
					jtb.setSelected(true);
				}
			}					
		}		
	}
	
	private final class SBrushToolBar extends MyToolbar {
		
		public SBrushToolBar() {
															
			for (int i = 0; i < S_BRUSH_NUMBER; ++i) {

				// Mirrors the circle toolbar but indexes the square arrays, writing into the same
				// _brush_num.
				AbstractAction act_brush = new AbstractAction("brush " + (i+1), _s_brush_icons[i]) {

					public void actionPerformed(ActionEvent e) { 
						JToggleButton jtb = (JToggleButton) e.getSource();
						Action aa = jtb.getAction();
						
						_brush_num = (Integer) aa.getValue("brush_number");
						
						Viewport2d v2d = MasterControl.get_v2d();

						v2d._draw_seg_listener.set_brush_mask_cursor(_s_brush_masks[_brush_num], _s_brush_icons[_brush_num].getImage());
						v2d._erase_seg_listener.set_brush_mask_cursor(_s_brush_masks[_brush_num], _s_brush_icons[_brush_num].getImage());
					}
				};
				
				act_brush.putValue("brush_number", new Integer(i)); 

				// Uses the same i == _brush_num comparison for the initial flag, and the buttons
				// join the same _brush_group as the circle buttons.
				add_toggle_button(act_brush, "Choose Square Brush " + (i+1), (i == _brush_num), _brush_group);
			}					
		}		
	}	
}
