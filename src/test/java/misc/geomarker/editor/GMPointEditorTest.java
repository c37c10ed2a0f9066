/*
 * Exercises the marker editors with real Swing components, without showing a frame. The point
 * editor is checked for parsing typed coordinates on an action event. The second test registers a
 * point in the shared ImageStack, builds a GeoMarkerShowTable and a GeoMarkerEditor, and checks
 * that a rename and a colour change reach the marker and the table, and that deleting removes the
 * point from the stack, the list and the table. The third test tries a name already taken, with a
 * daemon thread disposing the message dialog so the test thread is not left waiting. Each test
 * that adds markers to the shared ImageStack deletes them at its end.
 */
package misc.geomarker.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gui.GeoMarkerShowTable;
import gui.JColorChooseButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import main.ImageStack;
import main.MasterControl;

import misc.geomarker.GMPoint;
import misc.geomarker.GeoMarker;

import org.junit.Test;

import renderer.MarkerRenderer;

/**
 * The point editor moves the point it shows to the typed coordinates, and renames and recolours it;
 * the marker editor deletes it.
 */
public class GMPointEditorTest
{
	@Test
	public void typed_coordinates_move_the_point()
	{
		GMPoint p = new GMPoint("p", new Point3d(10, 10, 10));
		GMPointEditor editor = new GMPointEditor();
		editor.set_marker(p);
		assertEquals("10.0, 10.0, 10.0", editor._jtf_point.getText());

		// Comma and space are mixed as separators, and the assertion shows both are accepted.
		editor._jtf_point.setText("55, 40.5 7");
		// postActionEvent notifies the field's action listeners as pressing Enter would.
		editor._jtf_point.postActionEvent();

		assertEquals(new Point3d(55, 40.5, 7), p.get_point());
	}

	/** The first component of the type below c, with the tooltip if one is given. */
	private static <T extends JComponent> T find(Container c, Class<T> type, String tooltip)
	{
		for (Component k : c.getComponents())
		{
			// The tooltip is how the "Delete Marker" button is told apart from other buttons.
			if (type.isInstance(k) && (tooltip == null || tooltip.equals(((JComponent) k).getToolTipText())))
				return type.cast(k);
			T t = k instanceof Container ? find((Container) k, type, tooltip) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	public void name_colour_and_delete_reach_the_marker_everywhere() throws Exception
	{
		ImageStack is = MasterControl.get_is();
		GMPoint p = new GMPoint("rename me", new Point3d(1, 1, 1));
		is.add_marker(p);
		// set_marker_visible is overridden with an empty body, so visibility toggles from the
		// table do nothing.
		GeoMarkerShowTable table = new GeoMarkerShowTable(new MarkerRenderer()
		{
			public void set_marker_visible(GeoMarker gm, boolean visible)
			{
			}
		});
		JTable rows = find(table, JTable.class, null);
		GeoMarkerEditor editor = new GeoMarkerEditor(GMPoint.class);
		editor.create_gui();
		JList list = find(editor, JList.class, null);
		// Selecting p makes it the marker the colour-and-name panel edits, as the label and colour
		// assertions show.
		list.setSelectedValue(p, false);
		GMColorAndName color_and_name = find(editor, GMColorAndName.class, null);

		color_and_name._jtf_name.setText("tip");
		color_and_name._jtf_name.postActionEvent();
		JColorChooseButton b = color_and_name._jccb_gm_color;
		// The colour button's listeners are called directly with a change event, so no chooser
		// dialog is opened.
		for (PropertyChangeListener l : b.getPropertyChangeListeners(JColorChooseButton.COLOR_CHANGE))
			l.propertyChange(new PropertyChangeEvent(b, JColorChooseButton.COLOR_CHANGE, Color.WHITE, Color.GREEN));
		// An empty task waited for on the event thread lets updates queued there by the listeners
		// run before the asserts.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });

		assertEquals("tip", p.get_label());
		assertEquals(Color.GREEN, p.get_color());
		// p was added last, so its row is the last one.
		int row = rows.getRowCount() - 1;
		assertEquals("tip", rows.getValueAt(row, 1));
		assertEquals(Color.GREEN, rows.getValueAt(row, 0));
		// The old name is free again, and the marker is deleted under its new one.
		GMPoint q = new GMPoint("rename me", new Point3d(2, 2, 2));
		// add_marker returning true for q shows that "rename me" is no longer registered to p.
		assertTrue(is.add_marker(q));
		list.setSelectedValue(p, false);
		find(editor, JButton.class, "Delete Marker").doClick();
		assertNull(is.get_marker("tip"));
		assertFalse(((DefaultListModel) list.getModel()).contains(p));
		// Before q the table had row + 1 rows; adding q and deleting p leaves the same count.
		assertEquals(row + 1, rows.getRowCount());
		is.del_marker(q);
	}

	@Test
	public void a_name_that_another_marker_has_is_refused() throws Exception
	{
		ImageStack is = MasterControl.get_is();
		GMPoint a = new GMPoint("taken", new Point3d(1, 1, 1));
		GMPoint b = new GMPoint("mine", new Point3d(2, 2, 2));
		is.add_marker(a);
		is.add_marker(b);
		GMPointEditor editor = new GMPointEditor();
		editor.set_marker(b);

		// The refusal shows a message, which a helper closes until the edit returns. It disposes hidden
		// dialogs too: a dispose that comes before the modal wait has begun leaves that wait blocked,
		// and only a second dispose ends it.
		final AtomicBoolean done = new AtomicBoolean();
		Thread closer = new Thread()
		{
			public void run()
			{
				// Every 50 ms each open JDialog, hidden ones included, is disposed until the edit
				// has returned.
				while (!done.get())
				{
					for (final Window w : Window.getWindows())
						if (w instanceof JDialog)
							SwingUtilities.invokeLater(new Runnable() { public void run() { w.dispose(); } });
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		};
		// A daemon thread cannot keep the JVM alive if it is still looping when the tests end.
		closer.setDaemon(true);
		closer.start();
		editor._color_and_name._jtf_name.setText("taken");
		editor._color_and_name._jtf_name.postActionEvent();
		// Set once the refused edit has returned, which ends the closer's loop.
		done.set(true);

		// The refusal leaves the label and the field text unchanged, and both markers stay
		// registered under their own names.
		assertEquals("mine", b.get_label());
		assertEquals("mine", editor._color_and_name._jtf_name.getText());
		assertSame(a, is.get_marker("taken"));
		assertSame(b, is.get_marker("mine"));
		is.del_marker(a);
		is.del_marker(b);
	}
}
