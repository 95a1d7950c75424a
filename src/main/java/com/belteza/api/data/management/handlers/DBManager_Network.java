package com.belteza.api.data.management.handlers;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBProject;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.server.PointServer;
import com.belteza.api.server.PointServerList;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Manager class used to handle interactions with a remote system hosted on a network. Performs work
 * similar to the local DBManager, but delegates all work to a remote database source.
 */
public class DBManager_Network implements DBManagerInterface {

  // Currently active server
  private static PointServer server;

  /**
   * Selects the server whose URL is contained in this address; if none matches, server stays unset
   * and later calls fail.
   */
  public DBManager_Network() {
    try {
      setLocation(new URI("http://127.0.0.1:10123"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // The data base location as an URI
  public URI getLocation() {
    try {
      return new URI(server.getURL());
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public void setLocation(URI databaseLocation) {
    for (PointServer ps : PointServerList.getAllPointServers()) {
      // A case-insensitive containment match, so the first listed server whose URL is a substring
      // of the location wins.
      if (databaseLocation.toString().toLowerCase().contains(ps.getURL().toLowerCase())) {
        server = ps;
        break;
      }
    }
  }

  // Creates a new DBProject
  public DBProject newProject(String name) {
    // Always returns null; projects cannot be created remotely.
    return null;
  }

  // Opens and returns a remote DBproject with a given name in the DBFolder
  public DBProject openProject(DBProject project) {
    DBProject proj = null;
    String result = server.getServerStringData("",
        "projectjson=" + project.getName().replace(" ", "%20"));
    if (result != null && !result.isEmpty()) {
      proj = DBProject.fromJSON(result);
      proj.setName(project.getName());
      updatePaths(proj.getProjectNode(), project);
    }
    return proj;
  }

  // Retrieves a list of available remote projects in the remote database
  public List<DBProject> getAvailableProjects() {
    return server.getAvailableProjects();
  }

  // Renames the given remote project to the new name
  public void renameProject(DBProject project, String name) {}

  // Deletes the given remote project
  public void deleteProject(DBProject project) {}

  // Given a remote node, sets the appropriate network access flag to all associated resources
  private static void updatePaths(DBNode node, DBProject project) {
    // Nodes marked as symbolic links keep their resources local; their children are still visited.
    if (!node.symbolicLink) {
      for (DBResource resource : node.getResources()) {
        resource.setRemote(true);
      }
    }
    for (DBNode cNode : node.getChildren()) {
      updatePaths(cNode, project);
    }
  }

  // Not implemented
  @Override
  public void saveProject(BundleContext context, DBProject project, List<DataObject> objects) {

  }

  // Not implemented
  @Override
  public void backupProjectFile(DBProject project) {

  }

  // Not implemented
  @Override
  public void importProject(Path location) {

  }

  // Not implemented
  @Override
  public void exportProject(DBProject project, Path location, boolean includeResources) {

  }

  @Override
  public void packageProject(Path location, DBProject project, boolean includeResources) {}

}
