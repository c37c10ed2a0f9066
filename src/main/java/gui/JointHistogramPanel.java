/*
 * Shows the joint histogram held by the shared VoxelCubeJointHistogram as a square image, and
 * recomputes it over the atlas' whole voxel cube on a mouse release. The panel registers as the
 * histogram's observer when built; histogram update messages and resizes both render the histogram
 * into one fixed 512 by 512 buffer, and painting scales that buffer to fit. A mouse release fills
 * three entropy computers through a HistogramPartComputer, derives a similarity number from them,
 * passes both to the histogram and re-renders.
 */
package gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.vecmath.Point3i;

import main.Message;
import main.YaDiV;
import main.seggen.atlas.Atlas;
import main.seggen.atlas.VoxelCubeJointHistogram;
import main.seggen.atlas.similarity.EntropieComputer;
import main.seggen.atlas.similarity.HistogramPartComputer;

import misc.StopWatch;
import misc.messages.YObservable;
import misc.messages.YObserver;

public final class JointHistogramPanel extends JPanel implements
		ComponentListener, MouseListener, YObserver
{
	/**
	 * Horizontal offset of the similarity caption.
	 */
	public final static int DeltaX = 2;
	public final static int DeltaY = 2;

	// the image for display
	private BufferedImage _img;

	// VoxelCubeJointHistogram singleton
	private final VoxelCubeJointHistogram _hist;

	// ********************************************************
	// ********************************************************
	// ********************************************************
	// ********************************************************

	/**
	 * Constructor.
	 */
	public JointHistogramPanel()
	{
		setMinimumSize(new Dimension(200, 200));
		setPreferredSize(new Dimension(200, 200));

		// remember singleton reference
		_hist = VoxelCubeJointHistogram.get_instance();

		// From here on, update(...) receives the histogram's messages for as long as this panel
		// exists.
		_hist.addObserver(this, "JointHistogramPanel()");

		addComponentListener(this);
		addMouseListener(this);

		// The render target never changes size; paintComponent scales it, so a resize only
		// re-renders and never reallocates.
		_img = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Renders the internal JointHistogram image and repaints the JPanel.
	 */
	public void update_image()
	{
		_hist.render_image(_img, getBackground());
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// Largest square that fits, with 25 pixels kept for the caption. For example, 300x200
		// gives 200, which is above 175, so 175 is drawn and the text baseline sits at 195;
		// 200x400 keeps 200.
		int min = Math.min(getWidth(), getHeight());

		if (min > (getHeight() - 25))
			min -= 25;

		g.drawImage(_img, 0, 0, min, min, null);

		g.drawString("Similarity: ", DeltaX, min + 20);
	}

	public void componentHidden(ComponentEvent e)
	{
	}

	public void componentMoved(ComponentEvent e)
	{
	}

	public void componentResized(ComponentEvent e)
	{
		update_image();
	}

	public void componentShown(ComponentEvent e)
	{
	}

	public void update(YObservable o, Message m)
	{
		// Other message types are ignored.
		if (m._type == VoxelCubeJointHistogram.M_VCJH_UPDATE)
		{
			_hist.render_image(_img, getBackground());
			repaint();
		}
	}

	public void mouseClicked(MouseEvent arg0)
	{
	}

	public void mouseEntered(MouseEvent arg0)
	{
	}

	public void mouseExited(MouseEvent arg0)
	{
	}

	public void mousePressed(MouseEvent arg0)
	{
	}

	public void mouseReleased(MouseEvent arg0)
	{
		Atlas atlas = Atlas.get_instance();

		// only if the atlas has a voxel cube
		if (atlas.get_voxel_cube() != null)
		{
			StopWatch sw = new StopWatch(true);
			// prepare the container
			EntropieComputer joint_entropy = new EntropieComputer();
			EntropieComputer atlas_entropy = new EntropieComputer();
			EntropieComputer image_entropy = new EntropieComputer();

			// Last index on each axis, so the computer spans the whole cube from the origin, both
			// ends included.
			Point3i finish = new Point3i(
					atlas.get_voxel_cube().get_dim_x() - 1, atlas
							.get_voxel_cube().get_dim_y() - 1, atlas
							.get_voxel_cube().get_dim_z() - 1);

			// create the histogram building class
			HistogramPartComputer h = new HistogramPartComputer(atlas,
					joint_entropy, image_entropy, atlas_entropy, atlas
							.get_trans(), new Point3i(0, 0, 0), finish);

			// compute the Histogram
			try
			{
				// On failure the error is reported and printed, but the similarity below is still
				// computed from whatever the computers hold.
				h.call();
			}
			catch (Exception ex)
			{
				// error
				YaDiV.report(YaDiV.ReportType.REPORT_DEBUG,
						"JointHistogramPanel:actionPerformed: SOMETHING WENT WRONG!!!");
				ex.printStackTrace();
			}

			// Sum of the atlas and image results divided by the joint result; a joint result of
			// zero yields Infinity or NaN under float division.
			float sim = (atlas_entropy.compute() + image_entropy.compute())
					/ joint_entropy.compute();

			_hist.build_histogram(joint_entropy, "" + sim);

			update_image();

			sw.stop();
			YaDiV.report(YaDiV.ReportType.REPORT_TIME, "FINISHED after "
					+ sw);
		}

	}

}// JointHistogramPanel
