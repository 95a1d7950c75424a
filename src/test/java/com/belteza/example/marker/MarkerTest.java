/*
 * Exercises the marker plug-in against a live viewer. start points the home folder at a temporary
 * one whose properties file selects heights above ground, then starts an OSGi framework and shows
 * a LocalViewer in a frame. It then starts the plug-in's Activator on that context and fetches the
 * data object handler from the registry. Tests create markers through the handler, then move,
 * reproject, rename, hide, undo, save to DBNode and export them. Dialogs opened by the writers are
 * answered from a second thread that polls the open windows. Markers from every test stay loaded,
 * and the clock, coordinate system and history are global, so tests set what they rely on.
 */
package com.belteza.example.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belteza.api.Api;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.data.CSVWriter;
import com.belteza.api.data.DXFWriter;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.OutputWriter;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.handlers.DBManagerHelper;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.time.SystemClock;
import com.belteza.api.time.Time;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The README's marker plug-in, started in an OSGi framework as the program starts it, with the
 * viewer's draw context in place: markers placed through the handler, undone and redone,
 * exported through CSVWriter/DXFWriter.
 */
public class MarkerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static DataObjectHandlerInterface handler;
	private static BundleContext context;
	private static LocalViewer viewer;
	/** Lon 15, lat 45.15..., h 100: EPSG 32633 [500000, 5000000, 100]. */
	private static Vec4 p;

	@BeforeClass
	public static void start() throws Exception {
		// Heights are shown and typed above ground level, as chosen in the System settings
		Api.ARENA_HOME_FOLDER = tmp.newFolder().getPath() + File.separator;
		// Written before the framework or plug-in starts, so the setting is already on disk
		// whenever it is first read.
		Files.write(new File(Api.ARENA_HOME_FOLDER, "arena4d.properties").toPath(), "com.belteza.api.SystemSettings.elevationMode=1".getBytes());
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder().getPath());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		SwingUtilities.invokeAndWait(() -> {
			viewer = new LocalViewer(context);
			RenderSettings.registerComponent(viewer);
			JFrame frame = new JFrame();
			frame.add(viewer);
			frame.setSize(300, 300);
			frame.setVisible(true);
		});
		// Started directly on the framework's context rather than installed as a bundle. The
		// handler service is looked up only after it has run.
		new Activator().start(context);
		handler = context.getService(context.getServiceReference(DataObjectHandlerInterface.class));
		p = world(100);
	}

	private static Vec4 world(double height) {
		// The height is the elevation above the globe's ellipsoid. Longitude 15 is the centre of
		// UTM zone 33, where easting is 500000.
		return Api.getWorldWindow().getGlobe().computePointFromPosition(Position.fromDegrees(45.153477183356024, 15, height));
	}

	/** File > data > Marker with a file chosen: a marker for it at the given position. */
	private static Marker place(String name, Vec4 at) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// The file holds the text "note", which the export test reads back from the copied
		// resource.
		Files.write(file.toPath(), "note".getBytes());
		handler.createObject(new File[] { file }, at);
		// The new marker is taken as the last loaded object, which relies on the handler
		// appending. Markers placed by earlier tests stay in this list.
		List<?> all = handler.getAllLoadedObjects();
		return (Marker) all.get(all.size() - 1);
	}

	/** The eye at the given height above p, with the frames that check the altitude bands drawn. */
	private static void lookFrom(double eye) {
		RenderSettings.alignView(world(eye), p, Vec4.UNIT_Y);
		// The band is checked after each frame, against the eye of the frame before
		viewer.display();
		viewer.display();
	}

	@Test
	public void markerIsPlacedMovedReprojectedAndEditedInItsPanel() throws Exception {
		Marker m = place("a.txt", p);
		// Vec4.equals compares coordinates exactly, so the location must come back unchanged, with
		// no round trip through another form.
		assertEquals(p, m.getLocationAsVec4());
		assertTrue(DBManagerHelper.getAllDataObjects(context).contains(m));
		m.setLocationAsVec4(world(300));
		assertEquals(300, m.getLocationAsPosition().elevation, 1e-3);
		// Its own origin (0, 0, 0) read in UTM 33N lies on the equator, 500 km west of 15 E
		m.setEpsg("32633");
		assertEquals(0, m.getLocationAsPosition().latitude.degrees, 1e-6);
		// 500 km at the equator is about 500 / 111.3 = 4.49 degrees, so 15 - 4.49 gives roughly
		// 10.5.
		assertEquals(10.5, m.getLocationAsPosition().longitude.degrees, 0.05);
		// Takes the editor's first JTable, depth first. Setting column 1 of the Name row on the
		// event thread must write the new name through to the marker.
		JTable table = find(m.getEditor(), JTable.class);
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				if ("Name".equals(table.getValueAt(row, 0))) {
					table.setValueAt("renamed", row, 1);
				}
			}
		});
		assertEquals("renamed", m.getName());
	}

	@Test
	public void markerShowsOnlyInsideItsTimeWindowAndAltitudeBand() throws Exception {
		Marker m = place("b.txt", p);
		// The clock is fixed by hand so visibility depends only on the times set here. It is not
		// switched back afterwards.
		SystemClock.useCurrentTime(false);
		SystemClock.setTime(10000000);
		Time start = new Time();
		start.setTime(20000000);
		m.setStartTime(start);
		SystemClock.setTime(19000000);
		assertFalse(m.isEnabled());
		SystemClock.setTime(20000000);
		// At exactly the start time the marker shows, so the window includes its own start.
		assertTrue(m.isEnabled());
		// With a ceiling of 1000, an eye at 5000 hides the marker and one at 500 shows it.
		m.setMaxAltitude(1000);
		viewer.setGlobe(true);
		for (double eye : new double[] { 5000, 500 }) {
			lookFrom(eye);
			assertEquals(eye < 1000, m.isEnabled());
		}
		// Saved while the eye is above its band, it shows again once the eye comes down
		lookFrom(5000);
		Marker copy = (Marker) handler.createObjectDBNode(m.toDBNode());
		lookFrom(500);
		assertTrue(copy.isEnabled());
	}

	@Test
	public void altitudeTypedInThePanelIsTheHeightAboveGround() throws Exception {
		// Geographic coordinates, so the table's Z row holds the height. finally puts the
		// Cartesian system back even if an assertion fails, since the setting is global.
		SystemCoordinates.setEPSG("4326", null);
		try {
			Marker m = place("k.txt", p);
			JTable table = find(m.getEditor(), JTable.class);
			SwingUtilities.invokeAndWait(() -> {
				for (int row = 0; row < table.getRowCount(); row++) {
					if ("Z".equals(table.getValueAt(row, 0))) {
						table.setValueAt(100.0, row, 1);
					}
				}
			});
			double ground = LocationHelper.getBestElevation(m.getLocationAsPosition(), 0L);
			// Elevation mode 1 from the properties file makes the typed 100 a height above the
			// ground found at the marker's position.
			assertEquals(ground + 100, m.getLocationAsPosition().elevation, 1e-3);
		} finally {
			SystemCoordinates.setEPSG("X/Y/Z Cartesian", null);
		}
	}

	@Test
	public void undoAndRedoStepThroughEdits() throws Exception {
		Marker m = place("c.txt", p);
		// Only a tracked marker records edits. The two changes below are undone newest first
		// (location, then name) and redone in their original order.
		m.enableHistoryTracking(true);
		m.setName("moved");
		m.setLocationAsVec4(world(300));
		HistoryTracker.undo();
		assertEquals(p, m.getLocationAsVec4());
		HistoryTracker.undo();
		assertEquals("c.txt", m.getName());
		HistoryTracker.redo();
		HistoryTracker.redo();
		assertEquals("moved", m.getName());
		assertEquals(300, m.getLocationAsPosition().elevation, 1e-3);
	}

	@Test
	public void reprojectingAnUntrackedMarkerRecordsNoEdits() throws Exception {
		Marker m = place("j.txt", p);
		// Emptied first so only edits made here count. This marker never had tracking enabled.
		HistoryTracker.clearHistoryTracker();
		m.setEpsg("32633");
		m.setName("moved");
		assertFalse(HistoryTracker.stacksHaveData()[0]);
	}

	@Test
	public void nodeRecreatesTheMarkerThroughTheHandler() throws Exception {
		Marker m = place("d.txt", p);
		m.setEpsg("32633");
		m.setMaxAltitude(500);
		// Taken before any link exists, and reused at the end to try a tag the handler does not
		// know.
		DBNode node = m.toDBNode();
		Marker copy = (Marker) handler.createObjectDBNode(node);
		assertEquals(m.getUUID(), copy.getUUID());
		assertEquals(m.getLocationAsVec4(), copy.getLocationAsVec4());
		assertEquals("32633", copy.getEpsg());
		assertEquals(500, copy.getMaxAltitude(), 1e-9);
		assertEquals(m.getResources().get(0).getFile(), copy.getResources().get(0).getFile());
		// A link read back is kept under its id when the marker is saved again
		Marker link = place("d2.txt", p);
		link.makeSymbolicLink(m);
		// Saved, loaded, saved and loaded again, so the link's id must survive being read back and
		// then written out a second time.
		Marker reloaded = (Marker) handler.createObjectDBNode(handler.createObjectDBNode(m.toDBNode()).toDBNode());
		assertEquals(Collections.singleton(link.getUUID()), reloaded.getSymbolicLinks().keySet());
		node.setTagID("Other");
		// For a node with a tag it does not handle, createObjectDBNode returns null instead of a
		// marker.
		assertNull(handler.createObjectDBNode(node));
	}

	@Test
	public void exportToFolderWritesJsonAndResource() throws Exception {
		Marker m = place("e.txt", p);
		File folder = tmp.newFolder();
		m.export(folder);
		// Exporting to a folder copies each resource under its own file name. The JSON file is
		// named after the resource plus .json.
		assertEquals("note", new String(Files.readAllBytes(new File(folder, "e.txt").toPath())));
		assertTrue(new String(Files.readAllBytes(new File(folder, "e.txt.json").toPath())).contains("\"Name\":\"e.txt\""));
		m.getResources().clear();
		m.setName("bare");
		m.export(folder);
		// With no resource left, the JSON file takes the marker's name instead.
		assertTrue(new File(folder, "bare.json").exists());
	}

	@Test
	public void csvHoldsBothMarkersInTheChosenUnitAndSystem() throws Exception {
		Marker a = place("f.txt", p);
		// 30.48 m is exactly 100 ft. The marker at p is at 100 m, which is 100 / 0.3048 = 328.08
		// ft.
		Marker b = place("g.txt", world(30.48));
		File csv = tmp.newFile();
		write(new CSVWriter(), "ft", csv, a, b);
		List<String> lines = Files.readAllLines(csv.toPath());
		// One line per marker and no header. Only the height follows the unit: easting and
		// northing stay 500000 and 5000000.
		assertEquals(2, lines.size());
		assertValues(lines.get(0), "f.txt", 500000, 5000000, 100 / 0.3048);
		assertValues(lines.get(1), "g.txt", 500000, 5000000, 100);
	}

	@Test
	public void dxfHoldsPointsAndLines() throws Exception {
		Marker a = place("h.txt", p);
		File dxf = tmp.newFile();
		OutputWriter writer = new DXFWriter();
		write(writer, "m", dxf, a);
		List<String> lines = Files.readAllLines(dxf.toPath());
		// DXF is a group code line followed by a value line. After POINT come 8 and the layer, 10
		// and x, 20 and y, then 30 and z, so +4 is x and +8 is z.
		int point = lines.indexOf("POINT");
		assertEquals(500000, Double.parseDouble(lines.get(point + 4)), 1e-3);
		assertEquals(100, Double.parseDouble(lines.get(point + 8)), 1e-3);
		// The same writer writes a second file, and no dialog is answered for it.
		writer.setupFile(dxf);
		writer.writeData("path", Arrays.asList(p, world(130), world(160)));
		writer.close();
		lines = Files.readAllLines(dxf.toPath());
		// Three points joined in order make two LINE entities. Group code 31 is a line's end z,
		// and the first line ends at the point 130 m up.
		assertEquals(2, lines.stream().filter("LINE"::equals).count());
		assertEquals(130, Double.parseDouble(lines.get(lines.indexOf("31") + 1)), 1e-3);
		assertEquals("EOF", lines.get(lines.size() - 1));
	}

	@Test
	public void cancellingTheUnitDialogCancelsTheExport() throws Exception {
		// setupCoordinateConvertor blocks this thread on its dialog, so the answer comes from
		// another thread, which sets it on the event thread.
		new Thread(() -> {
			JOptionPane pane = await(JOptionPane.class);
			SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.CANCEL_OPTION));
		}).start();
		assertFalse(new CSVWriter().setupCoordinateConvertor());
	}

	/** A file that cannot be opened, or a full disk, fails the export instead of passing as written. */
	@Test
	public void exportToAnUnwritableFileFails() throws Exception {
		for (OutputWriter writer : new OutputWriter[] { new CSVWriter(), new DXFWriter() }) {
			// A parent folder that does not exist makes setupFile fail at once.
			assertThrows(UncheckedIOException.class, () -> writer.setupFile(new File(tmp.getRoot(), "missing/out")));
			// On Linux, /dev/full opens but every write to it fails with no space left. The
			// failure is expected at close, where written data is flushed.
			writer.setupFile(new File("/dev/full"));
			writer.writeData("full", Arrays.asList(p));
			assertThrows(UncheckedIOException.class, writer::close);
		}
	}

	private static void assertValues(String line, String name, double x, double y, double z) {
		// The columns are name, x, y and z, split on commas, and each number is compared within
		// 1e-3.
		String[] values = line.split(",");
		assertEquals(name, values[0]);
		assertEquals(x, Double.parseDouble(values[1]), 1e-3);
		assertEquals(y, Double.parseDouble(values[2]), 1e-3);
		assertEquals(z, Double.parseDouble(values[3]), 1e-3);
	}

	/** The user picks the unit and EPSG 32633 in the writer's dialogs, then the markers are written. */
	private static void write(OutputWriter writer, String unit, File file, Marker... markers) throws Exception {
		// Answers the two dialogs in the order they appear: first the unit input, then the EPSG
		// table, where the 32633 row is selected and the Select button in that window is pressed.
		// Each change is made on the event thread.
		Thread user = new Thread(() -> {
			JOptionPane pane = await(JOptionPane.class);
			SwingUtilities.invokeLater(() -> {
				pane.setInputValue(unit);
				pane.setValue(JOptionPane.OK_OPTION);
			});
			JTable table = await(JTable.class);
			SwingUtilities.invokeLater(() -> {
				for (int row = 0; row < table.getRowCount(); row++) {
					if ("32633".equals(table.getValueAt(row, 0))) {
						table.setRowSelectionInterval(row, row);
					}
				}
				find((Container) table.getTopLevelAncestor(), AbstractButton.class, "Select").doClick();
			});
		});
		user.start();
		// Blocks until both dialogs are answered, and returns true once the user has confirmed
		// them.
		assertTrue(writer.setupCoordinateConvertor());
		writer.setupFile(file);
		for (Marker m : markers) {
			m.export(writer);
		}
		writer.close();
	}

	private static <T extends Component> T await(Class<T> type) {
		// Polls every showing window each 100 ms with no limit, so it returns only when a matching
		// component is visible.
		while (true) {
			for (Window w : Window.getWindows()) {
				T found = w.isShowing() ? find(w, type) : null;
				if (found != null) {
					return found;
				}
			}
			Api.sleep(100);
		}
	}

	private static <T extends Component> T find(Container container, Class<T> type) {
		return find(container, type, null);
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		// Searches child components depth first and returns the first match, or null. A text
		// filter casts each match to AbstractButton, so it needs a button type.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
