package raycaster.gui;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.swing.JTable;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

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

	/** The row of a renamed segment follows the new name, so selecting it finds the segment. */
	@Test
	public void renamed_segment_is_found_from_its_row() throws Exception
	{
		final SegSelectorWithAllVoxelsSegment sel = new SegSelectorWithAllVoxelsSegment(new SegmentService());
		final ImageStack is = MasterControl.get_is();
		is.create_empty(4, 4, 4, 1, 1, 1, 8);
		final Segment seg = is.create_segment("before", 0xff0000);
		seg.set_name("after");

		Field table = SegSelectorWithAllVoxelsSegment.class.getDeclaredField("_segment_table");
		table.setAccessible(true);
		((JTable) table.get(sel)).setRowSelectionInterval(1, 1);
		assertSame(seg, sel.get_selected_segment());
	}
}
