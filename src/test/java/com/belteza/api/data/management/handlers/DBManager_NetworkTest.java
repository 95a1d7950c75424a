package com.belteza.api.data.management.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belteza.api.Api;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBProject;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.server.PointServer;
import com.belteza.api.server.PointServerList;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pointserver.PointServerReplacement;

public class DBManager_NetworkTest {

	private static File home;
	private static File served;
	private static HttpServer server;
	private static String url;

	/**
	 * The servers file is read once, when the list is first used, so it is written before any test.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("arena-home").toFile();
		// The trailing separator is needed because names are appended to it directly, as on the
		// next line.
		Api.ARENA_HOME_FOLDER = home.getAbsolutePath() + File.separator;
		Api.ARENA_PROCESSING_FOLDER = Api.ARENA_HOME_FOLDER + "Processing" + File.separator;
		served = new File(home, "served");
		served.mkdirs();
		// Port 0 lets the system pick a free port, and the URL is built from the port actually
		// bound.
		server = PointServerReplacement.start(served, 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Address and name lines alternate, split by CRLF. There are three servers: the
		// replacement over http, one https, and one with no scheme, which is the count
		// listsServersOfTheFile expects.
		Files.write(new File(home, "serversV3.lst").toPath(), (url + "\r\nTest server\r\n"
				+ "https://127.0.0.1:1\r\nSecure server\r\nlocalhost:1\r\nNamed by host\r\n").getBytes());
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	/**
	 * A project saved by the local manager, served by the replacement named in
	 * serversV3.lst, is listed and opened, and its resource is fetched into the processing folder;
	 * a read past the resource's end gives its tail and zeros.
	 */
	@Test
	public void listsAndOpensServedProject() throws Exception {
		File resource = new File(served, "data/cloud.bin");
		resource.getParentFile().mkdirs();
		byte[] content = new byte[150000];
		new Random(3).nextBytes(content);
		Files.write(resource.toPath(), content);

		DBManager_Local local = new DBManager_Local();
		local.setLocation(served.toURI());
		DBProject project = local.newProject("Site A");
		DBNode node = new DBNode();
		node.getResources().add(new DBResource(resource.toURI()));
		project.getProjectNode().getChildren().add(node);
		// Saved under the served folder, so the replacement serves the project that the network
		// manager then lists.
		local.saveProject(null, project, null);

		try {
			DBManager_Network network = new DBManager_Network();
			network.setLocation(URI.create(url));
			assertEquals(url, network.getLocation().toString());

			List<DBProject> projects = network.getAvailableProjects();
			assertEquals(1, projects.size());
			assertEquals("Site A", projects.get(0).getName());
			DBProject opened = network.openProject(projects.get(0));
			// Set before the resource is read, and cleared in the finally block so no other test
			// sees it.
			DBManager.setManager(network);
			DBResource remote = opened.getProjectNode().getChildren().get(0).getResources().get(0);
			File fetched = remote.getFile();
			assertTrue(fetched.getPath().startsWith(Api.ARENA_PROCESSING_FOLDER));
			assertArrayEquals(content, Files.readAllBytes(fetched.toPath()));
			// A 1000-byte read from 149900 of 150000 bytes. copyOfRange pads past the end with
			// zeros, so 100 tail bytes then 900 zeros are expected.
			assertArrayEquals(Arrays.copyOfRange(content, content.length - 100, content.length + 900),
					remote.getData(content.length - 100, 1000));
		} finally {
			DBManager.setManager(null);
		}
	}

	/**
	 * Every server of serversV3.lst is listed once, also after one without a scheme is saved
	 * back with http://, and a secure one keeps its own address.
	 */
	@Test
	public void listsServersOfTheFile() {
		assertEquals(3, PointServerList.getAllPointServers().size());
		DBManager_Network network = new DBManager_Network();
		network.setLocation(URI.create("https://127.0.0.1:1"));
		assertEquals("https://127.0.0.1:1", network.getLocation().toString());
	}

	/**
	 * A server whose address was changed is found under the new one, and removing it takes it
	 * off the list and out of the file.
	 */
	@Test
	public void removesServerWithChangedAddress() throws Exception {
		PointServer moved = new PointServer("http://127.0.0.1:1/a", "Moved server");
		PointServerList.addServer(moved);
		moved.setURL("http://127.0.0.1:1/b");
		assertSame(moved, PointServerList.getServer("http://127.0.0.1:1/b"));
		PointServerList.removeServer(moved);
		assertFalse(PointServerList.getAllPointServers().contains(moved));
		// The file is read back too, not only the list.
		assertFalse(new String(Files.readAllBytes(new File(home, "serversV3.lst").toPath())).contains("Moved server"));
	}

	/**
	 * A server that takes the connection but never answers does not hold the caller forever.
	 */
	@Test(timeout = 20000)
	public void silentServerDoesNotHang() throws Exception {
		// The connection is taken on loopback but never answered. The constructor must return
		// within the 20-second timeout.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new PointServer("http://127.0.0.1:" + silent.getLocalPort(), "Silent server");
		}
	}

}
