// Shaded 3D texture rendering (GLSL 1.10, fixed-function vertex stage).
// volume_texture (unit 0) holds the RGBA colours of the volume, normal_texture (unit 1) the
// normals packed into RGB as (n + 1) / 2. normal_transform takes data-space normals into the
// light frame, in which the viewer looks down the negative z axis.
uniform sampler3D volume_texture;
uniform sampler3D normal_texture;
uniform mat3 normal_transform;

void main()
{
	// Both texture units share one texture transform, so the coordinates of unit 0 serve both.
	vec3 tc = gl_TexCoord[0].stp;
	vec4 color = texture3D(volume_texture, tc);
	vec3 normal = normal_transform * (texture3D(normal_texture, tc).rgb * 2.0 - 1.0);

	float diffuse = 1.0;
	float specular = 0.0;
	if (dot(normal, normal) > 0.0001)
	{
		normal = normalize(normal);
		vec3 light = normalize(vec3(-0.3, 0.3, 1.0));
		vec3 half_vector = normalize(light + vec3(0.0, 0.0, 1.0));
		// Gradients point either way across a surface, so both sides are lit.
		diffuse = 0.3 + 0.7 * abs(dot(normal, light));
		specular = 0.4 * pow(abs(dot(normal, half_vector)), 32.0);
	}

	vec3 rgb = color.rgb * gl_Color.rgb * diffuse + vec3(specular) * color.a;
	gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a * gl_Color.a);
}
