package main.tools;

import gui.LazyInitComponent;

import java.awt.BorderLayout;

import main.MasterControl;
import main.Segment;
import main.seggen.SegGenActiveContour;
import main.seggen.SegGenAtlas;
import main.seggen.SegGenBitOps;
import main.seggen.SegGenBoundingBox;
import main.seggen.SegGenConnect;
import main.seggen.SegGenEdge;
import main.seggen.SegGenManual;
import main.seggen.SegGenRange;
import main.seggen.SegGenRegionGrow;
import main.seggen.SegGenYDM;

import talnedor.YModuleType;

/**
 * The segmentation tool: one tab per segment generator, each writing into the temporary
 * "selection" segment.
 */
public final class ToolSegGen extends ToolBox
                              implements LazyInitComponent
{
	/** Name of the temporary "selection" segment, which survives ImageStack.clear(). */
	public static final String TMP_SEG_NAME = "Selection";

	private final SegGenBoundingBox _seg_gen_bb;
	private final SegGenManual _seg_gen_manual;

	private boolean _gui_created = false;

	/**
	 * Needs the 2d view: the brush panel hands its start brush to the view's draw and erase modes.
	 */
	public ToolSegGen()
	{
		_name = "Segmentation";
		Segment tmp_seg = MasterControl.get_is().get_segment(TMP_SEG_NAME);
		// Built now rather than in create_gui: their constructors set the generator box
		// (SegGen.get_real_bb_min) and the brush that the view's draw and erase modes use, which
		// may happen before this tool is first shown.
		_seg_gen_bb = new SegGenBoundingBox(tmp_seg);
		_seg_gen_manual = new SegGenManual(tmp_seg);
	}

	@Override
	public void create_gui()
	{
		Segment tmp_seg = MasterControl.get_is().get_segment(TMP_SEG_NAME);

		_jtp.addTab("bounding box", null, _seg_gen_bb, "Box that limits the generators");
		_jtp.addTab("range", null, new SegGenRange(tmp_seg), "Selects a value range");
		_jtp.addTab("region grow", null, new SegGenRegionGrow(tmp_seg), "Grows a region from the seeds");
		_jtp.addTab("manual", null, _seg_gen_manual, "Brushes for drawing and erasing in the 2D view");
		_jtp.addTab("edge", null, new SegGenEdge(tmp_seg), "Selects voxels with a large gradient");
		_jtp.addTab("connect", null, new SegGenConnect(tmp_seg), "Connected parts of the selection");
		_jtp.addTab("bit ops", null, new SegGenBitOps(tmp_seg), "Shrink, grow, invert and mirror the selection");
		_jtp.addTab("active contour", null, new SegGenActiveContour(tmp_seg), "Level set active contours");
		_jtp.addTab("atlas", null, new SegGenAtlas(tmp_seg), "Atlas registration");
		_jtp.addTab("deformable model", null, new SegGenYDM(tmp_seg), "Deformable surface models");

		// Adds tabs contributed by SEGMENTING plugin modules.
		add_plugin_tabs(YModuleType.SEGMENTING);

		setLayout(new BorderLayout());
		add(_jtp, BorderLayout.CENTER);

		// Set last, so gui_created() reports true only after every tab has been added.
		_gui_created = true;
	}

	@Override
	public boolean gui_created()
	{
		return _gui_created;
	}
}
