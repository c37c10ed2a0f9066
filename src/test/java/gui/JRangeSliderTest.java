/*
 * Checks the range slider and the text-field sliders through setters and synthetic mouse events,
 * counting the change events each step fires in a field or a one-element array.
 */
package gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;

import org.junit.Test;

public class JRangeSliderTest
{
	private int _changes = 0;

	/**
	 * Sends a left-button event of the given type at x, height 10, straight to the slider.
	 */
	private static void mouse(JRangeSlider s, int id, int x)
	{
		s.dispatchEvent(new MouseEvent(s, id, 0, 0, x, 10, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void range_is_kept_inside_the_bounds_and_changes_are_reported_once()
	{
		final JRangeSlider s = new JRangeSlider(0, 1000, 100, 300, 1);
		s.addChangeListener(e -> _changes++);

		s.setRange(100, 300);
		assertEquals(0, _changes);

		// Both ends are clamped to the bounds 0 and 1000, and the clamp fires one event.
		s.setRange(-50, 2000);
		assertEquals(0, s.getLowValue());
		assertEquals(1000, s.getHighValue());
		assertEquals(1, _changes);

		// Each bound change fires one event: maximum 50 pulls the high end down, then minimum 60
		// lies above it and pushes both ends to 60.
		s.setMaximum(50);
		assertEquals(0, s.getLowValue());
		assertEquals(50, s.getHighValue());
		s.setMinimum(60);
		assertEquals(60, s.getLowValue());
		assertEquals(60, s.getHighValue());
		assertEquals(3, _changes);
	}

	@Test
	public void dragging_the_bar_moves_the_whole_range_and_a_thumb_moves_one_end()
	{
		// 216 px leave a 200 px track between the thumbs: 5 values per pixel
		final JRangeSlider s = new JRangeSlider(0, 1000, 100, 300, 1);
		s.setSize(216, 20);

		// At 5 values per pixel, the 40 px drag from 48 to 88 shifts both ends by 200.
		mouse(s, MouseEvent.MOUSE_PRESSED, 48);
		mouse(s, MouseEvent.MOUSE_DRAGGED, 88);
		mouse(s, MouseEvent.MOUSE_RELEASED, 88);
		assertEquals(300, s.getLowValue());
		assertEquals(500, s.getHighValue());

		// the high thumb lies just right of the high end
		mouse(s, MouseEvent.MOUSE_PRESSED, 110);
		mouse(s, MouseEvent.MOUSE_DRAGGED, 208);
		assertEquals(300, s.getLowValue());
		assertEquals(1000, s.getHighValue());
	}

	@Test
	public void int_slider_reports_keyboard_moves_but_not_a_clamp_by_a_new_maximum()
	{
		final JTFSliderInt s = new JTFSliderInt(0, 100, 80);
		final int[] events = {0};
		s.addPropertyChangeListener(JTFSlider.JTF_CHANGE, e -> events[0]++);
		// Arrow keys and track clicks set the slider's value without valueIsAdjusting.
		s.get_slider().setValue(70);
		assertEquals(70, s.getValue());
		assertEquals(1, events[0]);
		// A smaller volume's maximum clamps the slider; that is no user's choice of slice.
		s.setMaximum(49);
		assertEquals(1, events[0]);
	}

	@Test
	public void double_slider_takes_a_fraction_set_as_by_the_user()
	{
		final JTFSliderDouble s = new JTFSliderDouble(0, 1, 0.2);
		final double[] reported = {0};
		s.addPropertyChangeListener(JTFSlider.JTF_CHANGE, e -> reported[0] = (Double) e.getNewValue());
		// The value 0.5 is kept as 50000 on the inner integer slider and reported to listeners as
		// a Double.
		s.setValueAndFireEvent(0.5);
		assertEquals(0.5, s.getValue(), 0);
		assertEquals(50000, s.get_slider().getValue());
		assertEquals(0.5, reported[0], 0);
	}
}
