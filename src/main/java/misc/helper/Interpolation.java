/*
 * Provides pure static interpolation functions: one-dimensional linear interpolation in double,
 * float and rounded int form, plus trilinear interpolation between the eight corner values of a
 * cell. No method keeps state, so every result depends only on its arguments.
 */
package misc.helper;

public class Interpolation {
	
	private Interpolation() {
		//do nothing
	}
	
	/**
	 * Maps x from the interval [x0, x1] onto [f0, f1], extrapolating when x lies outside it; x0
	 * equal to x1 makes the divisor zero.
	 */
	public static double linear(double x, double x0, double x1, double f0,
			double f1) {
		return (f0 + (f1 - f0) * (x - x0) / (x1 - x0));
	}

	public static float linear(float x, float x0, float x1, float f0, float f1) {
		return (f0 + (f1 - f0) * (x - x0) / (x1 - x0));
	}
	
	/**
	 * The product (f1-f0)*(x-x0) is formed in int arithmetic before the float cast, then divided
	 * and rounded half up by Math.round; for example, x=1 on [0,100] onto [0,1] gives 0.01, which
	 * rounds to 0.
	 */
	public static int linear_int(int x, int x0, int x1, int f0, int f1) {
		return f0+Math.round( (float) ( ( f1-f0 )*(x-x0) )/(x1-x0) );
	}
	
	public static float trilinear(final float px, final float py, final float pz, 
			final float x000, final float x100, final float x010, final float x110,
			final float x001, final float x101, final float x011, final float x111) {
        /**********************
         * Bilinear Interpolation between the
         * 4 bottom pixels (bi00,...,bi30)
         **********************/
        final float bi00 = x000;
        final float bi10 = x100;
        final float bi20 = x010;
        final float bi30 = x110;
        
        /**********************
         * Bilinear Interpolation between the
         * 4 top pixels (ti00,...,ti30) 
         **********************/
        final float ti00 = x001;
        final float ti10 = x101;
        final float ti20 = x011;
        final float ti30 = x111;
        
        // The first corner digit is weighted by px, the second by py and the third by pz, so x100
        // is the corner one step along x; the blend goes along x on four edges, then along y, then
        // along z.
        final float x_m_px = 1f - px;
        final float bi0 = (bi00 * x_m_px) + (bi10 * px);
        final float bi1 = (bi20 * x_m_px) + (bi30 * px);
        final float ti0 = (ti00 * x_m_px) + (ti10 * px);
        final float ti1 = (ti20 * x_m_px) + (ti30 * px);

        final float y_m_py = 1f - py;
        final float bp = (bi0 * y_m_py) + (bi1 * py);
        final float tp = (ti0 * y_m_py) + (ti1 * py);

        return (bp * (1f - pz)) + (tp * pz); //interpolates the final value.
	}
}
