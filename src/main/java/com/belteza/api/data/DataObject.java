/*
 * Defines the abstract base for scene objects that can be positioned in Earth-centred cartesian
 * space, rotated, shown only within a time window and altitude band, saved and edited in a
 * property sheet. Most setters follow one pattern: record an undo snapshot if history tracking is
 * on, change the field, forward the call to the selected peers if peer notification is on, then
 * fire an "object_property" event and request a redraw unless an animation or video recording is
 * running. The constructor subscribes each instance to the global coordinate system, clock and
 * render settings, and close() removes those subscriptions. toDBNode and fromDBNode round-trip the
 * state as string properties; animate interpolates between two such nodes.
 */
package com.belteza.api.data;

import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.beans.editor.ComboBoxPropertyEditor;
import com.l2fprod.common.propertysheet.PropertySheetPanel;
import com.l2fprod.common.swing.LookAndFeelTweaks;
import com.l2fprod.common.util.ResourceManager;
import com.belteza.api.Api;
import com.belteza.api.ImageUtils;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.BeltezaUtils;
import com.belteza.api.coordinates.CoordinateConvertor;
import com.belteza.api.coordinates.EPSGList;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.data.management.handlers.DBManagerHelper;
import com.belteza.api.history.DataObjectHistoryImpl;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.arcball.Arcball;
import com.belteza.api.time.DateEditor;
import com.belteza.api.time.SystemClock;
import com.belteza.api.time.Time;
import com.belteza.api.ui.BooleanAsJButton;
import com.belteza.api.ui.JButtonCellRenderer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.video.VideoSettings;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.render.DrawContextImpl;
import gov.nasa.worldwind.render.UserFacingIcon;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

/**
 * Represents a 3D object in Belteza space.
 * 
 * This class is meant to be an abstract representation of any 3D object.
 * This could be the rendered object itself (such as a point cloud), or it
 * could be the 'manager' of the object (such as in the case of a KML file).
 * 
 * <code>DataObject</code> instances represent any resource that can be
 * positioned, rotated and timed.
 * 
 * This class includes a property sheet editor for these properties, see
 * {@link #getEditor()}.
 * 
 */
public abstract class DataObject
{

	/**
	 * Shared by all instances: the object whose editor getEditor built last. updatePropertySheet
	 * refreshes the sheet only when called on this object.
	 */
	private static DataObject propertySheetObject = null;

	/**
	 * Arcball rotation; when Earth correction is off and the object is on the globe it is stored
	 * without the surface tilt (see getArcballQuaternion). Saved as the LocalRotation properties.
	 */
	protected Quaternion localQuaternion = Quaternion.IDENTITY;

	protected Vec4 localShift = Vec4.ZERO;

	static ResourceManager RESOURCE = ResourceManager.get(DataObject.class);

	/**
	 * One formatter shared by every instance; the constructor sets US symbols and no grouping, so
	 * GUI getters round to eight decimals with a '.' separator, e.g. 12.3456789012 becomes
	 * "12.34567890" and then 12.3456789.
	 */
	private static final DecimalFormat myFormat = new DecimalFormat("0.00000000");

	protected String name = "Default Name";
	/**
	 * Cartesian location with w set to 1 by setLocationAsVec4, which also keeps locationPos, the
	 * geographic form, in step through the globe.
	 */
	private Vec4 location = Vec4.ZERO;
	private Position locationPos = Position.ZERO;

	/**
	 * When either flag is set, the clock listener switches the object on or off as the clock
	 * crosses the window edges.
	 */
	protected boolean startTimeEnabled = false;
	protected boolean endTimeEnabled = false;

	/**
	 * A time of -1 marks an unset bound; checkTimeConstraints compares only bounds above -1.
	 */
	protected Time startTime = new Time();
	protected Time endTime = new Time();

	/**
	 * Raw flag; isEnabled combines it with inAltitudeBounds, while toDBNode saves only this value.
	 */
	protected boolean enabled = true;

	protected UserFacingIcon displayIcon;

	/**
	 * Read once when the class is initialised and shared by all instances.
	 */
	protected static DrawContextImpl wwd = Api.getWorldWindow();

	/**
	 * General listeners receive the "object_property", "name" and "enabled" events;
	 * positionListener receives only "Position" events from the location and rotation setters.
	 */
	protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	protected PropertyChangeSupport positionListener = new PropertyChangeSupport(this);

	protected ImageIcon icon;

	/**
	 * Gates the GUI position setters, setLocationAsPosition and the position rows of the property
	 * sheet; movable and rotatable gate only setMatrix.
	 */
	protected boolean posEditable;

	protected boolean movable;

	protected boolean rotatable;

	/**
	 * Set from the constructor's timeEditable argument; gates the clock reaction and the time rows
	 * of the property sheet.
	 */
	protected boolean timeAware = true;

	protected List<DBResource> resources = new ArrayList<DBResource>();

	protected PropertySheetPanel sheet = new PropertySheetPanel();

	protected PropertyChangeListener propertySheetListener;

	protected JPanel propertyPanel = new JPanel();

	/**
	 * While true, isPositionEditable reports false, so GUI and geographic position edits are
	 * ignored.
	 */
	protected boolean lockEditing = false;

	/**
	 * Stored in the internal unit; the getters and setters convert to and from the display unit
	 * through SystemSettings.convertMeasurement.
	 */
	protected double minAltitude = -99999999;

	protected double maxAltitude = 99999999;

	protected boolean inAltitudeBounds = true;

	protected PropertyChangeListener renderingListener;

	/**
	 * When false, historySnapshot records nothing; several setters turn it off during their work
	 * so that nested setter calls add no further undo entries.
	 */
	protected boolean historyTracking = false;

	/**
	 * A 32-bit hash of a random UUID; used as the key in symbolic link maps and saved in the node.
	 */
	protected int uuid = UUID.randomUUID().hashCode();

	protected DataObject symbolicParent = null;

	/**
	 * Children keyed by their uuid; after fromDBNode the values are null placeholders until real
	 * objects are attached.
	 */
	protected Map<Integer, DataObject> symbolicChildren = new HashMap<Integer, DataObject>();

	/**
	 * Peers for group edits; the list may contain this object, so forwarding loops skip it.
	 */
	protected ArrayList<DataObject> selectedObjects = new ArrayList<DataObject>();

	/**
	 * While true, setters forward to the peers; setNotifySelectedPeers(true) clears the flag on
	 * every peer so forwarding goes only one level deep.
	 */
	protected boolean notifySelectedObjects = false;

	protected final BundleContext context;

	protected boolean positionToolActive = false;

	/**
	 * Shared flag that setPositionGUI clears while it writes the position back from the GUI
	 * fields.
	 */
	protected static boolean allowGUIUpdate = true;

	/**
	 * While true and the object is on the globe, getRotationQuaternion adds the tilt from +Z to
	 * the surface normal to the stored rotation.
	 */
	protected boolean correctForEarth = true;

	/**
	 * Cache overwritten by getMatrix on each call.
	 */
	protected Matrix matrix = Matrix.IDENTITY;

	protected String epsg = "X/Y/Z Cartesian";

	/**
	 * GUI position values: cartesian x, y, z in ECEF mode, otherwise longitude and latitude from
	 * SystemCoordinates plus the elevation.
	 */
	protected double latitudeGUI = 0;

	protected double longitudeGUI = 0;

	protected double altitudeGUI = 0;

	protected short dataObjectVersion = 2;

	public static final String OBJECT_TIME = "Object_Time";

	/**
	 * Shared; while true the GUI position setters ignore edits.
	 */
	private static boolean ignoreRefresh = false;

	private final PropertyChangeListener timeListener;

	private final PropertyChangeListener coordinateListener;

	/**
	 * Rotation without the Earth tilt; this is the value saved and passed to getMatrix.
	 */
	protected Quaternion rotation = Quaternion.IDENTITY;

	/**
	 * Distance the camera keeps from the object in goTo.
	 */
	protected double diameter = 10;

	protected boolean resourcesDownloaded = false;

	private Thread downloadThread = null;

	/**
	 * Captured by the first non-null setLocationAsVec4 call, or by saveLocationAsOrigin; setReset
	 * restores both values.
	 */
	private Vec4 originLocation = null;

	private Quaternion originRotation = null;

	private boolean reset = false;

	/**
	 * While true, preRender lifts the six clip planes for this object.
	 */
	protected boolean clipSafe = false;

	protected boolean renderableObject = true;

	/**
	 * Kept within 0 to 10 by setEasing; 0 turns off the sigmoid easing in animate.
	 */
	protected int easing = 1;

	/**
	 * Registers three global listeners that close() must remove, builds a 48-pixel-wide display
	 * icon when an icon is given, and lays out the property sheet inside propertyPanel.
	 */
	public DataObject(final BundleContext context,
			ImageIcon icon,
			boolean positionEditable,
			boolean timeEditable,
			boolean movable,
			boolean rotatable) {

		this.context = context;

		// Reacts only to events whose new value is a Calendar. A bound whose flag is off counts as
		// satisfied, and each bound has 500 ms of slack: with the start at 10:00:00.000 and the
		// clock at 09:59:59.600 the difference is -400, which is at least -500, so the start is
		// met; with the end at 10:00:00.000 the object stays on at 10:00:00.400 (400 < 500) and
		// goes off at 10:00:00.600.
		timeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				if (propertyChangeEvent.getNewValue() instanceof Calendar) {
					if (timeAware) {
						timeChanged();
						if (startTimeEnabled || endTimeEnabled) {
							boolean endEnabled = (endTimeEnabled && SystemClock.getGregorianCalendar().getTimeInMillis() - endTime.getTime() < 500) || !endTimeEnabled;
							boolean startEnabled = (startTimeEnabled && SystemClock.getGregorianCalendar().getTimeInMillis() - startTime.getTime() >= -500) || !startTimeEnabled;
							// setEnabled runs only when the result differs from isEnabled, so
							// clock ticks inside the window cause no events or redraws.
							if ((endEnabled && startEnabled) != isEnabled()) {
								setEnabled((endEnabled && startEnabled));
							}
						}
					}
				}				
			}
		};

		// Reapplies the current location after the coordinate system changes so that locationPos
		// and the GUI fields are recomputed; peers and history are off meanwhile, so peers are not
		// touched and no undo entry is made, and both flags are restored afterwards.
		coordinateListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				boolean notifyPeers = getNotifySelectedPeers();
				boolean historyOn = historyTracking;
				setNotifySelectedPeers(false);
				historyTracking = false;
				setLocationAsVec4(getLocationAsVec4());
				setNotifySelectedPeers(notifyPeers);
				historyTracking = historyOn;
			}
		};

		// On each render event, compares the eye elevation with the altitude band; it does nothing
		// while the view or eye position is missing.
		renderingListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (wwd != null && wwd.getView() != null && wwd.getView().getEyePosition() != null) {
					double elevation = wwd.getView().getEyePosition().elevation;
					setInAltitudeBounds(elevation >= minAltitude && elevation <= maxAltitude);
				}
			}
		};

		SystemCoordinates.addCoordinateListener(coordinateListener);
		SystemClock.addTimeChangeListener(timeListener);

		RenderSettings.addRenderListener(renderingListener);

		this.icon = icon;
		posEditable = positionEditable;
		this.timeAware = timeEditable;
		this.movable = movable;
		this.rotatable = rotatable;

		// Scales to 48 pixels wide with the height in proportion: a 96 by 64 icon gives a divisor
		// of 96/48 = 2 and a height of 32.
		if (icon != null) {
			displayIcon = new UserFacingIcon(
					ImageUtils.imageToBufferedImage(
							icon.getImage().getScaledInstance(
													48, (int) (icon.getIconHeight()/(icon.getIconWidth()/48d)),
													Image.SCALE_SMOOTH)),
							Position.ZERO);
			displayIcon.setToolTipText(name);
			displayIcon.setShowToolTip(true);
			displayIcon.setAlwaysOnTop(true);
		}

		// setDescriptionVisible is called twice; the later call wins, so the description stays
		// hidden.
		sheet.setMode(PropertySheetPanel.VIEW_AS_CATEGORIES);
		sheet.setDescriptionVisible(true);
		sheet.setSortingCategories(false);
		sheet.setSortingProperties(false);
		sheet.setRestoreToggleStates(true);
		sheet.setToolBarVisible(false);
		sheet.setDescriptionVisible(false);

		// The "*" constraint of the vertical percent layout makes the sheet fill the panel.
		propertyPanel.setLayout(LookAndFeelTweaks.createVerticalPercentLayout());
		propertyPanel.add(sheet, "*");

		// Reconfigures the shared formatter each time an instance is built.
		myFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
		myFormat.setGroupingUsed(false);

	}	

	public boolean isRenderableObject() {
		return renderableObject;
	}

	/**
	 * Spawns a separate thread to download any resources that have not yet been
	 * downloaded.
	 */
	protected void downloadResources() {
		// At most one download thread runs per object; while the previous one is alive, the call
		// does nothing. The flag is set only after getFile has been called on every resource in
		// the list.
		if (downloadThread == null || !downloadThread.isAlive()) {
			downloadThread = new Thread(new Runnable() {				
				@Override
				public void run() {
					for (DBResource resource : resources) {
						resource.getFile();
					}
					resourcesDownloaded = true;
				}
			});
			downloadThread.start();
		}
	}

	/**
	 * Sets all position, rotation and time properties to their default values.
	 */
	public void resetProperties() {

	}

	/**
	 * Exports the object through the given writer. Does nothing by default.
	 */
	public void export(OutputWriter writer) {
		
	}

	/**
	 * Rebuilds the cache from the stored rotation and location; translation times rotation means
	 * points are rotated first and then moved to the location.
	 */
	public Matrix getMatrix() {
		matrix = Matrix.fromQuaternion(rotation);
		matrix = gov.nasa.worldwind.geom.Matrix.fromTranslation(location).multiply(matrix);
		return matrix;
	}

	/**
	 * Takes only the parts the object allows: rotation if rotatable, translation if movable. Peers
	 * receive the same absolute matrix, so they end up at the same pose and not at an offset.
	 */
	public void setMatrix(Matrix matrix) {
		historySnapshot();
		this.matrix = matrix;
		if (isRotatable()) {
			rotation = Quaternion.fromMatrix(matrix);
		}
		if (isMovable()) {
			location = matrix.getTranslation();
		}
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this) && object.isPositionEditable()) {
					object.setMatrix(matrix);
				}
			}
		}
		updateGUIPositions();
		firePropertyChanged();
	}

	public String getEpsg() {
		return this.epsg;
	}

	public Vec4 getOriginAsVec4() {
		return Vec4.ZERO;
	}

	/**
	 * Finds the rotation that carries the unit axes at the origin from the chosen reference system
	 * into cartesian space. The origin and origin plus each unit axis are transformed, axis
	 * matrices are built from the differences before (m1) and after (m2), and q = m2 * m1^-1. With
	 * the default zero origin, m1 is the identity, so q comes from the transformed axes alone. The
	 * transformed origin becomes the new location. An undo snapshot is taken only when the code
	 * changes.
	 */
	public void setEpsg(String epsg) {
		
		if (this.epsg.compareTo(epsg) != 0) {
			historySnapshot();
		}
		// History is off for the rest of the conversion so the single snapshot above is the only
		// undo entry. Tracking is then restored to what it was before.
		boolean historyOn = historyTracking;
		historyTracking = false;
		this.epsg = epsg;
		// Earth correction is turned off, so the computed q is used without the surface tilt.
		setCorrectForEarth(false);
		Vec4 origin = getOriginAsVec4();
		Vec4 v1 = origin.add3(Vec4.UNIT_X);
		Vec4 v2 = origin.add3(Vec4.UNIT_Y);
		Vec4 v3 = origin.add3(Vec4.UNIT_Z);
		Vec4 v4 = origin;
		CoordinateConvertor cc = new CoordinateConvertor();
		cc.setupTransformations(epsg);
		double[] values = new double[] {
				v1.x,
				v1.y,
				v1.z,
				v2.x,
				v2.y,
				v2.z,
				v3.x,
				v3.y,
				v3.z,
				v4.x,
				v4.y,
				v4.z };
		cc.transformValuesToXYZ(values);
		Vec4 v1a = new Vec4(values[0], values[1], values[2]);
		Vec4 v2a = new Vec4(values[3], values[4], values[5]);
		Vec4 v3a = new Vec4(values[6], values[7], values[8]);
		Vec4 v4a = new Vec4(values[9], values[10], values[11]);
		Matrix m1 = Matrix.fromAxes(
				new Vec4[] {
						v1.subtract3(v4),
						v2.subtract3(v4),
						v3.subtract3(v4) });
		Matrix m2 = Matrix.fromAxes(
				new Vec4[] {
						v1a.subtract3(v4a),
						v2a.subtract3(v4a),
						v3a.subtract3(v4a) });
		Quaternion q = Quaternion.fromMatrix(m2.multiply(m1.getInverse()));
		// Peer notification is off while location and rotation are set, so peers are not shifted
		// or turned; each peer instead repeats the whole conversion itself in the loop below.
		boolean notifyPeers = getNotifySelectedPeers();
		setNotifySelectedPeers(false);
		setLocationAsVec4(v4a);
		setRotationQuaternion(q);
		setArcballQuaternion(Quaternion.IDENTITY);
		setNotifySelectedPeers(notifyPeers);
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setEpsg(epsg);
				}
			}
		}
		getMatrix();
		updateGUIPositions();
		updatePropertySheet();
		firePropertyChanged();
		historyTracking = historyOn;
	}

	public int getEasing() {
		return easing;
	}

	public void setEasing(int value) {
		historySnapshot();
		// Clamps to the range 0 to 10: 15 becomes 10 and -3 becomes 0.
		easing = Math.max(0, value);
		easing = Math.min(10, easing);
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setEasing(easing);
				}
			}
		}
		firePropertyChanged();
	}

	public boolean getClipSafe() {
		return clipSafe;
	}

	public void setClipSafe(boolean clip) {
		historySnapshot();
		clipSafe = clip;
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setClipSafe(clipSafe);
				}
			}
		}
	}

	/**
	 * When correction is off and the object is on the globe, returns the stored value times the
	 * tilt t from +Z to the location, with angle between them and axis Z x location.
	 * setArcballQuaternion stores q * t^-1, so a set followed by a get returns the same q.
	 */
	public Quaternion getArcballQuaternion() {
		if (!this.correctForEarth && (LocationHelper.isOnGlobe(location))) {
			Quaternion quaternion = Quaternion.fromAxisAngle(getLocationAsVec4().angleBetween3(new Vec4(0, 0, 1)), (new Vec4(0, 0, 1)).cross3(getLocationAsVec4()));
			return localQuaternion.multiply(quaternion);
		}
		return localQuaternion;
	}

	public void setArcballQuaternion(Quaternion q) {
		if (!this.correctForEarth && (LocationHelper.isOnGlobe(location))) {
			Quaternion quaternion = Quaternion.fromAxisAngle(getLocationAsVec4().angleBetween3(new Vec4(0, 0, 1)), (new Vec4(0, 0, 1)).cross3(getLocationAsVec4()));
			localQuaternion = q.multiply(quaternion.getInverse());
		} else {
			localQuaternion = q;
		}
	}

	public Vec4 getArcballOffset() {
		return localShift;
	}

	public void setArcballOffset(Vec4 shift) {
		localShift = shift;
	}

	/**
	 * Returns false for a null location, otherwise true only when the distance from the origin
	 * exceeds the fixed threshold.
	 */
	public boolean onGlobe() {
		if (getLocationAsVec4() == null) {
			return false;
		}
		return getLocationAsVec4().getLength3() > 5798306.363636363;
	}

	/**
	 * The "to" node's Easing overrides the object's own value, and when it is above 0 the progress
	 * is reshaped by the sigmoid. Enabled and easing switch to the target only past the halfway
	 * point. The location is linear, e.g. X from 0 to 100 at 0.25 gives 25, and the rotation uses
	 * slerp. The location or rotation step is skipped when the "from" node's X or RotationX is
	 * empty.
	 */
	public void animate(DBNode from, DBNode to, double percentage) {

		boolean toEnabled = Boolean.valueOf(to.getProperty("Enabled"));
		int ease = easing;
		if (to.getProperty("Easing") != null) {
			ease = Integer.parseInt(to.getProperty("Easing"));
		}
		if (ease > 0) {
			percentage = BeltezaUtils.SigmoidEase(percentage, ease);
		}
		if (percentage > 0.5) {
			setEnabled(toEnabled);
			setEasing(ease);
		}

		if (!from.getProperty("X").isEmpty()) {
			double x = Double.parseDouble(from.getProperty("X"));
			double y = Double.parseDouble(from.getProperty("Y"));
			double z = Double.parseDouble(from.getProperty("Z"));
			double x2 = Double.parseDouble(to.getProperty("X"));
			double y2 = Double.parseDouble(to.getProperty("Y"));
			double z2 = Double.parseDouble(to.getProperty("Z"));
			x += (x2-x)*percentage;
			y += (y2-y)*percentage;
			z += (z2-z)*percentage;
			setLocationAsVec4(new Vec4(x, y, z));
		}

		if (!from.getProperty("RotationX").isEmpty()) {
			Quaternion fQ = new Quaternion(
					Double.parseDouble(from.getProperty("RotationX")),
					Double.parseDouble(from.getProperty("RotationY")),
					Double.parseDouble(from.getProperty("RotationZ")),
					Double.parseDouble(from.getProperty("RotationW")));
			Quaternion tQ = new Quaternion(
					Double.parseDouble(to.getProperty("RotationX")),
					Double.parseDouble(to.getProperty("RotationY")),
					Double.parseDouble(to.getProperty("RotationZ")),
					Double.parseDouble(to.getProperty("RotationW")));
			setRotationQuaternion(Quaternion.slerp(percentage, fQ, tQ));
		}

	}

	/**
	 * 
	 * @param active If true, associates the object with the position tool
	 * in order to manipulate the object's location.
	 */
	public void setPositionToolActive(boolean active) {
		positionToolActive = active;
	}

	/**
	 * Turning this on clears the flag on every peer, so a forwarded call does not forward again
	 * and bounce back.
	 */
	public void setNotifySelectedPeers(boolean notify) {
		this.notifySelectedObjects  = notify;
		if (notifySelectedObjects) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setNotifySelectedPeers(false);
				}
			}
		}
	}

	public boolean getNotifySelectedPeers() {
		return notifySelectedObjects;
	}

	public void addSymbolicCopy(DataObject targetObject) {
		// Keyed by the target's current uuid.
		symbolicChildren.put(targetObject.getUUID(), targetObject);
	}

	/**
	 * Since this object is now being referenced, and not the previous, the UUID
	 * should change.
	 */
	private void generateNewUUID() {
		uuid = UUID.randomUUID().hashCode();
	}

	public List<DBResource> getResources() {
		return resources;
	}

	public void setResources(List<DBResource> resources) {
		this.resources = resources;
	}

	public Map<Integer, DataObject> getSymbolicLinks() {
		return symbolicChildren;
	}

	public int getUUID() {
		return uuid;
	}

	public void setUUID(int uuid) {
		this.uuid = uuid;
	}

	/**
	 * If true, this object is just a reference to another object.
	 */
	public boolean isSymbolicLink() {
		return symbolicParent != null;
	}

	/**
	 * This <code>DataObject</code> is now a reference to the set parent object.
	 * @param parent This DataObject will now point back to the set object.
	 */
	public void makeSymbolicLink(DataObject parent) {
		// The list object stays the same and its entries become the parent's. The uuid is renewed
		// before the object registers in the parent's map, so the key there matches the uuid this
		// object now reports; its own children are dropped.
		symbolicParent = parent;
		resources.clear();
		resources.addAll(parent.resources);

		ImageUtils.createShortcut(this.icon);

		generateNewUUID();

		symbolicChildren.clear();
		parent.getSymbolicLinks().put(uuid, this);

		firePropertyChanged();

	}

	public DataObject getSymbolicParent() {
		return symbolicParent;
	}

	/**
	 * Used to alert this to a timeline change. Can be used to detect transition
	 * between two 'on' states.
	 */
	protected void timeChanged() {

	}

	public void enableHistoryTracking(boolean tracking) {
		historyTracking = tracking;
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.enableHistoryTracking(tracking);
				}
			}
		}
	}

	public boolean getCorrectForEarth() {
		return correctForEarth;
	}

	public void setCorrectForEarth(boolean earth) {
		historySnapshot();
		correctForEarth = earth;
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setCorrectForEarth(earth);
				}
			}
		}
	}

	protected void setInAltitudeBounds(boolean bounds) {
		if (bounds != inAltitudeBounds) {
			LayoutHelper.refreshWindow();
		}
		inAltitudeBounds = bounds;
	}	

	/**
	 * Remove <code>DataObject</code> from all relevant listeners.
	 */
	public void close() {

		// Leaves the parent's link map, clears the arcball, drops peer notification, purges this
		// object from the undo history, and removes the sheet listener, the three global listeners
		// and all general listeners. Listeners on positionListener are kept.
		if (isSymbolicLink()) {
			getSymbolicParent().getSymbolicLinks().remove(uuid);
		}

		Arcball.setDataObject(null);

		deactivate();
		HistoryTracker.removeAllInstancesFromHistory(this);

		sheet.removePropertySheetChangeListener(propertySheetListener);

		SystemCoordinates.removeCoordinateListener(coordinateListener);
		SystemClock.removeTimeChangeListener(timeListener);

		RenderSettings.removeRenderListener(renderingListener);

		PropertyChangeListener[] listeners = pcs.getPropertyChangeListeners();
		for (PropertyChangeListener listener : listeners) {
			pcs.removePropertyChangeListener(listener);
		}

	}

	public boolean isPositionEditable() {
		return posEditable && !lockEditing;
	}

	public boolean isMovable() {
		return movable;
	}

	public boolean isRotatable() {
		return rotatable;
	}

	/**
	 * Will be stored at this point in the history for 'undo' if called.
	 */
	public void historySnapshot() {
		// Records the whole state of the object as one undo entry, and only while tracking is on.
		if (historyTracking) {
			HistoryTracker.addToHistory(new DataObjectHistoryImpl(this));
		}
	}

	/**
	 * With correction on and on the globe, returns rotation times the tilt t from +Z to the
	 * surface normal. At a location on +X the angle is 90 degrees and the axis is Z x X = +Y; at a
	 * location on +Z the angle is 0 and t is the identity.
	 */
	public Quaternion getRotationQuaternion() {
		if (LocationHelper.isOnGlobe(this.getLocationAsVec4()) && this.getCorrectForEarth()) {
			Quaternion quaternion = Quaternion.fromAxisAngle(getLocationAsVec4().angleBetween3(new Vec4(0, 0, 1)), (new Vec4(0, 0, 1)).cross3(getLocationAsVec4()));
			return rotation.multiply(quaternion);
		} else {
			return rotation;
		}
	}

	/**
	 * No event and no redraw request while an animation or video recording is running.
	 */
	protected void firePropertyChanged() {
		if (!RenderSettings.animating && !VideoSettings.enabled) {
			pcs.firePropertyChange("object_property", false, true);
			LayoutHelper.forceRedraw();
		}
	}

	public void setRotationQuaternion(Quaternion rotation) {

		// Snapshots of this object and each peer are taken before tracking is switched off, so the
		// group change becomes one undo step.
		historySnapshot();
		if (selectedObjects != null && historyTracking) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.historySnapshot();
				}
			}
		}
		boolean historyOn = historyTracking;
		enableHistoryTracking(false);

		// The previous rotation is copied before the field is overwritten, because the peer loop
		// needs it.
		Quaternion previousRotation = new Quaternion(this.rotation.x, this.rotation.y, this.rotation.z, this.rotation.w);

		this.rotation = new Quaternion(rotation.x, rotation.y, rotation.z, rotation.w);

		// Peers orbit about this object's location by the change in rotation, and each peer's own
		// rotation receives the same change. With the previous rotation at identity and the new
		// one at 90 degrees about Z, a peer 10 along +X from this object moves to 10 along +Y.
		if (getNotifySelectedPeers()) {
			Vec4 currentLocation = getLocationAsVec4();
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					Vec4 offset = object.getLocationAsVec4().subtract3(currentLocation);
					offset = offset.transformBy3(previousRotation.getInverse());
					offset = offset.transformBy3(rotation);
					offset = offset.add3(currentLocation);
					object.applyRotationQuaternion(previousRotation.getInverse());
					object.applyRotationQuaternion(rotation);
					object.setLocationAsVec4(offset);
				}
			}
		}

		positionListener.firePropertyChange("Position", false, true);

		enableHistoryTracking(historyOn);

		firePropertyChanged();

	}

	/**
	 * Left-multiplies, so the given rotation is applied in the world frame after the existing one.
	 */
	public void applyRotationQuaternion(Quaternion rotation) {
		historySnapshot();
		this.rotation = rotation.multiply(this.rotation);

		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.applyRotationQuaternion(rotation);
				}
			}
		}
	}

	/**
	 * Outside ECEF mode the altitude comes from SystemSettings.getElevation and not from the
	 * converted values.
	 */
	public void updateGUIPositions() {
		if (!SystemCoordinates.isECEF()) {
			
			double[] results = SystemCoordinates.convertValues(getLocationAsVec4());
			longitudeGUI = results[0];
			latitudeGUI = results[1];
			altitudeGUI = SystemSettings.getElevation(getLocationAsVec4());
		} else {
			longitudeGUI = getLocationAsVec4().x;
			latitudeGUI = getLocationAsVec4().y;
			altitudeGUI = getLocationAsVec4().z;
		}
	}

	/**
	 * Resets the position and rotation of the resource.
	 */
	public void resetPosition() {

	}

	public void setLockEditing(boolean lock) {
		historySnapshot();
		lockEditing = lock;
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setLockEditing(lock);
				}
			}
		}
		firePropertyChanged();
	}

	public boolean getLockEditing() {
		return lockEditing;
	}

	/**
	 * On enabling, the start defaults to the first resource's lastModified value, or to the
	 * current time when there are no resources. On disabling, the object is forced on and the
	 * shared Time instance is set to -1; the later setStartTime(-1) then leaves the flag off
	 * because it accepts -1 only while the flag is on.
	 */
	public void setStartTimeEnabled(boolean enabled) {
		historySnapshot();
		if (startTimeEnabled != enabled) {
			startTimeEnabled = enabled;
			if (enabled) {
				if (!resources.isEmpty()) {
					startTime.setTime(resources.get(0).lastModified());
				} else {
					startTime.setTime(System.currentTimeMillis());
				}
				setStartTime(startTime);
			} else {
				setEnabled(true);
				startTime.setTime(-1);
				setStartTime(startTime);
			}
		}
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setStartTimeEnabled(enabled);
				}
			}
		}
		firePropertyChanged();
	}

	public boolean getStartTimeEnabled() {
		return startTimeEnabled;
	}

	/**
	 * Mirrors setStartTimeEnabled for the end bound, including the forced enable and the -1 marker
	 * on disabling.
	 */
	public void setEndTimeEnabled(boolean enabled) {
		historySnapshot();
		if (endTimeEnabled != enabled) {
			endTimeEnabled = enabled;
			if (enabled) {
				if (!resources.isEmpty()) {
					endTime.setTime(resources.get(0).lastModified());
				} else {
					endTime.setTime(System.currentTimeMillis());
				}
				setEndTime(endTime);
			} else {
				setEnabled(true);
				endTime.setTime(-1);
				setEndTime(endTime);
			}
		}
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setEndTimeEnabled(enabled);
				}
			}
		}
		firePropertyChanged();
	}

	public boolean getEndTimeEnabled() {
		return endTimeEnabled;
	}

	/**
	 * Runs later on the Swing event thread. History and peer forwarding are off during the reload,
	 * and both are then switched on, whatever they were before.
	 */
	public void updatePropertySheet() {
		if (propertySheetObject == this) {
			final DataObject dob = this;
			SwingUtilities.invokeLater(new Runnable() {				
				@Override
				public void run() {
					try {
						historyTracking = false;
						setNotifySelectedPeers(historyTracking);
						sheet.readFromObject(dob);
						historyTracking = true;
						setNotifySelectedPeers(historyTracking);
					} catch (Exception e) {
						e.printStackTrace();
						LogHelper.logError(DataObject.class, e.getStackTrace());
					}
				}
			});
		}
	}

	/**
	 * Accepts the time when the bound is already on or the time is not -1, and accepting it turns
	 * the bound on. The given Time object is stored itself and not a copy.
	 */
	public void setStartTime(Time time) {
		historySnapshot();
		if (startTimeEnabled || time.getTime() != -1) {
			startTimeEnabled = true;
			startTime = time;
			checkTimeConstraints();
		}
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setStartTime(time);
				}
			}
		}
		firePropertyChanged();
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setEndTime(Time time) {
		historySnapshot();
		if (endTimeEnabled || time.getTime() != -1) {
			endTimeEnabled = true;
			endTime = time;
			checkTimeConstraints();
		}
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setEndTime(time);
				}
			}
		}
		firePropertyChanged();
	}

	public Time getEndTime() {
		return endTime;
	}

	/**
	 * Called whenever another tool is selected.
	 * 
	 * This will deselect this <code>DataObject</code> and any tools that
	 * were activated due to this object's selection.
	 * 
	 * The default behavior is to set the peer notification to false.
	 */
	public void deactivate() {
		setNotifySelectedPeers(false);
	}

	/**
	 * Only when both bounds are set; if the end is not after the start, a warning is shown and the
	 * end is moved to the start plus 1 ms, e.g. start 1000 and end 1000 give end 1001.
	 */
	private void checkTimeConstraints() {
		if (startTime.getTime() > -1 && endTime.getTime() > -1) {
			if (endTime.getTime() <= startTime.getTime()) {
				JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), "Warning, end time must be after start time.");
				endTime.setTime(startTime.getTime()+1);
			}
		}
	}

	public double getMinAltitude() {
		return SystemSettings.convertMeasurement(minAltitude, true);
	}

	/**
	 * Converts from the display unit into storage; peers receive the same display value and
	 * convert it themselves.
	 */
	public void setMinAltitude(double altitude) {
		historySnapshot();
		minAltitude = SystemSettings.convertMeasurement(altitude, false);
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setMinAltitude(altitude);
				}
			}
		}
		firePropertyChanged();
	}

	public double getMaxAltitude() {
		return SystemSettings.convertMeasurement(maxAltitude, true);
	}

	public void setMaxAltitude(double altitude) {
		historySnapshot();
		maxAltitude = SystemSettings.convertMeasurement(altitude, false);
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setMaxAltitude(altitude);
				}
			}
		}
		firePropertyChanged();
	}

	public ImageIcon getIcon() {
		return icon;
	}

	/**
	 * Moves the camera to view the <code>DataObject</code>.
	 * 
	 * The camera is placed at a distance of the object's diameter from its
	 * position as ECEF (Earth-centered earth-fixed) coordinates.
	 * 
	 * If the object is on the globe, the camera is offset along the direction
	 * away from the earth's center, with north as up. Otherwise the camera is
	 * backed off along its current viewing direction and keeps its up axis.
	 * 
	 */
	public void goTo() {

		// On the globe, the eye sits along the ray from the Earth's centre through the object, at
		// one diameter beyond it, with north as up. Off the globe, the eye is backed off one
		// diameter along the current viewing direction and keeps the current up axis. Nothing
		// happens when the eye computed first lies within 0.001 of the target.
		boolean targetOnGlobe = LocationHelper.isOnGlobe(getLocationAsVec4());

		Vec4 target = getLocationAsVec4();
		Vec4 eye = target.add3(getLocationAsVec4().normalize3().multiply3(getDiameter()));

		if (target.distanceTo3(eye) > 0.001) {

			Position p = Api.getWorldWindow().getGlobe().computePositionFromPoint(target);
			Vec4 up = Api.getWorldWindow().getGlobe().computeNorthPointingTangentAtLocation(p.latitude, p.longitude);

			if (!targetOnGlobe) {
				Vec4 forward = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye);
				forward = forward.normalize3().multiply3(getDiameter());
				eye = getLocationAsVec4().subtract3(forward);
				up = RenderSettings.camera.up;
			}

			RenderSettings.alignView(eye, target, up);

			LayoutHelper.forceRedrawNow();

		}

	}

	public double getDiameter() {
		return diameter;
	}

	public void setSelectedObjects(ArrayList<DataObject> objects) {
		selectedObjects = objects;
	}

	public ArrayList<DataObject> getSelectedObjects() {
		return selectedObjects;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {		
		historySnapshot();
		this.name = name;
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					object.setName(name);
				}
			}
		}
		pcs.firePropertyChange("name", "", name);
		firePropertyChanged();
	}

	public boolean isEnabled() {
		// The object is reported disabled while the camera is outside its altitude band, even if
		// enabled is true. toDBNode saves enabled alone, so the band does not stick to the object.
		return enabled && inAltitudeBounds;
	}

	/**
	 * No undo snapshot is taken. Peers are skipped by identity here, where most setters use
	 * equals.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (notifySelectedObjects) {
			for (DataObject o : selectedObjects) {
				if (o != this) {
					o.setEnabled(enabled);
				}
			}
		}
		if (!RenderSettings.animating && !VideoSettings.enabled) {
			pcs.firePropertyChange("enabled", !enabled, enabled);
			LayoutHelper.forceRedraw();
		}
	}

	/**
	 * 
	 * @return The position in as a <code>Position</code>. If you are looking to
	 * position your rendered object, use {@link #getLocationAsVec4()} instead.
	 */
	public Position getLocationAsPosition() {
		return locationPos;
	}

	/**
	 * Gets the position in 'ECEF' cartesian coordinates (Earth-centered,
	 * Earth-fixed).
	 * 
	 * This is the preferred method of positioning and orienting your rendered 
	 * 3D objects. 
	 * @return The absolute location in cartesian coordinates.
	 */
	public Vec4 getLocationAsVec4() {
		return location;
	}

	/**
	 * Moves this object to the given position and shifts all selected objects
	 * by the same offset.
	 * @param position The location to set to, in degrees.
	 */
	public void georeference(Position position) {
		// Moves this object without forwarding and then shifts each peer by the offset actually
		// applied, so a position that was rejected gives a zero offset. The flags stay off during
		// each peer's move so that it does not shift its own peers. Afterwards the flag is true on
		// this object and on each peer.
		Vec4 vLoc;
		Vec4 originalLocation = getLocationAsVec4();
		setNotifySelectedPeers(false);
		setLocationAsPosition(position);
		setNotifySelectedPeers(true);
		Vec4 offset = getLocationAsVec4().subtract3(originalLocation);
		for (DataObject object : selectedObjects) {
			if (!object.equals(this)) {
				object.setNotifySelectedPeers(false);
				vLoc = object.getLocationAsVec4().add3(offset);
				object.setLocationAsVec4(vLoc);
				object.setNotifySelectedPeers(true);
			}
		}
	}

	/**
	 * Positions the object at the computed point. 
	 * 
	 * @param position The location to set to, in degrees.
	 */
	public void setLocationAsPosition(Position position) {
		// Ignored when the position is null or position edits are not allowed.
		if (position != null) {
			if (isPositionEditable()) {
				setLocationAsVec4(wwd.getModel().getGlobe().computePointFromPosition(position));
			}
		}
	}

	/**
	 * Positions the object.
	 * @param location The location to set to, in cartesian coordinates.
	 */
	public void setLocationAsVec4(Vec4 location) {
		// Copies the vector with w set to 1, and computes the offset from the old location before
		// overwriting it. Peers move by the same offset: going from (0,0,0) to (5,0,0) moves a
		// peer at (1,1,1) to (6,1,1). The first call that gets here also saves the location and
		// rotation as the origin.
		if (location != null) {

			location = new Vec4(location.x, location.y, location.z, 1.0);

			historySnapshot();
			if (selectedObjects != null && historyTracking) {
				for (DataObject object : selectedObjects) {
					if (!object.equals(this)) {
						object.historySnapshot();
					}
				}
			}
			boolean historyOn = historyTracking;
			enableHistoryTracking(false);

			Vec4 offset = location.subtract3(getLocationAsVec4());

			this.location = location;
			locationPos = wwd.getModel().getGlobe().computePositionFromPoint(location);

			if (notifySelectedObjects) {
				for (DataObject o : selectedObjects) {
					if (o != this) {
						o.setLocationAsVec4(o.getLocationAsVec4().add3(offset));
					}
				}
			}

			if (originLocation == null) {
				saveLocationAsOrigin();
			}

			enableHistoryTracking(historyOn);
			positionListener.firePropertyChange("Position", false, true);

			updateGUIPositions();

			firePropertyChanged();
		}
	}

	public void saveLocationAsOrigin() {
		originLocation = getLocationAsVec4();
		originRotation = rotation;
	}

	public boolean getReset() {
		return reset;
	}

	/**
	 * Any call, true or false, restores the saved origin location and rotation where they exist.
	 */
	public void setReset(boolean reset) {
		this.reset = reset;
		if (originLocation != null) {
			setLocationAsVec4(originLocation);
		}
		if (originRotation != null) {
			setRotationQuaternion(originRotation);
		}
	}

	/**
	 * Converts the GUI fields back to cartesian through WGS84; outside ECEF mode the altitude is
	 * converted to mean sea level first. If any field is NaN or infinite, the object is moved to
	 * the zero vector.
	 */
	protected void setPositionGUI() {
		allowGUIUpdate = false;

		if (!Double.isInfinite(latitudeGUI) && !Double.isInfinite(longitudeGUI) && !Double.isInfinite(altitudeGUI) && !Double.isNaN(latitudeGUI) && !Double.isNaN(longitudeGUI) && !Double.isNaN(altitudeGUI)) {
			double alt = altitudeGUI;
			if (!SystemCoordinates.isECEF()) {
				alt = SystemSettings.getElevationAsMSL(getLocationAsPosition(), alt);
			}
			Vec4 v = new Vec4(longitudeGUI, latitudeGUI, alt);
			setLocationAsVec4(SystemCoordinates.convertValuesToWGS84(v));
		} else {
			setLocationAsVec4(Vec4.ZERO);
		}
		allowGUIUpdate = true;
	}

	public void setLatitudeGUI(double latitude) {
		// In ECEF mode the field holds a cartesian length, so it is converted from the display
		// unit; otherwise it holds degrees and is stored unchanged.
		if (isPositionEditable() && !ignoreRefresh) {
			latitudeGUI = latitude;
			if (SystemCoordinates.isECEF()) {
				latitudeGUI = SystemSettings.convertMeasurement(latitudeGUI, false);
			}
			setPositionGUI();
		}
	}

	public double getLatitudeGUI() {
		try {
			if (SystemCoordinates.isECEF()) {
				// Rounded to eight decimals by the shared formatter; any failure returns 0.
				return new Double(myFormat.format(SystemSettings.convertMeasurement(latitudeGUI, true)));
			} else {
				return new Double(myFormat.format(latitudeGUI));
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public void setLongitudeGUI(double longitude) {
		if (isPositionEditable() && !ignoreRefresh) {
			longitudeGUI = longitude;
			if (SystemCoordinates.isECEF()) {
				longitudeGUI = SystemSettings.convertMeasurement(longitudeGUI, false);
			}
			setPositionGUI();
		}
	}

	public double getLongitudeGUI() {
		try {
			if (SystemCoordinates.isECEF()) {
				return new Double(myFormat.format(SystemSettings.convertMeasurement(longitudeGUI, true)));
			} else {
				return new Double(myFormat.format(longitudeGUI));
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public void setAltitudeGUI(double altitude) {
		if (isPositionEditable() && !ignoreRefresh) {
			altitudeGUI = SystemSettings.convertMeasurement(altitude, false);
			setPositionGUI();
		}
	}

	/**
	 * Always computed from the current location and not from the stored altitudeGUI field.
	 */
	public double getAltitudeGUI() {
		try {
			if (this.location == null) {
				return 0;
			}
			double alt = SystemSettings.getElevation(getLocationAsVec4());
			return new Double(myFormat.format(SystemSettings.convertMeasurement(alt, true)));
		} catch (Exception e) {
			return 0;
		}
	}

	public JPanel getEditor() {
		// Marks this object as the one the shared sheet shows, and rebuilds the bean info on every
		// call so that subclasses' populateBeanInfo additions are included.
		propertySheetObject = this;
		BaseBeanInfo bbi = new BaseBeanInfo(getClass());
		populateBeanInfo(bbi);
		sheet.setBeanInfo(bbi);
		updatePropertySheet();
		return propertyPanel;
	}

	public UserFacingIcon getDisplayIcon() {
		// Tooltip and position are refreshed on every call, so the icon follows renames and moves.
		displayIcon.setToolTipText(name);
		displayIcon.setPosition(getLocationAsPosition());
		return displayIcon;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void addPositionChangeListener(PropertyChangeListener listener) {
		positionListener.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	/**
	 * Converts this <code>DataObject</code> to a <code>DBNode</code> for
	 * saving.
	 * 
	 * @return The <code>DBNode</code> representation of this object's
	 * properties.
	 */
	public DBNode toDBNode() {
		// All values are written as strings. The location, rotation, local arcball and correction
		// keys are written only when the location is not null. The altitude band is written in
		// display units and read back through setMinAltitude and setMaxAltitude, which convert it
		// again, so the round trip holds while the unit setting is unchanged.
		DBNode node = new DBNode();
		node.setUuid(uuid);
		node.symbolicLink = isSymbolicLink();
		node.setProperty("Name", name);
		node.setProperty("ClipSafe", ""+clipSafe);
		node.setProperty("Easing", ""+easing);
		if (getLocationAsVec4() != null) {
			node.setProperty("X", ""+getLocationAsVec4().x);
			node.setProperty("Y", ""+getLocationAsVec4().y);
			node.setProperty("Z", ""+getLocationAsVec4().z);
			node.setProperty("RotationX", ""+rotation.x);
			node.setProperty("RotationY", ""+rotation.y);
			node.setProperty("RotationZ", ""+rotation.z);
			node.setProperty("RotationW", ""+rotation.w);
			node.setProperty("LocalShiftX", ""+localShift.x);
			node.setProperty("LocalShiftY", ""+localShift.y);
			node.setProperty("LocalShiftZ", ""+localShift.z);
			node.setProperty("LocalRotationX", ""+localQuaternion.x);
			node.setProperty("LocalRotationY", ""+localQuaternion.y);
			node.setProperty("LocalRotationZ", ""+localQuaternion.z);
			node.setProperty("LocalRotationW", ""+localQuaternion.w);
			node.setProperty("CorrectForEarth", ""+correctForEarth);
		}
		node.setProperty("EPSG", epsg);
		node.setProperty("StartTime", ""+getStartTime().getTime());
		node.setProperty("EndTime", ""+getEndTime().getTime());
		node.setProperty("StartZone", ""+getStartTime().getTimeZone());
		node.setProperty("EndZone", ""+getEndTime().getTimeZone());
		node.setProperty("Enabled", ""+enabled);
		node.setProperty("Lock", ""+getLockEditing());
		node.setProperty("MinAltitude", ""+getMinAltitude());
		node.setProperty("MaxAltitude", ""+getMaxAltitude());
		node.setProperty("SymbolicLinkCount", ""+getSymbolicLinks().size());
		int i = 0;
		// Links are numbered from 0 in map order. Null entries (links read back and not attached
		// yet) are written under their ids, so the saved count matches the entries written.
		for (Map.Entry<Integer, DataObject> link : getSymbolicLinks().entrySet()) {
			DataObject dob = link.getValue();
			try {
				node.setProperty("SymbolicLink_"+i, ""+(dob != null ? dob.getUUID() : link.getKey()));
				i++;
			} catch (Exception e) {}
		}
		node.getResources().addAll(resources);

		return node;

	}

	/**
	 * Sets properties of this object from the specified <code>DBNode</code>.
	 * @param node The node to set this <code>DataObject</code> to.
	 */
	public void fromDBNode(DBNode node) {
		// Applies values mostly through the setters, so snapshots and peer forwarding follow the
		// current flags. Easing and EPSG are assigned directly, so easing is not clamped and
		// setEpsg's rotation step does not run. StartTime, EndTime, MinAltitude, MaxAltitude and
		// SymbolicLinkCount must be present, because parsing a null string throws. Symbolic links
		// come back as null placeholders under the saved ids.
		setUUID(node.getUuid());
		setName(node.getProperty("Name"));
		setClipSafe(Boolean.parseBoolean(node.getProperty("ClipSafe")));
		if (node.getProperty("Easing") != null) {
			easing = Integer.parseInt(node.getProperty("Easing"));
		}
		if (node.getProperty("X") != null) {
			setLocationAsVec4(new Vec4(
					Double.parseDouble(node.getProperty("X")),
					Double.parseDouble(node.getProperty("Y")),
					Double.parseDouble(node.getProperty("Z"))));
			setRotationQuaternion(new Quaternion(
					Double.parseDouble(node.getProperty("RotationX")),
					Double.parseDouble(node.getProperty("RotationY")),
					Double.parseDouble(node.getProperty("RotationZ")),
					Double.parseDouble(node.getProperty("RotationW"))));
			localShift = new Vec4(
					Double.parseDouble(node.getProperty("LocalShiftX")),
					Double.parseDouble(node.getProperty("LocalShiftY")),
					Double.parseDouble(node.getProperty("LocalShiftZ")));
			localQuaternion = new Quaternion(
					Double.parseDouble(node.getProperty("LocalRotationX")),
					Double.parseDouble(node.getProperty("LocalRotationY")),
					Double.parseDouble(node.getProperty("LocalRotationZ")),
					Double.parseDouble(node.getProperty("LocalRotationW")));
			correctForEarth = Boolean.parseBoolean(node.getProperty("CorrectForEarth"));
		}
		Time startTime = new Time();
		startTime.setTime(Long.parseLong(node.getProperty("StartTime")));
		startTime.setTimeZone(node.getProperty("StartZone"));
		setStartTime(startTime);
		Time endTime = new Time();
		endTime.setTime(Long.parseLong(node.getProperty("EndTime")));
		endTime.setTimeZone(node.getProperty("EndZone"));
		setEndTime(endTime);
		setEnabled(Boolean.parseBoolean(node.getProperty("Enabled")));
		setLockEditing(Boolean.parseBoolean(node.getProperty("Lock")));
		setMinAltitude(Double.parseDouble(node.getProperty("MinAltitude")));
		setMaxAltitude(Double.parseDouble(node.getProperty("MaxAltitude")));
		if (node.getProperty("EPSG") != null) {
			epsg = node.getProperty("EPSG");
		}
		int count = Integer.parseInt(node.getProperty("SymbolicLinkCount"));
		for (int i=0; i<count; i++) {
			getSymbolicLinks().put(Integer.parseInt(node.getProperty("SymbolicLink_"+i)), null);
		}
		resources.clear();
		resources.addAll(node.getResources());
	}

	/**
	 * Saves the object's resources and a JSON description of it to the
	 * specified folder.
	 * @param folder The target folder.
	 */
	public void export(File folder) {

		// The JSON file is named after the object's name. A failed resource copy is printed and
		// the loop moves on to the next resource.
		DBNode node = toDBNode();
		File json = new File(folder.getAbsolutePath()+"/"+getName()+".json");
		// Resource copies are laid out relative to the first resource's file; an object without
		// resources writes only its JSON.
		File rootFile = resources.isEmpty() ? null : new File(resources.get(0).getFile().getAbsolutePath());

		for (DBResource resource : resources) {
			try {
				DBManagerHelper.copyFile(node, resource, rootFile, folder.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(json));
			bw.write(DBNode.toJSON(node));
			bw.flush();
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Use to set up the placement of the fields in the property sheet. Override
	 * this method also, if you wish to offer more properties to be edited.
	 * 
	 * @param bbi If you would like a field to become editable, add a property
	 * descriptor to this object.
	 */
	protected void populateBeanInfo(final BaseBeanInfo bbi) {

		// Names must match bean getter and setter pairs, e.g. "latitudeGUI" maps to getLatitudeGUI
		// and setLatitudeGUI. Sorting is off, so rows appear in the order they are added here.
		// "reset" is shown as a button that calls setReset.
		ExtendedPropertyDescriptor epd;

		bbi.addProperty("name").setCategory(Language.getTranslatedText("Api", "properties"));
		bbi.addProperty("minAltitude").setCategory(Language.getTranslatedText("Api", "properties"));
		bbi.addProperty("maxAltitude").setCategory(Language.getTranslatedText("Api", "properties"));
		if (posEditable) {
			bbi.addProperty("longitudeGUI").setCategory(Language.getTranslatedText("Api", "position"));
			bbi.addProperty("latitudeGUI").setCategory(Language.getTranslatedText("Api", "position"));
			bbi.addProperty("altitudeGUI").setCategory(Language.getTranslatedText("Api", "position"));
			bbi.addProperty("lockEditing").setCategory(Language.getTranslatedText("Api", "position"));
			bbi.addProperty("correctForEarth").setCategory(Language.getTranslatedText("Api", "position"));		
			bbi.addProperty("matrix").setCategory(Language.getTranslatedText("Api", "position")).setPropertyEditorClass(MatrixEditor.class);
			ExtendedPropertyDescriptor resetD = bbi.addProperty("reset").setCategory(Language.getTranslatedText("Api", "position"));
			resetD.setPropertyEditorClass(BooleanAsJButton.class);
			resetD.setPropertyTableRendererClass(JButtonCellRenderer.class);
			epd = bbi.addProperty("epsg");
			epd.setCategory(Language.getTranslatedText("Api", "position"));
			epd.setPropertyEditorClass(EPSGEditor.class);
		}
		if (timeAware) {
			bbi.addProperty("startTimeEnabled").setCategory(Language.getTranslatedText("Api", "startTime"));
			bbi.addProperty("startTime").setCategory(Language.getTranslatedText("Api", "startTime")).setPropertyEditorClass(DateEditor.class);
			bbi.addProperty("endTimeEnabled").setCategory(Language.getTranslatedText("Api", "endTime"));
			bbi.addProperty("endTime").setCategory(Language.getTranslatedText("Api", "endTime")).setPropertyEditorClass(DateEditor.class);
		}
		bbi.addProperty("clipSafe").setCategory("Clipping");
		bbi.addProperty("easing").setCategory("Animation");
	}

	/**
	 * Offers every code from EPSGList; getValue returns the selected code string, which the sheet
	 * passes to setEpsg.
	 */
	public static class EPSGEditor extends ComboBoxPropertyEditor {
		public EPSGEditor() {
			List<EPSGList.EPSGCode> codes = EPSGList.getInstance().getEPSGCodes();
			String[] values = new String[codes.size()];
			int i = 0;
			for (EPSGList.EPSGCode code : codes) {
				values[i] = code.code;
				i++;
			}
			this.setAvailableValues(values);
		}
		public Object getValue() {
			return ((JComboBox) editor).getSelectedItem();
		}
	}

	public String toString() {
		return name;
	}

	/**
	 * Must be paired with postRender around the object's drawing: while a clipbox is active, a
	 * clip-safe object is drawn with all six clip planes off, and postRender turns them back on.
	 */
	protected void preRender(GL2 gl) {
		if (RenderSettings.activeClipbox != null && RenderSettings.activeClipbox.isEnabled()) {
			if (getClipSafe()) {
				gl.glDisable(GL2.GL_CLIP_PLANE0);
				gl.glDisable(GL2.GL_CLIP_PLANE1);
				gl.glDisable(GL2.GL_CLIP_PLANE2);
				gl.glDisable(GL2.GL_CLIP_PLANE3);
				gl.glDisable(GL2.GL_CLIP_PLANE4);
				gl.glDisable(GL2.GL_CLIP_PLANE5);
			}
		}
	}

	protected void postRender(GL2 gl) {	
		if (RenderSettings.activeClipbox != null && RenderSettings.activeClipbox.isEnabled()) {
			if (getClipSafe()) {
				gl.glEnable(GL2.GL_CLIP_PLANE0);
				gl.glEnable(GL2.GL_CLIP_PLANE1);
				gl.glEnable(GL2.GL_CLIP_PLANE2);
				gl.glEnable(GL2.GL_CLIP_PLANE3);
				gl.glEnable(GL2.GL_CLIP_PLANE4);
				gl.glEnable(GL2.GL_CLIP_PLANE5);
			}
		}	
	}

}
