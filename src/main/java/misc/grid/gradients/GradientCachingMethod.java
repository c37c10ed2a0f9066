/*
 * Chooses how a gradient function is shared across threads. Each constant returns a ThreadLocal
 * whose per-thread value is the plain function (ON_THE_FLY), one Precalculator computed eagerly
 * over the volume and shared by all threads (PRE_CALC), or a new FixedSizeCache per thread around
 * the shared function (HASH).
 */
package misc.grid.gradients;

import misc.grid.RegularGrid3i;

public enum GradientCachingMethod {

	ON_THE_FLY {

		@Override
		ThreadLocal<GradientFunction> get_cached_implementation(RegularGrid3i volume, GradientFunction gradient_function) {
			return create_same_instance_thread_local(gradient_function);
		}

	},

	PRE_CALC {

		@Override
		ThreadLocal<GradientFunction> get_cached_implementation(RegularGrid3i volume, GradientFunction gradient_function) {
			// The Precalculator is built here, before the ThreadLocal exists, so the whole volume
			// is computed once and every thread reads the same table.
			return create_same_instance_thread_local(new Precalculator(volume, gradient_function));
		}

	},

	HASH {

		@Override
		ThreadLocal<GradientFunction> get_cached_implementation(final RegularGrid3i volume, final GradientFunction gradient_function) {
			return create_new_instance_thread_local(volume, gradient_function);
		}

	};

	abstract ThreadLocal<GradientFunction> get_cached_implementation(RegularGrid3i volume, GradientFunction gradient_function);

	private static ThreadLocal<GradientFunction> create_new_instance_thread_local(final RegularGrid3i volume, final GradientFunction gradient_function) {
		return new ThreadLocal<GradientFunction>() {
			@Override
			protected GradientFunction initialValue() {
				// initialValue runs on a thread's first get, so each thread gets its own cache and
				// scratch vector while all of them share the wrapped function.
				return new FixedSizeCache(volume, gradient_function);
			}
		};
	}

	private static ThreadLocal<GradientFunction> create_same_instance_thread_local(final GradientFunction gradient_function) {
		return new ThreadLocal<GradientFunction>() {
			@Override
			protected GradientFunction initialValue() {
				// Every thread receives this same instance.
				return gradient_function;
			}
		};
	}

}
