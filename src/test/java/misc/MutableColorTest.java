/*
 * Checks that MutableColor keeps the channels of java.awt.Color(1, 2, 3, 4) through every
 * constructor, setter and conversion. Input comes as a packed int, separate components, a Color or
 * a Color4f, and output goes back out as a Color, a Color4f or a packed int. Each channel has a
 * different nonzero value, so swapped channels or leftover zeros fail the comparison.
 */
package misc;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.vecmath.Color4f;

import org.junit.Test;

public class MutableColorTest {
	private final Color _color = new Color(1, 2, 3, 4);
	/**
	 * The Color4f holds each channel divided by 255, so testColor4fConstructor needs MutableColor
	 * to convert back to exactly 1, 2, 3 and 4.
	 */
	private final Color4f _color4f = new Color4f(_color);
	/**
	 * JUnit creates a new test instance for each test method, so every test sees these fields
	 * freshly built.
	 */
	private final MutableColor _mutable_color = new MutableColor(_color);
	
	@Test
	public void testDefaultConstructor() {
		//When we try to create a MutableColor using the default constructor,
		MutableColor mc = new MutableColor();
		//then the created object will have only initial values
		assertEquals(0, mc.getRed());
		assertEquals(0, mc.getGreen());
		assertEquals(0, mc.getBlue());
		assertEquals(0, mc.getAlpha());
	}

	@Test
	public void testRGBAIntConstructor() {
		// Color.getRGB packs alpha into the top byte, so this also checks that the int constructor
		// reads alpha back as 4.
		MutableColor mc = new MutableColor(_color.getRGB());
		assertMutableColorEquals_color(mc);
	}
	
	/**
	 * Compares all four channels of mc with _color; the constructor and setter tests share it.
	 */
	private void assertMutableColorEquals_color(MutableColor mc) {
		assertEquals(_color.getRed(), mc.getRed());
		assertEquals(_color.getGreen(), mc.getGreen());
		assertEquals(_color.getBlue(), mc.getBlue());
		assertEquals(_color.getAlpha(), mc.getAlpha());
	}
	
	@Test
	public void testRGBAConstructor() {
		MutableColor mc = new MutableColor(_color.getRed(), _color.getGreen(), _color.getBlue(), _color.getAlpha());
		assertMutableColorEquals_color(mc);
	}

	@Test
	public void testColorConstructor() {
		MutableColor mc = new MutableColor(_color);
		assertMutableColorEquals_color(mc);
	}
	
	@Test
	public void testColor4fConstructor() {
		MutableColor mc = new MutableColor(_color4f);
		assertMutableColorEquals_color(mc);
	}

	@Test
	public void testGetAsColor() {
		assertEquals(_color, _mutable_color.getAsColor());
	}
	
	@Test
	public void testGetAsColor4f() {
		assertEquals(_color4f, _mutable_color.getAsColor4f());
	}
	
	@Test
	public void testGetWithColor4fArgument() {
		Color4f color4f = new Color4f();
		// get fills the caller's Color4f, which must then equal the one Color4f built from _color.
		_mutable_color.get(color4f);
		assertEquals(_color4f, color4f);
	}
	
	@Test
	public void testGetRed() {
		assertEquals(_color.getRed(), _mutable_color.getRed());
	}
	
	@Test
	public void testGetGreen() {
		assertEquals(_color.getGreen(), _mutable_color.getGreen());
	}
	
	@Test
	public void testGetBlue() {
		assertEquals(_color.getBlue(), _mutable_color.getBlue());
	}
	
	@Test
	public void testGetAlpha() {
		assertEquals(_color.getAlpha(), _mutable_color.getAlpha());
	}
	
	@Test
	public void testGetRGBA() {
		assertEquals(_color.getRGB(), _mutable_color.getRGB());
	}
	
	@Test
	public void testSetRGBA() {
		MutableColor mc = new MutableColor();
		mc.set(_color.getRed(), _color.getGreen(), _color.getBlue(), _color.getAlpha());
		assertMutableColorEquals_color(mc);
	}
	
	@Test
	public void testSetRGBAInt() {
		MutableColor mc = new MutableColor();
		// As with the int constructor, alpha 4 must come back out of the top byte of the packed
		// value.
		mc.setRGB(_color.getRGB());
		assertMutableColorEquals_color(mc);
	}
	
	@Test
	public void testSetColor() {
		MutableColor mc = new MutableColor();
		mc.set(_color);
		assertMutableColorEquals_color(mc);
	}

	@Test
	public void testSetColor4f() {
		MutableColor mc = new MutableColor();
		mc.set(_color4f);
		assertMutableColorEquals_color(mc);
	}
}
