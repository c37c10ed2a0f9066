package jgridmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class GMPanelTest
{
	/** Lays the panel out at the given size, nested tables included; works without a screen. */
	private static void lay_out(Container c, int w, int h)
	{
		c.setSize(w, h);
		lay_out(c);
	}

	private static void lay_out(Container c)
	{
		c.doLayout();
		for (Component k : c.getComponents())
			if (k instanceof Container)
				lay_out((Container) k);
	}

	private static Rectangle bounds_in(Component c, Container root)
	{
		return SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), root);
	}

	private static JLabel find_label(Container c, String text)
	{
		for (Component k : c.getComponents())
		{
			if (k instanceof JLabel && text.equals(((JLabel) k).getText()))
				return (JLabel) k;
			if (k instanceof Container && find_label((Container) k, text) != null)
				return find_label((Container) k, text);
		}
		return null;
	}

	@Test
	public void two_columns_lie_side_by_side_and_text_becomes_a_label()
	{
		final GMPanel p = new GMPanel();
		final JButton a = new JButton("a");
		final JTextField b = new JTextField(10);
		p.add("a", a);
		p.add("b", b);
		p.set_layout("<table><tr><td>::a::</td><td>::b::</td></tr><tr><td colspan='2'>hello</td></tr></table>");
		lay_out(p, 400, 200);

		final Rectangle ra = bounds_in(a, p), rb = bounds_in(b, p);
		assertTrue(ra.width > 0 && rb.width > 0);
		assertTrue(ra.x + ra.width <= rb.x);
		assertEquals(ra.getCenterY(), rb.getCenterY(), 1);

		final JLabel l = find_label(p, "hello");
		final Rectangle rl = bounds_in(l, p);
		assertTrue(rl.y >= Math.max(ra.y + ra.height, rb.y + rb.height));
	}

	@Test
	public void percent_widths_push_a_cell_to_the_right_edge()
	{
		final GMPanel p = new GMPanel();
		final JButton ok = new JButton("ok");
		p.add("ok", ok);
		p.set_layout("<table width='100%' margin='0'><tr><td width='99%'></td><td width='1%'>::ok::</td></tr></table>");
		lay_out(p, 500, 100);

		final Rectangle r = bounds_in(ok, p);
		// the 1% cell still gets 1% of the extra width, so the button sits a few pixels from the edge
		assertEquals(500, r.x + r.width, 5);
		assertTrue(r.x > 400);
	}

	@Test
	public void nested_table_with_fill_and_colgroup_weights()
	{
		final GMPanel p = new GMPanel();
		final JTextField f = new JTextField(3);
		final JButton x = new JButton("x");
		p.add("f", f);
		p.add("x", x);
		p.set_layout("<table width='100%' heigth='100%' border='0'><colgroup><col width='1%'/><col width='99%'></col></colgroup>"
				+ "<tr><td anchor='east'>name</td><td fill='horizontal'>::f::</td></tr>"
				+ "<tr><td colspan='2'><table width='100%'><tr><td>::x::</td></tr></table></td></tr></table>");
		lay_out(p, 600, 100);

		// the 99% column takes nearly all the extra width, and the field fills it
		assertEquals(600, bounds_in(f, p).x + bounds_in(f, p).width, 1);
		assertTrue(bounds_in(f, p).width > 500);
		assertTrue(bounds_in(x, p).y >= bounds_in(f, p).y + bounds_in(f, p).height);
	}

	@Test
	public void late_component_takes_its_cell_and_enabled_state_reaches_cells()
	{
		final GMPanel p = new GMPanel();
		final JButton a = new JButton("a");
		final JButton b = new JButton("b");
		p.add("a", a);
		p.set_layout("<table><tr><td>::a::</td><td><table><tr><td>::b::</td></tr></table></td></tr></table>");
		p.add("b", b);
		lay_out(p, 300, 100);

		assertTrue(SwingUtilities.isDescendingFrom(b, p));
		assertTrue(bounds_in(b, p).width > 0);
		assertTrue(bounds_in(a, p).x + bounds_in(a, p).width <= bounds_in(b, p).x);

		p.setEnabled(false);
		assertFalse(a.isEnabled());
		assertFalse(b.isEnabled());
	}
}
