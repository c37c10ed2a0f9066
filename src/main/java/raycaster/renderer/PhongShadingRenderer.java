/*
 * Colours each sample from a per-intensity colour table and can then apply lighting. The table
 * comes from the transfer function's colours, with alpha taken from the given opacity table. With
 * gradient weighting the alpha is multiplied by the gradient length. With lighting, the normal and
 * sample point are transformed into the light's space and passed to the shader chain. The returned
 * ambient, diffuse and specular colours are then combined with the lighting factors into the RGB
 * of the return colour.
 */
package raycaster.renderer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import main.view3d.Shader;

import raycaster.gui.GuiTransferFunction;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderSettings;
import raycaster.settings.TmpRenderSettings;
import raycaster.settings.TransferFunctionSetting;

/**
 * the implementation of the rendering method PhongShading.
 */
public final class PhongShadingRenderer extends Renderer
{
	private final RenderSettings _render_settings;
	private final Color4f[] _color_table;
	private final boolean _use_gradient_weight;
	private final boolean _use_lighting;
	/**
	 * The light transform is applied to sample points directly; normals use the combined normal
	 * transform.
	 */
	private final Transform3D _light_transform;
	private final Transform3D _world_transform;
	private final Transform3D _inverse_world_transform = new Transform3D();
	/**
	 * Light transform times the inverse world transform, fixed at construction, so changing the
	 * world or light transform later has no effect on this renderer.
	 */
	private final Transform3D _normal_transform = new Transform3D();
	private final float _f_diff;
	private final float _f_spec;
	private final float _f_amb;
	private final Shader _shader_chain;
	private final float _spec_exp;

	//instance objects
	private final Color4f _diffuse_light_color = new Color4f();
	private final Color4f _ambient_light_color = new Color4f();
	private final Color4f _specular_light_color = new Color4f();
	private final Vector3f _normal = new Vector3f();
	private final Point3f _sample_point = new Point3f();

	public PhongShadingRenderer(final RenderData render_data, final RenderSettings render_settings,
								final TransferFunctionSetting transfer_function, final float[] opacity_table,
								final Color4f return_color, final Shader shader_chain)
	{
		super(render_data, return_color);
		// Must be set before create_color_table, which reads it.
		_render_settings = render_settings;
		_color_table = create_color_table(transfer_function, opacity_table);
		_light_transform = render_settings.get_light_transform();
		_world_transform = render_settings.get_world_transform();
		_inverse_world_transform.invert(_world_transform);
		_normal_transform.mul(_light_transform, _inverse_world_transform);

		TmpRenderSettings tmp_settings = render_settings.get_tmp_settings();
		_use_gradient_weight = tmp_settings.is_use_gradient_weight();

		LightingSettings lighting_settings = render_settings.get_lighting_settings();
		_use_lighting = lighting_settings.get_use_lighting();
		_spec_exp = lighting_settings.get_specular_exponent();
		_f_amb = lighting_settings.get_ambient();
		_f_spec = lighting_settings.get_specular();
		_f_diff = lighting_settings.get_diffuse();
		_shader_chain = shader_chain;
	}

	@Override
	public void calculate_sample_color()
	{
		// Copies the table entry for the truncated intensity, so the colour table must cover every
		// intensity that can occur.
		_return_color.set(_color_table[(int) _render_data.intensity]);

		if (_use_gradient_weight)
		{
			// Example: table alpha 0.8 with gradient length 0.5 gives alpha 0.4.
			_return_color.w *= _render_data.gradient_length;
		}

		if (_use_lighting)
		{
			_normal.x = _render_data.nx;
			_normal.y = _render_data.ny;
			_normal.z = _render_data.nz;
			_sample_point.set(_render_data.sample_point);

			transform_for_lighting();

			//calculate lighting using the shader chain
			lighting(_render_data.gradient_length);
		}
	}

	private final void transform_for_lighting()
	{
		_light_transform.transform(_sample_point);
		_normal_transform.transform(_normal);
		// Re-normalised because the combined transform can change the normal's length.
		_normal.normalize();
	}

	private final void lighting(final float gradient_length)
	{
		//Get the diffuse, specular and ambient color from shader
		_diffuse_light_color.set(0, 0, 0, 0);
		// All three outputs are cleared before shade_all, so each sample starts from zero.
		_ambient_light_color.set(0, 0, 0, 0);
		_specular_light_color.set(0, 0, 0, 0);
		Shader.shade_all(_shader_chain, _normal, _sample_point, _ambient_light_color,
			_diffuse_light_color, _specular_light_color, _spec_exp, false);

		// extract values from lights
		final float w = _diffuse_light_color.w;
		final float sw = _specular_light_color.w;
		final float aw = _ambient_light_color.w;

		//overwrite the color
		_return_color.x = _return_color.x * (_diffuse_light_color.x + w) * _f_diff +
			(_specular_light_color.x + sw) * _f_spec + (_ambient_light_color.x + aw) * _f_amb;

		// Only the diffuse term scales the table colour; the specular and ambient terms are added
		// on top and do not depend on it. The alpha from the table is left unchanged.
		_return_color.y = _return_color.y * (_diffuse_light_color.y + w) * _f_diff +
			(_specular_light_color.y + sw) * _f_spec + (_ambient_light_color.y + aw) * _f_amb;

		_return_color.z = _return_color.z * (_diffuse_light_color.z + w) * _f_diff +
			(_specular_light_color.z + sw) * _f_spec + (_ambient_light_color.z + aw) * _f_amb;
	}

	@Override
	public boolean needs_gradient_length()
	{
		// Gradient length feeds the alpha weighting and is passed on to lighting, so either option
		// requires it.
		return _use_gradient_weight || _use_lighting;
	}

	@Override
	public boolean needs_intensity() { return true; }

	@Override
	public boolean needs_normal() { return _use_lighting; }

	@Override
	public boolean needs_sample_point() { return _use_lighting; }

	private Color4f[] create_color_table(final TransferFunctionSetting transfer_function, final float[] opacity_table)
	{
		int max_voxel_value = _render_settings.get_render_info().get_max_voxel_value();
		//create the raw color table
		GuiTransferFunction tf = new GuiTransferFunction(transfer_function);
		Color4f[] color_table = tf.calculateColorTable(max_voxel_value);

		// Opacity uebernehmen
		for (int i = 0; i < color_table.length; i++)
			color_table[i].w = opacity_table[i];

		return color_table;
	}
}
