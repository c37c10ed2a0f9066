/*
 * Scales an image by evaluating a Filter once per target pixel and compositing the result over the
 * target. Target pixels are clipped to the scaled source's footprint and the target bounds. They
 * are then split into an inner area, where the unchecked sample_unsafe or sample_noAlpha can run,
 * and a border that uses the bounds-checked sample. Both images must be backed by int data
 * buffers.
 */
package main.view2d;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class FilterScaleStrategy implements ScaleStrategy {
	private final Filter _f;

	public FilterScaleStrategy(final Filter f) {
		_f = f;
	}

	@Override
	public void paintScaled(BufferedImage target, BufferedImage source,
			float scale_x, float scale_y, float shift_x, float shift_y, boolean useAlpha) {
		final int tpix[] = ((DataBufferInt) target.getRaster().getDataBuffer()).getData();
		final int spix[] = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();

		int min_x = (int) shift_x;
		int min_y = (int) shift_y;

		final int lineWidth = source.getWidth();
		
		int max_x = (int) (shift_x + scale_x * lineWidth);
		int max_y = (int) (shift_y + scale_y * source.getHeight());

		if (min_x < 0)
			min_x = 0;
		if (min_y < 0)
			min_y = 0;
		if (max_x >= target.getWidth())
			max_x = target.getWidth();
		if (max_y >= target.getHeight())
			max_y = target.getHeight();



		// region where the filter needs no bounds checks
		int safe_min_x = (int) (1 + shift_x - (this._f.safe_min_x() - 1) * scale_x);
		if (safe_min_x < min_x)
			safe_min_x = min_x;

		int safe_min_y = (int) (1 + shift_y - (this._f.safe_min_y() - 1) * scale_y);
		if (safe_min_y < min_y)
			safe_min_y = min_y;

		int safe_max_x = (int) (shift_x - 1 + (source.getWidth()
				- this._f.safe_max_x() + 0) * scale_x);
		if (safe_max_x >= max_x) {
			safe_max_x = max_x;
		}

		int safe_max_y = (int) (shift_y - 1 + (source.getHeight()
				- this._f.safe_max_y() + 0) * scale_y);
		if (safe_max_y >= max_y) {
			safe_max_y = max_y;
		}

		boolean unsafe = true;
		int erg;

		float inv_scale_x = 1 / scale_x;
		// Inverse mapping through pixel centres: src = (x + 0.5 - shift) / scale - 0.5. At scale 2
		// and shift 0, target x 0 and 1 map to -0.25 and 0.25.
		float inv_shift_x = (0.5f - shift_x) * inv_scale_x - 0.5f;

		float inv_scale_y = 1 / scale_y;
		float inv_shift_y = (0.5f - shift_y) * inv_scale_y - 0.5f;

		final int width = target.getWidth();
		for (int y = min_y; y < max_y; ++y) {
			int target_index = y * width + min_x;
			
			
			float src_y = y * inv_scale_y + inv_shift_y;
			
			boolean y_unsafe = y < safe_min_y || y >= safe_max_y;
			
			for (int x = min_x; x < max_x; ++x, ++target_index) {
				unsafe = y_unsafe || x < safe_min_x || x >= safe_max_x;

				final float src_x = x * inv_scale_x + inv_shift_x;

				if (unsafe) {
					// The border always takes the alpha-weighted path, even when useAlpha is
					// false.
					erg = this._f.sample(src_x, src_y, spix, lineWidth);
				} else {
					if (useAlpha)
						erg = this._f.sample_unsafe(src_x, src_y, spix, lineWidth);
					else erg = _f.sample_noAlpha(src_x, src_y, spix, lineWidth);
				}


				int alpha_int = ((erg >> 24) & 0xff);
				// Opaque results overwrite and fully transparent ones leave the target untouched.
				// The rest use source-over blending: out alpha = a + (1 - a) * old alpha, and
				// colours are mixed by weights normalised by that sum, which is above 0 because a
				// is.
				if (alpha_int == 0xff) {
					tpix[target_index] = erg;
				} else if (alpha_int != 0) { // blend with the existing pixel
					float alpha = alpha_int / 255.f;
					float ialpha = (1 - alpha);
					int old = tpix[target_index];

					float walpha = alpha;
					float wialpha = ialpha * ((old >> 24) & 0xff) / 255.f;
					float out_alpha = walpha + wialpha;
					walpha /= out_alpha;
					wialpha /= out_alpha;

					int a = (int) (out_alpha * 255 + 0.5f);
					int r = (int) (((old >> 16) & 0xff) * wialpha + ((erg >> 16) & 0xff) * walpha);
					int g = (int) (((old >> 8) & 0xff) * wialpha + ((erg >> 8) & 0xff) * walpha);
					int b = (int) ((old & 0xff) * wialpha + (erg & 0xff) * walpha);

					tpix[target_index] = (a << 24) | (r << 16) | (g << 8) | (b);
				}
			}
		}
	}
}
