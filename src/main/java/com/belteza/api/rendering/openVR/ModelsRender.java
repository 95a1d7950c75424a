/*
 * Reads each tracked device's render model name from OpenVR and caches, per name, a display list
 * of the model's triangles plus a texture from its diffuse map. Devices that share a model name
 * share one entry. Loading polls the runtime and blocks the calling thread, and all calls need the
 * GL context current.
 */
package com.belteza.api.rendering.openVR;

import com.belteza.api.Api;
import com.jogamp.opengl.GL2;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.PointerBuffer;
import org.lwjgl.openvr.RenderModel;
import org.lwjgl.openvr.RenderModelTextureMap;
import org.lwjgl.openvr.RenderModelVertex;
import org.lwjgl.openvr.VR;
import org.lwjgl.openvr.VRRenderModels;
import org.lwjgl.openvr.VRSystem;
import org.lwjgl.system.MemoryStack;

/**
 * Draws the tracked controllers with the render models the OpenVR runtime supplies. Each model is
 * loaded once, by name, into a display list with its diffuse texture.
 */
public class ModelsRender {
	/** Model name to {display list, texture}. */
	private final Map<String, int[]> models = new HashMap<>();

	/**
	 * Loads the models of every controller connected now; controllers connected later are loaded
	 * when first drawn.
	 */
	public void setupRenderModels(GL2 gl) {
		// Tries every index up to k_unMaxTrackedDeviceCount; only controllers are preloaded,
		// though render loads any device passed to it.
		for (int device = 0; device < VR.k_unMaxTrackedDeviceCount; device++) {
			if (VRSystem.VRSystem_GetTrackedDeviceClass(device) == VR.ETrackedDeviceClass_TrackedDeviceClass_Controller)
				getModel(gl, device);
		}
	}

	/**
	 * Draws the device's model at the current modelview (the device's pose).
	 */
	public void render(GL2 gl, int device) {
		// A cache miss loads here, so the first draw of a newly connected device may stall.
		int[] model = getModel(gl, device);
		if (model == null)
			return;
		gl.glEnable(GL2.GL_TEXTURE_2D);
		// model[1] is 0 when the texture failed, which binds the default texture.
		gl.glBindTexture(GL2.GL_TEXTURE_2D, model[1]);
		gl.glColor4f(1, 1, 1, 1);
		gl.glCallList(model[0]);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		gl.glDisable(GL2.GL_TEXTURE_2D);
	}

	private int[] getModel(GL2 gl, int device) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer error = stack.mallocInt(1);
			String name = VRSystem.VRSystem_GetStringTrackedDeviceProperty(device,
					VR.ETrackedDeviceProperty_Prop_RenderModelName_String, error);
			// An error or an empty name means the device has no model now; null is returned and
			// nothing is cached.
			if (error.get(0) != 0 || name.isEmpty())
				return null;
			// containsKey rather than a null test, so a name whose load returned null counts as
			// cached and is never retried.
			if (!models.containsKey(name))
				models.put(name, load(gl, name, stack.mallocPointer(1)));
			return models.get(name);
		}
	}

	/**
	 * The runtime loads models and textures asynchronously, so each is polled until it is ready.
	 */
	private static int[] load(GL2 gl, String name, PointerBuffer pointer) {
		int error;
		// Polls once a millisecond until the runtime stops reporting Loading.
		while ((error = VRRenderModels.VRRenderModels_LoadRenderModel_Async(name, pointer)) == VR.EVRRenderModelError_VRRenderModelError_Loading)
			Api.sleep(1);
		if (error != VR.EVRRenderModelError_VRRenderModelError_None)
			return null;
		RenderModel model = RenderModel.create(pointer.get(0));

		// texture[0] stays 0 if the texture fails; the geometry is still built.
		int[] texture = new int[1];
		while ((error = VRRenderModels.VRRenderModels_LoadTexture_Async(model.diffuseTextureId(), pointer)) == VR.EVRRenderModelError_VRRenderModelError_Loading)
			Api.sleep(1);
		if (error == VR.EVRRenderModelError_VRRenderModelError_None) {
			RenderModelTextureMap map = RenderModelTextureMap.create(pointer.get(0));
			// The sizes are unsigned 16-bit; masking turns a raw short of -32768 into 32768.
			int width = map.unWidth() & 0xFFFF;
			int height = map.unHeight() & 0xFFFF;
			gl.glGenTextures(1, texture, 0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, texture[0]);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, width, height, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE,
					map.rubTextureMapData(width * height * 4));
			gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
			// Freed after glTexImage2D has copied the pixels into GL.
			VRRenderModels.VRRenderModels_FreeTexture(map);
		}

		int list = gl.glGenLists(1);
		RenderModelVertex.Buffer vertices = model.rVertexData();
		ShortBuffer indices = model.IndexData();
		// Compiling into a list copies the vertices into GL, so the runtime's model can be freed
		// below.
		gl.glNewList(list, GL2.GL_COMPILE);
		gl.glBegin(GL2.GL_TRIANGLES);
		for (int i = 0; i < model.unTriangleCount() * 3; i++) {
			// Indices are unsigned 16-bit; masking maps a short of -1 to vertex 65535 rather than
			// a negative index.
			RenderModelVertex vertex = vertices.get(indices.get(i) & 0xFFFF);
			gl.glNormal3f(vertex.vNormal().v(0), vertex.vNormal().v(1), vertex.vNormal().v(2));
			gl.glTexCoord2f(vertex.rfTextureCoord(0), vertex.rfTextureCoord(1));
			gl.glVertex3f(vertex.vPosition().v(0), vertex.vPosition().v(1), vertex.vPosition().v(2));
		}
		gl.glEnd();
		gl.glEndList();
		VRRenderModels.VRRenderModels_FreeRenderModel(model);
		return new int[] { list, texture[0] };
	}
}
