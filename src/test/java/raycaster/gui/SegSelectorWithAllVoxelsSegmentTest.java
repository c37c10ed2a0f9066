package raycaster.gui;

import static org.junit.Assert.assertSame;

import main.ImageStack;
import main.MasterControl;

import org.junit.Test;

public class SegSelectorWithAllVoxelsSegmentTest
{
	/** The transfer function editor edits the selected row; a new volume must leave one selected. */
	@Test
	public void all_voxels_row_is_selected_again_after_a_volume_load()
	{
		final SegSelectorWithAllVoxelsSegment sel = new SegSelectorWithAllVoxelsSegment(new SegmentService());
		assertSame(SegmentService.ALL_VOXELS_SEGMENT, sel.get_selected_segment());

		MasterControl.get_is().send_message(ImageStack.M_LOADING_START, null);
		assertSame(SegmentService.ALL_VOXELS_SEGMENT, sel.get_selected_segment());
	}
}
