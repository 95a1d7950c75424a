#version 120
// Bloom merge: the blurred bright parts are added to the scene.
uniform sampler2D texScene;
uniform sampler2D texBlur;
uniform vec2 tex_size;
varying vec2 uv;

void main()
{
	gl_FragColor = vec4(texture2D(texScene, uv).rgb + texture2D(texBlur, uv).rgb, 1.0);
}
