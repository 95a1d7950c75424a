package com.belteza.api.screenshot;

import static org.junit.Assert.assertEquals;

import com.belteza.api.Api;
import com.belteza.api.SystemSettings;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * J7: the screenshot settings, opened from the System settings list, keep what the user sets in
 * the settings file.
 */
public class ScreenshotSettingsTest {

	@Test(timeout = 60000)
	public void allPointsTickedOrClearedAloneIsKept() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, System.getProperty("user.home") + "/screenshot-bundles");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		JFrame frame = new JFrame();
		context.registerService(JFrame.class.getName(), frame, null);
		SwingUtilities.invokeAndWait(() -> {
			LayoutHelper.initUserInterface(context);
			LayoutHelper.layoutComponents();
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
		Class.forName(ScreenshotSettings.class.getName());
		new SystemSettings().setActive(true);
		SwingUtilities.invokeAndWait(() -> {
			JList<?> list = find(frame, JList.class);
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if (list.getModel().getElementAt(i).toString().startsWith("Screenshot")) {
					list.setSelectedIndex(i);
				}
			}
		});
		// The Edit button below the list
		SwingUtilities.invokeLater(() -> find(find(frame, JList.class).getParent(), JButton.class).doClick());
		JDialog dialog = null;
		while (dialog == null) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
			Api.sleep(100);
		}
		JCheckBox box = find(dialog, JCheckBox.class);
		for (int i = 0; i < 2; i++) {
			SwingUtilities.invokeAndWait(box::doClick);
			Properties file = new Properties();
			try (FileInputStream in = new FileInputStream(Api.ARENA_HOME_FOLDER + "arena4d.properties")) {
				file.load(in);
			}
			assertEquals("" + box.isSelected(), file.getProperty(ScreenshotSettings.class.getName() + ".screenshotForce"));
		}
		dialog.dispose();
	}

	private static <T> T find(Container parent, Class<T> type) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
