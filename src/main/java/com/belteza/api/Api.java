package com.belteza.api;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.apache.commons.io.FileUtils;
import org.lwjgl.glfw.GLFW;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

import com.belteza.api.about.About;
import com.belteza.api.about.WhatsNew;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.ProjectManagerInterface;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.data.management.handlers.ProjectManager;
import com.belteza.api.input.ControlLayer;
import com.belteza.api.input.InputTool;
import com.belteza.api.input.joypad.JoyPad;
import com.belteza.api.input.keyboard.KeyboardShortcutTool;
import com.belteza.api.input.mouse.MouseSlider;
import com.belteza.api.input.spacemouse.SpaceMouse;
import com.belteza.api.license.BeltezaLicenseChecker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.screenshot.ScreenshotSettings;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.ui.view.ViewTracker;

import com.formdev.flatlaf.FlatDarkLaf;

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

	/**
	 * Fires "launched" once, from the last startup step on the Swing thread.
	 */
	private static final PropertyChangeSupport startup = new PropertyChangeSupport(Api.class);
	private static final Properties version = new Properties();
	private static boolean systemLaunched = false;

	static {
		// Created before the framework, whose bundle storage lives under this folder.
		new File(ARENA_HOME_FOLDER).mkdirs();
		try (InputStream in = Api.class.getResourceAsStream("/version.properties")) {
			version.load(in);
		} catch (IOException e) {
			LogHelper.logError(Api.class, e.getStackTrace());
		}
	}

	/**
	 * Starts the program: the OSGi framework, the licence check, the main window with the 3D
	 * viewer, the tools and the plug-in bundles found in the plugins folder of the run folder.
	 */
	public static void main(String[] args) throws Exception {
		// The GL canvas is heavyweight: Swing must not cut it out under the docks' overlays, and
		// menus and tool tips must be heavyweight to show over it.
		System.setProperty("sun.awt.disableMixing", "true");
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		// Set up before any Swing component is created, so that every component uses this look.
		FlatDarkLaf.setup();
		applicationRunning = true;
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, ARENA_HOME_FOLDER + "bundles");
		// The bundle cache is cleaned when the framework first initialises in this process, so
		// plug-ins are reinstalled from the plugins folder on every start.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Plug-in bundles see the program's classes and libraries through the class path.
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		// With boot delegation "*", bundles resolve the program's classes through the application
		// class loader.
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
		// Exports the program's own packages so that plug-ins can import them.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, getPackages());
		// Takes the first FrameworkFactory on the class path; with none, next() throws and the
		// program does not start.
		final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		final BundleContext context = framework.getBundleContext();

		BeltezaLicenseChecker.ProcessLicense(Api.class.getClassLoader());

		final JFrame frame = new JFrame("Data Studio");
		frame.getContentPane().setLayout(new BorderLayout());
		// Closing is handled by the window listener below, which saves the layout and stops the
		// framework first.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Plug-ins can look up the main window as a service.
		context.registerService(JFrame.class.getName(), frame, null);
		// invokeAndWait: the layout and menus must exist before the trackers below add items to
		// them.
		SwingUtilities.invokeAndWait(() -> {
			LayoutHelper.initUserInterface(context);
			LocalViewer viewer = new LocalViewer(context);
			RenderSettings.registerComponent(viewer);
			LayoutHelper.addRenderingComponent(viewer, "LocalViewer");
		});

		// Both trackers are opened before the built-in tools and handlers are registered, so those
		// services reach the menus as well. Menu items are added later, on the Swing thread.
		new ServiceTracker<ToolInterface, ToolInterface>(context, ToolInterface.class, null) {
			@Override
			public ToolInterface addingService(ServiceReference<ToolInterface> reference) {
				ToolInterface tool = context.getService(reference);
				SwingUtilities.invokeLater(() -> addToolItem(context, tool, (String) reference.getProperty(MENU_PROPERTY),
						Boolean.TRUE.equals(reference.getProperty(TOGGLE_PROPERTY))));
				return tool;
			}
		}.open();
		new ServiceTracker<DataObjectHandlerInterface, DataObjectHandlerInterface>(context, DataObjectHandlerInterface.class, null) {
			@Override
			public DataObjectHandlerInterface addingService(ServiceReference<DataObjectHandlerInterface> reference) {
				DataObjectHandlerInterface handler = context.getService(reference);
				SwingUtilities.invokeLater(() -> addHandlerItem(handler));
				return handler;
			}
		}.open();

		context.registerService(ProjectManagerInterface.class, new ProjectManager(context), null);
		String system = LayoutHelper.MENU_SYSTEM;
		context.registerService(ToolInterface.class, new SystemSettings(), addMenuComponent(system, false));
		context.registerService(ToolInterface.class, new SystemCoordinates.SystemCoordinatesTool(), addMenuComponent(system, false));
		context.registerService(ToolInterface.class, new KeyboardShortcutTool(), addMenuComponent(system, false));
		context.registerService(ToolInterface.class, new InputTool(context), addMenuComponent(system, false));
		new ControlLayer(context);
		// Loads these classes so that their static initialisers run now.
		for (Class<?> c : new Class<?>[] { ScreenshotSettings.class, ViewTracker.class, SystemCoordinates.class }) {
			Class.forName(c.getName());
		}
		MouseSlider.init();
		// Joysticks are set up only if GLFW starts. Every slot is offered to both controller
		// types.
		if (GLFW.glfwInit()) {
			for (int i = GLFW.GLFW_JOYSTICK_1; i <= GLFW.GLFW_JOYSTICK_LAST; i++) {
				JoyPad.addController(i);
				SpaceMouse.addController(i);
			}
		}

		final About about = new About(context);
		about.open();
		// Handler items queued earlier by invokeLater go into the data menu before that menu is
		// added to File.
		SwingUtilities.invokeAndWait(() -> {
			JMenuItem projects = new JMenuItem(Language.getTranslatedText("Api", "project_manager"));
			projects.addActionListener(e -> LayoutHelper.showProjectManager());
			LayoutHelper.getFileMenu().add(projects);
			LayoutHelper.getFileMenu().add(LayoutHelper.getFileOpenMenu());
			LayoutHelper.getFileMenu().add(LayoutHelper.getFileExportMenu());
			JMenuItem aboutItem = new JMenuItem(Language.getTranslatedText("Api", "about"));
			aboutItem.addActionListener(e -> about.show());
			findMenu(LayoutHelper.MENU_HELP).add(aboutItem);
			findMenu(LayoutHelper.MENU_HELP).add(LayoutHelper.getHelpMenuItem("DataStudio"));
		});

		// Relative to the working folder. listFiles gives null when the folder is missing, which
		// is treated as empty.
		File[] plugins = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File plugin : plugins == null ? new File[0] : plugins) {
			try {
				// A plug-in that fails to install or start is logged, and the rest still load.
				context.installBundle(plugin.toURI().toString()).start();
			} catch (Exception e) {
				LogHelper.logError(Api.class, e.getStackTrace());
			}
		}

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The layout is saved before the framework stops and the bundles go away.
				LayoutHelper.saveDock();
				// Lets program threads leave their loops before the framework stops.
				applicationRunning = false;
				try {
					framework.stop();
				} catch (Exception f) {
					LogHelper.logError(Api.class, f.getStackTrace());
				}
				System.exit(0);
			}
		});
		SwingUtilities.invokeAndWait(() -> {
			// Laid out after the plug-ins have added their components.
			LayoutHelper.layoutComponents();
			frame.setSize(1280, 800);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			// Set and fired on the Swing thread after the window is visible, so listeners see a
			// shown frame.
			systemLaunched = true;
			startup.firePropertyChange("launched", false, true);
		});
		// Queued after the launch event, so it runs once startup is done.
		SwingUtilities.invokeLater(() -> new WhatsNew(context));
	}

	/** The program's packages, which the system bundle exports to plug-in bundles. */
	private static String getPackages() throws Exception {
		// A folder of classes when run from a build, otherwise the jar, which is opened as a zip
		// file system.
		Path root = Paths.get(Api.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		if (!Files.isDirectory(root)) {
			root = FileSystems.newFileSystem(root).getPath("/");
		}
		final Path classes = root;
		try (Stream<Path> files = Files.walk(root.resolve("com/belteza/api"))) {
			// Example: com/belteza/api/data/X.class gives "com.belteza.api.data". Only folders
			// that hold classes count, and each is listed once. The separator is replaced for
			// folders on Windows.
			return files.filter(f -> f.toString().endsWith(".class")).map(f -> classes.relativize(f.getParent()).toString().replace(classes.getFileSystem().getSeparator(), "."))
					.distinct().collect(Collectors.joining(","));
		}
	}

	/** The menu of the menu bar with that name, or the File menu's data or export menu. */
	private static JMenu findMenu(String name) {
		for (int i = 0; i < LayoutHelper.getMenuBar().getMenuCount(); i++) {
			// Matched on the shown menu text.
			if (LayoutHelper.getMenuBar().getMenu(i).getText().equals(name)) {
				return LayoutHelper.getMenuBar().getMenu(i);
			}
		}
		// Any other name that is not on the menu bar gives the export menu.
		return name.equals(LayoutHelper.MENU_FILE_DATA) ? LayoutHelper.getFileOpenMenu() : LayoutHelper.getFileExportMenu();
	}

	/**
	 * Puts a tool into its menu: a toggle as a check item that follows the tool's state, any
	 * other tool as an item that activates it. An exclusive tool ends the other exclusive tools.
	 */
	private static void addToolItem(BundleContext context, final ToolInterface tool, String menu, boolean toggle) {
		final JMenuItem item = toggle ? new JCheckBoxMenuItem(tool.getToolName(), tool.getIcon(), tool.getActive())
				: new JMenuItem(tool.getToolName(), tool.getIcon());
		item.addActionListener(e -> {
			// A plain item always activates its tool.
			boolean active = toggle ? item.isSelected() : true;
			if (active && tool.isExclusive()) {
				try {
					// The other active exclusive tools are turned off before this one is turned
					// on.
					for (ServiceReference<ToolInterface> reference : context.getServiceReferences(ToolInterface.class, null)) {
						ToolInterface other = context.getService(reference);
						if (other != tool && other.isExclusive() && other.getActive()) {
							other.setActive(false);
						}
						// Balances getService for each reference.
						context.ungetService(reference);
					}
				} catch (Exception f) {
					LogHelper.logError(Api.class, f.getStackTrace());
				}
			}
			tool.setActive(active);
		});
		if (toggle) {
			// Keeps the check mark in step when the tool changes state by other means.
			tool.addPropertyChangeListener(e -> item.setSelected(tool.getActive()));
		}
		findMenu(menu).add(item);
	}

	/**
	 * Adds a data type to the File menu's data menu; choosing it creates an object, from files
	 * the user picks when the type reads files.
	 */
	private static void addHandlerItem(final DataObjectHandlerInterface handler) {
		JMenuItem item = new JMenuItem(handler.getName(), handler.getIcon());
		item.addActionListener(e -> {
			File[] files = null;
			if (handler.requiresFile()) {
				JFileChooser chooser = new JFileChooser();
				chooser.setMultiSelectionEnabled(true);
				if (chooser.showOpenDialog(LayoutHelper.getMainFrame()) != JFileChooser.APPROVE_OPTION) {
					// Cancelling creates nothing.
					return;
				}
				files = chooser.getSelectedFiles();
			}
			// No position is passed, and files stays null for types that read no files.
			handler.createObject(files, null);
		});
		LayoutHelper.getFileOpenMenu().add(item);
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
		// Null as well when another component renders.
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
				// Sources that do not exist count as 0 bytes.
				needed += source.isDirectory() ? FileUtils.sizeOfDirectory(source) : source.length();
			}
		}
		File existing = target.getAbsoluteFile();
		// The target may not exist yet; the nearest existing ancestor gives the usable space.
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
		// Never null: empty when the setting is unset.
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
