/*
 * Runs a segment selector against the shared image stack: segments created and deleted there must
 * show up in its list, and each selection change must reach a property listener once.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.EventQueue;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import org.junit.Test;

public class SegSelectorTest
{
	private int _events = 0;

	@Test
	public void lists_new_segments_reports_selection_and_drops_deleted_ones() throws Exception
	{
		final ImageStack is = MasterControl.get_is();
		final SegSelector sel = new SegSelector("Block");
		sel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sel.addPropertyChangeListener(SegSelector.SEG_SELECTION_CHANGED, e -> _events++);
		@SuppressWarnings("unchecked")
		final JList<Segment> list = (JList<Segment>) ((JScrollPane) sel.getComponent(0)).getViewport().getView();
		// Sizes are checked relative to this count, since the shared stack may already hold
		// segments.
		final int before = list.getModel().getSize();

		final Segment a = is.create_segment("sel_test_a", 0xff00ff00);
		final Segment b = is.create_segment("sel_test_b", 0xff0000ff);
		// the observer messages reach the selector on the event thread
		EventQueue.invokeAndWait(() -> { });
		assertEquals(before + 2, list.getModel().getSize());
		// The newer segment b is appended at the end of the list.
		assertSame(b, list.getModel().getElementAt(before + 1));

		// b is selected first, so it heads the selection
		EventQueue.invokeAndWait(() -> list.addSelectionInterval(before + 1, before + 1));
		EventQueue.invokeAndWait(() -> list.addSelectionInterval(before, before));
		assertEquals(2, sel.get_selected_segments().size());
		assertSame(b, sel.get_selected_segment());
		assertEquals(2, _events);

		// Deleting a, which was selected, leaves b as the only selection and fires one more
		// selection event.
		is.delete_segment(a);
		EventQueue.invokeAndWait(() -> { });
		assertEquals(before + 1, list.getModel().getSize());
		assertEquals(1, sel.get_selected_segments().size());
		assertSame(b, sel.get_selected_segment());
		assertEquals(3, _events);

		is.delete_segment(b);
		EventQueue.invokeAndWait(() -> { });
		// Deleting the last selected segment leaves the selection empty instead of pointing at a
		// removed segment.
		assertNull(sel.get_selected_segment());
	}
}
