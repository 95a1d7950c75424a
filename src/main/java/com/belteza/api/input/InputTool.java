/*
 * Gathers four input-device settings panels (mouse, FPV mouse, space navigator, joypad) into one
 * MousePanel, each under a translated title, and registers itself as an InputTool service so that
 * other code can find it and add more panels through addPanel. Activating it hands the MousePanel
 * to LayoutHelper.setEditor and then fires an "active" property change.
 */
package com.belteza.api.input;

import com.belteza.api.Language;
import com.belteza.api.data.BasicTool;
import com.belteza.api.input.joypad.JoyPadPropertiesPanel;
import com.belteza.api.input.mouse.FPVMousePropertiesPanel;
import com.belteza.api.input.mouse.MousePanel;
import com.belteza.api.input.mouse.MousePropertiesPanel;
import com.belteza.api.input.spacemouse.NavPropertiesPanel;
import com.belteza.api.ui.helpers.LayoutHelper;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.osgi.framework.BundleContext;

public class InputTool extends BasicTool {
	//Instance variables
	private final BundleContext context;
	private final MousePanel mp = new MousePanel();

	//Constructor
	public InputTool(BundleContext context) {
		super(Language.getTranslatedText("Api", "mouse_settings_name"), new ImageIcon(InputTool.class.getClassLoader().getResource("icons/mouse.png")), true, false);
		this.context = context;

		addPanel(Language.getTranslatedText("Api", "general"), new MousePropertiesPanel());
		addPanel(Language.getTranslatedText("Api", "fpv"), new FPVMousePropertiesPanel());
		addPanel(Language.getTranslatedText("Api", "space_nav"), new NavPropertiesPanel());
		addPanel(Language.getTranslatedText("Api", "joypad"), new JoyPadPropertiesPanel());

		// Registration comes last, so the four built-in panels are already in place when the
		// service becomes visible.
		context.registerService(InputTool.class, this, null);
	}
	
	//Runtime functions
	public void addPanel(String text, JPanel panel) {
		mp.addPanel(text, panel);
	}

	@Override
	public void setActive(boolean newValue) {
		// The old value is kept before assignment so that listeners receive the previous and the
		// new state.
		boolean oldValue = active;
		active = newValue;
		LayoutHelper.setEditor(active, mp, this);
		pcs.firePropertyChange("active", oldValue, newValue);
	}
}
