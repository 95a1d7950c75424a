#version 120
// The effects pass, applied to the current frame in this order: focus, tilt, colour grading,
// rain, lens flare, vignette, ACES tone mapping, sRGB encoding, then the blend with the previous
// output (motion blur; strength is the weight of the new frame, 1 without motion blur).
uniform sampler2D tex;
uniform sampler2D prev_tex;
uniform sampler2D u_depthMap;
uniform vec2 tex_size;
uniform float strength;

uniform vec2 u_lightScreenPos;
uniform float u_flareIntensity;
uniform float u_lightDepth;

uniform int doVignette;
uniform int doFocal;
uniform int doRain;
uniform int doTilt;
uniform int doColourGrading;
uniform int applyToLinear;
uniform int applyACES;

// Colour grading; zero lift, gamma, gain and offset, contrast and saturation 1, hue 0,
// temperature 66 (6600 K) and unsharp mask 0 leave the image as it is.
uniform vec3 uLift;
uniform vec3 uGamma;
uniform vec3 uGain;
uniform vec3 uOffset;
uniform float uContrast;
uniform float uContrastPivot;
uniform float uSaturation;
uniform float uHue;
uniform float uTemperature;
uniform float uUnsharpMask;

uniform float iTime;
varying vec2 uv;

// Mean of 5 x 5 samples spaced radius pixels apart, kept inside the image (its border is white).
vec3 blur(vec2 p, float radius)
{
	vec3 sum = vec3(0.0);
	for (int x = -2; x <= 2; x++)
		for (int y = -2; y <= 2; y++)
			sum += texture2D(tex, clamp(p + vec2(x, y) * radius / tex_size, 0.5 / tex_size, 1.0 - 0.5 / tex_size)).rgb;
	return sum / 25.0;
}

float hash(float n)
{
	return fract(sin(n) * 43758.5453);
}

// White-balance colour of a temperature in hundreds of Kelvin (1.0 at 66).
vec3 kelvin(float t)
{
	vec3 c;
	c.r = t <= 66.0 ? 1.0 : 1.292936 * pow(t - 60.0, -0.1332047);
	c.g = t <= 66.0 ? 0.390082 * log(t) - 0.631841 : 1.129891 * pow(t - 60.0, -0.0755148);
	c.b = t >= 66.0 ? 1.0 : (t <= 19.0 ? 0.0 : 0.543207 * log(t - 10.0) - 1.196254);
	return clamp(c, 0.0, 1.0);
}

// Rotates the colour about the grey axis by angle radians.
vec3 hueShift(vec3 c, float angle)
{
	vec3 k = vec3(0.57735);
	return c * cos(angle) + cross(k, c) * sin(angle) + k * dot(k, c) * (1.0 - cos(angle));
}

void main()
{
	vec3 colour = texture2D(tex, uv).rgb;
	float depth = texture2D(u_depthMap, uv).r;

	// Focus: sharp at the depth under the centre of the view, blurred in front and behind.
	if (doFocal == 1)
	{
		float focus = texture2D(u_depthMap, vec2(0.5)).r;
		colour = mix(colour, blur(uv, 3.0), clamp(abs(depth - focus) * 200.0, 0.0, 1.0));
	}

	// Tilt shift: a sharp horizontal band, blurred above and below.
	if (doTilt == 1)
		colour = mix(colour, blur(uv, 3.0), smoothstep(0.15, 0.45, abs(uv.y - 0.5)));

	if (doColourGrading == 1)
	{
		colour += (colour - blur(uv, 1.0)) * uUnsharpMask;
		colour = colour * (1.0 + uGain) + uLift * (1.0 - colour) + uOffset;
		colour = pow(max(colour, 0.0), 1.0 / max(1.0 + uGamma, vec3(0.01)));
		colour = (colour - uContrastPivot) * uContrast + uContrastPivot;
		colour = mix(vec3(dot(colour, vec3(0.2126, 0.7152, 0.0722))), colour, uSaturation);
		colour = hueShift(colour, radians(uHue));
		colour *= kelvin(uTemperature);
	}

	// Rain: a darker scene with streaks falling in 120 columns, each at its own speed.
	if (doRain == 1)
	{
		float column = floor(uv.x * 120.0);
		float y = fract(uv.y * 2.0 + iTime * (1.0 + hash(column)) + hash(column + 7.0));
		float streak = smoothstep(0.9, 1.0, y) * step(0.6, hash(column + 3.0));
		colour = mix(colour * 0.8, vec3(0.8, 0.85, 0.9), streak * 0.6);
	}

	// Lens flare: a glow at the light and ghosts on the line through the centre, unless something
	// nearer than the light covers it.
	if (u_flareIntensity > 0.0 && texture2D(u_depthMap, u_lightScreenPos).r >= u_lightDepth)
	{
		vec2 toCenter = vec2(0.5) - u_lightScreenPos;
		float flare = 0.02 / max(distance(uv, u_lightScreenPos), 0.02);
		for (int i = 1; i <= 4; i++)
			flare += 0.4 * (1.0 - smoothstep(0.0, 0.08 / float(i), distance(uv, u_lightScreenPos + toCenter * float(i) * 0.5)));
		colour += vec3(1.0, 0.9, 0.7) * flare * u_flareIntensity;
	}

	if (doVignette == 1)
		colour *= 1.0 - smoothstep(0.35, 0.8, distance(uv, vec2(0.5)));

	if (applyACES == 1)
		colour = clamp((colour * (2.51 * colour + 0.03)) / (colour * (2.43 * colour + 0.59) + 0.14), 0.0, 1.0);

	// The frame is taken as linear light and encoded to sRGB.
	if (applyToLinear == 1)
		colour = pow(clamp(colour, 0.0, 1.0), vec3(1.0 / 2.2));

	colour = mix(texture2D(prev_tex, uv).rgb, colour, strength);
	gl_FragColor = vec4(colour, 1.0);
}
