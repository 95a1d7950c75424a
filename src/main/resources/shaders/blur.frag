#version 120
// Bloom blur: a Gaussian along one axis (horizontalPass 1 = x, 0 = y) reaching blurAmount of
// the image to each side, sampled inside the image (its border is white).
uniform sampler2D tex;
uniform vec2 tex_size;
uniform int horizontalPass;
uniform float blurAmount;
varying vec2 uv;

void main()
{
	vec2 direction = horizontalPass == 1 ? vec2(blurAmount, 0.0) : vec2(0.0, blurAmount);
	vec3 sum = vec3(0.0);
	float total = 0.0;
	for (int i = -8; i <= 8; i++)
	{
		float weight = exp(-float(i * i) / 32.0);
		sum += weight * texture2D(tex, clamp(uv + direction * float(i) / 8.0, 0.5 / tex_size, 1.0 - 0.5 / tex_size)).rgb;
		total += weight;
	}
	gl_FragColor = vec4(sum / total, 1.0);
}
