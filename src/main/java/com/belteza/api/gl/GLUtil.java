/*
 * Static OpenGL helpers for a JOGL and WorldWind scene: they pick GL capabilities, draw axis
 * gizmos and circles, and draw screen-space labels, texture icons and solid quads in an
 * orthographic projection where 0 to 1 spans the viewport. Labels and fading textures are not
 * drawn when requested. renderText, renderTextUnderline and renderUserFacingTexture queue jobs on
 * one shared OverlayLayer registered with RenderSettings, and its render pass draws and then
 * clears them. The only other shared state is the text renderer, rebuilt on settings changes.
 * Positions whose depth z lies outside [0,1] are dropped, and while any clip box is enabled,
 * points outside every enabled box are skipped unless clipSafe is set.
 */
package com.belteza.api.gl;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.util.texture.Texture;
import com.belteza.api.Api;
import com.belteza.api.SystemSettings;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.render.MultiLineTextRenderer;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class GLUtil
{
	/**
	 * Every caller queues into this one layer; its lists fill between frames and are drained in
	 * its render.
	 */
	private static final OverlayLayer layer = new OverlayLayer();
	/**
	 * Not final: it is replaced whenever the scaled font may have changed, so code should call
	 * getTextRenderer each time rather than keep the returned object.
	 */
	private static MultiLineTextRenderer textRenderer = new MultiLineTextRenderer(RenderSettings.getScaledFont());

	/**
	 * Runs once at class load. If addPropertyListener throws, the layer is never registered and
	 * queued jobs are not drawn; the exception is only printed.
	 */
	static
	{
		try
		{
			SystemSettings.addPropertyListener(new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					// Rebuilt on any SystemSettings property change, not only font-related ones.
					textRenderer = new MultiLineTextRenderer(RenderSettings.getScaledFont());
				}
			});
			RenderSettings.addRenderLayer(layer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static GLCapabilities getCapabilities()
	{
		// Obtain the JOGL 2 profile via the GLProfile class.
		GLProfile profile;
		// Windows takes the highest available profile, other systems the highest fixed-function
		// one; the helpers below rely on immediate-mode GL2 calls such as glBegin and the matrix
		// stacks. The true argument favours a hardware rasterizer.
		if (Api.isWindowsOS())
		{
			profile = GLProfile.getMaximum(true);
		}
		else
		{
			profile = GLProfile.getMaxFixedFunc(true);
		}

		System.out.println("GL INFO:");
		System.out.println(profile.getImplName());

		// Requests 8 bits per RGBA channel, a 24-bit depth buffer, an 8-bit stencil buffer and no
		// multisampling.
		GLCapabilities caps = new GLCapabilities(profile);

		// Specify settings required for this GL canvas

		caps.setAlphaBits(8);
		caps.setRedBits(8);
		caps.setGreenBits(8);
		caps.setBlueBits(8);
		caps.setDepthBits(24);
		caps.setStencilBits(8);
		// Quad-buffer stereo is offered on Windows only (the 3D toggle); elsewhere asking for it
		// makes the chooser settle on a visual without depth or back buffer.
		caps.setStereo(Api.isWindowsOS());
		caps.setSampleBuffers(false);
		caps.setNumSamples(0);

		return caps;
	}

	public static void refreshTextRenderer()
	{
		textRenderer = new MultiLineTextRenderer(RenderSettings.getScaledFont());
	}

	/**
	 * Draws red, green and blue lines of length size from the origin along +x, +y and +z. Each
	 * line is drawn along local z after rotations, and the optional circle of radius size is drawn
	 * in the same rotated frame. Line width is multiplied by the supersample factor.
	 */
	public static void renderAxis(GL2 gl, float size, float lineWidth, boolean addCircle)
	{
		gl.glPushClientAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		try
		{

			// Together these rotations carry local +z onto +x, so the red line lies on the x axis.
			gl.glRotated(90, 0.0, 1.0, 0.0);
			gl.glRotated(90, 0.0, 0.0, 1.0);

			gl.glLineWidth(lineWidth * RenderSettings.getSuperSample());
			gl.glBegin(GL2.GL_LINES);
			gl.glColor3f(1.0f, 0.0f, 0.0f);
			gl.glVertex3f(0.0f, 0.0f, 0.0f);
			gl.glVertex3f(0.0f, 0.0f, size);
			gl.glEnd();

			if (addCircle)
				drawCircle(gl, size, lineWidth, 100);

			// The pop followed by a push restores the caller's modelview before the next axis's
			// rotations while keeping one level on the stack for the final pop.
			gl.glPopMatrix();
			gl.glPushMatrix();
			// These rotations carry local -z onto +y, which is why this line ends at -size.
			gl.glRotated(90, 1.0, 0.0, 0.0);
			gl.glRotated(90, 0.0, 0.0, 1.0);
			gl.glColor3f(0.0f, 1.0f, 0.0f);
			gl.glLineWidth(lineWidth * RenderSettings.getSuperSample());
			gl.glBegin(GL2.GL_LINES);
			gl.glColor3f(0.0f, 1.0f, 0.0f);
			gl.glVertex3f(0.0f, 0.0f, 0.0f);
			gl.glVertex3f(0.0f, 0.0f, -size);
			gl.glEnd();
			if (addCircle)
				drawCircle(gl, size, lineWidth, 100);

			gl.glPopMatrix();
			gl.glPushMatrix();

			// No rotation, so the blue line runs along +z.
			gl.glColor3f(0.0f, 0.0f, 1.0f);
			gl.glLineWidth(lineWidth * RenderSettings.getSuperSample());
			gl.glBegin(GL2.GL_LINES);
			gl.glColor3f(0.0f, 0.0f, 1.0f);
			gl.glVertex3f(0.0f, 0.0f, 0.0f);
			gl.glVertex3f(0.0f, 0.0f, size);
			gl.glEnd();
			if (addCircle)
				drawCircle(gl, size, lineWidth, 100);
		}
		finally
		{
			// Runs even if drawing throws, so line width, colour and the modelview stack are
			// always returned to their defaults.
			gl.glLineWidth(1.0f);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			gl.glPopClientAttrib();
			gl.glPopMatrix();
		}
	}

	/**
	 * Draws a circle of radius r centred on the origin in the local x-z plane without per-vertex
	 * trig. Each step moves the point along its tangent by tan(theta) and then scales it by
	 * cos(theta), which is exactly a rotation by theta. With 100 segments, theta is about 0.0628
	 * rad. A segment count of 0 gives an infinite theta, the loop does not run, and an empty loop
	 * is emitted.
	 */
	public static void drawCircle(GL2 gl, float r, float lineWidth, int num_segments)
	{
		// 2π divided by the segment count gives the angle between vertices.
		float theta = 6.283185f / num_segments;
		float tangetial_factor = (float) Math.tan(theta); // calculate the
															// tangential factor

		float radial_factor = (float) Math.cos(theta); // calculate the radial
														// factor

		float x = r; // we start at angle = 0
		float y = 0.0f;

		gl.glLineWidth(lineWidth * RenderSettings.getSuperSample());

		gl.glBegin(GL2.GL_LINE_LOOP);
		for (int ii = 0; ii < num_segments; ii++)
		{
			gl.glVertex3f(x, 0.0f, y); // output vertex

			// calculate the tangential vector
			// remember, the radial vector is (x, y)
			// to get the tangential vector we flip those coordinates and negate
			// one of them

			float tx = -y;
			float ty = x;

			// add the tangential vector

			x += tx * tangetial_factor;
			y += ty * tangetial_factor;

			// correct using the radial factor

			x *= radial_factor;
			// The tangent step lengthens the radius by a factor of 1/cos(theta); multiplying by
			// cos(theta) brings it back to r, so the error does not build up.
			y *= radial_factor;
		}
		gl.glEnd();
	}

	public static MultiLineTextRenderer getTextRenderer()
	{
		return textRenderer;
	}

	/**
	 * Reached only from OverlayLayer.render. Computes a fade factor, applies the clip test, draws
	 * a padded background quad in 0..1 coordinates, and adds an optional underline. It then draws
	 * the text in pixel space. Example: a queued zoomDistance of 150 with the eye 300 units away
	 * gives scale 0.5, so the quad alpha is 100 and the text alpha is 127.
	 */
	private static void renderTextString(GL2 gl, String text, Vec4 screenPosition, Color label, Color font, float zoomDistance, boolean underline, boolean clipSafe)
	{
		if (screenPosition == null)
			return;

		float scale = 1.0f;

		// Float.MAX_VALUE means no distance fade: scale stays 1 and blending is not enabled here.
		if (zoomDistance != Float.MAX_VALUE)
		{
			double distance = RenderSettings.camera.eye.distanceTo3(LocationHelper.unProject(screenPosition));
			scale *= Math.min(1.0, zoomDistance / distance);
		}

		if (!clipSafe && !shouldDrawClipTest(screenPosition))
			return;

		if (scale <= 0.01)
			return;

		Rectangle2D rect = textRenderer.getBounds(text);

		final float INNER_OFFSET = 10.0f * RenderSettings.getSuperSample();

		// The orthographic projection below puts 0 at the top, so a y counted from the bottom is
		// converted with 1 - y/height.
		float startX = (float) screenPosition.x / RenderSettings.viewport[2];
		float startY = 1 - (float) screenPosition.y / RenderSettings.viewport[3];

		// Shifts by half the padding: with a supersample factor of 1 and a width of 1000, startX
		// grows by 0.005. Subtracting from startY moves the quad up.
		startX += INNER_OFFSET / 2.0 / (float) RenderSettings.viewport[2];
		startY -= INNER_OFFSET / 2.0 / (float) RenderSettings.viewport[3];

		float endX = startX + (float) rect.getWidth() / RenderSettings.viewport[2];
		// endY lies above startY because the text height is subtracted. The width gains the full
		// padding, half on each side.
		float endY = startY - (float) rect.getHeight() / RenderSettings.viewport[3];
		endX += INNER_OFFSET / (float) RenderSettings.viewport[2];

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrtho(0.0, 1.0, 1.0, 0.0, -1.0, 1.0);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		// Depth writes and the depth test are off so the label draws over the scene.
		gl.glDepthMask(false);
		gl.glDisable(GL2.GL_DEPTH_TEST);

		if (zoomDistance != Float.MAX_VALUE)
		{
			gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL2.GL_BLEND);
		}

		// Alpha is at most 200, and the byte cast keeps the low eight bits, which glColor4ub reads
		// as unsigned 0 to 255.
		gl.glColor4ub((byte) label.getRed(), (byte) label.getGreen(), (byte) label.getBlue(), (byte) (200.0f * scale));
		gl.glBegin(GL2.GL_QUADS);
		gl.glVertex2f(startX, startY);
		gl.glVertex2f(endX, startY);
		gl.glVertex2f(endX, endY);
		gl.glVertex2f(startX, endY);
		gl.glEnd();

		if (underline)
		{
			gl.glColor4ub((byte) font.getRed(), (byte) font.getGreen(), (byte) font.getBlue(), (byte) (200.0f * scale));

			gl.glLineWidth(RenderSettings.getSuperSample());
			gl.glBegin(GL2.GL_LINES);
			// The line is pulled in from the quad ends and raised slightly by proportional
			// factors, so the inset varies with position on screen.
			gl.glVertex2f(startX * 1.005f, endY / 1.0075f);
			gl.glVertex2f(endX / 1.005f, endY / 1.0075f);
			gl.glEnd();
			gl.glLineWidth(1.0f);
		}

		// Blending is switched off unconditionally, even when it was enabled before this call.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glDisable(GL2.GL_BLEND);

		gl.glPopMatrix();

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();

		gl.glMatrixMode(GL2.GL_MODELVIEW);

		// The text is drawn after both matrices are restored, in the text renderer's own
		// pixel-space pass. It is offset by INNER_OFFSET horizontally and by INNER_OFFSET plus the
		// text height vertically.
		textRenderer.setTextColor(new Color(font.getRed(), font.getGreen(), font.getBlue(), (int) (255 * scale)));
		textRenderer.getTextRenderer().beginRendering(RenderSettings.viewport[2], RenderSettings.viewport[3]);
		textRenderer.draw(text, (int) (screenPosition.x + INNER_OFFSET), (int) (screenPosition.y + INNER_OFFSET + rect.getHeight()));
		textRenderer.getTextRenderer().endRendering();

		// Depth writes and the depth test are turned back on whatever their state was before.
		gl.glDepthMask(true);
		gl.glEnable(GL2.GL_DEPTH_TEST);
	}

	/**
	 * Queues an underlined label; the gl argument is not used. Any zoomDistance other than the
	 * sentinel is multiplied by 15. Example: a value of 10 keeps the label fully opaque up to 150
	 * units from the eye, fades it beyond that, and drops it past 15000, where scale reaches 0.01.
	 */
	public static void renderTextUnderline(GL2 gl, String text, Vec4 screenPosition, Color label, Color font, float zoomDistance, boolean clipSafe)
	{
		if (text == null)
			return;

		if (screenPosition == null)
			return;

		// A projected depth outside [0,1] falls outside the near-to-far range, so the label is
		// dropped before it is queued.
		if (screenPosition.z < 0 || screenPosition.z > 1)
			return;

		if (zoomDistance == Float.MAX_VALUE)
		{
			layer.addTextJob(text, screenPosition, label, font, zoomDistance, true, clipSafe);
		}
		else
		{
			zoomDistance *= 15;
			layer.addTextJob(text, screenPosition, label, font, zoomDistance, true, clipSafe);
		}
	}

	/**
	 * Same checks and queueing as renderTextUnderline, without the underline.
	 */
	public static void renderText(GL2 gl, String text, Vec4 screenPosition, Color label, Color font, float zoomDistance, boolean clipSafe)
	{
		if (text == null)
			return;

		if (screenPosition == null)
			return;

		if (screenPosition.z < 0 || screenPosition.z > 1)
			return;

		if (zoomDistance == Float.MAX_VALUE)
		{
			layer.addTextJob(text, screenPosition, label, font, zoomDistance, false, clipSafe);
		}
		else
		{
			zoomDistance *= 15;
			layer.addTextJob(text, screenPosition, label, font, zoomDistance, false, clipSafe);
		}
	}

	/**
	 * Draws immediately. Unlike text, any zoomDistance of 0 or below disables fading.
	 */
	private static void renderTexture(GL2 gl, Vec4 screenLocation, Texture texture, float size, float border, float zoomDistance, boolean clipSafe)
	{
		if (texture == null)
			return;

		if (screenLocation == null)
			return;

		if (screenLocation.z < 0 || screenLocation.z > 1)
			return;

		float scale = 1.0f;

		if (zoomDistance > 0)
		{
			double distance = RenderSettings.camera.eye.distanceTo3(LocationHelper.unProject(screenLocation));
			scale = (float) Math.min(1.0, zoomDistance / distance);
		}

		// The clip test runs only after the fade check, because it unprojects the point again.
		if (scale > 0.01)
		{
			if (!clipSafe && !shouldDrawClipTest(screenLocation))
				return;

			// The negative startY translates the quad so that its edge at 1 - border sits the
			// border amount above the point. The quad extends right by xSize and up by ySize.
			float startX = (float) (screenLocation.x / (float) RenderSettings.viewport[2]);
			float startY = -(float) (screenLocation.y / (float) RenderSettings.viewport[3]);

			gl.glDisable(GL2.GL_DEPTH_TEST);
			gl.glDepthMask(false);

			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glOrtho(0.0, 1.0, 1.0, 0.0, -1.0, 1.0);

			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glTranslated(startX, startY, 0.0f);

			gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL2.GL_BLEND);

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f * scale);

			float xSize = size;
			float ySize = size;

			// Keeps the image's proportions with size measured as a fraction of viewport width. On
			// a 1600x900 viewport, a square image gets ySize = size*1.78, and both sides come out
			// at size*1600 pixels.
			float screenAspectRatio = (float) RenderSettings.viewport[2] / (float) RenderSettings.viewport[3];
			float imageAspectRatio = (float) texture.getImageWidth() / (float) texture.getImageHeight();
			ySize *= screenAspectRatio / imageAspectRatio;

			gl.glEnable(GL2.GL_TEXTURE_2D);
			texture.bind(gl);

			// Swapping the t coordinates keeps a texture stored bottom-up displayed upright.
			if (texture.getMustFlipVertically())
			{
				gl.glBegin(GL2.GL_QUADS);
				gl.glTexCoord2f(0.0f, 1.0f);
				gl.glVertex2f(border, 1.0f - border);
				gl.glTexCoord2f(0.0f, 0.0f);
				gl.glVertex2f(border, 1.0f - border - ySize);
				gl.glTexCoord2f(1.0f, 0.0f);
				gl.glVertex2f(border + xSize, 1.0f - border - ySize);
				gl.glTexCoord2f(1.0f, 1.0f);
				gl.glVertex2f(border + xSize, 1.0f - border);
				gl.glEnd();
			}
			else
			{

				gl.glBegin(GL2.GL_QUADS);
				gl.glTexCoord2f(0.0f, 0.0f);
				gl.glVertex2f(border, 1.0f - border);
				gl.glTexCoord2f(0.0f, 1.0f);
				gl.glVertex2f(border, 1.0f - border - ySize);
				gl.glTexCoord2f(1.0f, 1.0f);
				gl.glVertex2f(border + xSize, 1.0f - border - ySize);
				gl.glTexCoord2f(1.0f, 0.0f);
				gl.glVertex2f(border + xSize, 1.0f - border);
				gl.glEnd();
			}

			// Texturing, blending, colour, matrices and depth state are restored in the reverse
			// order they were set.
			texture.disable(gl);
			gl.glDisable(GL2.GL_TEXTURE_2D);

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			gl.glDisable(GL2.GL_BLEND);

			gl.glPopMatrix();

			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glPopMatrix();

			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glDepthMask(true);
			gl.glEnable(GL2.GL_DEPTH_TEST);
		}
	}

	/**
	 * Draws a solid quad in the given colour with the same footprint as renderTexture, straight
	 * away and without a texture. It leaves the depth test and blending as the caller set them.
	 */
	public static void renderPickedTexture(GL2 gl, Vec4 screenLocation, Texture texture, Color colour, float size, float border, float zoomDistance, boolean clipSafe)
	{
		if (texture == null)
			return;

		if (screenLocation == null)
			return;

		if (screenLocation.z < 0 || screenLocation.z > 1)
			return;

		float scale = 1.0f;

		if (zoomDistance > 0)
		{
			double distance = RenderSettings.camera.eye.distanceTo3(LocationHelper.unProject(screenLocation));
			scale = (float) Math.min(1.0, zoomDistance / distance);
		}

		if (scale > 0.01)
		{
			if (!clipSafe && !shouldDrawClipTest(screenLocation))
				return;

			float startX = (float) (screenLocation.x / (float) RenderSettings.viewport[2]);
			float startY = -(float) (screenLocation.y / (float) RenderSettings.viewport[3]);

			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glOrtho(0.0, 1.0, 1.0, 0.0, -1.0, 1.0);

			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glTranslated(startX, startY, 0.0f);

			// glColor3ub also sets alpha to full.
			gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());

			float xSize = size;
			float ySize = size;

			float screenAspectRatio = (float) RenderSettings.viewport[2] / (float) RenderSettings.viewport[3];
			float imageAspectRatio = (float) texture.getImageWidth() / (float) texture.getImageHeight();
			ySize *= screenAspectRatio / imageAspectRatio;

			if (texture.getMustFlipVertically())
			{
				gl.glBegin(GL2.GL_QUADS);
				gl.glVertex2f(border, 1.0f - border);
				gl.glVertex2f(border, 1.0f - border - ySize);
				gl.glVertex2f(border + xSize, 1.0f - border - ySize);
				gl.glVertex2f(border + xSize, 1.0f - border);
				gl.glEnd();
			}
			else
			{
				gl.glBegin(GL2.GL_QUADS);
				gl.glVertex2f(border, 1.0f - border);
				gl.glVertex2f(border, 1.0f - border - ySize);
				gl.glVertex2f(border + xSize, 1.0f - border - ySize);
				gl.glVertex2f(border + xSize, 1.0f - border);
				gl.glEnd();
			}

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			gl.glPopMatrix();

			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glPopMatrix();

			gl.glMatrixMode(GL2.GL_MODELVIEW);
		}
	}

	/**
	 * Returns true when no clip box is enabled, including when the list is empty. Otherwise the
	 * unprojected point must lie inside at least one enabled box.
	 */
	private static boolean shouldDrawClipTest(Vec4 screenLocation)
	{
		boolean test = false;

		for (ClipBox box : RenderSettings.getClipBoxes())
		{
			if (box.isEnabled())
			{
				test = true;
			}
		}

		if (test)
		{
			for (ClipBox box : RenderSettings.getClipBoxes())
			{
				if (box.isEnabled() && box.contains(LocationHelper.unProject(screenLocation)))
				{
					return true;
				}
			}

			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Draws a solid quad whose lower-left corner is at the point. Both sizes are fractions of the
	 * viewport's longer side. On a 1600x900 viewport, sizes of 0.1 become ySize 0.178, so the quad
	 * is 160 pixels square.
	 */
	public static void renderScreenQuad(GL2 gl, Vec4 screenLocation, Color colour, float xSize, float ySize, boolean clipSafe)
	{
		if (!clipSafe && !shouldDrawClipTest(screenLocation))
			return;

		float startX = (float) (screenLocation.x / (float) RenderSettings.viewport[2]);
		float startY = -(float) (screenLocation.y / (float) RenderSettings.viewport[3]);

		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDepthMask(false);

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrtho(0.0, 1.0, 1.0, 0.0, -1.0, 1.0);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslated(startX, startY, 0.0f);

		gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());

		float width = RenderSettings.viewport[2];
		float height = RenderSettings.viewport[3];

		if (width > height)
		{
			ySize *= width / height;
		}
		else
		{
			xSize *= height / width;
		}

		gl.glBegin(GL2.GL_QUADS);
		gl.glVertex2f(0.0f, 1);
		gl.glVertex2f(0.0f, 1 - ySize);
		gl.glVertex2f(xSize, 1 - ySize);
		gl.glVertex2f(xSize, 1);
		gl.glEnd();

		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		gl.glPopMatrix();

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glDepthMask(true);
		gl.glEnable(GL2.GL_DEPTH_TEST);
	}

	/**
	 * A positive zoomDistance is multiplied by 15 and queued for the overlay with fading.
	 * Otherwise the texture is drawn at once, and since the product is still 0 or below, it does
	 * not fade.
	 */
	public static void renderUserFacingTexture(GL2 gl, Vec4 screenLocation, Texture texture, float size, float border, float zoomDistance, boolean clipSafe)
	{
		if (zoomDistance > 0)
		{
			layer.addTextureJob(screenLocation, texture, size, border, zoomDistance * 15, clipSafe);
		}
		else
		{
			renderTexture(gl, screenLocation, texture, size, border, zoomDistance * 15, clipSafe);
		}
	}

	/**
	 * Collects label and texture jobs during a frame. Its render draws all labels first, then all
	 * textures, each group in the order queued.
	 */
	private static class OverlayLayer extends BeltezaRenderLayer
	{
		private class TextJob
		{
			public String text;
			public Vec4 screenPosition;
			public Color label;
			public Color font;
			public float zoomDistance;
			public boolean underline;
			public boolean clipSafe;
		}

		private class TextureJob
		{
			public Vec4 screenPosition;
			public Texture texture;
			public float size;
			public float border;
			public float zoomDistance;
			public boolean clipSafe;
		}

		private final ArrayList<TextJob> textList = new ArrayList<TextJob>();
		private final ArrayList<TextureJob> textureList = new ArrayList<TextureJob>();

		public OverlayLayer()
		{
			// The arguments are passed through to BeltezaRenderLayer unchanged.
			super(5, true, true);
		}

		public void addTextJob(String text, Vec4 screenPosition, Color label, Color font, float zoomDistance, boolean underline, boolean clipSafe)
		{
			TextJob tj = new TextJob();
			tj.text = text;
			tj.screenPosition = screenPosition;
			tj.label = label;
			tj.font = font;
			tj.zoomDistance = zoomDistance;
			tj.underline = underline;
			tj.clipSafe = clipSafe;
			textList.add(tj);
		}

		public void addTextureJob(Vec4 screenLocation, Texture texture, float size, float border, float zoomDistance, boolean clipSafe)
		{
			TextureJob tj = new TextureJob();
			tj.screenPosition = screenLocation;
			tj.texture = texture;
			tj.size = size;
			tj.border = border;
			tj.zoomDistance = zoomDistance;
			tj.clipSafe = clipSafe;
			textureList.add(tj);
		}

		@Override
		public void render(GL2 gl, Vec4 eyePoint, boolean picking)
		{
			// The finally block resets the colour after each job. If a job throws, the remaining
			// jobs are skipped and the lists are not cleared.
			for (TextJob job : textList)
			{
				try
				{
					GLUtil.renderTextString(gl, job.text, job.screenPosition, job.label, job.font, job.zoomDistance, job.underline, job.clipSafe);
				}
				finally
				{
					gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				}
			}

			for (TextureJob job : textureList)
			{
				try
				{
					GLUtil.renderTexture(gl, job.screenPosition, job.texture, job.size, job.border, job.zoomDistance, job.clipSafe);
				}
				finally
				{
					gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				}
			}

			// Clearing makes each job last for one frame, so callers must queue again every frame.
			textList.clear();
			textureList.clear();
		}
	}
}
