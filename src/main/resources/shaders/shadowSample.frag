#version 120
// Shadows: each pixel's camera depth is turned back into a position, moved into the light's
// view and compared with the depth the light saw there. Pixels the light cannot see, within
// shadow_range of the eye, are darkened.
uniform sampler2D tex;
uniform sampler2D depth;
uniform sampler2D shadow_depth;
uniform vec2 tex_size;
uniform vec2 shadow_tex_size;
uniform float shadow_range;
uniform vec3 lightDirWorld;
uniform mat4 shadowMatrix;
uniform mat4 invProjectionMatrix;
uniform mat4 cameraProjectionMatrix;
uniform mat4 cameraViewMatrix;
varying vec2 uv;

void main()
{
	vec4 colour = texture2D(tex, uv);
	float d = texture2D(depth, uv).r;
	gl_FragColor = colour;
	if (d >= 1.0)
		return;

	vec4 eye = invProjectionMatrix * vec4(vec3(uv, d) * 2.0 - 1.0, 1.0);
	eye /= eye.w;
	if (length(eye.xyz) > shadow_range)
		return;

	vec4 light = shadowMatrix * eye;
	vec3 coord = light.xyz / light.w * 0.5 + 0.5;
	if (any(lessThan(coord, vec3(0.0))) || any(greaterThan(coord, vec3(1.0))))
		return;

	// Surfaces at a steep angle to the light get a larger depth bias against self-shadowing.
	vec3 normal = normalize(cross(dFdx(eye.xyz), dFdy(eye.xyz)));
	float facing = abs(dot(normal, normalize(mat3(cameraViewMatrix) * lightDirWorld)));
	float bias = max(0.002 * (1.0 - facing), 0.0002);

	// 3 x 3 samples soften the shadow edge.
	float lit = 0.0;
	for (int x = -1; x <= 1; x++)
		for (int y = -1; y <= 1; y++)
			lit += texture2D(shadow_depth, coord.xy + vec2(x, y) / shadow_tex_size).r + bias >= coord.z ? 1.0 : 0.0;
	gl_FragColor = vec4(colour.rgb * (0.5 + 0.5 * lit / 9.0), colour.a);
}
