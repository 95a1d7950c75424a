/*
 * Composites shadows into a finished frame in one full-screen pass. generateShadows binds
 * renderTexture's render target and builds a matrix that takes main-camera eye space into the
 * light's clip space. It passes that matrix, the plain and inverse camera matrices, the light
 * direction and the texture sizes to a shader loaded when the class is first used. The shader
 * samples renderTexture's window colour and depth and shadowTexture's window depth on units 0, 1
 * and 2 while a quad covers the screen, so those window textures must already hold their frames.
 * The render target is unbound again at the end.
 */
package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;
import com.belteza.api.gl.ShaderControl;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Vec4;

public class BeltezaShadowRenderer
{
	/**
	 * Its source files are read once in the static block below, while init and useShader run on
	 * every call.
	 */
	private static final ShaderControl shadowShader		= new ShaderControl();
	
	/**
	 * Static scratch arrays, overwritten by each call.
	 */
	private static final double[] invprojectionMatrix	= new double[16];
	private static final double[] invmodelMatrix		= new double[16];
	
	private static final double[] projectionMatrix		= new double[16];
	private static final double[] modelMatrix			= new double[16];
	
	private static final double[] shadow_projectionMatrix	= new double[16];
	private static final double[] shadow_modelMatrix		= new double[16];
	
	static
	{
		shadowShader.fsrc	= shadowShader.loadShader( "shaders/shadowSample.frag" );
		shadowShader.vsrc	= shadowShader.loadShader( "shaders/shadowSample.vert" );
	}
	
	public static void generateShadows( GL2 gl, BeltezaRenderToTexture shadowTexture, BeltezaRenderToTexture renderTexture )
	{
		renderTexture.bindRenderTexture( gl );
		
		// The main camera matrices are copied twice: one copy is inverted in place and the other
		// is passed on unchanged.
		System.arraycopy( RenderSettings.getExactProjectionMatrix( true ), 0, invprojectionMatrix, 0, 16 );
		System.arraycopy( RenderSettings.getExactModelViewMatrix( true ), 0, invmodelMatrix, 0, 16 );
		
		System.arraycopy( RenderSettings.getExactProjectionMatrix( true ), 0, projectionMatrix, 0, 16 );
		System.arraycopy( RenderSettings.getExactModelViewMatrix( true ), 0, modelMatrix, 0, 16 );
		
		System.arraycopy( RenderSettings.getExactProjectionMatrix( false ), 0, shadow_projectionMatrix, 0, 16 );
		System.arraycopy( RenderSettings.getExactModelViewMatrix( false ), 0, shadow_modelMatrix, 0, 16 );
		
		//Invert the main camera matrices in place
		Matrix.fromArray( invprojectionMatrix, 0, false ).getInverse().toArray( invprojectionMatrix, 0, false );
		Matrix.fromArray( invmodelMatrix, 0, false ).getInverse().toArray( invmodelMatrix, 0, false );

		Matrix mainViewInv = Matrix.fromArray( invmodelMatrix, 0, false );// Main view inverted
		Matrix lightView = Matrix.fromArray( shadow_modelMatrix, 0, false ); // Light source view
		Matrix lightProj = Matrix.fromArray( shadow_projectionMatrix, 0, false ); // Light source projection
		
		// Read right to left, the product undoes the main view to reach world space, then applies
		// the light's view and projection. Matrix.fromArray with false reads column-major order,
		// the layout GL uses, so the uniforms are passed with transpose false.
		Matrix shadowMatrix = lightProj.multiply( lightView ).multiply( mainViewInv );
		
		float[] shadowMatrixF					= new float[16];
		double[] shadowMatrixD					= new double[16];
		shadowMatrix.toArray( shadowMatrixD, 0, false );
		
		float[] invprojectionMatrixF	= new float[16];
		float[] projectionMatrixF		= new float[16];
		float[] modelMatrixF			= new float[16];
		
		// glUniformMatrix4fv takes floats, so each double is narrowed.
		for (int i = 0; i<16; i++)
		{
			shadowMatrixF[i]			= (float)shadowMatrixD[i];
			
			invprojectionMatrixF[i]	= (float)invprojectionMatrix[i];
			projectionMatrixF[i]	= (float)projectionMatrix[i];
			modelMatrixF[i]			= (float)modelMatrix[i];
		}
		
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		
		shadowShader.init(gl);
		shadowShader.useShader(gl);
		
		//Get light direction
		Vec4 vectorToSun = RenderSettings.lightCamera.eye.subtract3(RenderSettings.lightCamera.center).normalize3();
		
		// The direction points from the light camera's centre towards its eye, at unit length.
		gl.glUniform3f(gl.glGetUniformLocation(shadowShader.shaderprogram, "lightDirWorld"),(float)vectorToSun.x,(float)vectorToSun.y,(float)vectorToSun.z);
		gl.glUniform2f(gl.glGetUniformLocation(shadowShader.shaderprogram, "tex_size"),RenderSettings.viewport[2],RenderSettings.viewport[3]);
		gl.glUniform2f(gl.glGetUniformLocation(shadowShader.shaderprogram, "shadow_tex_size"),RenderSettings.SHADOW_TEX_SIZE,RenderSettings.SHADOW_TEX_SIZE);
		
		// These sampler values are texture unit numbers that match the bindings below.
		gl.glUniform1i(gl.glGetUniformLocation(shadowShader.shaderprogram, "tex"),0);
		gl.glUniform1i(gl.glGetUniformLocation(shadowShader.shaderprogram, "depth"),1);
		gl.glUniform1i(gl.glGetUniformLocation(shadowShader.shaderprogram, "shadow_depth"),2);
		
		gl.glUniform1f(gl.glGetUniformLocation(shadowShader.shaderprogram, "shadow_range"),RenderSettings.shadowRange);
		
		gl.glUniformMatrix4fv(gl.glGetUniformLocation(shadowShader.shaderprogram, "shadowMatrix"),1,false,shadowMatrixF,0);
		gl.glUniformMatrix4fv(gl.glGetUniformLocation(shadowShader.shaderprogram, "invProjectionMatrix"),1,false,invprojectionMatrixF,0);
		gl.glUniformMatrix4fv(gl.glGetUniformLocation(shadowShader.shaderprogram, "cameraProjectionMatrix"),1,false,projectionMatrixF,0);
		gl.glUniformMatrix4fv(gl.glGetUniformLocation(shadowShader.shaderprogram, "cameraViewMatrix"),1,false,modelMatrixF,0);
		
		gl.glEnable(GL2.GL_TEXTURE_2D);
        gl.glActiveTexture(GL2.GL_TEXTURE0);
        // The pass reads the window textures while drawing into rtt_fbo, so it never samples a
        // texture it is writing to.
        gl.glBindTexture(GL2.GL_TEXTURE_2D, renderTexture.rtt_texture_win);
        
        gl.glActiveTexture(GL2.GL_TEXTURE1);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, renderTexture.rtt_depth_win);
        
        gl.glActiveTexture(GL2.GL_TEXTURE2);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, shadowTexture.rtt_depth_win);
        
        // With the depth test off the quad overwrites every pixel whatever depth is stored.
        gl.glDisable(GL2.GL_LIGHTING); 
      	gl.glDisable(GL2.GL_DEPTH_TEST);
      	
 		// Identity matrices leave the vertices in clip space, so -1..1 spans the whole viewport
 		// and texture coordinates 0..1 cover each texture once.
 		gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
            
        gl.glBegin(GL2.GL_QUADS);
               
          	gl.glTexCoord2f(0.f, 0.f);
            gl.glVertex2f(-1, -1);
               
            gl.glTexCoord2f(1.f, 0.f);
            gl.glVertex2f(1, -1);
       
            gl.glTexCoord2f(1.f, 1.f);
            gl.glVertex2f(1, 1);
       
            gl.glTexCoord2f(0.f, 1.f);
            gl.glVertex2f(-1, 1);
        gl.glEnd();
        
        // Leaves unit 0 active with texturing and lighting off and the depth test on, the state
        // the next frame's passes draw with.
        gl.glActiveTexture(GL2.GL_TEXTURE0);
        gl.glDisable(GL2.GL_TEXTURE_2D);
        gl.glEnable(GL2.GL_DEPTH_TEST);
        
        shadowShader.dontUseShader(gl);
        
        renderTexture.unBindRenderTexture( gl );
	}
}
