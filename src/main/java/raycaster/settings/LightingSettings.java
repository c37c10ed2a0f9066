/*
 * Holds the Phong lighting parameters, with defaults, and the gradient settings used for shading.
 * Lighting can only be turned on while MasterControl has a 3D view, and that view's shader chain
 * is captured at that moment.
 */
package raycaster.settings;

import javax.vecmath.Vector3f;

import main.MasterControl;
import main.view3d.Shader;

import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunctionType;

/**
 * Stores the settings that describe how we are going to do lighting. 
 */
public final class LightingSettings {

	private boolean _use_lighting = false; //is phong lighting enabled?
	private Shader _shader_chain = null;
	private float _ambient = 0.8f;
	private float _diffuse = 0.8f;
	private float _specular = 0.8f;
	private float _specular_exponent = 20.0f;
	/**
	 * Default light direction; set_light_direction stores the passed vector itself, and the getter
	 * returns that same object.
	 */
	private Vector3f _light_direction = new Vector3f(0.5f,0.5f,-2f);
	/**
	 * Defaults to central differences with hash caching; replaced wholesale by
	 * set_gradient_settings.
	 */
	private GradientSettings _gradient_settings = new GradientSettings(GradientFunctionType.CENTRAL_DIFFERENCES, GradientCachingMethod.HASH);

	/**
	 * Default constructor.
	 */
	public LightingSettings()
	{
		
	}

	public boolean get_use_lighting() {
		return _use_lighting;
	}

	public float get_ambient() {
		return _ambient;
	}

	public float get_diffuse() {
		return _diffuse;
	}

	public float get_specular() {
		return _specular;
	}

	public Shader shader_chain() {
		return _shader_chain;
	}

	public float get_specular_exponent() {
		return _specular_exponent;
	}

	public GradientSettings get_gradient_settings() {
		return _gradient_settings;
	}

	public Vector3f get_light_direction() {
		return _light_direction;
	}

	public void set_light_direction(Vector3f light_direction) {
		this._light_direction = light_direction;
	}

	public void set_use_lighting(boolean use_lighting) {
		// Enabling needs a 3D view: with no view the request is ignored, and the flag and shader
		// chain keep their previous values.
		if (use_lighting && MasterControl.get_v3d() != null) {
			this._use_lighting = use_lighting;
			this._shader_chain = MasterControl.get_v3d().get_shader_chain();
		} else if (!use_lighting) {
			// Disabling leaves the shader chain captured earlier in place.
			this._use_lighting = false;
		}
	}

	public void set_ambient(float ambient) {
		this._ambient = ambient;
	}

	public void set_diffuse(float diffuse) {
		this._diffuse = diffuse;
	}

	public void set_specular(float specular) {
		this._specular = specular;
	}

	public void set_specular_exponent(float specularExponent) {
		this._specular_exponent = specularExponent;
	}

	public void set_gradient_settings(GradientSettings gradientSettings) {
		this._gradient_settings = gradientSettings;
	}

}
