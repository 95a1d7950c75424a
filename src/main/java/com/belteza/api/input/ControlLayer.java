/*
 * Draws an indicator of the current navigation mode as a screen overlay. While the layer is
 * enabled, the first render loads two icon textures, and every frame draws the first-person icon
 * when ViewTracker reports FPV mode and the orbit icon otherwise, both near the bottom-right of
 * the rendering component. The constructor registers the layer with RenderSettings and publishes
 * an inner toggle tool as a ToolInterface service in the overlays menu, so switching that tool
 * turns this layer, and with it the drawing, on or off.
 */
package com.belteza.api.input;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.view.ViewTracker;

import gov.nasa.worldwind.geom.Vec4;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

public class ControlLayer extends BeltezaRenderLayer {
	private Texture orbit_texture;
	private Texture fpv_texture;

	public ControlLayer(BundleContext context) {
		super(OVERLAY, true, true);
		
		this.setName(Language.getTranslatedText("Api", "navigation"));
		RenderSettings.addRenderLayer(this);
		
		context.registerService(ToolInterface.class, new ControlTool(), Api.addMenuComponent(LayoutHelper.MENU_OVERLAYS, true));
	}
	
	@Override
	public void render(GL2 gl, Vec4 eyePoint, boolean picking) {
		if (this.isEnabled()) {
			// Only orbit_texture is checked here. If its load throws, it stays null and loading is
			// tried again next frame, but once it is set neither texture is loaded again.
			if (orbit_texture == null) {
				try {
					// If either load fails, the error is only printed and fpv_texture can stay
					// null, so the width lookup below then throws on every frame.
					orbit_texture = TextureIO.newTexture(ControlLayer.class.getResourceAsStream("/icons/orbitcontrol.png"), true, "");
					fpv_texture = TextureIO.newTexture(ControlLayer.class.getResourceAsStream("/icons/fpvcontrol.png"), true, "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The same x is used for both icons and is based on the FPV texture's width with
			// integer division, e.g. a component 1000 wide and a texture 300 wide give 1000 - 100
			// - 20 = 880.
			float x = RenderSettings.getRenderingComponent().getWidth() - (fpv_texture.getWidth() / 3) - 20;
			
			if (ViewTracker.isFPV()) {
				GLUtil.renderUserFacingTexture(gl, new Vec4(x, 20, 0d), fpv_texture, 0.15F, 0.01F, -1F, true);
			} else {
				GLUtil.renderUserFacingTexture(gl, new Vec4(x, 20, 0d), orbit_texture, 0.15F, 0.01F, -1F, true);
			}
		}
	}
	
	/**
	 * Tool for enabling and disabling the ControlLayer
	 */
	private class ControlTool implements ToolInterface {

		@Override
		public String getToolName() {
			return ControlLayer.this.getName();
		}

		@Override
		public String getEnglishToolName() {
			return getToolName();
		}

		@Override
		public boolean isToggle() {
			return true;
		}

		@Override
		public boolean isExclusive() {
			return false;
		}

		@Override
		public boolean getActive() {
			// The tool keeps no state of its own; its active flag reads and writes the layer's
			// enabled flag.
			return ControlLayer.this.isEnabled();
		}

		@Override
		public void setActive(boolean newValue) {
			ControlLayer.this.setEnabled(newValue);
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
		}

		@Override
		public Icon getIcon() {
			return new ImageIcon(ControlLayer.class.getResource("/icons/navigation.png"));
		}

		@Override
		public String getLicense() {
			return "";
		}

		@Override
		public List<ToolInterface> getSubTools() {
			return new ArrayList<>();
		}
	}
}
