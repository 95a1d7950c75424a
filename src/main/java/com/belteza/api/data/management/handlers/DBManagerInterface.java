package com.belteza.api.data.management.handlers;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBProject;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Basic interface that all API external DBManager classes must implement. Used to manage reading
 * and writing of project files, given locations.
 */
public interface DBManagerInterface {

  // The data base location as an URI
  public void setLocation(URI databaseLocation);

  /**
   * Implementations may return null when no location can be resolved.
   */
  public URI getLocation();

  // Creates a new DBProject
  public DBProject newProject(String name);

  // Opens and returns a DBproject with a given name in the DBFolder
  public DBProject openProject(DBProject project);

  // Saves the given DBProject in the DBFolder
  public void saveProject(BundleContext context, DBProject project, List<DataObject> objects);

  // Retrieves a list of available projects in the database folder
  public List<DBProject> getAvailableProjects();

  // Renames the given project to the new name
  public void renameProject(DBProject project, String name);

  // Deletes the given project
  public void deleteProject(DBProject project);

  // Exports the given project to the target directory.
  public void exportProject(DBProject project, Path location, boolean includeResources);

  // Imports a project from the target archive file
  public void importProject(Path location);

  // Packages the given project to target location, including all dependencies as a runnable
  // software collection in a single folder.
  public void packageProject(Path location, DBProject project, boolean includeResources);

  // Creates a backup file for this project, keeping a limited number of old project versions.
  public void backupProjectFile(DBProject project);

}
