package com.belteza.api.data.management;

import com.belteza.api.data.management.handlers.DBManagerInterface;
import com.belteza.api.data.management.handlers.DBManager_Local;

import java.net.URI;

/**
 * Holds the current project and the manager it came from: the local database (default) or, once a
 * project is opened from a point server, the network manager of that server.
 */
public class DBManager {

	private static DBManagerInterface manager;

	private static DBProject currentProject;

	public static synchronized DBManagerInterface getManager() {
		if (manager == null) {
			// The local database manager is created on first use.
			manager = new DBManager_Local();
		}
		return manager;
	}

	/**
	 * Does not change the current project.
	 */
	public static synchronized void setManager(DBManagerInterface manager) {
		DBManager.manager = manager;
	}

	public static DBProject getCurrentProject() {
		return currentProject;
	}

	public static void setCurrentProject(DBProject project) {
		currentProject = project;
	}

	/**
	 * The location of the manager in use: the database folder, or for a network project the
	 * server's URL (its key in PointServerList).
	 */
	public static URI getLocation() {
		// Creates the local manager first if no manager is set.
		return getManager().getLocation();
	}

}
