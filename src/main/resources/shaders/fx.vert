#version 120
// Full-screen quad of the post-processing passes: the texture coordinate is passed through.
varying vec2 uv;

void main()
{
	uv = gl_MultiTexCoord0.xy;
	gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}
