/*
 * Copies a source image with a border of crop-size pixels cut from every side into an ARGB image.
 * It then looks up colours in that image from the x and y of a normal and adds them, scaled by a
 * weight, into a Color4f the caller supplies. The constructor reads the crop size from the
 * settings and keeps the image's backing int array, so each lookup is a plain array read. The
 * caller owns the accumulated colour, so repeated calls keep summing into it until the caller
 * resets it.
 */
package raycaster;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.vecmath.Color4f;

import misc.MutableColor;

import raycaster.gui.TransferFunctionTab;

import settings.Settings;

/**
 * 
 * Wrapper class for Lit-Sphere Maps (aka material cap maps, pix lit objects, matcaps).
 * 
 *
 */
public final class LitSphereMap
{
	private final 			BufferedImage 	_map;
	/**
	 * Backing array of _map in row-major order, one ARGB int per pixel, read at index y * width +
	 * x.
	 */
	private final 			int[] 			_map_pixels;
	private final 			int 			_map_width;
	private final 			int 			_map_height;
		
	private final 			MutableColor	_lit_sphere_color;
	
	private final 			int 			_intensity;
	
	private final			float			_opacity;

	// need to know crop size to get texturing coordinates right
	private final 			int 			_crop_size; 

	/**
	 * Accumulator shared with the caller; addSampleWeighted only adds to it and never clears it.
	 */
	private final Color4f _color;

	public LitSphereMap( BufferedImage map, float opacity, int intensity, Color4f return_color )
	{
		_color = return_color;

		_crop_size = Settings.get_int_option( TransferFunctionTab.class, 
											  TransferFunctionTab.OPT_CROP_SIZE );

		// The crop is removed from both sides, so each dimension shrinks by 2 * crop; for example,
		// a 200 by 200 image with crop 10 becomes 180 by 180. A crop of half the size or more
		// gives a non-positive size, which BufferedImage rejects with an exception.
		_map = new BufferedImage( map.getWidth() - 2 * _crop_size, 
								  map.getHeight() - 2 * _crop_size, 
								  BufferedImage.TYPE_INT_ARGB );

		Graphics2D g = _map.createGraphics();
		// Draws the source rectangle from (crop, crop) to (width - crop, height - crop) onto the
		// whole new image, at 1:1 scale because both are the same size.
		g.drawImage( map, 
					 0, 
					 0, 
					 _map.getWidth(), 
					 _map.getHeight(), 
					 _crop_size, 
					 _crop_size, 
					 map.getWidth() - _crop_size, 
					 map.getHeight() - _crop_size, 
					 null );
			
		_map_pixels 		= ( ( DataBufferInt ) _map.getRaster().getDataBuffer() ).getData();
		_map_width 			= _map.getWidth();
		_map_height 		= _map.getHeight();
		_opacity			= opacity;
		_lit_sphere_color 	= new MutableColor();
		_intensity 			= intensity;
	}

	public int get_intensity()
	{
		return _intensity;
	}

	public float get_opacity()
	{
		return _opacity;
	}
	
	public void addSampleWeighted( float nx, float ny, float weight )
	{						
		// normalize and map to [ 0, map_dim - 1 ]
		final int x = ( int ) ( ( -nx + 1.0f ) * 0.5f * ( _map_width - 1 ) + 0.5f );
		// x is mirrored through -nx but y is not; with a width of 101, nx = 1 gives x = 0 and nx =
		// -1 gives x = 100, and ny = 0 gives y = 50. Both nx and ny must lie in [-1, 1], or the
		// index leaves the pixel array.
		final int y = ( int ) ( ( ny + 1.0f ) * 0.5f * ( _map_height - 1 ) + 0.5f );
		
		_lit_sphere_color.setRGB( _map_pixels[ y * _map_width + x ] );
		
		// Each channel is scaled to [0, 1] and then weighted; alpha is summed like the colour
		// channels and does not premultiply them.
		_color.x += ( _lit_sphere_color.getRed() / 255.0f ) * weight;
		_color.y += ( _lit_sphere_color.getGreen() / 255.0f ) * weight;
		_color.z += ( _lit_sphere_color.getBlue() / 255.0f ) * weight;
		_color.w += ( _lit_sphere_color.getAlpha() / 255.0f ) * weight;
	}
}
