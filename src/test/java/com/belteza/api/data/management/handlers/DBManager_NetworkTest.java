package com.belteza.api.data.management.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belteza.api.Api;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBProject;
import com.belteza.api.data.management.DBResource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import pointserver.PointServerReplacement;

public class DBManager_NetworkTest {

	/**
	 * J11, J30: a project saved by the local manager, served by the replacement named in
	 * serversV3.lst, is listed and opened, and its resource is fetched into the processing folder.
	 */
	@Test
	public void listsAndOpensServedProject() throws Exception {
		File home = Files.createTempDirectory("arena-home").toFile();
		Api.ARENA_HOME_FOLDER = home.getAbsolutePath() + File.separator;
		Api.ARENA_PROCESSING_FOLDER = Api.ARENA_HOME_FOLDER + "Processing" + File.separator;
		File served = new File(home, "served");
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
		local.saveProject(null, project, null);

		HttpServer server = PointServerReplacement.start(served, 0);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			Files.write(new File(home, "serversV3.lst").toPath(), (url + "\r\nTest server\r\n").getBytes());
			DBManager_Network network = new DBManager_Network();
			network.setLocation(URI.create(url));
			assertEquals(url, network.getLocation().toString());

			List<DBProject> projects = network.getAvailableProjects();
			assertEquals(1, projects.size());
			assertEquals("Site A", projects.get(0).getName());
			DBProject opened = network.openProject(projects.get(0));
			DBManager.setManager(network);
			File fetched = opened.getProjectNode().getChildren().get(0).getResources().get(0).getFile();
			assertTrue(fetched.getPath().startsWith(Api.ARENA_PROCESSING_FOLDER));
			assertArrayEquals(content, Files.readAllBytes(fetched.toPath()));
		} finally {
			server.stop(0);
			DBManager.setManager(null);
		}
	}

}
