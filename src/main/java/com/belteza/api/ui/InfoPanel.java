/*
 * Builds one status and navigation strip for the 3D view: three fields with the camera eye
 * position, a field-of-view slider, a navigation-speed slider and network and disk activity
 * lights. It is wired only when Api.isDataStudio() holds, and only after the first startup event.
 * From then on a render layer pushes camera moves and FOV changes into the widgets on the Swing
 * thread. Edits in the fields or the FOV slider flow back through setViewData to move the camera,
 * and the ignore flag stops the push from echoing back. A daemon thread drives the lights, the
 * disk one from callers registered through setDataCaching.
 */
package com.belteza.api.ui;

import com.jogamp.opengl.GL2;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.rendering.Camera;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.view.ViewTracker;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class InfoPanel extends JPanel {
	/**
	 * Shows up to eight fraction digits and drops trailing zeros, so 12.5 prints as 12.5 and 1/3
	 * as 0.33333333.
	 */
	private final DecimalFormat df = new DecimalFormat("#.########");
	/**
	 * Default field of view handed to ViewTracker at startup; initComponents also starts the
	 * slider at 60.
	 */
	private final float FOV = 60;
	/**
	 * Callers that currently have data caching on; a non-empty list lights the disk label and
	 * makes isCaching true.
	 */
	private final ArrayList<Object> handlers = new ArrayList<Object>();
	/**
	 * Created when the class loads, so the constructor's wiring runs once and getInstance always
	 * returns this one panel.
	 */
	private static final InfoPanel reference = new InfoPanel();
	/**
	 * Last eye position written to the fields; starting at zero, the first frame with the camera
	 * more than EPSILON from the origin fills them.
	 */
	private Vec4 eyePos = Vec4.ZERO;
	/**
	 * Last FOV pushed to the slider, compared against ViewTracker by the render layer on each
	 * frame.
	 */
	private double fovVal = FOV;
	private final double EPSILON = 0.001;
	private final Color FOREGROUND = Color.WHITE;
	/**
	 * Raised while the render layer writes the fields or the slider, so setViewData drops the
	 * change events those writes cause instead of feeding them back to the camera.
	 */
	private boolean ignore = false;

	private JLabel diskLabel;

	private JSlider fovSlider;

	private JPanel jPanel1;

	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JSlider navSlider;
	private JLabel navSpeed;
	private JLabel networkLabel;
	private JTextField xField;
	private JTextField yField;
	private JTextField zField;

	public static InfoPanel getInstance() {
		return reference;
	}

	private InfoPanel() {

		// When Api.isDataStudio() is false the panel gets no children and no listeners.
		if (Api.isDataStudio()) {

			initComponents();

			Api.addStartupListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Removing itself first means the wiring below runs only once, even if startup
					// fires again.
					Api.removeStartupListener(this);

					networkLabel.setIcon(Api.resizeIcon(new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/orange.png")), 16));
					diskLabel.setIcon(Api.resizeIcon(new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/green.png")), 16));
					diskLabel.setText("");
					networkLabel.setText("");
					networkLabel.setVisible(false);
					diskLabel.setVisible(false);
					xField.setForeground(FOREGROUND);
					yField.setForeground(FOREGROUND);
					zField.setForeground(FOREGROUND);

					revalidate();

					// Polls every 100 ms while Api.applicationRunning is set: the network light
					// follows World Wind's active retrieval tasks, the disk light follows
					// handlers. As a daemon thread it does not keep the JVM alive.
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								while (Api.applicationRunning) {
									Api.sleep(100);
									networkLabel.setVisible(WorldWind.getRetrievalService().hasActiveTasks());
									diskLabel.setVisible(!handlers.isEmpty());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					t.setDaemon(true);
					t.start();

					SystemCoordinates.addCoordinateListener(new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							// Reformats the camera's eye position when the coordinate system
							// changes, in the units and with the elevation the render layer shows;
							// eyePos is still zero until the viewer first draws.
							double results[] = SystemCoordinates.convertValues(RenderSettings.camera.eye);
							boolean ecef = SystemCoordinates.isECEF();
							xField.setText(df.format(ecef ? SystemSettings.convertMeasurement(results[0], true) : results[0]));
							yField.setText(df.format(ecef ? SystemSettings.convertMeasurement(results[1], true) : results[1]));
							zField.setText(df.format(SystemSettings.convertMeasurement(ecef ? results[2] : SystemSettings.getElevation(RenderSettings.camera.eye), true)));
						}
					});

					// Raw eye coordinates show until the first coordinate change or camera move
					// reformats them.
					xField.setText(RenderSettings.camera.eye.x + "");
					yField.setText(RenderSettings.camera.eye.y + "");
					zField.setText(RenderSettings.camera.eye.z + "");
					// Camera.fov is truncated to an int and the slider keeps it within 10 to 120;
					// this runs before the change listener is attached, so it pushes no FOV back.
					fovSlider.setValue((int) Camera.fov);
					ViewTracker.setFOV(FOV);
					navSpeed.setIcon(Api.resizeIcon(new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/speed.png")), 24));

					fovSlider.addChangeListener(new javax.swing.event.ChangeListener() {
						public void stateChanged(javax.swing.event.ChangeEvent e) {
							setViewData(true);
						}
					});

					navSlider.addChangeListener(new javax.swing.event.ChangeListener() {
						public void stateChanged(ChangeEvent e) {
							// Maps the 1 to 11 slider onto speeds 0.2 to 2.2; the default 6 gives
							// 1.2.
							RenderSettings.navSpeed = navSlider.getValue() / 5.0;
						}
					});

					// One shared popup shows the value of whichever slider is pressed or dragged,
					// placed about 50 px left of and 30 px above the pointer, and hides on
					// release.
					final JPopupMenu pop = new JPopupMenu();
					final JMenuItem item = new JMenuItem();
					pop.add(item);

					// Any component other than fovSlider is taken as the speed slider; the JSlider
					// casts rely on these adapters being attached only to the two sliders below.
					MouseMotionAdapter mma = new MouseMotionAdapter() {
						public void mouseDragged(MouseEvent me) {
							if (me.getComponent() == fovSlider) {
								item.setText(Language.getTranslatedText("Api", "fov") + ": " + ((JSlider) me.getComponent()).getValue());
							} else {
								item.setText(Language.getTranslatedText("Api", "speed") + ": " + ((JSlider) me.getComponent()).getValue());
							}
							pop.setLocation(me.getXOnScreen() - 50, me.getComponent().getLocationOnScreen().y - 30);
						}
					};

					MouseAdapter ma = new MouseAdapter() {
						public void mousePressed(MouseEvent me) {
							if (me.getComponent() == fovSlider) {
								item.setText(Language.getTranslatedText("Api", "fov") + ": " + ((JSlider) me.getComponent()).getValue());
							} else {
								item.setText(Language.getTranslatedText("Api", "speed") + ": " + ((JSlider) me.getComponent()).getValue());
							}
							pop.show(me.getComponent(), me.getX() - 50, me.getY() - 30);
						}

						public void mouseReleased(MouseEvent e) {
							pop.setVisible(false);
						}
					};

					navSlider.addMouseMotionListener(mma);
					navSlider.addMouseListener(ma);
					fovSlider.addMouseMotionListener(mma);
					fovSlider.addMouseListener(ma);

					fovSlider.setToolTipText(Language.getTranslatedText("Api", "fov"));
					navSlider.setToolTipText(Language.getTranslatedText("Api", "speed"));

					KeyListener kl = new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							if (e.getKeyCode() == KeyEvent.VK_ENTER) {
								setViewData(false);
							}
						}
					};

					// Remembers the text at focus gain and commits on focus loss only if it
					// changed, so tabbing through the fields does not move the camera. One value
					// serves all three fields, since only one holds focus at a time.
					FocusListener fl = new FocusListener() {
						String value;

						public void focusGained(FocusEvent e) {
							value = ((JTextField) e.getComponent()).getText();
						}

						public void focusLost(FocusEvent e) {
							if (!((JTextField) e.getComponent()).getText().equals(value)) {
								setViewData(false);
							}
						}
					};

					// Uses the dot separator whatever the locale and no grouping, so the formatted
					// text parses back through the coordinate fields.
					df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ROOT));
					df.setGroupingUsed(false);

					xField.addKeyListener(kl);
					yField.addKeyListener(kl);
					zField.addKeyListener(kl);

					xField.addFocusListener(fl);
					yField.addFocusListener(fl);
					zField.addFocusListener(fl);

					// keeps the coordinate fields and the fov slider in sync with the camera
					RenderSettings.addRenderLayer(new BeltezaRenderLayer(0, true, false) {
						@Override
						public void render(GL2 gl, Vec4 eyePoint, boolean picking) {
							// Rewrites the fields only when the eye moved more than EPSILON since
							// the last write, which skips tiny jitter.
							if (eyePos.distanceTo3(RenderSettings.camera.eye) > EPSILON) {
								eyePos = RenderSettings.camera.eye.multiply3(1);
								final double result[] = SystemCoordinates.convertValues(eyePos);

								// Outside ECEF the first two values stay as convertValues returned
								// them and the third becomes the display elevation; in ECEF all
								// three are converted to display units. setViewData reverses the
								// same split.
								if(!SystemCoordinates.isECEF()) {
									result[2] = SystemSettings.convertMeasurement(SystemSettings.getElevation(RenderSettings.camera.eye),true);
								} else {
									result[0] = SystemSettings.convertMeasurement(result[0],true);
									result[1] = SystemSettings.convertMeasurement(result[1],true);
									result[2] = SystemSettings.convertMeasurement(result[2],true);
								}

								// Widget updates are queued to the Swing event thread instead of
								// done inside render; result is final so the queued task can read
								// it.
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										ignore = true;
										xField.setText(df.format(result[0]));
										yField.setText(df.format(result[1]));
										zField.setText(df.format(result[2]));
										ignore = false;
									}
								});
							}
							if (ViewTracker.getFOV() != fovVal) {
								fovVal = ViewTracker.getFOV();
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										ignore = true;
										// The slider drops the fraction and clamps to 10 to 120,
										// so 45.7 shows as 45, while fovVal keeps the exact value
										// and the check above does not fire again every frame.
										fovSlider.setValue((int) fovVal);
										ignore = false;
									}
								});
							}
						}
					});
				}
			});
		}
	}

	/**
	 * With fov true, only sends the slider value to ViewTracker; otherwise rebuilds the eye from
	 * the three fields and moves the camera there. Does nothing while ignore is set or when any
	 * field fails validation.
	 */
	private void setViewData(boolean fov) {
		if (!ignore && (fov || validateValues())) {
			if (fov) {
				ViewTracker.setFOV(fovSlider.getValue());
			} else {
				// Parsing is safe here because validateValues already rejected unparsable text.
				// The fields show display units and, outside ECEF, the elevation: both are taken
				// back as the render layer made them.
				eyePos = new Vec4(new Double(xField.getText()),
						new Double(yField.getText()),
						SystemSettings.convertMeasurement(new Double(zField.getText()), false));
				// Outside ECEF the typed z, already back in internal units, becomes an MSL
				// elevation at the globe position computed from the three values; in ECEF only x
				// and y still need converting back.
				if (!SystemCoordinates.isECEF()) {
					Position ground = Api.getWorldWindow().getGlobe().computePositionFromPoint(SystemCoordinates.convertValuesToWGS84(eyePos));
					eyePos = new Vec4(eyePos.x, eyePos.y, SystemSettings.getElevationAsMSL(ground, eyePos.z));
				} else {
					eyePos = new Vec4(SystemSettings.convertMeasurement(eyePos.x, false), SystemSettings.convertMeasurement(eyePos.y, false), eyePos.z);
				}
				eyePos = SystemCoordinates.convertValuesToWGS84(eyePos);
				// Keeps the old look direction and up vector, so only the eye moves: with the
				// center 100 units ahead before, it stays 100 units ahead of the new eye.
				Vec4 forward = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye);
				RenderSettings.alignView(eyePos, eyePos.add3(forward), RenderSettings.camera.up);
				LayoutHelper.forceRedraw();
			}
		}
	}

	/**
	 * Accepts text that parses as a double within [min, max]; anything else beeps and turns the
	 * text red, while a pass restores the white foreground. With the bounds validateValues uses,
	 * "abc" fails to parse and "1e400" parses to infinity, above the maximum.
	 */
	private boolean validateField(JTextField field, double min, double max) {
		boolean success = true;
		try {
			double val = new Double(field.getText());
			if (val < min || val > max) {
				success = false;
			}
		} catch (Exception e) {
			success = false;
		}

		if (!success) {
			Toolkit.getDefaultToolkit().beep();
			field.setForeground(Color.red);
		} else {
			field.setForeground(FOREGROUND);
		}

		return success;
	}

	/**
	 * Checks every field without stopping at the first failure, so each bad field is marked red
	 * and beeps.
	 */
	private boolean validateValues() {
		boolean success = true;
		if (!validateField(xField, -Double.MAX_VALUE, Double.MAX_VALUE)) {
			success = false;
		}
		if (!validateField(yField, -Double.MAX_VALUE, Double.MAX_VALUE)) {
			success = false;
		}
		if (!validateField(zField, -Double.MAX_VALUE, Double.MAX_VALUE)) {
			success = false;
		}
		return success;
	}

	/**
	 * Enables or disables data caching
	 * 
	 * @param caller
	 *            the object to add or remove from data caching handlers
	 * @param dataCaching
	 *            is data caching enable or not
	 */
	public synchronized void setDataCaching(Object caller, boolean dataCaching) {
		// The contains check keeps a caller listed at most once, so a single disable call removes
		// it; disabling an unlisted caller changes nothing.
		if (dataCaching) {
			if (!handlers.contains(caller)) {
				handlers.add(caller);
			}
		} else {
			handlers.remove(caller);
		}
	}

	/**
	 * @return true if network or disk caching is active or not
	 */
	public synchronized boolean isCaching() {
		return !handlers.isEmpty() || WorldWind.getRetrievalService().hasActiveTasks();
	}

	/**
	 * Lays out the activity labels on the east edge; in the center, the three coordinate fields
	 * share the width equally, followed by the speed icon and slider and then the FOV slider at
	 * the right.
	 */
	private void initComponents() {

		jPanel3 = new JPanel();
		networkLabel = new JLabel();
		diskLabel = new JLabel();
		jPanel2 = new JPanel();
		jPanel1 = new JPanel();
		xField = new JTextField();
		yField = new JTextField();
		zField = new JTextField();
		jPanel6 = new JPanel();
		jPanel4 = new JPanel();
		fovSlider = new JSlider();
		jPanel5 = new JPanel();
		navSpeed = new JLabel();
		navSlider = new JSlider();

		setMinimumSize(new Dimension(0, 0));
		setLayout(new BorderLayout());

		jPanel3.setLayout(new GridLayout(1, 2));

		networkLabel.setHorizontalAlignment(SwingConstants.CENTER);
		networkLabel.setText("network");
		networkLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		jPanel3.add(networkLabel);

		diskLabel.setHorizontalAlignment(SwingConstants.CENTER);
		diskLabel.setText("disk");
		diskLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		jPanel3.add(diskLabel);

		add(jPanel3, BorderLayout.EAST);

		jPanel2.setLayout(new BorderLayout());

		jPanel1.setLayout(new GridBagLayout());

		xField.setHorizontalAlignment(JTextField.CENTER);
		xField.setBorder(BorderFactory.createEtchedBorder());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(xField, gridBagConstraints);

		yField.setHorizontalAlignment(JTextField.CENTER);
		yField.setBorder(BorderFactory.createEtchedBorder());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(yField, gridBagConstraints);

		zField.setHorizontalAlignment(JTextField.CENTER);
		zField.setBorder(BorderFactory.createEtchedBorder());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(zField, gridBagConstraints);

		jPanel2.add(jPanel1, BorderLayout.CENTER);

		jPanel6.setMinimumSize(null);
		jPanel6.setPreferredSize(null);
		jPanel6.setLayout(new BorderLayout());

		jPanel4.setLayout(new BorderLayout());

		// Snapping follows the minor spacing counted from the minimum, so a released drag lands on
		// a multiple of 5 between 10 and 120.
		fovSlider.setMajorTickSpacing(10);
		fovSlider.setMaximum(120);
		fovSlider.setMinimum(10);
		fovSlider.setMinorTickSpacing(5);
		fovSlider.setPaintTicks(true);
		fovSlider.setSnapToTicks(true);
		fovSlider.setToolTipText("");
		fovSlider.setValue(60);
		fovSlider.setPreferredSize(null);
		jPanel4.add(fovSlider, BorderLayout.CENTER);

		jPanel6.add(jPanel4, BorderLayout.EAST);

		jPanel5.setLayout(new BorderLayout());

		navSpeed.setHorizontalAlignment(SwingConstants.TRAILING);
		jPanel5.add(navSpeed, BorderLayout.WEST);

		// Snaps to every integer from 1 to 11, with major ticks every 5 from the minimum, at 1, 6
		// and 11.
		navSlider.setMajorTickSpacing(5);
		navSlider.setMaximum(11);
		navSlider.setMinimum(1);
		navSlider.setMinorTickSpacing(1);
		navSlider.setPaintTicks(true);
		navSlider.setSnapToTicks(true);
		navSlider.setToolTipText("");
		navSlider.setValue(6);
		jPanel5.add(navSlider, BorderLayout.CENTER);

		jPanel6.add(jPanel5, BorderLayout.WEST);

		jPanel2.add(jPanel6, BorderLayout.EAST);

		add(jPanel2, BorderLayout.CENTER);
	}
}
