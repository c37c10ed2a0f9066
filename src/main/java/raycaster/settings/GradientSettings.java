package raycaster.settings;

import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunctionType;

/**
 * Pairs the gradient function type with its caching method. Both stay null after the empty
 * constructor until set. LightingSettings defaults to central differences with hash caching.
 */
public final class GradientSettings {

	private GradientFunctionType _function_type;
	private GradientCachingMethod _caching_method;

	/**
	 * Constructor.
	 * @param type The used method.
	 * @param caching_method The used caching method.
	 */
	public GradientSettings(GradientFunctionType type, GradientCachingMethod caching_method)
	{
		_function_type = type;
		_caching_method = caching_method;
	}

   	/**
	 * Empty constructor since I'm using Betwixt. 
	 */
	public GradientSettings()
	{
		
	}
	
	/**
	 * 
	 * @return The used function type when determining gradient vectors.
	 */
	public GradientFunctionType get_type() 
	{	return _function_type;
	}

	/**
	 * Returns the caching method used when determining the gradients.
	 * @return The used caching method.
	 */
	public GradientCachingMethod get_caching_method()
	{
		return _caching_method;
	}

	/**
	 * 
	 * @param type The GradientFunctionType object to control how to determine the gradients
	 */
	public void set_type(GradientFunctionType type) {
		_function_type = type;
	}
	
	/**
	 * 
	 * @param cachingMethod The caching method to use.
	 */
	public void set_caching_method(GradientCachingMethod cachingMethod) 
	{
		this._caching_method = cachingMethod;
	}

}
