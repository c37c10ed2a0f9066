/*
 * Base for gradient wrappers that hold another gradient function over the same grid and give that
 * function's filter radius as their own.
 */
package misc.grid.gradients;

import misc.grid.RegularGrid3i;

abstract class AbstractGradientCache extends AbstractGradientFunction implements GradientFunction {

	protected final GradientFunction _gradient_function;

	AbstractGradientCache(RegularGrid3i xc, GradientFunction gc) {
		super(xc);
		this._gradient_function = gc;
	}

	@Override
	public int get_filter_radius() {
		return _gradient_function.get_filter_radius();
	}

}
