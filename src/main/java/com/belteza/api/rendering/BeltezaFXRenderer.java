/*
 * Runs a chain of full-screen post-processing passes over a rendered frame held in
 * BeltezaRenderToTexture targets, driven by public static flags and colour-grading values that
 * callers set. processFrames is the entry point: it snapshots scene depth, optionally runs the
 * bloom chain, then draws the frame once through the effects shader, which also reads the previous
 * frame and the depth snapshot. With motion enabled the result is copied into the previous-frame
 * target for the next call. All state is static, so every call shares the scratch targets and the
 * time value iTime.
 */
package com.belteza.api.rendering;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.belteza.api.gl.ShaderControl;
import com.belteza.api.ui.InfoPanel;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.video.VideoSettings;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Vec4;

public class BeltezaFXRenderer {
	//shader programs for the effect, bright, blur and merge passes
	private static final ShaderControl fxShader = new  ShaderControl();
	private static final ShaderControl brightPassShader = new  ShaderControl();

	private static final ShaderControl blurShader = new  ShaderControl();
	private static final ShaderControl mergeShader = new  ShaderControl();
	
	/**
	 * Read on every processFrames call; when all of them except enableWalk are false,
	 * processFrames returns without touching the frame.
	 */
	public static boolean enableVignette = false;
	public static boolean enableMotion = false;
	public static boolean enableFocus = false;
	public static boolean enableWalk = false;
	public static boolean enableRain = false;
	public static boolean enableTilt = false;
	public static boolean enableColourGrade = false;
	public static boolean enableSRGB = false;
	public static boolean enableACES = false;
	public static boolean enableBLOOM = false;
	public static boolean enableLensFlare = false;

	/**
	 * Sent as blurAmount to the horizontal blur pass, while bloomThreshold goes to the bright pass
	 * as brightPassThreshold.
	 */
	public static float bloomBlur = 0.025f;
	public static float bloomThreshold = 0.85f;
	
	
	// Colour Grading
	
	public static Vec4 uLift = new Vec4(0.0);
	/**
	 * Only x, y and z of these vectors reach the shader as vec3 uniforms; w is never read.
	 */
	public static Vec4 uGamma = new Vec4(0.0);
	public static Vec4 uGain = new Vec4(0.0);
	public static Vec4 uOffset = new Vec4(0.0);
	public static float uContrast = 1.0f;
    public static float uContrastPivot = 0.5f;
	public static float uSaturation = 1.0f;
	public static float uHue = 0.0f;
    public static float uTemperature = 66.0f;
	public static float uUnsharpMask = 0.0f;

	/**
	 * Wall-clock origin for iTime, fixed when the class loads; iTime is derived from it for
	 * interactive rain or advanced by incrementTimeFrame in video mode.
	 */
	private static long startTime = System.currentTimeMillis();
	private static float iTime = 0f;

	static {
		// Every pass reuses fx.vert as its vertex stage; only the fragment shaders differ, and
		// sources are loaded once at class load.
		fxShader.fsrc = fxShader.loadShader("shaders/fx.frag");
		fxShader.vsrc = fxShader.loadShader("shaders/fx.vert");
		
		brightPassShader.fsrc = brightPassShader.loadShader("shaders/bright.frag");
		brightPassShader.vsrc = brightPassShader.loadShader("shaders/fx.vert");
		
		blurShader.fsrc = blurShader.loadShader("shaders/blur.frag");
		blurShader.vsrc = blurShader.loadShader("shaders/fx.vert");
	
		mergeShader.fsrc = mergeShader.loadShader("shaders/blend.frag");
		mergeShader.vsrc = mergeShader.loadShader("shaders/fx.vert");
	
	}
	
	/**
	 * enableWalk is not checked here: it moves the camera in RenderSettings and needs no effects
	 * pass.
	 */
	private static boolean enabled() {
		return enableVignette || enableMotion || enableFocus || enableRain || enableTilt || enableColourGrade || enableSRGB || enableACES || enableBLOOM || enableLensFlare;
	}
	
	/**
	 * Scratch targets created once and sized to the current frame by initialiseRender on each use;
	 * tempTexture holds the depth snapshot read by generateFX.
	 */
	private static BeltezaRenderToTexture brightPassTexture = new BeltezaRenderToTexture();
	private static BeltezaRenderToTexture blurTexture1 = new BeltezaRenderToTexture();
	private static BeltezaRenderToTexture blurTexture2 = new BeltezaRenderToTexture();
	private static BeltezaRenderToTexture tempTexture = new BeltezaRenderToTexture();
	
	/**
	 * Bloom writes back into currentTexture: bright pass into brightPassTexture, horizontal blur
	 * into blurTexture1, vertical blur into blurTexture2, then a merge of scene and blur into
	 * brightPassTexture, which is finally blitted over currentTexture.
	 */
	private static void performBloom(GL2 gl, BeltezaRenderToTexture currentTexture) {
		//Bright Pass 
		brightPassTexture.initialiseRender(gl, currentTexture.getRenderRectangle()[0], currentTexture.getRenderRectangle()[1]);
		brightPassTexture.bindRenderTexture(gl);
		
		brightPassShader.init(gl); 
		brightPassShader.useShader(gl);
		//screen size
		gl.glUniform2f(gl.glGetUniformLocation(brightPassShader.shaderprogram, "tex_size"), brightPassTexture.getRenderRectangle()[0], brightPassTexture.getRenderRectangle()[1]);

		gl.glUniform1i(gl.glGetUniformLocation(brightPassShader.shaderprogram, "tex"), 0); //standard
		
		gl.glUniform1f(gl.glGetUniformLocation(brightPassShader.shaderprogram, "brightPassThreshold"), bloomThreshold); //standard
		
		//Bind and Render
		gl.glActiveTexture(GL.GL_TEXTURE0);
		// The threshold reads the unmodified scene colour on unit 0.
		gl.glBindTexture(GL.GL_TEXTURE_2D, currentTexture.rtt_texture_win);

		renderScreenQuad(gl);
		brightPassShader.dontUseShader(gl);

		brightPassTexture.unBindRenderTexture(gl);
		brightPassTexture.resolveTexture(gl);
		
		//Blur Pass Horizontal
		blurTexture1.initialiseRender(gl, currentTexture.getRenderRectangle()[0], currentTexture.getRenderRectangle()[1]);
		blurTexture1.bindRenderTexture(gl);
		
		blurShader.init(gl); 
		blurShader.useShader(gl);
		//screen size
		gl.glUniform2f(gl.glGetUniformLocation(blurShader.shaderprogram, "tex_size"), blurTexture1.getRenderRectangle()[0], blurTexture1.getRenderRectangle()[1]);

		gl.glUniform1i(gl.glGetUniformLocation(blurShader.shaderprogram, "tex"), 0); //standard
		// The same blur program runs twice; horizontalPass 1 here and 0 below selects the axis,
		// giving a separable two-pass blur.
		gl.glUniform1i(gl.glGetUniformLocation(blurShader.shaderprogram, "horizontalPass"), 1); //standard

		//Amount
		gl.glUniform1f(gl.glGetUniformLocation(blurShader.shaderprogram, "blurAmount"), bloomBlur); //standard
		
		//Bind and Render
		gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, brightPassTexture.rtt_texture_win);

		renderScreenQuad(gl);
		blurShader.dontUseShader(gl);

		blurTexture1.unBindRenderTexture(gl);
		blurTexture1.resolveTexture(gl);
		//Blur Pass Vertical
		
		blurTexture2.initialiseRender(gl, currentTexture.getRenderRectangle()[0], currentTexture.getRenderRectangle()[1]);
		blurTexture2.bindRenderTexture(gl);
		
		blurShader.init(gl); 
		blurShader.useShader(gl);
		//screen size
		gl.glUniform2f(gl.glGetUniformLocation(blurShader.shaderprogram, "tex_size"), blurTexture2.getRenderRectangle()[0], blurTexture2.getRenderRectangle()[1]);

		gl.glUniform1i(gl.glGetUniformLocation(blurShader.shaderprogram, "tex"), 0); //standard
		gl.glUniform1i(gl.glGetUniformLocation(blurShader.shaderprogram, "horizontalPass"), 0); //standard
		
		//Bind and Render
		gl.glActiveTexture(GL.GL_TEXTURE0);
		// The vertical pass reads the horizontal result, so the two passes compound into a 2D
		// blur.
		gl.glBindTexture(GL.GL_TEXTURE_2D, blurTexture1.rtt_texture_win);

		renderScreenQuad(gl);
		blurShader.dontUseShader(gl);

		blurTexture2.unBindRenderTexture(gl);
		blurTexture2.resolveTexture(gl);
		
		//Combine Pass
		brightPassTexture.bindRenderTexture(gl);
		
		mergeShader.init(gl); 
		mergeShader.useShader(gl);
		//screen size
		gl.glUniform2f(gl.glGetUniformLocation(mergeShader.shaderprogram, "tex_size"), brightPassTexture.getRenderRectangle()[0], brightPassTexture.getRenderRectangle()[1]);

		gl.glUniform1i(gl.glGetUniformLocation(mergeShader.shaderprogram, "texScene"), 0); //standard
		// The scene and the blur are bound to units 0 and 1 below to match these sampler indices.
		gl.glUniform1i(gl.glGetUniformLocation(mergeShader.shaderprogram, "texBlur"), 1); //standard
		
		//Bind and Render
		gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, currentTexture.rtt_texture_win);
		gl.glActiveTexture(GL.GL_TEXTURE1);
		gl.glBindTexture(GL.GL_TEXTURE_2D, blurTexture2.rtt_texture_win);
		
		renderScreenQuad(gl);
		mergeShader.dontUseShader(gl);

		brightPassTexture.unBindRenderTexture(gl);
		brightPassTexture.resolveTexture(gl);
		
		// The blit carries colour and depth, so currentTexture's depth is replaced here; the
		// snapshot taken in processFrames keeps the scene depth for generateFX.
		copyFrame(gl,brightPassTexture,currentTexture);
		currentTexture.resolveTexture(gl);
	}
	
	/**
	 * Order matters: depth snapshot before bloom, bloom before the effects pass so the effects see
	 * the bloomed image, and the previous-frame copy after the effects pass so the next call
	 * blends against the finished frame.
	 */
	public static void processFrames(GL2 gl, BeltezaRenderToTexture previousFrameTexture, BeltezaRenderToTexture currentTexture) {
		if (!enabled()) return;
				
		tempTexture.initialiseRender(gl, currentTexture.getRenderRectangle()[0], currentTexture.getRenderRectangle()[1]);
		// Copies only the depth texture over the full frame with depth 1; tempTexture is
		// initialised to the same size just before so the whole region fits.
		gl.glCopyImageSubData(currentTexture.rtt_depth_win, GL.GL_TEXTURE_2D, 0, 0, 0, 0, tempTexture.rtt_depth_win, GL.GL_TEXTURE_2D, 0, 0, 0, 0, currentTexture.getRenderRectangle()[0], currentTexture.getRenderRectangle()[1], 1);

		//Do BLOOM
		if (enableBLOOM) {
			performBloom(gl,currentTexture);
		}
		
		
		// Sent as strength to the effects shader; 1 when motion is off. In video mode it is 0.5 +
		// 0.25 * fps / 120, so 30 fps gives 0.5625, 60 fps gives 0.625 and 120 fps gives 0.75, the
		// same as the interactive value.
		float frameBlend = 1f;
		if (enableMotion) {
			// Sizes the previous-frame target to the current frame before it is sampled on unit 1.
			previousFrameTexture.initialiseRender(gl, currentTexture.getRenderRectangle()[0], currentTexture.getRenderRectangle()[1]);
			previousFrameTexture.resolveTexture(gl);
			frameBlend = 0.75f;

			if (VideoSettings.enabled) {
				frameBlend = 0.5f;
				frameBlend += 0.25f * (VideoSettings.fps / 120f);
				
			} else {
				// Outside video mode a redraw is requested on every processed frame while motion
				// is on.
				LayoutHelper.forceRedraw();
			}
		}
		
		
		if (enableRain) {
			if (!VideoSettings.enabled) {
					// Interactive rain time is seconds since class load, e.g. 2500 ms elapsed
					// gives 2.5; in video mode iTime only moves through incrementTimeFrame, a
					// fixed step per recorded frame.
					iTime = (float)(System.currentTimeMillis() - startTime) / 1000.0f;
					LayoutHelper.forceRedraw();
			}
		}
		
		generateFX(gl,previousFrameTexture,currentTexture,frameBlend);

		currentTexture.resolveTexture(gl);

		if (enableMotion) {
			// && binds tighter than ||, so the copy runs whenever video is off, and in video mode
			// only when an image capture is requested and InfoPanel is not caching.
			if (RenderSettings.captureImage && !InfoPanel.getInstance().isCaching() || !VideoSettings.enabled) {
				copyFrame(gl, currentTexture, previousFrameTexture);				
			}
		}
	}
	
	/**
	 * Advances the shader clock by one frame's duration, e.g. 1/30 ≈ 0.0333 s at 30 fps; with fps
	 * of zero the float division yields infinity.
	 */
	public static void incrementTimeFrame() {
		iTime += (1f/VideoSettings.fps); 
	}
	
	/**
	 * Sizes copyToTexture to the source, then blits colour and depth in separate calls because
	 * OpenGL only accepts GL_NEAREST for depth blits. Afterwards only the draw framebuffer is
	 * reset to 0; the read binding stays on the source.
	 */
	private static void copyFrame(GL2 gl, BeltezaRenderToTexture copyFromTexture, BeltezaRenderToTexture copyToTexture) {
		copyToTexture.initialiseRender(gl, copyFromTexture.getRenderRectangle()[0], copyFromTexture.getRenderRectangle()[1]);

		//blit colour and depth from one framebuffer to the other
		gl.glBindFramebuffer(GL.GL_READ_FRAMEBUFFER, copyFromTexture.rtt_fbo);
		gl.glBindFramebuffer(GL.GL_DRAW_FRAMEBUFFER, copyToTexture.rtt_fbo);

		gl.glBlitFramebuffer(0, 0, copyFromTexture.getRenderRectangle()[0], copyFromTexture.getRenderRectangle()[1], 
				0, 0, copyFromTexture.getRenderRectangle()[0], copyFromTexture.getRenderRectangle()[1], GL.GL_COLOR_BUFFER_BIT, GL.GL_LINEAR);
		gl.glBlitFramebuffer(0, 0, copyFromTexture.getRenderRectangle()[0], copyFromTexture.getRenderRectangle()[1], 
				0, 0, copyFromTexture.getRenderRectangle()[0], copyFromTexture.getRenderRectangle()[1], GL.GL_DEPTH_BUFFER_BIT, GL.GL_NEAREST);
		
		gl.glBindFramebuffer(GL.GL_DRAW_FRAMEBUFFER, 0);
	}
	
	/**
	 * Identity projection and modelview make the vertices plain normalised device coordinates, so
	 * the quad from -1 to 1 fills the viewport and texture coordinates 0 to 1 map the whole
	 * texture onto it. Both matrices are overwritten without being saved.
	 */
	private static void renderScreenQuad(GL2 gl) {
	    gl.glEnable(GL.GL_TEXTURE_2D);
	    gl.glDisable(GL2.GL_LIGHTING);
	    // Blending off so each pass replaces the target instead of mixing into it; depth test off
	    // so stored depth never rejects the quad. Afterwards depth test is turned back on, but
	    // lighting and blending stay off.
	    gl.glDisable(GL.GL_BLEND);
	    gl.glDisable(GL.GL_DEPTH_TEST);
	    
	    gl.glMatrixMode(GL2.GL_PROJECTION);
	    gl.glLoadIdentity();
	    
	    gl.glMatrixMode(GL2.GL_MODELVIEW);
	    gl.glLoadIdentity();
	    
		gl.glBegin(GL2.GL_QUADS);
			gl.glTexCoord2f(0,0);
			gl.glVertex2f(-1.0f, -1.0f);
			gl.glTexCoord2f(1,0);
			gl.glVertex2f(1.0f, -1.0f);
			gl.glTexCoord2f(1,1);
			gl.glVertex2f(1.0f, 1.0f);
			gl.glTexCoord2f(0,1);
			gl.glVertex2f(-1.0f, 1.0f);
		gl.glEnd();
	
	    gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glEnable(GL.GL_DEPTH_TEST);

	}

	/**
	 * Draws the final composite into sourceTexture, sampling sourceTexture on unit 0,
	 * previousTexture on unit 1 and the depth snapshot in tempTexture on unit 2.
	 */
	private static void generateFX(GL2 gl, BeltezaRenderToTexture previousTexture, BeltezaRenderToTexture sourceTexture, float blend) {
		sourceTexture.bindRenderTexture(gl);
		
		fxShader.init(gl); 
		fxShader.useShader(gl);

		Vec4 lightPosition = RenderSettings.lightCamera.eye;
		// rowMajor false reads the array as column-major, the layout OpenGL matrices use.
		Matrix m = Matrix.fromArray(RenderSettings.getCurrentMVPMatrix(), 0, false);

		lightPosition = lightPosition.transformBy4(m);
		// Positive w means the light lies in front of the camera; otherwise the flare intensity is
		// forced to 0 and u_lightScreenPos keeps its last value.
		if (lightPosition.w > 0.0) {
		
			lightPosition = lightPosition.divide3(lightPosition.w);
	
			// Maps normalised device coordinates from -1..1 to 0..1, e.g. x = -0.4 becomes 0.3 and
			// y = 0.6 becomes 0.8.
			lightPosition = lightPosition.multiply3(0.5);
			lightPosition = lightPosition.add3(0.5,0.5,0.5);
				
			gl.glUniform2f(gl.glGetUniformLocation(fxShader.shaderprogram, "u_lightScreenPos"), (float)lightPosition.x, (float)lightPosition.y);
			gl.glUniform1f(gl.glGetUniformLocation(fxShader.shaderprogram, "u_flareIntensity"), enableLensFlare ? 0.5f : 0.0f);
		} else {
			gl.glUniform1f(gl.glGetUniformLocation(fxShader.shaderprogram, "u_flareIntensity"), 0.0f);
		}
		
		gl.glUniform2f(gl.glGetUniformLocation(fxShader.shaderprogram, "tex_size"), sourceTexture.getRenderRectangle()[0], sourceTexture.getRenderRectangle()[1]);
		gl.glUniform1i(gl.glGetUniformLocation(fxShader.shaderprogram, "tex"), 0); //standard
		gl.glUniform1i(gl.glGetUniformLocation(fxShader.shaderprogram, "prev_tex"), 1); //standard
		gl.glUniform1i(gl.glGetUniformLocation(fxShader.shaderprogram, "u_depthMap"), 2); //for Lens Flare
		
		gl.glUniform1f(gl.glGetUniformLocation(fxShader.shaderprogram, "strength"), blend);
		
		// Sent only when lens flare is on, lighting is above zero and the light is in front of the
		// camera; otherwise u_lightDepth keeps its previous value. Modelview and projection are
		// applied one after the other here rather than the combined matrix used above.
		if (enableLensFlare && RenderSettings.LIGHTING > 0) {
			Vec4 lightPosWorld = RenderSettings.lightCamera.eye;
			Matrix modelMatrix = Matrix.fromArray(RenderSettings.getModelViewMatrix(false), 0, false);
			Matrix projMatrix = Matrix.fromArray(RenderSettings.getProjectionMatrix(), 0, false);
		    
			Vec4 clipSpacePos = lightPosWorld
			            .transformBy4(modelMatrix)
			            .transformBy4(projMatrix);
			
			if (clipSpacePos.w > 0.0) {
				Vec4 ndcSpacePos = clipSpacePos.divide3(clipSpacePos.w);
				// Same 0..1 remap as the default depth range, e.g. NDC z 0.8 gives 0.9, putting it
				// on the scale of the values in u_depthMap.
				float lightDepth = (float)ndcSpacePos.z * 0.5f + 0.5f;

				//Réinjecter dans le shader
				gl.glUniform1f(gl.glGetUniformLocation(fxShader.shaderprogram, "u_lightDepth"), lightDepth);

			}
		}
			

		// Effect toggles go to the shader as int uniforms, 1 for on and 0 for off.
		gl.glUniform1i(gl.glGetUniformLocation(fxShader.shaderprogram, "doVignette"), enableVignette ? 1 : 0); //standard
		gl.glUniform1i(gl.glGetUniformLocation(fxShader.shaderprogram, "doFocal"), enableFocus ? 1 : 0); //standard
		gl.glUniform1i(gl.glGetUniformLocation(fxShader.shaderprogram, "doRain"), enableRain ? 1 : 0); //standard
		gl.glUniform1i(gl.glGetUniformLocation(fxShader.shaderprogram, "doTilt"), enableTilt ? 1 : 0); //standard
		gl.glUniform1i(gl.glGetUniformLocation(fxShader.shaderprogram, "doColourGrading"), enableColourGrade ? 1 : 0); //standard
		gl.glUniform1i(gl.glGetUniformLocation(fxShader.shaderprogram, "applyToLinear"), enableSRGB ? 1 : 0); //standard
		gl.glUniform1i(gl.glGetUniformLocation(fxShader.shaderprogram, "applyACES"), enableACES ? 1 : 0); //standard
		
		
		//Colour Grading
		gl.glUniform3f(gl.glGetUniformLocation(fxShader.shaderprogram, "uLift"), (float)uLift.x, (float)uLift.y, (float)uLift.z);
		gl.glUniform3f(gl.glGetUniformLocation(fxShader.shaderprogram, "uGamma"), (float)uGamma.x, (float)uGamma.y, (float)uGamma.z);
		gl.glUniform3f(gl.glGetUniformLocation(fxShader.shaderprogram, "uGain"), (float)uGain.x, (float)uGain.y, (float)uGain.z);
		gl.glUniform3f(gl.glGetUniformLocation(fxShader.shaderprogram, "uOffset"), (float)uOffset.x, (float)uOffset.y, (float)uOffset.z);
		gl.glUniform1f(gl.glGetUniformLocation(fxShader.shaderprogram, "uContrast"), uContrast);
		gl.glUniform1f(gl.glGetUniformLocation(fxShader.shaderprogram, "uContrastPivot"), uContrastPivot);
		gl.glUniform1f(gl.glGetUniformLocation(fxShader.shaderprogram, "uSaturation"), uSaturation);
		gl.glUniform1f(gl.glGetUniformLocation(fxShader.shaderprogram, "uHue"), uHue);
		gl.glUniform1f(gl.glGetUniformLocation(fxShader.shaderprogram, "uTemperature"), uTemperature);

		gl.glUniform1f(gl.glGetUniformLocation(fxShader.shaderprogram, "uUnsharpMask"), uUnsharpMask);

		gl.glUniform1f(gl.glGetUniformLocation(fxShader.shaderprogram, "iTime"), iTime);


		//Bind and Render
		gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, sourceTexture.rtt_texture_win);
		gl.glActiveTexture(GL.GL_TEXTURE1);
		gl.glBindTexture(GL.GL_TEXTURE_2D, previousTexture.rtt_texture_win);	
		gl.glActiveTexture(GL.GL_TEXTURE2);
		gl.glBindTexture(GL.GL_TEXTURE_2D, tempTexture.rtt_depth_win);
		
		//render the quad through the effects shader
		renderScreenQuad(gl);
		// Units are cleared from 2 down to 0 so the active unit ends on TEXTURE0.
		gl.glActiveTexture(GL.GL_TEXTURE2);
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

		gl.glActiveTexture(GL.GL_TEXTURE1);
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		
		gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

		fxShader.dontUseShader(gl);
		sourceTexture.unBindRenderTexture(gl);
	}

}
