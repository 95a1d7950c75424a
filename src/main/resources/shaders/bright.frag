#version 120
// Bloom bright pass: keeps the pixels brighter than the threshold, black elsewhere.
uniform sampler2D tex;
uniform vec2 tex_size;
uniform float brightPassThreshold;
varying vec2 uv;

void main()
{
	vec3 colour = texture2D(tex, uv).rgb;
	float luminance = dot(colour, vec3(0.2126, 0.7152, 0.0722));
	gl_FragColor = vec4(luminance > brightPassThreshold ? colour : vec3(0.0), 1.0);
}
