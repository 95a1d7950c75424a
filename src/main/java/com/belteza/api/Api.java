package com.belteza.api;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.osgi.framework.BundleContext;

import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import gov.nasa.worldwind.render.DrawContextImpl;

/**
 * The program's state and start, and helpers shared by every part. This program is the data
 * studio product: it is not stand-alone, not a point server and not the VPC creator.
 */
public class Api {

	/** Service property naming the menu a ToolInterface service goes into. */
	public static final String MENU_PROPERTY = "menu";
	/** Service property telling whether a ToolInterface service is shown as a toggle. */
	public static final String TOGGLE_PROPERTY = "toggle";
	/** Largest image side the viewer can render off screen. */
	public static final int MAX_PIXEL_DIMENSION = 16384;

	/** The program's folder in the user's home, ending with a separator. */
	public static String ARENA_HOME_FOLDER = System.getProperty("user.home") + File.separator + ".belteza" + File.separator;
	/** Where processing writes its data; the System settings may point it elsewhere. */
	public static String ARENA_PROCESSING_FOLDER = ARENA_HOME_FOLDER + "Processing" + File.separator;
	/** Threads of the program loop while this is true. */
	public static boolean applicationRunning = false;

	private static final PropertyChangeSupport startup = new PropertyChangeSupport(Api.class);
	private static final Properties version = new Properties();
	private static boolean systemLaunched = false;

	static {
		new File(ARENA_HOME_FOLDER).mkdirs();
		try (InputStream in = Api.class.getResourceAsStream("/version.properties")) {
			version.load(in);
		} catch (IOException e) {
			LogHelper.logError(Api.class, e.getStackTrace());
		}
	}

	public static boolean isStandAlone() {
		return false;
	}

	public static boolean isPointServer() {
		return false;
	}

	public static boolean isDataStudio() {
		return true;
	}

	public static boolean isVPCCreator() {
		return false;
	}

	public static boolean isWindowsOS() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/** True once the main window is shown and the startup listeners have been told. */
	public static boolean isSystemLaunched() {
		return systemLaunched;
	}

	/** Listeners are told once, when the program has started; they may remove themselves then. */
	public static void addStartupListener(PropertyChangeListener listener) {
		startup.addPropertyChangeListener(listener);
	}

	public static void removeStartupListener(PropertyChangeListener listener) {
		startup.removePropertyChangeListener(listener);
	}

	/** The WorldWind draw context of the 3D viewer, null before the viewer is registered. */
	public static DrawContextImpl getWorldWindow() {
		if (RenderSettings.getRenderingComponent() instanceof LocalViewer) {
			return ((LocalViewer) RenderSettings.getRenderingComponent()).getWWDrawContext();
		}
		return null;
	}

	public static ImageIcon resizeIcon(ImageIcon icon) {
		return resizeIcon(icon, 16);
	}

	/** Scales the icon to size x size pixels. */
	public static ImageIcon resizeIcon(ImageIcon icon, int size) {
		return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The build number, an integer. */
	public static String getBuildInformation() {
		return version.getProperty("build");
	}

	public static String getVersionInformation(BundleContext context) {
		return version.getProperty("version");
	}

	/**
	 * Tells whether the target's disk has room for the sources (files or folders); if not, the
	 * user is told.
	 */
	public static boolean checkDiskSpace(File target, File[] sources) {
		long needed = 0;
		for (File source : sources) {
			if (source.exists()) {
				needed += source.isDirectory() ? FileUtils.sizeOfDirectory(source) : source.length();
			}
		}
		File existing = target.getAbsoluteFile();
		while (!existing.exists() && existing.getParentFile() != null) {
			existing = existing.getParentFile();
		}
		if (existing.getUsableSpace() >= needed) {
			return true;
		}
		JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), "Not enough disk space in " + existing + ": "
				+ (needed >> 20) + " MB needed.", Language.getTranslatedText("Api", "warning"), JOptionPane.WARNING_MESSAGE);
		return false;
	}

	/** The map tiles' access token, from the settings; none is built in. */
	public static String getMapBoxToken() {
		String token = SystemSettings.getAttribute(Api.class, "MapBoxToken");
		return token == null ? "" : token;
	}

	/**
	 * The service properties of a ToolInterface service: the program puts the tool into the named
	 * menu, as a check item when it is a toggle.
	 */
	public static Dictionary<String, Object> addMenuComponent(String menu, boolean toggle) {
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put(MENU_PROPERTY, menu);
		properties.put(TOGGLE_PROPERTY, toggle);
		return properties;
	}
}
