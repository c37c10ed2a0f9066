/*
 * Names the gradient methods and builds a new implementation over a given volume.
 * get_filter_radius gets its answer by building one over an empty 0×0×0 VoxelCube and asking it.
 */
package misc.grid.gradients;

import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;

public enum GradientFunctionType {

	CENTRAL_DIFFERENCES {
		@Override
		GradientFunction get_gradient_function_implementation(RegularGrid3i volume) {
			return new CentralDifferenceFunction(volume);
		}
	},
	
	NEUMANN_4D_LINEAR_REGRESSION {
		@Override
		GradientFunction get_gradient_function_implementation(RegularGrid3i volume) {
			return new RegressionGradients(volume);
		}
	};
	
	abstract GradientFunction get_gradient_function_implementation(RegularGrid3i volume);

	public int get_filter_radius() {
		GradientFunction gf = get_gradient_function_implementation(new VoxelCube(0, 0, 0, 0));
		return gf.get_filter_radius();
	}
	
}
