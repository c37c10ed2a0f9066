/*
 * Holds the joint histogram last handed in by the optimizer and draws it as a gray scatter image.
 * build_histogram swaps in a new EntropieComputer and notifies observers with M_VCJH_UPDATE.
 * getData and render_image then read that shared data: each key decodes to an atlas value on the x
 * axis and an image value on the y axis, with brightness showing the count on a log scale.
 */
package main.seggen.atlas;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import main.MasterControl;
import main.Message;
import main.YaDiV;
import main.seggen.atlas.similarity.EntropieComputer;

import misc.messages.YObservable;

public final class VoxelCubeJointHistogram extends YObservable
 {	
	
	public static int M_VCJH_UPDATE = Message.register_message("VoxelCubeJointHistogram Update");
	
	private static VoxelCubeJointHistogram _instance = new VoxelCubeJointHistogram();
	
	/**
	 * Thickness of the gradient axis bars and the gap after them, so the plot area starts AXE_SIZE
	 * + AXE_DIFF = 7 pixels from the left and top.
	 */
	public static final int AXE_SIZE = 5;
	public static final int AXE_DIFF = 2;
		


	/**
	 * Only render_image sets this, so getMaxValue reports the largest count of the last render.
	 */
	private int _max_value;
	
	private EntropieComputer _joint_entropy;

	private VoxelCubeJointHistogram () {
		_max_value = 0;
		_joint_entropy = new EntropieComputer();
	}
	
	public void build_histogram(EntropieComputer joint_entropy, String similarity) {

		_joint_entropy = joint_entropy;
		
		setChanged();
		notifyObservers(new Message(M_VCJH_UPDATE));
		
	}
	
	public Hashtable<Integer, Integer> getData() {
		return _joint_entropy.get_data();
	}
	
	public int getMaxValue() {
		return _max_value;
	}
	
	
	
	public final void render_image ( BufferedImage img, Color backgroundColor ) {
		
		
			Graphics2D g2d = (Graphics2D)img.getGraphics();
			
			final int width = img.getWidth();
			final int height = img.getHeight();
			
			
			_max_value = 0;
			// maximum of all slots
			for(int hash : _joint_entropy.get_data().keySet()) {
				final int tmp = _joint_entropy.get_data().get(hash);
				if (tmp > _max_value) _max_value = tmp;
			}
			
			// second maximum of the slots
			int secondMax = 0;
			for(int hash : _joint_entropy.get_data().keySet()) {
				final int tmp = _joint_entropy.get_data().get(hash);
				// Counts equal to the maximum are skipped so that one dominant slot does not
				// flatten the log scale. If every slot has the same count, secondMax stays 0,
				// scale becomes infinite and each positive count renders at full brightness.
				if (tmp > secondMax && tmp != _max_value) secondMax = tmp;
			}
			
			g2d.setBackground ( backgroundColor );	
			g2d.clearRect(0, 0, width, height);
			
			// set background content
			g2d.setColor(Color.BLACK);
			g2d.fill(new Rectangle2D.Double(AXE_SIZE + AXE_DIFF,AXE_SIZE + AXE_DIFF,width-(AXE_SIZE + AXE_DIFF),height-(AXE_SIZE + AXE_DIFF)));
			
			final int voxelValueRange_image = MasterControl.get_is().get_voxel_value_range();
			final int voxelValueRange_atlas = Atlas.get_instance().get_voxel_value_range();
			
			// Brightness is ln(1+count) / ln(1+secondMax), capped at 1 for the largest slot. For
			// example, secondMax 999 gives ln 1000 ≈ 6.91, so a count of 3 gets ln 4 / 6.91 ≈ 0.2.
			final float scale = (float) (1.0 / Math.log1p(secondMax));
			
			int[] p = new int[2];
			
			
			
			
			for (int hash : _joint_entropy.get_data().keySet()) {
				EntropieComputer.invert_hash(hash, p);
				// A value maps to a pixel by its share of the value range: with width 207 and an
				// atlas range of 100, value 50 lands at 50/100 * 200 + 7 = 107.
				p[0] = (int) (1.*p[0] / voxelValueRange_atlas * (width-(AXE_SIZE + AXE_DIFF)) + AXE_SIZE + AXE_DIFF);
				p[1] = (int) (1.*p[1] / voxelValueRange_image * (height-(AXE_SIZE + AXE_DIFF)) + AXE_SIZE + AXE_DIFF);
				
				
				// Black has hue and saturation 0, so only brightness varies and every dot is a
				// gray level.
				float[] hsb = java.awt.Color.RGBtoHSB(0, 0, 0, null);
				float brightness = Math.min(1f, scale * (float) Math.log1p(_joint_entropy.get_data().get(hash)));
				Color c = new Color(Color.HSBtoRGB(hsb[0], hsb[1], brightness));
				
				// A value equal to its range maps to x = width or y = height; setRGB then throws
				// and the point is only reported at debug level.
				try {
					img.setRGB(p[0], p[1], c.getRGB());
				} catch (Exception ex) {
					YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "p[0]: " + p[0] + " p[1]" + p[1] + " width " + width + " height " + height + " ->" + ex);
				}
			}
			
			
			// Axis legends: a black-to-white bar down the left edge and one across the top, each
			// beside the plot area.
			GradientPaint gradient = new GradientPaint(0,AXE_SIZE + AXE_DIFF,Color.BLACK,0,height,Color.WHITE);
			g2d.setPaint(gradient);
			g2d.fill(new Rectangle2D.Double(0,AXE_SIZE + AXE_DIFF,AXE_SIZE,height-(AXE_SIZE + AXE_DIFF)));
			
			gradient = new GradientPaint(AXE_SIZE ,0,Color.BLACK,width,0,Color.WHITE);
			g2d.setPaint(gradient);
			g2d.fill(new Rectangle2D.Double(AXE_SIZE + AXE_DIFF,0,width-(AXE_SIZE + AXE_DIFF),AXE_SIZE));
			g2d.dispose();
			
		
	} 
	
	public static VoxelCubeJointHistogram get_instance() {
		return _instance;
	}

}
