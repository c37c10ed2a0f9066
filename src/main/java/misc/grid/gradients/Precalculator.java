package misc.grid.gradients;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

/**
 * Computes every gradient once at construction, then answers from a flat array.
 */
final class Precalculator extends AbstractGradientCache {

	private final int _dim_x;
	private final int _dim_y;
	private final int _dim_z;
	
	private final int _voxel_number;
	
	private final GradientFunction _gradient_function;
	
	private final float[] _gradient_data;

	Precalculator(RegularGrid3i xc, GradientFunction gradient_function) {
		super(xc, gradient_function);
		
		_dim_x = xc.get_dim_x();
		_dim_y = xc.get_dim_y();
		_dim_z = xc.get_dim_z();
		
		_voxel_number = xc.get_number_of_voxels();
		
		_gradient_function = gradient_function;
		
		// Three floats per index, with x, y and z at 3*index, 3*index+1 and 3*index+2. A padded
		// grid indexes a larger box: its last index is that of the last voxel plus the offset of
		// the first voxel.
		_gradient_data = new float[3 * (xc.coordinates_to_index(_dim_x - 1, _dim_y - 1, _dim_z - 1)
				+ xc.coordinates_to_index(0, 0, 0) + 1)];
		
		calculate_gradients();
	}
	
	private void calculate_gradients() {
		int thread_count = Runtime.getRuntime().availableProcessors();
		ExecutorService service  = Executors.newFixedThreadPool(thread_count);
		
		// One task per inner z slice. The slices write disjoint parts of _gradient_data, so no
		// locking is used.
		for (int i = 1; i < _dim_z - 1; i++) {
			service.execute(new SliceTask(i));
		}
		
		service.shutdown();
		boolean interrupted = false;
		// Waiting for termination means the constructor returns with the array written. An
		// interrupt is printed, the wait goes on, and the interrupt status is restored afterwards.
		while (!service.isTerminated()) {
			try {
				service.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private class SliceTask implements Runnable {
	
		private final int _slice_number;
		/**
		 * One scratch vector per task, since tasks run in parallel.
		 */
		private final Vector3f _thread_temp_vector;
		
		public SliceTask(int slice_number) {
			_slice_number = slice_number;
			_thread_temp_vector = new Vector3f();
		}
		
		@Override
		public void run() {
			calculate_slice(_slice_number);
		}
		
		private void calculate_slice(int z) {
			// The outermost x and y rows (like the outermost z slices) are not computed, so their
			// entries keep 0.
			for (int y = 1; y < _dim_y - 1; y++) {
				for (int x = 1; x < _dim_x - 1; x++) {
					int index = _volume.coordinates_to_index(x, y, z);
					_gradient_function.gradient_at(index, _thread_temp_vector);
					
					index *= 3;
					_gradient_data[index] = _thread_temp_vector.x;
					_gradient_data[index+1] = _thread_temp_vector.y;
					_gradient_data[index+2] = _thread_temp_vector.z;
				}
			}
		}
	}

	@Override
	public void gradient_at(int index, Vector3f gradient_return) {
		int index_of_x_component = index * 3;
		gradient_return.x = _gradient_data[index_of_x_component];
		gradient_return.y = _gradient_data[index_of_x_component + 1];
		gradient_return.z = _gradient_data[index_of_x_component + 2];
	}

}
