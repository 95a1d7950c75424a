/*
 * Talks to one point-cloud server over HTTP GET. It builds request URLs from the base URL, a path
 * and a query, and returns the reply either as text or as a fixed-size byte array. A token
 * obtained by validateUser is appended to every later query. The token is fetched in the
 * constructor, again every 30 seconds by a daemon timer, and for every listed server whenever
 * setUserName changes the shared user name. The two listing methods parse JSON from the text
 * fetch, and changes to the URL or name are reported to property listeners.
 */
package com.belteza.api.server;

import com.belteza.api.data.management.DBPassword;
import com.belteza.api.data.management.DBProject;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointServer {
	private String url;
	private String name;
	/**
	 * Creation time in milliseconds, used as an id; two servers built in the same millisecond get
	 * the same value.
	 */
	private final long uid = System.currentTimeMillis();
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private String token = "";
	/**
	 * Static, so one user name is shared by every server and sent in each validation request.
	 */
	private static String userName = ""; 


	public PointServer(String url, String name) {
		this.url = url;
		if (!this.url.toLowerCase().matches("https?://.*"))
			this.url = "http://"+url;
		this.name = name;
		validateUser();
		
			// revalidate the user periodically to keep the token fresh
			Timer t = new Timer("UserTimer", true);
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					validateUser();
				}
			};
			// Daemon timer, so it does not keep the JVM alive; the first run is immediate, then
			// one every 30000 ms, with one timer thread per server.
			t.scheduleAtFixedRate(task, 0, 30000);
	}
	
	public static void setUserName (String user) {
		userName = user;
		// Revalidates each registered server so its token matches the new user name; servers never
		// added to PointServerList are not touched.
		for (PointServer server : PointServerList.getAllPointServers()) {
			server.validateUser();
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(pcl);
	}

	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener(pcl);
	}

	public long getUID() {
		return uid;
	}

	public String getURL() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	public void setURL(String url) {
		// Compares against the stored, possibly prefixed URL; an unchanged value fires no event.
		if (!this.url.equals(url)) {
			String before = this.url;
			this.url = url;
			if (!this.url.toLowerCase().matches("https?://.*"))
				this.url = "http://"+url;
			// PointServerList uses the old value of this event to find and re-key its entry.
			pcs.firePropertyChange("url", before, url);
		}
	}

	public void setName(String name) {
		if (!this.name.equals(name)) {
			String before = this.name;
			this.name = name;
			pcs.firePropertyChange("name", before, name);
		}
	}
	
	private String applyToken (String request) {
		// With no token the query goes out unchanged; otherwise e.g. "projects" becomes
		// "projects&token=T".
		if (token==null || token.isEmpty())
			return request;
		return request+"&token="+token;
	}
	
	private synchronized void validateUser() {
		// Cleared first so applyToken adds no old token to the validation request itself.
		token = "";
		token = getServerStringData("", "user="+DBPassword.processPassword(userName, true));
		// short answers are not valid tokens
		if (token!=null && token.length()<10)
			token = "";
		// Logs the user name and only a placeholder, never the token itself.
		System.out.println(userName+" = "+(token!=null && !token.isEmpty() ? "<token>" : ""));
	}

	public List<DBProject> getAvailableProjects() {
		List<DBProject> projects = new ArrayList<DBProject>();
		try {
			// A failed fetch yields "", which JSONObject rejects, so the catch returns an empty
			// list.
			JSONObject object = new JSONObject(getServerStringData("", "projects"));
			JSONArray jsonprojs = object.getJSONArray("Projects");
			// entries come in pairs: name, last modified
			for (int i=0;i<jsonprojs.length();i+=2) {
				DBProject project = new DBProject();
				project.setName(jsonprojs.getString(i));
				// An odd-length array makes getLong(i+1) throw, and the projects read before that
				// point are still returned; e.g. ["a", 100, "b", 200] gives two projects.
				project.setLastModified(jsonprojs.getLong(i+1));
				projects.add(project);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return projects;
	}
	
	public List<ServerCloud> getAvailablePointClouds() {
		ArrayList<ServerCloud> pointClouds = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(getServerStringData("", "listjson"));
			for (int i=0;i<array.length();i++) {
				ServerCloud sc = new ServerCloud();
				// Every key must be present; a missing one throws, and the list then holds only
				// the earlier entries.
				JSONObject entry = array.getJSONObject(i);
				sc.name = entry.getString("name");
				sc.link = entry.getString("link");
				sc.pointCount = entry.getInt("pointcount");
				sc.uuid = entry.getString("uuid");
				sc.folder = entry.getString("folder");
				sc.date = entry.getLong("date");
				pointClouds.add(sc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pointClouds;
	}
	
	/**
	 * Synchronized like validateUser and getServerData, so one server instance runs one request at
	 * a time.
	 */
	public synchronized String getServerStringData (String path, String query) {
		try {
			query = applyToken(query);
			
			// Drops one leading slash, so "/data" and "data" both give base + "/data".
			if (path.indexOf("/")==0)
				path = path.substring(1);
			URL newURL = new URL(url.replace(" ", "%20")+"/"+path.replace(" ", "%20")+"?"+query.replace(" ", "%20"));
			HttpURLConnection servletConnection = (HttpURLConnection) newURL.openConnection();
			servletConnection.setReadTimeout(5000);
			servletConnection.setConnectTimeout(5000);
			BufferedReader br = new BufferedReader(new InputStreamReader(servletConnection.getInputStream()));
			String line;
			StringBuilder sb = new StringBuilder();
			// Line breaks are dropped, so a multi-line reply comes back as one string.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including the 5 s connect or read timeout, is reported as an empty
			// string.
			return "";
		}
	}

	/**
	 * Returns an array of exactly size bytes; if the reply is shorter, the remaining bytes stay
	 * zero, and any failure returns null.
	 */
	public synchronized byte[] getServerData(String path, String query, int size) {
		try {
			query = applyToken(query);
			if (path.indexOf("/")==0)
				path = path.substring(1);
			URL newURL = new URL(url.replace(" ", "%20")+"/"+path.replace(" ", "%20")+"?"+query.replace(" ", "%20"));
			HttpURLConnection servletConnection = (HttpURLConnection) newURL.openConnection();
			servletConnection.setReadTimeout(5000);
			servletConnection.setConnectTimeout(5000);
			DataInputStream dis = new DataInputStream(servletConnection.getInputStream());
			byte [] dat = new byte[size];
			byte [] buffer = new byte[1024];
			ByteBuffer readData = ByteBuffer.wrap(dat).order(ByteOrder.LITTLE_ENDIAN);
			int bytesRead = 0;
			int read = 1;
			// Reads in 1024-byte chunks until size bytes have arrived or the stream ends.
			while (bytesRead<size && read!=-1) {
				read = dis.read(buffer);
				if (read==-1)
					break;
				readData.put(buffer, 0, read);
				bytesRead+=read;
			}
			dis.close();
			return dat;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
