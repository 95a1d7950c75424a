/*
 * Tests of the local project database against a temporary home folder, an embedded Felix framework
 * and a live LocalViewer shown in a frame. setUp first points the program's home and processing
 * folders at the temporary folder. It then starts Felix, registers the viewer and builds one
 * DBManager_Local. That manager is shared by all tests; each test calls setLocation with its own
 * subfolder, so their databases stay apart. tearDown stops Felix.
 */
package com.belteza.api.data.management.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belteza.api.Api;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBProject;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.example.marker.MarkerHandler;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;

public class DBManager_LocalTest {

	private static Path home;
	private static Felix felix;
	private static DBManager_Local local;

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("arena-home");
		// These paths are static and program-wide. They are set before DBManager_Local is created
		// below, so it works inside the temporary folder.
		Api.ARENA_HOME_FOLDER = home + File.separator;
		Api.ARENA_PROCESSING_FOLDER = Api.ARENA_HOME_FOLDER + "Processing" + File.separator;
		Map<String, String> config = new HashMap<String, String>();
		// Felix keeps its bundle cache in FRAMEWORK_STORAGE. Placing it under the temporary home
		// keeps each run's cache separate.
		config.put(Constants.FRAMEWORK_STORAGE, home.resolve("felix").toString());
		felix = new Felix(config);
		felix.start();
		// Data objects need the viewer's draw context, as in the program
		SwingUtilities.invokeAndWait(() -> {
			// Runs on the Swing event thread. invokeAndWait returns only after the frame is set
			// visible, so the tests start with the viewer in place.
			LocalViewer viewer = new LocalViewer(felix.getBundleContext());
			RenderSettings.registerComponent(viewer);
			JFrame frame = new JFrame();
			frame.add(viewer);
			frame.setSize(200, 200);
			frame.setVisible(true);
		});
		local = new DBManager_Local();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		felix.stop();
	}

	private static List<String> names(List<DBProject> projects) {
		// toList gives an unmodifiable list, which compares equal to List.of with the same names.
		return projects.stream().map(DBProject::getName).toList();
	}

	/**
	 * Two markers saved, listed, opened again through the handlers; backups capped at 10.
	 */
	@Test
	public void savedProjectOpensWithItsObjects() throws Exception {
		local.setLocation(home.resolve("Database").toUri());
		MarkerHandler handler = new MarkerHandler(felix.getBundleContext());
		// Registered as a data object handler so that DBManagerHelper and ProjectManager find it
		// through the bundle context.
		felix.getBundleContext().registerService(DataObjectHandlerInterface.class.getName(), handler, null);
		Path photo = Files.write(home.resolve("photo.jpg"), new byte[] { 1, 2, 3 });
		// The same file is passed twice, giving two markers that share one photo.
		handler.createObject(new File[] { photo.toFile(), photo.toFile() }, new Vec4(4e6, 3e6, 3e6));
		List<DataObject> objects = DBManagerHelper.getAllDataObjects(felix.getBundleContext());
		// Made the current project before saving, as the program does.
		DBProject project = local.newProject("Site");
		DBManager.setCurrentProject(project);
		local.saveProject(felix.getBundleContext(), project, objects);
		Path folder = home.resolve("Database/Site");
		for (int i = 0; i < 12; i++) {
			// Twelve extra backups with last-modified times of 0 to 11 seconds, so the backups
			// have a clear age order.
			Files.write(folder.resolve("old" + i + ".bak"), new byte[0]).toFile().setLastModified(1000L * i);
		}
		local.saveProject(felix.getBundleContext(), project, objects);
		// The count covers every .bak in the folder, including any the second save wrote. After
		// that save, exactly 10 must remain.
		assertEquals(10, folder.toFile().list((dir, name) -> name.endsWith(".bak")).length);

		assertEquals(List.of("Site"), names(local.getAvailableProjects()));
		// Opening goes through ProjectManager and the registered handler. The reloaded markers
		// then appear in handler.getAllLoadedObjects.
		new ProjectManager(felix.getBundleContext()).open(local, local.getAvailableProjects().get(0));
		List<DataObject> opened = handler.getAllLoadedObjects();
		assertEquals(2, opened.size());
		assertEquals(objects.get(0).getLocationAsVec4(), opened.get(0).getLocationAsVec4());
		// The second marker's first resource still points at the photo's URI.
		assertEquals(photo.toUri(), opened.get(1).getResources().get(0).getPath());
	}

	/**
	 * An exported .a4d is refused where its name exists and accepted in an empty database.
	 */
	@Test
	public void exportedProjectImportsOnlyUnderAFreeName() throws Exception {
		local.setLocation(home.resolve("Export").toUri());
		DBProject project = local.newProject("Trip");
		// One child node is added to check that the node tree survives export and import.
		project.getProjectNode().getChildren().add(new DBNode());
		project.setProperty("Version", "exported");
		// With a null context and no objects, only the project itself is written.
		local.saveProject(null, project, null);
		local.exportProject(project, home, false);
		// Changed after the export, so the archive holds "exported" while the database holds
		// "changed".
		project.setProperty("Version", "changed");
		local.saveProject(null, project, null);

		Path archive = home.resolve("Trip.a4d");
		// Trip already exists in this database, so the import must be refused and "changed" kept.
		local.importProject(archive);
		assertEquals("changed", local.openProject(project).getProperty("Version"));
		// A fresh location with no projects, where the same archive must be accepted.
		local.setLocation(home.resolve("Empty").toUri());
		local.importProject(archive);
		assertEquals(List.of("Trip"), names(local.getAvailableProjects()));
		assertEquals("exported", local.openProject(project).getProperty("Version"));
		assertEquals(1, local.openProject(project).getProjectNode().getChildren().size());
	}

	/**
	 * A project whose project file cannot be read is listed, but exporting it writes nothing.
	 */
	@Test
	public void unreadableProjectIsNotExported() throws Exception {
		local.setLocation(home.resolve("Damaged").toUri());
		Files.createDirectories(home.resolve("Damaged/Lost"));
		// project.bin holds bytes that cannot be read as a project. The folder name Lost still
		// makes it a listed project.
		Files.write(home.resolve("Damaged/Lost/project.bin"), "damaged".getBytes());
		local.exportProject(local.getAvailableProjects().get(0), home, false);
		// Nothing may be written, so no Lost.a4d appears in home.
		assertFalse(Files.exists(home.resolve("Lost.a4d")));
	}

	@Test
	public void decompressInvertsCompress() throws Exception {
		// Repeated 50 times so the input has enough redundancy that compression must shrink it.
		byte[] json = "{\"name\":\"Site\",\"properties\":{}}".repeat(50).getBytes();
		byte[] packed = DBManagerHelper.compress(json);
		assertEquals(true, packed.length < json.length);
		assertArrayEquals(json, DBManagerHelper.decompress(packed));
		// Empty input must also round-trip, to an empty array.
		assertArrayEquals(new byte[0], DBManagerHelper.decompress(DBManagerHelper.compress(new byte[0])));
	}

}
