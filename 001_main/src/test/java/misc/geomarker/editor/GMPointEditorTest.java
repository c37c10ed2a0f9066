package misc.geomarker.editor;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3d;

import misc.geomarker.GMPoint;

import org.junit.Test;

/**
 * The point editor moves the point it shows to the typed coordinates.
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

		editor._jtf_point.setText("55, 40.5 7");
		editor._jtf_point.postActionEvent();

		assertEquals(new Point3d(55, 40.5, 7), p.get_point());
	}
}
