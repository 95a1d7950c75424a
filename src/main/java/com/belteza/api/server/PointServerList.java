/*
 * Keeps the application's servers in a static map keyed by URL and mirrors that map in a text file
 * in the home folder. The static block loads the file when the class is first used, building each
 * server and adding it through addServer. addServer, removeServer and every property change
 * reported by a listed server rewrite the whole file.
 */
package com.belteza.api.server;

import com.belteza.api.Api;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PointServerList {
	/**
	 * Keyed by URL; a later setURL re-keys the entry under the new URL.
	 */
	private static Map<String, PointServer> pointServers = Collections.synchronizedMap(new HashMap<String, PointServer>());
	private final static File serversFile = new File(Api.ARENA_HOME_FOLDER+"/serversV3.lst");
	/**
	 * Shared listener on each added server. A url change re-keys the entry only if the old URL
	 * still mapped to that same server, and any reported change rewrites the file.
	 */
	private static final PropertyChangeListener pcl = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("url".equals(evt.getPropertyName()) && pointServers.remove(evt.getOldValue(), evt.getSource()))
				pointServers.put(((PointServer) evt.getSource()).getURL(), (PointServer) evt.getSource());
			updateServerFile();
		}
	};

	static {
		// Runs on first use of the class; each server built here validates its user at once, so
		// loading makes one request per stored server.
		readServerFile();
	}

	public static PointServer getServer(String url) {
		return pointServers.get(url);
	}

	public static void addServer(PointServer server) {
		// A server with the same URL as an existing one replaces it in the map.
		pointServers.put(server.getURL(), server);
		server.addPropertyChangeListener(pcl);
		updateServerFile();
	}

	public static void removeServer(PointServer server) {
		pointServers.remove(server.getURL());
		server.removePropertyChangeListener(pcl);
		updateServerFile();
	}

	public static boolean contains(String url) {
		return pointServers.get(url)!=null;
	}

	public static List<PointServer> getAllPointServers() {
		List<PointServer> servers = new ArrayList<>();
		// A copy, so later changes to the map do not affect the returned list.
		servers.addAll(pointServers.values());
		return servers;
	}
	
	public static void clear() {
		// Empties only the map; the file and the listeners on the servers are left as they are.
		pointServers.clear();
	}

	private static void updateServerFile() {
		try {
			// Overwrites the file with a url line and a name line per server, each ending in CRLF,
			// in map order.
			BufferedWriter bw =new BufferedWriter(new OutputStreamWriter(new FileOutputStream(serversFile)));
			try {
				for (PointServer ps : getAllPointServers()) {
					bw.write(ps.getURL()+"\r\n");
					bw.write(ps.getName()+"\r\n");
				}
			}
			finally {
				bw.flush();
				bw.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void readServerFile() {
		pointServers.clear();
		try {
			if (serversFile.exists()) {
				// The file is read fully into memory first, because each addServer call below
				// rewrites the same file.
				BufferedReader br =new BufferedReader(new InputStreamReader(new ByteArrayInputStream(Files.readAllBytes(serversFile.toPath()))));
				try {
					String line;
					// each server is stored as two lines: url, name
					while ((line=br.readLine())!=null) {
						String url = line;
						// If the file ends right after a url line, the name is null.
						String name = br.readLine();
						addServer(new PointServer(url, name));
					}
				} finally {
					br.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
