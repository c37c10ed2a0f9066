// Parallel ray casting through the 3D texture (GLSL 1.10, fixed-function vertex stage).
// Each fragment casts a ray from its texture coordinate away from the viewer and composites the
// samples front to back, shaded with a head light from the normal texture.
uniform sampler3D volume_texture;
uniform sampler3D normal_texture;
uniform mat3 normal_transform;

const int STEPS = 128;

void main()
{
	// The planes face the viewer along their z axis; the texture matrix turns that direction
	// into the volume. The longest ray, the unit cube's diagonal, is split into STEPS samples.
	vec3 dir = (gl_TextureMatrix[0] * vec4(0.0, 0.0, -1.0, 0.0)).xyz;
	dir = normalize(dir) * (1.7320508 / float(STEPS));
	vec3 pos = gl_TexCoord[0].stp;

	vec4 sum = vec4(0.0);
	for (int i = 0; i < STEPS; i++)
	{
		vec4 color = texture3D(volume_texture, pos);
		vec3 normal = normal_transform * (texture3D(normal_texture, pos).rgb * 2.0 - 1.0);
		float light = 1.0;
		if (dot(normal, normal) > 0.0001)
			light = 0.3 + 0.7 * abs(normalize(normal).z);
		sum.rgb += (1.0 - sum.a) * color.a * color.rgb * light;
		sum.a += (1.0 - sum.a) * color.a;
		if (sum.a > 0.95)
			break;
		pos += dir;
	}
	// The sum holds colour times opacity; blending multiplies by the opacity again.
	gl_FragColor = vec4(sum.rgb / max(sum.a, 0.001) * gl_Color.rgb, sum.a * gl_Color.a);
}
