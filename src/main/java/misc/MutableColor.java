/*
 * Stores four int channels and converts them to and from a packed 0xAARRGGBB int, java.awt.Color
 * and vecmath Color4f; every setter goes through set(int, int, int, int), which stores the values
 * as given.
 */
package misc;

import java.awt.Color;

import javax.vecmath.Color4f;

/**
 * An RGBA colour with 0..255 channels whose value can be changed, unlike java.awt.Color.
 */
public class MutableColor
{
	private int _r, _g, _b, _a;

	public MutableColor()
	{
	}

	/** @param argb packed as Color.getRGB(): 0xAARRGGBB */
	public MutableColor(int argb)
	{
		setRGB(argb);
	}

	public MutableColor(int r, int g, int b, int a)
	{
		set(r, g, b, a);
	}

	public MutableColor(Color c)
	{
		set(c);
	}

	public MutableColor(Color4f c)
	{
		set(c);
	}

	public void set(int r, int g, int b, int a)
	{
		_r = r;
		_g = g;
		_b = b;
		_a = a;
	}

	/**
	 * Alpha is taken with >>> and every channel is masked to 0..255, so a packed value such as
	 * 0x80FF0000 gives alpha 128, not a negative number.
	 */
	public void setRGB(int argb)
	{
		set((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, (argb >>> 24) & 0xff);
	}

	public void set(Color c)
	{
		set(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
	}

	/**
	 * Scales 0..1 floats to 0..255 with rounding, e.g. 0.5 gives Math.round(127.5) = 128.
	 */
	public void set(Color4f c)
	{
		set(Math.round(c.x * 255), Math.round(c.y * 255), Math.round(c.z * 255), Math.round(c.w * 255));
	}

	public int getRed()
	{
		return _r;
	}

	public int getGreen()
	{
		return _g;
	}

	public int getBlue()
	{
		return _b;
	}

	public int getAlpha()
	{
		return _a;
	}

	public int getRGB()
	{
		return (_a << 24) | (_r << 16) | (_g << 8) | _b;
	}

	public Color getAsColor()
	{
		return new Color(_r, _g, _b, _a);
	}

	public Color4f getAsColor4f()
	{
		Color4f c = new Color4f();
		get(c);
		return c;
	}

	/** Fills c with the channels as n/255f. */
	public void get(Color4f c)
	{
		c.set(_r / 255f, _g / 255f, _b / 255f, _a / 255f);
	}
}
