package com.belteza.api.gl;

import com.belteza.api.ui.helpers.LogHelper;
import com.jogamp.opengl.GL2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A GLSL program made of one vertex and one fragment shader. The sources are loaded from the class
 * path; init compiles and links them on the first call and does nothing after that.
 */
public class ShaderControl {
	/**
	 * vsrc and fsrc must be set, for example by loadShader, before init is called.
	 */
	public String[] vsrc;
	public String[] fsrc;
	public int shaderprogram = 0;

	/**
	 * Reads a shader source from the class path, e.g. "shaders/fx.frag".
	 */
	public String[] loadShader(String resource) {
		try (InputStream in = ShaderControl.class.getClassLoader().getResourceAsStream(resource)) {
			// The whole file goes into a single string, matching the count of 1 given to
			// glShaderSource.
			return new String[] { new String(in.readAllBytes(), StandardCharsets.UTF_8) };
		} catch (IOException | NullPointerException e) {
			LogHelper.logError(ShaderControl.class, e.getStackTrace());
			return new String[] { "" };
		}
	}

	public void init(GL2 gl) {
		// 0 means not yet built. The program id is kept even when linking fails, so a failed
		// program is not built again.
		if (shaderprogram != 0)
			return;
		int vs = compile(gl, GL2.GL_VERTEX_SHADER, vsrc);
		int fs = compile(gl, GL2.GL_FRAGMENT_SHADER, fsrc);
		shaderprogram = gl.glCreateProgram();
		gl.glAttachShader(shaderprogram, vs);
		gl.glAttachShader(shaderprogram, fs);
		gl.glLinkProgram(shaderprogram);
		int[] status = new int[1];
		gl.glGetProgramiv(shaderprogram, GL2.GL_LINK_STATUS, status, 0);
		if (status[0] == GL2.GL_FALSE) {
			// The log is cut at 4096 bytes.
			byte[] log = new byte[4096];
			int[] length = new int[1];
			gl.glGetProgramInfoLog(shaderprogram, log.length, length, 0, log, 0);
			System.err.println("Shader link failed: " + new String(log, 0, length[0], StandardCharsets.UTF_8));
		}
	}

	private static int compile(GL2 gl, int type, String[] source) {
		int shader = gl.glCreateShader(type);
		// Null lengths make GL read each source string in full.
		gl.glShaderSource(shader, 1, source, null, 0);
		gl.glCompileShader(shader);
		int[] status = new int[1];
		gl.glGetShaderiv(shader, GL2.GL_COMPILE_STATUS, status, 0);
		if (status[0] == GL2.GL_FALSE) {
			byte[] log = new byte[4096];
			int[] length = new int[1];
			gl.glGetShaderInfoLog(shader, log.length, length, 0, log, 0);
			System.err.println("Shader compile failed: " + new String(log, 0, length[0], StandardCharsets.UTF_8));
		}
		return shader;
	}

	public void useShader(GL2 gl) {
		// Before init has run, shaderprogram is 0, which selects no program.
		gl.glUseProgram(shaderprogram);
	}

	public void dontUseShader(GL2 gl) {
		gl.glUseProgram(0);
	}
}
