/*
 * Bilinear sampling of packed ARGB pixel rows at fractional positions. sample checks bounds and
 * floors negative coordinates, treats out-of-range neighbours as fully transparent, and weights
 * each neighbour's color by both its bilinear factor and its alpha. sample_unsafe does the same
 * weighting without bounds checks, sample_noAlpha ignores alpha and returns an opaque color, and
 * the safe_* methods report the one extra column and row these read past the base pixel.
 */
package main.view2d;

final
class BiLinearFilter implements Filter
{
	public
	int sample(float px, float py, int[] data, int lineWidth)
	{
		int index_x;
		int index_y;
		
		int color;
		
		float factor;
		float factor_x;
		float factor_y;
		float alpha; 
		float asum;
		
		float rsum;
		float gsum;
		float bsum;
		
        // Casting truncates toward zero, so negative positions are stepped down by one to floor
        // them. Example: px = -0.3 casts to 0, becomes -1, and factor_x = 0.7.
        index_x = (int)px;
        index_y = (int)py;
        if ((index_x <= 0) && (px < 0))
        	index_x--;
        if ((index_y <= 0) && (py < 0))
        	index_y--;
        factor_x = px - index_x;
        factor_y = py - index_y;
        
        color = get_check(data, index_x, index_y, lineWidth);
        rsum = gsum = bsum = 0.0f;
        // Each neighbour's weight is its bilinear factor times its own alpha, and the color
        // channels accumulate premultiplied by that weight. Example: factor_x = 0.25 and factor_y
        // = 0.5 give factors 0.375, 0.125, 0.375 and 0.125, which sum to 1.
        factor = (1.0f - factor_x) * (1.0f - factor_y);
        alpha  = (((color >> 24) & 0xff) / 255.0f) * factor;
        asum   = alpha;
        rsum  += ((color >> 16) & 0xff) * alpha;
        gsum  += ((color >> 8)  & 0xff) * alpha;
        bsum  += (color & 0xff)         * alpha;
        
        color =  get_check(data, index_x + 1, index_y, lineWidth);
        factor = factor_x * (1.0f - factor_y);
        alpha  = (((color >> 24) & 0xff) / 255.0f) * factor;
        asum  += alpha;
        rsum  += ((color >> 16) & 0xff) * alpha;
        gsum  += ((color >> 8)  & 0xff) * alpha;
        bsum  += (color & 0xff)         * alpha;
        
        color =  get_check(data, index_x, index_y + 1, lineWidth);
        factor = (1.0f - factor_x) * factor_y;
        alpha  = (((color >> 24) & 0xff) / 255.0f) * factor;
        asum  += alpha;
        rsum  += ((color >> 16) & 0xff) * alpha;
        gsum  += ((color >> 8)  & 0xff) * alpha;
        bsum  += (color & 0xff)         * alpha;
        
        color =  get_check(data, index_x + 1, index_y + 1, lineWidth);
        factor = factor_x * factor_y;
        alpha  = (((color >> 24) & 0xff) / 255.0f) * factor;
        asum  += alpha;
        rsum  += ((color >> 16) & 0xff) * alpha;
        gsum  += ((color >> 8)  & 0xff) * alpha;
        bsum  += (color & 0xff)         * alpha;

        // With all four neighbours transparent, return 0 rather than divide by zero.
        if (asum == 0.0f)
        	return 0;
        // Dividing by the total weight undoes the alpha premultiplication, and the summed weight
        // becomes the output alpha, so four opaque neighbours give 255.
        float iasum = 1 / asum;
        int alpha_byte = (int)(asum * 255);
        int red = (int)(rsum * iasum);
        int green = (int)(gsum * iasum);
        int blue = (int)(bsum * iasum);
		
        return (alpha_byte << 24) | (red << 16) | (green << 8) | blue;
	}
	
	/**
	 * Returns white with zero alpha for positions off the left, right or top, or past the end of
	 * the array, so those neighbours add no weight in sample.
	 */
	private static 
	int get_check(int[] pixels, int x, int y, int line_width)
	{
		int def = 0x00ffffff;
		if((x < 0) || (x >= line_width))
		{
			return def;
		}
		if(y < 0)
		{
			return def;
		}
		
		// Rows past the bottom land beyond pixels.length and are caught here.
		int index = (y * line_width) + x;
		if((index < 0)||(index >= pixels.length))
		{
			return def;
		}
		return pixels[index];
	}

	@Override
	public int sample_noAlpha(float px, float py, int[] data, int lineWidth)
	{
		int index_x;
		int index_y;
		
		int color;
		
		float factor;
		float factor_x;
		float factor_y;
		
		float rsum;
		float gsum;
		float bsum;
		
		// No floor correction or bounds checks: the caller must keep index_x + 1 within the row
		// and index + lineWidth + 1 within data.
		index_x = (int)px;
		index_y = (int)py;
		int index = (index_y * lineWidth) + index_x;
		
		factor_x = px - index_x;
		factor_y = py - index_y;
        
		color = data[index];
		rsum = gsum = bsum = 0.0f;
		factor = (1.0f - factor_x) * (1.0f - factor_y);
		rsum  += ((color >> 16) & 0xff) * factor;
		gsum  += ((color >> 8)  & 0xff) * factor;
		bsum  += (color & 0xff)         * factor;
        
        color = data[index + 1];
        factor = factor_x * (1.0f - factor_y);
        rsum  += ((color >> 16) & 0xff) * factor;
        gsum  += ((color >> 8)  & 0xff) * factor;
        bsum  += (color & 0xff)         * factor;
        
        index += lineWidth;
        color = data[index];
        factor = (1.0f - factor_x) * factor_y;
        rsum  += ((color >> 16) & 0xff) * factor;
        gsum  += ((color >> 8)  & 0xff) * factor;
        bsum  += (color & 0xff)         * factor;
        
        color = data[index + 1];
        factor = factor_x * factor_y;
        rsum  += ((color >> 16) & 0xff) * factor;
        gsum  += ((color >> 8)  & 0xff) * factor;
        bsum  += (color & 0xff)         * factor;
        
        // The four factors sum to 1, so the channels stay within 0..255 without rescaling; output
        // alpha is always opaque.
        int red = (int)(rsum);
        int green = (int)(gsum);
        int blue = (int)(bsum);
		
        return 0xff000000 | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Same alpha-weighted blend as sample, but it reads the four neighbours directly with no
	 * bounds checks or floor correction for negatives, so positions must lie inside the image with
	 * one spare column and row.
	 */
	@Override
	public int sample_unsafe(float px, float py, int[] data, int lineWidth)
	{
		int index_x;
		int index_y;
		
		int color;
		
		float factor;
		float factor_x;
		float factor_y;
		float alpha; 
		float asum;
		
		float rsum;
		float gsum;
		float bsum;
		
	    index_x = (int)px;
	    index_y = (int)py;
	    int index = (index_y * lineWidth) + index_x;
	    
	    factor_x = px - index_x;
	    factor_y = py - index_y;
	    
	    color = data[index];
	    rsum = gsum = bsum = 0.0f;
	    factor = (1.0f - factor_x) * (1.0f - factor_y);
	    alpha  = (((color >> 24) & 0xff) / 255.0f) * factor;
	    asum   = alpha;
	    rsum  += ((color >> 16) & 0xff) * alpha;
	    gsum  += ((color >> 8)  & 0xff) * alpha;
	    bsum  += (color & 0xff)         * alpha;
	    
	    color = data[index + 1];
	    factor = factor_x * (1.0f - factor_y);
	    alpha  = (((color >> 24) & 0xff) / 255.0f) * factor;
	    asum  += alpha;
	    rsum  += ((color >> 16) & 0xff) * alpha;
	    gsum  += ((color >> 8)  & 0xff) * alpha;
	    bsum  += (color & 0xff)         * alpha;
	    
	    index += lineWidth;
	    color = data[index];
	    factor = (1.0f - factor_x) * factor_y;
	    alpha  = (((color >> 24) & 0xff) / 255.0f) * factor;
	    asum  += alpha;
	    rsum  += ((color >> 16) & 0xff) * alpha;
	    gsum  += ((color >> 8)  & 0xff) * alpha;
	    bsum  += (color & 0xff)         * alpha;
	    
	    color = data[index + 1];
	    factor = factor_x * factor_y;
	    alpha  = (((color >> 24) & 0xff) / 255.0f) * factor;
	    asum  += alpha;
	    rsum  += ((color >> 16) & 0xff) * alpha;
	    gsum  += ((color >> 8)  & 0xff) * alpha;
	    bsum  += (color & 0xff)         * alpha;

	    if (asum == 0.0f)
	    	return 0;
	    float iasum = 1 / asum;
	    int alpha_byte = (int)(asum * 255);
	    int red = (int)(rsum * iasum);
	    int green = (int)(gsum * iasum);
	    int blue = (int)(bsum * iasum);
		
	    return (alpha_byte << 24) | (red << 16) | (green << 8) | blue;
	}
	

	/**
	 * Margins of 0 below and 1 above match the extra column and row that the unchecked samplers
	 * read past the base index.
	 */
	@Override
	public int safe_max_x()
	{
		return 1;
	}

	@Override
	public int safe_max_y()
	{
		return 1;
	}

	@Override
	public int safe_min_x()
	{
		return 0;
	}

	@Override
	public int safe_min_y()
	{
		return 0;
	}
}
