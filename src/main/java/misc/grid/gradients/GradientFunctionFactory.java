/*
 * Hands out gradient functions per volume under a single global function type and caching method.
 * A request whose type or method differs from the previous one resets every stored entry and
 * builds a new one; otherwise the volume's stored ThreadLocal is reused, or built on first use.
 * Entries are ThreadLocals, so each calling thread takes its own value from the same entry.
 * Image-stack and segment messages arrive through update and clear, reset or remove entries, and
 * both update and the public getter lock the class object so they do not interleave.
 */
package misc.grid.gradients;

import java.util.HashMap;
import java.util.Map;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.tools.ToolSegGen;

import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * Returns a requested gradient function.
 * One gradient function is kept per volume and reused until the function type,
 * the caching method or the volume changes.
 */
public final class GradientFunctionFactory implements YObserver {

	/**
	 * Created when the class loads, and its constructor registers it with the image stack, so the
	 * message handling starts before the first request.
	 */
	private static GradientFunctionFactory _instance = new GradientFunctionFactory();
	
	private GradientCacheRepository _repository = new GradientCacheRepository();
		
	private class GradientCacheRepository {
		
		/**
		 * A key mapped to null marks a volume that is known but has no function built yet.
		 */
		private Map<RegularGrid3i, ThreadLocal<GradientFunction>> _gradient_caches;
	
		public GradientCacheRepository() {
			_gradient_caches = new HashMap<>();
		}
		
		public void clear() {
			_gradient_caches.clear();
		}
		
		public void add_volume(RegularGrid3i volume) {
			clear_cache_for_volume(volume);
		}
	
		public void clear_cache_for_volume(RegularGrid3i volume) {
			_gradient_caches.put(volume, null);
		}
		
		public void clear_all_volume_caches() {
			// Only existing keys are written with put, so the map keeps its structure and
			// iterating over the key set goes on unaffected.
			for (RegularGrid3i volume : _gradient_caches.keySet()) {
				clear_cache_for_volume(volume);
			}
		}

		public GradientFunction get_data_for_volume(RegularGrid3i volume) {
			// Throws if the entry is null or absent, so it is called only after
			// contains_data_for_volume returns true.
			return _gradient_caches.get(volume).get();
		}
		
		public void set_data_for_volume(RegularGrid3i volume, ThreadLocal<GradientFunction> data) {
			_gradient_caches.put(volume, data);
		}
		
		public boolean contains_data_for_volume(RegularGrid3i volume) {
			if (_gradient_caches.get(volume) != null) { return true; }
			return false;
		}
	}
	
	/**
	 * Both fields start null, so the first request counts as a change and builds a function.
	 */
	private GradientCachingMethod _gradient_caching_method;
	
	private GradientFunctionType _gradient_function_type;
	
	private GradientFunctionFactory() {
		MasterControl.get_is().addObserver(this, "GradientFunctionFactory()");
	}
	
	/**
	 * A static synchronized method locks the class object, the same lock update takes.
	 */
	public synchronized static GradientFunction get_gradient_function(RegularGrid3i volume, 
																	  GradientFunctionType type, 
																	  GradientCachingMethod caching_method) {
		return _instance.get_gf(volume, type, caching_method);
	}
	
	private GradientFunction get_gf(RegularGrid3i volume, GradientFunctionType type, GradientCachingMethod caching_method) {		
		if (function_type_or_caching_method_changed(type, caching_method)) {
			update_function_type_and_caching_method(type, caching_method);
			// Every other volume is reset to null and rebuilt with the new settings on its next
			// request; only the requested volume is built now.
			_repository.clear_all_volume_caches();
			return create_and_store_gradient_function(volume);
		}
		
		if (_repository.contains_data_for_volume(volume)) {
			return _repository.get_data_for_volume(volume);
		} else {
			return create_and_store_gradient_function(volume);
		}
	}

	private boolean function_type_or_caching_method_changed(GradientFunctionType function_type, GradientCachingMethod caching_method) {
		boolean gradient_functions_equal = _gradient_function_type == function_type;
		boolean caching_methods_equal = _gradient_caching_method == caching_method;
		return !gradient_functions_equal || !caching_methods_equal;
	}

	private void update_function_type_and_caching_method(GradientFunctionType type, GradientCachingMethod caching_method) {
		_gradient_caching_method = caching_method;
		_gradient_function_type = type;
	}

	private GradientFunction create_and_store_gradient_function(RegularGrid3i volume) {
		// Uses the fields and not parameters, so the type and method must be updated before this
		// call.
		ThreadLocal<GradientFunction> gf = create_thread_local_gradient_function(volume, _gradient_function_type, _gradient_caching_method);
		_repository.set_data_for_volume(volume, gf);
		// Returns the calling thread's value; other threads get theirs from the same stored
		// ThreadLocal later.
		return gf.get();
	}

	public static GradientFunction create_gradient_function(RegularGrid3i volume, 
															GradientFunctionType type, 
															GradientCachingMethod caching_method) {
		// Builds a function without reading or changing the factory's state or store.
		return create_thread_local_gradient_function(volume, type, caching_method).get();
	}

	private static ThreadLocal<GradientFunction> create_thread_local_gradient_function(RegularGrid3i volume, 
																					   GradientFunctionType type, 
																					   GradientCachingMethod caching_method) {
		GradientFunction gf = type.get_gradient_function_implementation(volume);
		return caching_method.get_cached_implementation(volume, gf);
	}

	@Override
	public void update(YObservable sender, Message message) {
		synchronized (GradientFunctionFactory.class) {
			// Clearing or loading a stack discards all entries and registers only the stack's main
			// voxel volume.
			if (message._type == ImageStack.M_CLEAR || message._type == ImageStack.M_LOADING_START) {
				_repository.clear();
				RegularGrid3i global_volume = MasterControl.get_is().get_voxel_cube();
				_repository.add_volume(global_volume);
			} else if (message._type == ImageStack.M_NEW_SEGMENT) {
				Segment segment = (Segment) message._obj;
				if (ToolSegGen.TMP_SEG_NAME.equals(segment.get_name())) return; // nothing to do
				// Observing the segment lets its change messages reach the last branch below.
				segment.addObserver(this, "GradientFunctionFactory::update");
				RegularGrid3i volume = segment.get_bc();
				_repository.add_volume(volume);
			} else if (message._type == ImageStack.M_DEL_SEGMENT) {
				Segment segment = (Segment) message._obj;
				RegularGrid3i volume = segment.get_bc();
				// The entry is removed outright rather than reset to null, so the deleted
				// segment's volume is forgotten.
				_repository._gradient_caches.remove(volume);
			} else if (sender instanceof Segment && segment_changed(message)) {
				// A changed segment's entry is reset to null, so its next request builds a new
				// function from the current data.
				RegularGrid3i segment_volume = ((Segment) sender).get_bc();
				_repository.clear_cache_for_volume(segment_volume);
			}
		}
	}

	private boolean segment_changed(Message message) {
		if (message._type == Segment.M_SEG_CHANGED || message._type == Segment.M_SEG_SIZE_CHANGED) return true;
		return false;
	}

}
