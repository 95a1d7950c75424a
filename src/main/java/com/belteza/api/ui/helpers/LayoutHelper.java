package com.belteza.api.ui.helpers;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.CGridArea;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockable;
import bibliothek.gui.dock.common.action.CAction;
import bibliothek.gui.dock.common.event.CDockableStateListener;
import bibliothek.gui.dock.common.event.CVetoClosingEvent;
import bibliothek.gui.dock.common.event.CVetoClosingListener;
import bibliothek.gui.dock.common.group.CGroupBehavior;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;
import bibliothek.gui.dock.common.location.CGridAreaLocation;
import bibliothek.gui.dock.common.mode.ExtendedMode;
import bibliothek.gui.dock.util.IconManager;

import com.jogamp.opengl.GLAutoDrawable;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.ProjectManagerInterface;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewerInterface;
import com.belteza.api.ui.InfoPanel;
import com.belteza.api.ui.Map2D;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.globes.Globe;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jxmapviewer.viewer.GeoPosition;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Contains static methods to manage the layout of the application.
 */

public class LayoutHelper {

	private static final Map<CDockable, CLocation> dockLocations = new HashMap<CDockable, CLocation>();
	private static final Map<CDockable, Boolean> dockVisibility = new HashMap<CDockable, Boolean>();
	private static final List<JProgressBar> progressBars = new ArrayList<JProgressBar>();
	private static final JProgressBar progressBar = new JProgressBar();
	private static final JPanel settingsPanel = new JPanel(new BorderLayout());

	private static final JLabel epsgLabel = new JLabel("");
	private static final JPanel progressPanel = new JPanel(new BorderLayout());

	private static BundleContext context;
	private static CControl control;
	private static CGrid grid;

	private static final String layoutFile = "layoutv2.data";
	private static final List<DockableState> docks = new ArrayList<DockableState>();

	public static final int TAB_LOCATION = 1;

	private static final JPanel editorPanel = new JPanel(new BorderLayout());
	private static final JPanel buttonPanel = new JPanel(new BorderLayout());
	private static SingleCDockable wwDockable = null;
	private static SingleCDockable editorDockable;
	private static Component lastAddedComponent;
	private static final JMenuBar menuBar = new JMenuBar();

	public static final String MENU_FILE = Language.getTranslatedText("Api", "file");
	public static final String MENU_FILE_EXPORT = Language.getTranslatedText("Api", "export");
	public static final String MENU_FILE_DATA = Language.getTranslatedText("Api", "file_data");
	public static final String MENU_DATA = Language.getTranslatedText("Api", "data");
	public static final String MENU_OVERLAYS = Language.getTranslatedText("Api", "overlays");
	public static final String MENU_VFX = "VFX";
	public static final String MENU_SYSTEM = Language.getTranslatedText("Api", "system");
	public static final String MENU_HELP = Language.getTranslatedText("Api", "help");
	public static final String MENU_WINDOW = Language.getTranslatedText("Api", "window");

	public static final String TOOLBAR_FILE = Language.getTranslatedText("Api", "file");
	public static final String TOOLBAR_EXPOITATION = Language.getTranslatedText("Api", "exploitation");
	public static final String TOOLBAR_POINT_CLOUD = Language.getTranslatedText("Api", "point_cloud");
	public static final String TOOLBAR_OBJECT_EDIT = Language.getTranslatedText("Api", "object_edit");
	public static final String TOOLBAR_NAVIGATION = Language.getTranslatedText("Api", "navigation");
	public static final String TOOLBAR_EXPORT = Language.getTranslatedText("Api", "export");
	public static final String TOOLBAR_EDIT = Language.getTranslatedText("Api", "edit");
	public static final String TOOLBAR_TERRAIN = Language.getTranslatedText("Api", "terrain");
	public static final String TOOLBAR_CONTROLLER =  Language.getTranslatedText("Api", "controller");

	private static final JMenu fileMenu = new JMenu(MENU_FILE);
	private static final JMenu fileDataMenu = new JMenu(MENU_FILE_DATA);
	private static final JMenu fileExportMenu = new JMenu(MENU_FILE_EXPORT);
	private static final JMenu dataMenu = new JMenu(MENU_DATA);
	private static final JMenu overlayMenu = new JMenu(MENU_OVERLAYS);
	private static final JMenu vfxMenu = new JMenu(MENU_VFX);
	private static final JMenu systemMenu = new JMenu(MENU_SYSTEM);
	private static final JMenu helpMenu = new JMenu(MENU_HELP);
	private static final JMenu windowMenu = new JMenu(MENU_WINDOW);
	private static final JPanel toolbarPanel= new JPanel(new CustomToolbarLayout());
	private static final JToolBar fileToolBar = new JToolBar(TOOLBAR_FILE);
	private static final JToolBar editToolBar = new JToolBar(TOOLBAR_EDIT);
	private static final JToolBar exportToolBar = new JToolBar(TOOLBAR_EXPORT);
	private static final JToolBar exploitToolBar = new JToolBar(TOOLBAR_EXPOITATION);
	private static final JToolBar navigationToolBar = new JToolBar(TOOLBAR_NAVIGATION);
	private static final JToolBar terrainToolBar = new JToolBar(TOOLBAR_TERRAIN);
	private static final JToolBar pointcloudToolBar = new JToolBar(TOOLBAR_POINT_CLOUD);
	private static final JToolBar objectEditToolBar = new JToolBar(TOOLBAR_OBJECT_EDIT);
	private static final JToolBar controllerToolBar = new JToolBar(TOOLBAR_CONTROLLER);

	private static final JPanel viewerPanel = new JPanel();
	private static final JPanel viewerLowerPanel = new JPanel(new BorderLayout());
	private static final JToolBar viewerToolbar = new JToolBar(JToolBar.VERTICAL);
	private static final JToolBar drawingToolbar = new JToolBar(JToolBar.VERTICAL);
	private static final JPanel viewerContainerPanel = new JPanel(new BorderLayout());

	private static boolean appHasFocus = true;
	private static boolean isFullscreen = false;
	private static final List<JToolBar> toolbars = new ArrayList<JToolBar>();
	private static CGridArea gridArea;
	
	private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	private static final Cursor BUSY_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private static final Cursor DRAG_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	public static final int CURSOR_NORMAL = 0;
	public static final int CURSOR_BUSY = 1;
	public static final int CURSOR_DRAG = 2;
	private static boolean editing = false;

	private static final List<Canvas> glPanels = new ArrayList<Canvas>();	
	private static double divider = 0.0;

	private static final Map2D map2d = new Map2D();

	private static final JToggleButton camXToggleButton;
	private static final JToggleButton camYToggleButton;
	private static final JToggleButton camZToggleButton;
	private static final JToggleButton threeDToggleButton;
	
	static{		
		viewerContainerPanel.add(viewerPanel, BorderLayout.CENTER);
		viewerContainerPanel.add(viewerLowerPanel, BorderLayout.SOUTH);
		viewerContainerPanel.add(viewerToolbar, BorderLayout.WEST);
		viewerContainerPanel.add(drawingToolbar, BorderLayout.EAST);
	
		viewerLowerPanel.add(InfoPanel.getInstance(), BorderLayout.CENTER);
		viewerLowerPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		viewerToolbar.setFloatable(false);
		drawingToolbar.setFloatable(false);

		camXToggleButton = new JToggleButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/x.png")),22));
		camYToggleButton = new JToggleButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/y.png")),22));
		camZToggleButton = new JToggleButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/z.png")),22));

		camXToggleButton.setToolTipText(Language.getTranslatedText("Api", "up_axis") + " : X");
		camYToggleButton.setToolTipText(Language.getTranslatedText("Api", "up_axis") + ": Y");
		camZToggleButton.setToolTipText(Language.getTranslatedText("Api", "up_axis") + ": Z");

		viewerToolbar.add(camXToggleButton);
		viewerToolbar.add(camYToggleButton);
		viewerToolbar.add(camZToggleButton);			
		viewerToolbar.addSeparator();

		JButton eyeXButton = new JButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/eyex.png")),22));
		JButton eyeYButton = new JButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/eyey.png")),22));
		JButton eyeZButton = new JButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/eyez.png")),22));
		JButton eye_XButton = new JButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/eye_x.png")),22));
		JButton eye_YButton = new JButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/eye_y.png")),22));
		JButton eye_ZButton = new JButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/eye_z.png")),22));

		JButton camHorzButton = new JButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/level_api.png")),22));
		JButton camVertButton = new JButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/down_api.png")),22));

		viewerToolbar.add(eyeXButton);
		viewerToolbar.add(eyeYButton);
		viewerToolbar.add(eyeZButton);
		viewerToolbar.add(eye_XButton);
		viewerToolbar.add(eye_YButton);
		viewerToolbar.add(eye_ZButton);	
		viewerToolbar.addSeparator();

		viewerToolbar.add(camHorzButton);
		viewerToolbar.add(camVertButton);
		viewerToolbar.addSeparator();
		
		eyeXButton.setToolTipText(Language.getTranslatedText("Api", "view") + " +X");
		eye_XButton.setToolTipText(Language.getTranslatedText("Api", "view") + " -X");
		eyeYButton.setToolTipText(Language.getTranslatedText("Api", "view") + " +Y");
		eye_YButton.setToolTipText(Language.getTranslatedText("Api", "view") + " -Y");
		eyeZButton.setToolTipText(Language.getTranslatedText("Api", "view") + " +Z");
		eye_ZButton.setToolTipText(Language.getTranslatedText("Api", "view") + " -Z");

		camHorzButton.setToolTipText(Language.getTranslatedText("Api", "view_horizontal"));
		camVertButton.setToolTipText(Language.getTranslatedText("Api", "view_vertical"));

		JToggleButton ss2 = new JToggleButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/ss3.png")),22));
		ss2.setToolTipText("SSAA x2.0");
		
		threeDToggleButton = new JToggleButton(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/3d.png")),22));
		threeDToggleButton.setToolTipText("3D");
		viewerToolbar.add(ss2);
		viewerToolbar.addSeparator();
		// The stereo toggle is built on every OS but placed on the toolbar only on Windows.
		if(Api.isWindowsOS()){
			viewerToolbar.add(threeDToggleButton);
		}
		/*
			Button click actions
		*/

		threeDToggleButton.addActionListener(new ActionListener(){
			// Turning 3D on or off always resets stereo to mode 3 with an eye offset of 0.065.
			public void actionPerformed(ActionEvent e){
				StereoHelper.setEnabled(threeDToggleButton.isSelected());
				StereoHelper.setMode(3);
				StereoHelper.setEyeOffset(0.065f);
			}
		});

		ss2.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Supersampling toggles between factors 2 and 1; the property update is fired so
				// listeners pick up the new value.
				RenderSettings.setSuperSample(ss2.isSelected() ? 2f : 1f);
				SystemSettings.firePropertyUpdate();
			}
		});
		
		ButtonGroup bg = new ButtonGroup();
		bg.add(camXToggleButton);
		bg.add(camYToggleButton);
		bg.add(camZToggleButton);

		camZToggleButton.setSelected(true);

		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Up-axis index passed to the viewer: X is 1, Y is 2, Z is 3; any source other
				// than X or Y counts as Z.
				int index = 1;
				if(e.getSource().equals(camXToggleButton)){
					index = 1;
				}else if (e.getSource().equals(camYToggleButton)){
					index = 2;
				}else{
					index = 3;
				}
				((LocalViewerInterface)RenderSettings.getRenderingComponent()).setUpAxis(index);				
				// The button group normally keeps one toggle selected; this reselects the clicked
				// button if none is left selected, so the up axis always matches a selected
				// button.
				if(!camXToggleButton.isSelected() && !camYToggleButton.isSelected() && !camZToggleButton.isSelected()){
					((JToggleButton)e.getSource()).setSelected(true);
				}
			}
		};

		// Shared handler for the view buttons; it keeps the eye-to-center distance and rebuilds
		// eye, center and up before aligning the camera.
		ActionListener al2 = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Adding ZERO gives working vectors, so the later arithmetic does not act on the
				// camera's own vectors.
				Vec4 center = RenderSettings.camera.center.add3(Vec4.ZERO);
				Vec4 up = RenderSettings.camera.getRotateUpVector().add3(Vec4.ZERO);
				Vec4 eye = RenderSettings.camera.eye.add3(Vec4.ZERO);
				double length = eye.distanceTo3(center);
				// Levels the view by keeping the eye fixed and moving the center along a forward
				// direction taken from the camera right vector and the rotate-up vector.
				if (e.getSource() == camHorzButton) {
					try {
						Vec4 right = center.subtract3(eye).cross3(RenderSettings.camera.up);
						Vec4 forward = right.cross3(up);
						center = eye.subtract3(forward.normalize3().multiply3(length));
					} catch (Exception f) {
						f.printStackTrace();
					}
				} else if (e.getSource() == camVertButton) {
					// Looks straight along the rotate-up axis from the eye; the old forward
					// direction, negated and scaled, becomes the new up.
					try {
						Vec4 right = center.subtract3(eye).cross3(RenderSettings.camera.up);
						Vec4 forward = right.cross3(up);
						up = forward.normalize3().multiply3(length).getNegative3();
						center = eye.subtract3(RenderSettings.camera.getRotateUpVector().normalize3().multiply3(length));
					} catch (Exception f) {
						f.printStackTrace();
					}
				} else {
					Vec4 vec = Vec4.ZERO;
					boolean geoData = LocationHelper.isOnGlobe(RenderSettings.camera.eye);
					if (!geoData) {
						/*
							Not in globe mode.
						*/
						if (e.getSource().equals(eyeXButton)) {
							vec = Vec4.UNIT_X;
						} else if (e.getSource().equals(eye_XButton)) {
							vec = Vec4.UNIT_NEGATIVE_X;
						} else if (e.getSource().equals(eyeYButton)) {
							// The Y buttons map to the opposite axis
							vec = Vec4.UNIT_NEGATIVE_Y;
						} else if (e.getSource().equals(eye_YButton)) {
							vec = Vec4.UNIT_Y;
						} else if (e.getSource().equals(eyeZButton)) {
							vec = Vec4.UNIT_NEGATIVE_Z;
						} else if (e.getSource().equals(eye_ZButton)) {
							vec = Vec4.UNIT_Z;
						}
						// When the view direction is within 5 degrees of the current up (or its
						// opposite), the up vector is replaced, because an up parallel to the view
						// gives no usable orientation.
						if (vec.angleBetween3(up).degrees < 5 || vec.angleBetween3(up).degrees > 175) {
							if (vec.equals(Vec4.UNIT_NEGATIVE_X) || vec.equals(Vec4.UNIT_X)) {
								up = Vec4.UNIT_Z;
							} else if (vec.equals(Vec4.UNIT_NEGATIVE_Y) || vec.equals(Vec4.UNIT_Y)) {
								up = Vec4.UNIT_Z;
							} else if (vec.equals(Vec4.UNIT_NEGATIVE_Z) || vec.equals(Vec4.UNIT_Z)) {
								up = Vec4.UNIT_Y;
							}
						}
					}else{
						// On the globe the axes are local: north is the tangent at the eye
						// position, right is north crossed with the eye vector, and Z runs along
						// the eye's radial direction.
						Globe globe = Api.getWorldWindow().getModel().getGlobe();
						Position pos = globe.computePositionFromEllipsoidalPoint(eye);
						Vec4 north = globe.computeNorthPointingTangentAtLocation(pos.latitude, pos.longitude).normalize3();
						Vec4 right = north.cross3(eye).normalize3();
						if (e.getSource().equals(eyeXButton)) {
							vec = right;
						} else if (e.getSource().equals(eye_XButton)) {
							vec = right.getNegative3();
						} else if (e.getSource().equals(eyeYButton)) {
							// The Y buttons map to the opposite axis
							vec = north.getNegative3();
						} else if (e.getSource().equals(eye_YButton)) {
							vec = north;
						} else if (e.getSource().equals(eyeZButton)) {
							vec = eye.getNegative3().normalize3();
							up = north;
						} else if (e.getSource().equals(eye_ZButton)) {
							vec = eye.normalize3();
							up = north;
						}
					}
					// The eye is placed at the same distance from the center, on the side opposite
					// the chosen direction, so the camera looks along that direction.
					eye = center.subtract3(vec.multiply3(length));
				}
				RenderSettings.alignView(eye, center, up);
				forceRedraw();
			}
		};

		eyeXButton.addActionListener(al2);
		eyeYButton.addActionListener(al2);
		eyeZButton.addActionListener(al2);
		eye_XButton.addActionListener(al2);
		eye_YButton.addActionListener(al2);
		eye_ZButton.addActionListener(al2);
		camHorzButton.addActionListener(al2);
		camVertButton.addActionListener(al2);

		camXToggleButton.addActionListener(al);
		camYToggleButton.addActionListener(al);
		camZToggleButton.addActionListener(al);

		/*
			Panel for spinners keeping track of aspect ratio.
		*/
		final JSpinner xSpinner  = new JSpinner(new SpinnerNumberModel(0,0,1000,1));
		final JSpinner ySpinner  = new JSpinner(new SpinnerNumberModel(0,0,1000,1));
		final JPanel aspectPanel = new JPanel();
		JLabel aspectLabel = new JLabel(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/aspect.png"))));
		JLabel globeLabel = new JLabel(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/worldind.png"))));

		aspectPanel.add(aspectLabel);
		aspectPanel.add(xSpinner);
		aspectPanel.add(new JLabel("x"));
		aspectPanel.add(ySpinner);
		aspectPanel.add(globeLabel);

		viewerLowerPanel.add(aspectPanel, BorderLayout.WEST);
		// Any change to either spinner recomputes the width/height ratio and resizes every
		// registered rendering canvas at once.
		ChangeListener cl = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				divider = 0.0;
				double x = (Integer)xSpinner.getValue();
				double y = (Integer)ySpinner.getValue();
				// A zero height spinner leaves the divider at 0.0, which turns off aspect locking
				// instead of dividing by zero.
				if (y != 0.0) {
					divider = x / y;
				}
				resizeWindows();
			}
		};

		xSpinner.addChangeListener(cl);
		ySpinner.addChangeListener(cl);

		viewerPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				resizeWindows();
			}
		});

		// The main progress bar is registered like any other, so every progress call updates it
		// together with any bars added later.
		registerProgressBar(progressBar);

		epsgLabel.setIcon(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/worldind.png")), 20));
		progressPanel.add(epsgLabel, BorderLayout.WEST);
		progressPanel.add(progressBar, BorderLayout.CENTER);
		settingsPanel.add(progressPanel, BorderLayout.CENTER);

		/*
			Only add the file, data and system menus when not running stand-alone.
		*/

		if(!Api.isStandAlone()){
			menuBar.add(fileMenu);
			menuBar.add(dataMenu);
		}
		menuBar.add(overlayMenu);
		menuBar.add(vfxMenu);
		if(!Api.isStandAlone()){
			menuBar.add(systemMenu);
		}
		menuBar.add(windowMenu);
		menuBar.add(helpMenu);

		// Toolbars are laid out in the order added; stand-alone mode keeps only the edit toolbar
		// from this group and leaves out the terrain toolbar.
		if(!Api.isStandAlone()){
			addToolbar(fileToolBar);
			addToolbar(editToolBar);
			addToolbar(exportToolBar);
			addToolbar(exploitToolBar);
		}else{
			addToolbar(editToolBar);
		}

		addToolbar(pointcloudToolBar);
		addToolbar(navigationToolBar);
		
		
		if(!Api.isStandAlone()){
			addToolbar(terrainToolBar);
		}

		addToolbar(objectEditToolBar);
		addToolbar(controllerToolBar);

		/*
			Remove empty toolbars once startup has completed
		*/


		Api.addStartupListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt){
				// Runs only once: the listener removes itself first, then drops every toolbar that
				// is still empty after startup.
				Api.removeStartupListener(this);
				for(JToolBar toolbar : toolbars){
					if(toolbar.getComponentCount() == 0){
						// Only removed from the panel; the toolbar stays in the toolbars list
						// returned by getToolBars.
						toolbarPanel.remove(toolbar);
					}
				}
			}
		});
	}

	/**
	 * Resizes all OpenGL Windows to the specified size ratio
	 */
	private static void resizeWindows(){

		int viewWidth = viewerPanel.getWidth();
		int viewHeight = viewerPanel.getHeight();

		// A divider of 0.0 means no ratio is set, so the canvases simply fill the viewer panel.
		if(divider != 0.0){
			// Fixes the width and derives the height from the ratio, e.g. width 800 with ratio 4:3
			// gives height 600; if that exceeds the panel height the size is scaled down instead,
			// e.g. panel 800x500 gives height 500 and width 666.
			viewHeight = (int)(viewWidth / divider);
			if(viewHeight > viewerPanel.getHeight()){
				double div = ((double)viewerPanel.getHeight() / (double)viewHeight);
				viewHeight = viewerPanel.getHeight();
				viewWidth = (int)(viewWidth * div);
			}
		}

		for(Canvas c : glPanels){
			c.setPreferredSize(new Dimension(viewWidth, viewHeight));
			c.setSize(viewWidth, viewHeight);
		}
		viewerPanel.revalidate();
	}

	/**
	 * Set whether the system is currently in 'edit-mode'.
	 * @param edit True if in edit-mode.
	 */
	public static void setEditing(boolean edit){
		editing = edit;
	}

	/**
	 * Determine if the system is in 'edit-mode' or not.
	 */
	public static boolean isEditing(){
		return editing;
	}

	/**
	 * Any mode other than CURSOR_NORMAL or CURSOR_DRAG shows the busy cursor.
	 */
	public static synchronized void setCursor(int mode){
		if(mode == CURSOR_NORMAL){
			RenderSettings.getRenderingComponent().setCursor(DEFAULT_CURSOR);
		}else if (mode == CURSOR_DRAG){
			RenderSettings.getRenderingComponent().setCursor(DRAG_CURSOR);
		}else{
			RenderSettings.getRenderingComponent().setCursor(BUSY_CURSOR);
		}
	}

	/**
	 * Registers a progress bar to be updated together with the main progress bar.
	 * @param bar The bar to register.
	 */
	public static void registerProgressBar(JProgressBar bar){
		progressBars.add(bar);
	}

	/**
	 * Constructor does nothing.
	 */
	private LayoutHelper(){

	}

	/**
	 * Returns the components of the specified menu with adjacent menu items sorted in alphabetical order,
	 * ignoring case. Items are not moved across separators.
	 * @param menu The menu to sort.
	 */
	public static Component[] sortMenuItems(JMenu menu){
		// Bubble sort on the component array; the menu itself is not changed, and callers get the
		// sorted array back.
		Component[] menuItems = menu.getMenuComponents();
		boolean flag = true;
		while (flag){
			flag = false;
			for (int j = 0; j < menuItems.length - 1; j += 1){
				// A swap is attempted only when the next entry is not a separator, so items never
				// cross a separator.
				if(menuItems[j] instanceof JMenuItem && !(menuItems[j+1] instanceof JPopupMenu.Separator)){
					// Assumes the next component is a JMenuItem when it is not a separator.
					if(((JMenuItem)menuItems[j]).getText().compareToIgnoreCase(((JMenuItem)menuItems[j+1]).getText()) > 0){
					    Component temp = menuItems[j];
					    menuItems[j] = menuItems[j + 1];
					    menuItems[j + 1] = temp;
					    flag = true;
					}
				}
			}
		}
		return menuItems;
	}

	/**
	 * Gets the file->add menu.
	 */
	public static JMenu getFileOpenMenu(){
		return fileDataMenu;
	}

	/**
	 * Gets the file->export menu.
	 */
	public static JMenu getFileExportMenu(){
		return fileExportMenu;
	}

	/**
	 * Gets the file menu.
	 */
	public static JMenu getFileMenu(){
		return fileMenu;
	}

	/**
	 * Gets the list of toolbars
	 */
	public static List<JToolBar> getToolBars(){
		return toolbars;
	}

	/**
	 * Adds the specified rendering canvas to the viewer panel.
	 * @param c The canvas to add.
	 * @param name The constraint name used when adding it to the viewer panel.
	 */
	public static void addRenderingComponent(Canvas c, String name){
		// The canvas is tracked so resizeWindows keeps it at the viewer size or locked ratio.
		glPanels.add(c);
		// A zero minimum size lets the canvas shrink with the dock instead of holding the panel
		// open.
		c.setMinimumSize(new Dimension(0,0));
		c.setPreferredSize(new Dimension(viewerPanel.getWidth(), viewerPanel.getHeight()));
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel.add(c);
		viewerPanel.add(panel, name);
	}

	/**
	 * Saves the current docking window layout in the home folder.
	 */
	public static void saveDock(){
		try {
			// Written to the same file that layoutComponents reads back on startup.
			File file = new File(Api.ARENA_HOME_FOLDER + "/" + layoutFile);
			control.writeXML(file);
		} catch (IOException e) {
			LogHelper.logError(LayoutHelper.class, e.getStackTrace());
		}
	}

	/**
	 * Get the top level menu bar for the application.
	 */
	public static JMenuBar getMenuBar(){
		return menuBar;
	}

	/**
	 * Adds the specified toolbar at the top
	 * @param toolbar The bar to add.
	 */
	public static void addToolbar(JToolBar toolbar){
		toolbarPanel.add(toolbar);
		toolbars.add(toolbar);
	}

	/**
	 * Inits the user interface once the system has been launched.
	 * @param bundleContext The bundle context used to look up the main frame.
	 */
	@SuppressWarnings("deprecation")
	public static void initUserInterface(BundleContext bundleContext){
		context = bundleContext;
		// The docking control and the grid are created only for DataStudio; addDockable,
		// layoutComponents and saveDock depend on them.
		if(Api.isDataStudio()){
			ServiceReference serviceReference = context.getServiceReference(JFrame.class.getName());
			JFrame frame = (JFrame)context.getService(serviceReference);		
			control = new CControl(frame);
			control.setTheme("smooth");

			IconManager icons = control.getIcons();
			icons.setIconClient("locationmanager.maximize", Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/maximize.png"))));
			icons.setIconClient("locationmanager.minimize", Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/minimize.png"))));
			icons.setIconClient("locationmanager.externalize", Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/externalize.png"))));
			icons.setIconClient("locationmanager.unexternalize", Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/unexternalize.png"))));
			icons.setIconClient("locationmanager.normalize", Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/normalize.png"))));
			icons.setIconClient("locationmanager.unmaximize_externalized", Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/normalize.png"))));

			grid = new CGrid(control);

			control.setGroupBehavior(CGroupBehavior.STACKED);

			gridArea = control.createGridArea("center");
			// Grid fractions: the tool palette takes the right 20% at full height, and the viewer
			// takes the middle 60% and the top 75%.
			editorDockable = addDockable(0.8,0,0.2, 1.0, editorPanel, Language.getTranslatedText("Api", "tool_palette"), new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/colours.png")), false);
			wwDockable = addDockable(0.2,0,0.6, 0.75, viewerContainerPanel, Language.getTranslatedText("Api", "view"), new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/coordinates.png")), true);
			context.ungetService(serviceReference);
		}
		((JFrame)getMainFrame()).addWindowFocusListener(new WindowFocusListener(){
			@Override
			public void windowGainedFocus(WindowEvent e) {
				appHasFocus = true;
			}
			@Override
			public void windowLostFocus(WindowEvent e) {
				appHasFocus = false;
			}
		});
	}

	/**
	 * Returns true if the application window has focus or fullscreen mode is active.
	 * @return True if the application has focus or is in fullscreen mode.
	 */
	public static boolean applicationHasFocus(){
		// Fullscreen counts as focused even after the window loses focus.
		return appHasFocus || isFullscreen;
	}

	/**
	 * Gets the DPI scale for drawing fonts and icons at the correct size.
	 * @return The UI multiplier in systems with monitors using Hi-DPI.
	 */
	public static double getDPIScale(){
		double multiplier = 1;
		if(Api.isWindowsOS()){
			// Sets a system property as a side effect on every Windows call.
			System.setProperty("sun.awt.noerasebackground", "true"); // Disable background erasing
			// Scale is relative to 96 DPI, e.g. 144 DPI gives 1.5; on other OSes it is always 1.
			multiplier = Toolkit.getDefaultToolkit().getScreenResolution() / 96.0;		
		}
		return multiplier;
	}

	/**
	 * Showed the System Panel, or hides it.
	 * @param visible True if the panel should be shown, false to hide it.
	 * @param component The component to set, i.e. properties panel
	 */
	public static void setSystemPanel(final boolean visible, final Component component){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				// Does nothing until the viewer dockable exists.
				if(wwDockable != null){
					if(visible){
						// Shown mode replaces only the progress panel, so the progress bars are
						// hidden while a component occupies the settings panel.
						settingsPanel.remove(progressPanel);
						settingsPanel.add(component, BorderLayout.CENTER);

					}else{
						settingsPanel.removeAll();
						settingsPanel.add(progressPanel, BorderLayout.CENTER);
					}
					refreshWindow();
				}
			}
		});
	}

	/**
	 * Hides all windows.
	 */
	public static void hideAllWindows(){
		// Keeps only the state from the latest call, so calling it twice in a row records the
		// already-hidden state.
		dockVisibility.clear();
		for(DockableState ds : docks){
			// The viewer dockable is never hidden.
			if(ds.dockable != wwDockable){
				dockVisibility.put(ds.dockable, ds.dockable.isVisible());
				ds.dockable.setVisible(false);
			}
		}
	}

	/**
	 * Restores the visibility of the windows hidden by hideAllWindows.
	 */
	public static void restoreAllWindows(){		
		// Sets back the visibility saved by the last hideAllWindows; without a call first the map
		// is empty and nothing changes.
		for(CDockable dock : dockVisibility.keySet()){
			dock.setVisible(dockVisibility.get(dock));
		}
	}

	/**
	 * Restores all dockables to their default locations.
	 */
	public static void restoreDock(){
		// Every dockable is minimized first, then each is given its original grid rectangle from
		// the values kept by addDockable.
		for(DockableState ds : docks){
			ds.dockable.setExtendedMode(ExtendedMode.MINIMIZED);
		}

		for(DockableState ds : docks){
			CGridAreaLocation location = new CGridAreaLocation(gridArea);
			ds.dockable.setLocation(location.rectangle(ds.x, ds.y, ds.width, ds.height));
		}
	}

	/**
	 * Moves the 2D map to the given world position.
	 * @param position The world-wind position
	 */
	public static void updateMapComponent(Vec4 position){
		Position p = Api.getWorldWindow().getModel().getGlobe().computePositionFromPoint(position);
		map2d.setPosition(new GeoPosition(p.getLatitude().degrees, p.getLongitude().degrees));
	}

	/**
	 * Constructs the application layout.
	 */
	public static void layoutComponents(){
		// The output and world view windows share the same rectangle, so they stack in one area
		// and start hidden.
		addDockable(0.2, 0.65, 0.6, 0.35, LogHelper.getTextPane(), Language.getTranslatedText("Api", "output"), new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/logging.png")), false);
		addDockable(0.2, 0.65, 0.6, 0.35, map2d.getMapPanel(), Language.getTranslatedText("Api", "world_view"), new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/worldind.png")), false);
		map2d.setZoom(2);
		map2d.enableHeadingIndicator(true);

		// Must run after every dockable has been added to the grid and before any saved layout is
		// read over it.
		gridArea.deploy(grid);

		File file = new File(Api.ARENA_HOME_FOLDER + "/" + layoutFile);
		/*
			Only restore the setup if the layout file exists and restore layout list has been set to true on SystemSettings.
		*/

		if(file.exists() && SystemSettings.getLoadLayout() && SystemSettings.propertiesFromCurrentBuild() && !Api.isStandAlone()){
			try {
				control.readXML(file);
			} catch (IOException e) {
				LogHelper.logError(LayoutHelper.class, e.getStackTrace());
			}
		}else{
			for(DockableState ds : docks){
				ds.dockable.setVisible(ds.visible);
			}
		}

		JFrame frame = (JFrame)getMainFrame();
		// A fixed-height filler keeps the toolbar row at 32 pixels scaled by DPI, e.g. 48 at 1.5.
		Dimension d = new Dimension(0,(int)(32 * getDPIScale()));
		toolbarPanel.add(new Box.Filler(d, d, d));

		frame.add(control.createMinimizeArea("min"), BorderLayout.WEST);
		frame.add(toolbarPanel, BorderLayout.NORTH);
		frame.add(settingsPanel, BorderLayout.SOUTH);
		frame.add(gridArea.getComponent(), BorderLayout.CENTER);
		frame.setJMenuBar(menuBar);
	}

	/**
	 * Adds a new window to the docking framework.
	 * @param x The left edge of the window (0-1)
	 * @param y The top edge of the window (0-1)
	 * @param width The width of the window (0-1)
	 * @param height The height of the window (0-1)
	 * @param component The component to add
	 * @param title The title of the tab.
	 * @param icon The icon to show on the tab.
	 * @param defaultVisilibity Whether the window is visible by default.
	 * @return A docking framework dockable, or null if it could not be created.
	 */
	public static synchronized SingleCDockable addDockable(double x, double y, double width, double height, final Component component, String title, ImageIcon icon, boolean defaultVisilibity){
		// Any failure, such as no grid before initUserInterface, makes this return null, which
		// callers must allow for.
		try{
			component.setMinimumSize(new Dimension(0,0));
			// A zero minimum and a large maximum let the docking framework size the component
			// freely.
			component.setMaximumSize(new Dimension(10000,10000));
			icon = Api.resizeIcon(icon,16);

			@SuppressWarnings("deprecation")
			final DefaultSingleCDockable dockable;

			/*
				Limit the 3d window to be maximisable only.
			*/
			if(component.equals(viewerContainerPanel)){
				dockable = new DefaultSingleCDockable(title, icon, title, component, DefaultCDockable.Permissions.MAX, new CAction[]{});
			}else{
				dockable = new DefaultSingleCDockable(title, icon, title, component, DefaultCDockable.Permissions.MIN_MAX_EXT_STACK_CLOSE, new CAction[]{});
			}
			grid.add(x, y, width, height, dockable);
			CGridAreaLocation location = new CGridAreaLocation(gridArea);
			dockable.setLocation(location.rectangle(x, y, width, height));
			component.setVisible(true);
			dockable.setVisible(defaultVisilibity);

			/*
				Add the menu item to the windowMenu.
			*/

			if(component != viewerContainerPanel){
				final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(title);
				// Starts checked only if the dockable is shown; the state listener then keeps the
				// check in line with visibility.
				menuItem.setSelected(dockable.isVisible());
				menuItem.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e){
						// Reopening a window closed by its close button puts it back at the
						// location saved when it closed.
						dockable.setVisible(!dockable.isVisible());
						if(dockable.isVisible()){
							CLocation cl = dockLocations.remove(dockable);
							if(cl != null){
								dockable.setLocation(cl);
							}
						}
					}
				});
				windowMenu.add(menuItem);
				dockable.addCDockableStateListener(new CDockableStateListener(){
					@Override
					public void visibilityChanged(CDockable dockable){
						menuItem.setSelected(dockable.isVisible());
					}

					@Override
					public void extendedModeChanged(CDockable dockable, ExtendedMode mode){

					}
				});

				dockable.addVetoClosingListener(new CVetoClosingListener(){
					@Override
					public void closing(CVetoClosingEvent cvce) {
						// Saves where the window was just before closing, so the window menu can
						// bring it back there.
						dockLocations.put(dockable, dockable.getBaseLocation());
					}
					@Override
					public void closed(CVetoClosingEvent cvce) {}
				});

			}

			// Default placement and visibility kept for restoreDock and for startup without a
			// saved layout.
			final DockableState ds = new DockableState();
			ds.dockable = dockable;
			ds.x = x;
			ds.y = y;
			ds.width = width;
			ds.height = height;
			ds.visible = defaultVisilibity;
			docks.add(ds);

			return dockable;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Sets the editor
	 * @param visible Whether to set the editor visible or not.
	 * @param component The component to show.
	 * @param tool The tool that initiated the screen. Used for when the back button is pressed it can deactivate the tool.
	 */
	public static synchronized void setEditor(final boolean visible, final Component component, final ToolInterface tool){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				if(visible){
					// Remembers which component is shown, so a later hide call for an older
					// component does not clear a newer one.
					lastAddedComponent = component;
					editorPanel.removeAll();
					buttonPanel.removeAll();

					JScrollPane scrollPane = new JScrollPane(component);

					editorPanel.add(scrollPane, BorderLayout.CENTER);

					component.setVisible(true);
					// A minimized palette is brought back to normal so the new editor can be seen.
					if(editorDockable != null && editorDockable.getExtendedMode() != null && editorDockable.getExtendedMode().equals(ExtendedMode.MINIMIZED)){
						editorDockable.setExtendedMode(ExtendedMode.NORMALIZED);
					}

					if(!Api.isStandAlone()){
						JButton closeButton = new JButton();
						closeButton.setIcon(Api.resizeIcon(new ImageIcon(LogHelper.class.getClassLoader().getResource("icons/long_run_end.png"))));
						closeButton.addActionListener(new ActionListener(){
							@Override
							public void actionPerformed(ActionEvent e){
								// The close button turns the tool off before hiding its editor.
								tool.setActive(false);
								setEditor(false, component, tool);
							}
						});

						buttonPanel.add(closeButton, BorderLayout.EAST);
						editorPanel.add(buttonPanel, BorderLayout.NORTH);
					}

					// Assumes editorDockable exists, so showing an editor needs initUserInterface
					// in DataStudio mode first.
					control.getController().setFocusedDockable(editorDockable.intern(), true);
					editorDockable.setVisible(true);
				}else if(Api.isSystemLaunched() && component == lastAddedComponent){
					editorPanel.removeAll();
					buttonPanel.removeAll();
				}				
				if(Api.isSystemLaunched()){
					editorDockable.intern().getComponent().revalidate();
					editorDockable.intern().getComponent().repaint();
				}
			}
		});
	}

	/**
	 * Revalidates and repaints the main frame and redraws the view.
	 */
	public static void refreshWindow(){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				// Skipped until the bundle context is set, as the main frame cannot be looked up
				// before then.
				if(viewerPanel != null && context != null){
					JFrame frame = (JFrame)getMainFrame();
					frame.revalidate();
					frame.repaint();
					forceRedrawNow();
				}
			}
		});
	}

	/**
	 * Sets the epsg that is currently in focus on the 3D Viewer
	 * @param epsg The epsg that is currently in focus on the 3D Viewer
	 */
	public static void setEPSG(final String epsg){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				epsgLabel.setText(epsg);
			}
		});
	}

	/**
	 * Gets the main application frame.
	 * @return The main frame, or null if it is not available.
	 */
	public static Component getMainFrame(){
		Component component = null;
		if(context != null){
			// The service is released right after lookup; the returned frame is still used
			// afterwards.
			ServiceReference serviceReference = context.getServiceReference(JFrame.class.getName());
			if(serviceReference != null){
				component = (Component)context.getService(serviceReference);
				context.ungetService(serviceReference);
			}
		}
		return component;
	}

	/**
	 * Sets up the progress bars, showing a message and resetting the value.
	 * A negative max value makes the progress bars indeterminate.
	 * @param text The text to display on the progress bar.
	 * @param maxVal The max value.
	 */
	public static void setupProgressBar(final String text, final int maxVal){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				for(JProgressBar progressBar : progressBars){
					progressBar.setValue(0);
					if(text != null){
						progressBar.setString(text);
						progressBar.setStringPainted(true);
					}else{
						progressBar.setStringPainted(false);
					}
					// A negative max gives an indeterminate bar and keeps the old maximum.
					progressBar.setIndeterminate(maxVal < 0);
					if(maxVal >= 0){
						progressBar.setMaximum(maxVal);
					}
				}
			}
		});
	}

	/**
	 * Increments the progress bar.
	 */
	public static void incrementProgressBar(){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				for(JProgressBar progressBar : progressBars){
					progressBar.setStringPainted(true);
					progressBar.setValue(progressBar.getValue() + 1);
				}
			}
		});
	}

	/**
	 * Sets the max value of all registered progress bars.
	 * @param val The max value.
	 */
	public static void setProgressBarMaxValue(final int val){
		// Unlike the other progress methods, this one is not moved onto the event thread and runs
		// on the calling thread.
		for(JProgressBar progressBar : progressBars){
			progressBar.setMaximum(val);
		}
	}

	/**
	 * Gets the panel 
	 * @return The settings panel.
	 */
	public static JPanel getSettingsPanel(){
		return settingsPanel;
	}

	/**
	 * Gets the current drawing toolbar.
	 * @return The current drawing toolbar.
	 */
	public static JToolBar getDrawingToolbar(){
		return drawingToolbar;
	}
	
	/**
	 * Shows the project manager.
	 */
	public static synchronized void showProjectManager(){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				ServiceReference serviceReference = context.getServiceReference(ProjectManagerInterface.class.getName());
				((ProjectManagerInterface)context.getService(serviceReference)).showManager();
				context.ungetService(serviceReference);
			}
		});
	}

	/**
	 * Sets whether there is a process loading the progress bar, and also whether to show the busy cursor.
	 * @param processing True if in processing mode.
	 * @param message The message to show on the progress bar while processing.
	 */
	public static synchronized void setProcessing(final boolean processing, final String message){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				for(JProgressBar progressBar : progressBars){
					progressBar.setStringPainted(processing);
					progressBar.setIndeterminate(processing);
					Cursor cursor;
					if(processing){
						cursor = BUSY_CURSOR;
						progressBar.setString(message);
					}else{
						// Finishing processing resets the frame cursor and sets the maximum to
						// Integer.MAX_VALUE, so later increments show almost no progress until
						// setupProgressBar sets a real maximum.
						getMainFrame().setCursor(Cursor.getDefaultCursor());
						cursor = DEFAULT_CURSOR;
						progressBar.setMaximum(Integer.MAX_VALUE);
						progressBar.setValue(0);
					}
					Component glassPane = ((RootPaneContainer)getMainFrame()).getGlassPane();
					glassPane.setCursor(cursor);
					// The glass pane shows only while busy, so it shows the busy cursor over the
					// whole frame.
					glassPane.setVisible(cursor != DEFAULT_CURSOR);
				}
			}
		});
	}

	/**
	 * Forces screen redraw
	 */
	public static void forceRedraw(){
		// Repaints only when a rendering component exists and the main frame is visible.
		if(RenderSettings.getRenderingComponent() != null && getMainFrame() != null && getMainFrame().isVisible()){
			RenderSettings.getRenderingComponent().repaint();
		}
	}

	/**
	 * Forces screen redraw
	 */
	public static void forceRedrawNow(){
		if(RenderSettings.getRenderingComponent() != null && getMainFrame() != null && getMainFrame().isVisible()){
			// Draws directly on the event thread; from any other thread it blocks until the event
			// thread has drawn.
			if(SwingUtilities.isEventDispatchThread()){
				forceNow();
			}else{
				try{
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run(){
							forceNow();
						}
					});
				}catch(Exception e){

				}
			}
		}
	}

	/**
	 * Forces the screen to redraw right away - should only be called from the EDT
	 */
	private static void forceNow(){
		try{
			// Assumes the rendering component is a GL drawable; any failure during display is
			// ignored.
			if(RenderSettings.getRenderingComponent() != null){
				((GLAutoDrawable)RenderSettings.getRenderingComponent()).display();
			}				
		}catch(Exception e){

		}
	}


	/**
	 * Sets whether in fullscreen mode.
	 * @param fullscreen True if in fullscreen mode.
	 */
	public static void setFullscreen(boolean fullscreen){
		isFullscreen = fullscreen;
	}
	
	
	
	/**
	 * Gets the menu item used to open the user guide.
	 * @param software The name of the software, used to build the online user guide address on other OS's.
	 * @return The menu item.
	 */
	public static JMenuItem getHelpMenuItem(final String software){	
		JMenuItem helpHelp = new JMenuItem(Language.getTranslatedText("Api", "user_guide"));
		if(Api.isWindowsOS()){
			helpHelp.setIcon(Api.resizeIcon(new ImageIcon(LayoutHelper.class.getClassLoader().getResource("icons/user_guide.png"))));
		}
		helpHelp.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {					
				try{
					// Windows opens a local help file; other OSes open an online guide whose path
					// contains the software name.
					if(Api.isWindowsOS()){
						Desktop.getDesktop().browse(new URI("help.chm"));
					}else{
						Desktop.getDesktop().browse(new URI("http://www.vendor.example/downloads/user_guides/"+software+"/Index.html"));
					}
				}catch(Exception f){
					f.printStackTrace();
				}
			}
		});

		return helpHelp;
	}
}
