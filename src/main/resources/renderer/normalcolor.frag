// Shows the normals of the 3D texture as colours (GLSL 1.10, fixed-function vertex stage):
// x goes to red, y to green and z to blue. The opacity is the volume's.
uniform sampler3D volume_texture;
uniform sampler3D normal_texture;

void main()
{
	vec3 tc = gl_TexCoord[0].stp;
	vec4 color = texture3D(volume_texture, tc);
	vec3 normal = texture3D(normal_texture, tc).rgb;
	gl_FragColor = vec4(normal, color.a * gl_Color.a);
}
