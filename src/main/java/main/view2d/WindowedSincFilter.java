/*
 * Resamples packed ARGB pixel arrays at fractional positions with a separable windowed-sinc
 * kernel. For each sample point it takes a window of 2*width pixels per axis around the point,
 * clipped to the image, caches the horizontal weights per column, multiplies them by each row's
 * vertical weight, and normalises the weighted colour sums. sample and sample_unsafe weight each
 * pixel by its alpha and return the covered share of the total weight as alpha; sample_noAlpha
 * ignores alpha and returns opaque pixels. _x_kernel is scratch state shared by every call.
 */
package main.view2d;

public class WindowedSincFilter implements Filter {
	private final float _pi_div_xm;
	private final float _four_div_xm;
	private final int   _width;
	private final float[] _x_kernel;

	public WindowedSincFilter(int width) {
		_width = width;
		_pi_div_xm = (float)(Math.PI/width);
		_four_div_xm = 4/(float)width;
		// A window spans at most 2*width columns, so this buffer always has room.
		_x_kernel = new float[2*width+3];
	}
	
	private static float sinc(float x) {
		return x == 0.0f?1.0f:(float)Math.sin(x)/x;
	}
	
	private float kernel(float x) {
		// A raised-cosine window, 1+cos(pi*x/width), times sinc(4x/width); at x=0 it yields 2.
		return (1f+(float)Math.cos(x*_pi_div_xm))*sinc(x*_four_div_xm);
	}

	public int safe_max_x() {
		return 0;
	}

	public int safe_max_y() {
		return 0;
	}

	public int safe_min_x() {
		return 0;
	}

	public int safe_min_y() {
		return 0;
	}

	public int sample(float px, float py, int data[], int lineWidth) {
		return sample_unsafe(px, py, data, lineWidth);
	}
	
	public int sample_noAlpha(float px, float py, int[] data, int width) {
		int ix = (int)px, iy = (int)py;
		
		int  height  = data.length/width;
		// For width 2 and py 5.3, iy is 5 and the rows run 4..7 (y_end 8 is exclusive), which are
		// clipped to the image.
		int  y_start = iy-_width+1<0?0:iy-_width+1;
		int  y_end   = iy+_width+1>height?height:iy+_width+1;

		int  x_start = ix-_width+1<0?0:ix-_width+1;
		int  x_end   = ix+_width+1>width?width:ix+_width+1;
		
		float asum = 0, rsum = 0, gsum = 0, bsum = 0;
		
		for(int x=x_start,i=0; x<x_end; ++x, ++i)
			_x_kernel[i] = kernel(px-x);
		
		for(int y=y_start; y<y_end; ++y) {
			int offset = y*width;
			float kernel_y = kernel(py-y);
			for(int x=x_start,i=0; x<x_end; ++x,++i) {
				int   value = data[x + offset];
				float kernel_x = _x_kernel[i];
				
				float alpha = kernel_x*kernel_y;
				
				asum += alpha;
				rsum += alpha*((value>>16)&0xFF);
				gsum += alpha*((value>>8 )&0xFF);
				bsum += alpha*(value&0xFF);
			}
		}
		// With no weight at all it returns a fixed opaque colour instead of dividing by zero.
		if(asum == 0)
			return (255<<24)|(85<<16)|(136<<8)|238;
		
		float iasum = 1f/asum;
		int r = clamp(rsum*iasum);
		int g = clamp(gsum*iasum);
		int b = clamp(bsum*iasum);
		
		return (255<<24)|(r<<16)|(g<<8)|(b);
	}

	public int sample_unsafe(float px, float py, int data[], int width) {
		int ix = (int)px, iy = (int)py;
		
		int  height  = data.length/width;
		int  y_start = iy-_width+1<0?0:iy-_width+1;
		int  y_end   = iy+_width+1>height?height:iy+_width+1;

		int  x_start = ix-_width+1<0?0:ix-_width+1;
		int  x_end   = ix+_width+1>width?width:ix+_width+1;
		
		float asum = 0, rsum = 0, gsum = 0, bsum = 0, fsum = 0;
		
		for(int x=x_start,i=0; x<x_end; ++x, ++i)
			_x_kernel[i] = kernel(px-x);
		
		for(int y=y_start; y<y_end; ++y) {
			int offset = y*width;
			float kernel_y = kernel(py-y);
			for(int x=x_start,i=0; x<x_end; ++x,++i) {
				int   value = data[x + offset];
				// Pixel alpha scales each weight; fsum keeps the total kernel weight so that
				// coverage can be computed below.
				float alpha = (value>>24)&0xFF;
				float kernel_x = _x_kernel[i];
				
				float factor = kernel_x*kernel_y;
				
				fsum += factor;
				
				if(alpha != 0) {
					alpha *= factor/255f;
					asum += alpha;
					rsum += alpha*((value>>16)&0xFF);
					gsum += alpha*((value>>8 )&0xFF);
					bsum += alpha*(value&0xFF);
				}
			}
		}
		// If every pixel in the window is fully transparent, the result is fully transparent.
		if(asum == 0)
			return 0;
		
		float iasum = 1f/asum;
		// Output alpha is the covered fraction of the weight; for example, half the weight falling
		// on opaque pixels gives about 127.
		int a = clamp(255f*asum/fsum);
		int r = clamp(rsum*iasum);
		int g = clamp(gsum*iasum);
		int b = clamp(bsum*iasum);
		
		return (a<<24)|(r<<16)|(g<<8)|(b);
	}

	/**
	 * The negative sinc lobes can push sums out of range, so the value is truncated and then held
	 * to 0..255.
	 */
	private static int clamp(float value) {
		int r = (int)value;
		return r<0?0:r>255?255:r;
	}

}
