package com.belteza.api.data.management.handlers;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBProject;
import com.belteza.api.data.management.DBProjectObject;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import gov.nasa.worldwind.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;

import net.jimmc.jshortcut.JShellLink;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.osgi.framework.BundleContext;

/**
 * Manager class used to handle interactions with the local file system. Responsible for saving and loading all
 * project data from the database folder, as well as importing, exporting, and packaging projects.
 */
public class DBManager_Local implements DBManagerInterface {

  // Currently active database folder
  private static URI databaseLocation = new File(Api.ARENA_HOME_FOLDER + "/Database/").toURI();

  /**
   * Shared copy buffer of about 63 MiB, allocated once when the class loads. Since it is static,
   * simultaneous compressFiles calls would share it.
   */
  private static final byte[] DATA_BUFFER = new byte[66453504];

  static {
    // Make sure the database location at least exists
    new File(databaseLocation).mkdirs();
  }

  // The data base location as an URI
  public URI getLocation() {
    return databaseLocation;
  }

  public void setLocation(URI databaseLocation) {
    DBManager_Local.databaseLocation = databaseLocation;
  }

  // Resolves the given file name relative to the database folder
  private File getDBFile(String fileName) {
    File f = new File(databaseLocation);
    return new File(f, fileName);
  }

  // Creates a new DBProject
  public DBProject newProject(String name) {
    DBProject currentProject = new DBProject();
    currentProject.setName(name);
    return currentProject;
  }

  // Opens and returns a DBproject with a given name in the DBFolder
  public DBProject openProject(DBProject project) {
    File inputFile = getDBFile(project.getName() + "/project.bin");
    DBProject proj = null;
    try {

      // Decompress the project json data, as it is compressed when written to disk
      byte[] dat = DBManagerHelper.decompress(Files.readAllBytes(inputFile.toPath()));
      String json = new String(dat);
      proj = DBProject.fromJSON(json);
      proj.setName(project.getName());
      // Standalone packages keep resources next to the project, so node references are rewritten
      // to match.
      if (Api.isStandAlone()) {
        // Packaged version
        DBManagerHelper.updateNodeReferences(proj.getProjectNode(), true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return proj;

  }

  // Retrieves a list of available projects in the database folder
  public List<DBProject> getAvailableProjects() {
    List<DBProject> projects = new ArrayList<DBProject>();
    try {
      // listFiles returns null if the folder is missing; the loop then throws and the exception is
      // swallowed, giving an empty list. A subfolder that cannot be listed is skipped.
      File[] projectFolders = new File(databaseLocation).listFiles();
      // Keep track of only folders
      for (File f : projectFolders) {
        if (f.isDirectory()) {
          File[] contents = f.listFiles();
          for (File f2 : contents != null ? contents : new File[0]) {
            if (f2.isFile()) {
              // A folder counts as a project if any file path in it contains "project.bin",
              // regardless of case.
              if (f2.getAbsolutePath().toLowerCase().contains("project.bin")) {
                // It only makes sense to create a available project if it actually exists
                DBProject project = new DBProject();
                project.setName(f.getName());
                projects.add(project);
                break;
              }
            }
          }
        }
      }
    } catch (Exception e) {
    }
    return projects;
  }

  // Renames the given project to the new name
  public void renameProject(DBProject project, String name) {
    File f1 = getDBFile(project.getName());
    File f2 = getDBFile(name);
    // The result of renameTo is ignored, so a failed rename is not reported.
    f1.renameTo(f2);

  }

  // Deletes the given project
  public void deleteProject(DBProject project) {
    try {
      FileUtils.deleteDirectory(getDBFile(project.getName()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Saves the current project scenes and configuration to the database folder
  public void saveProject(BundleContext context, DBProject project, List<DataObject> objects) {

    BufferedWriter bw = null;
    try {
      if (objects != null) {
        HistoryTracker.removeAllInstancesFromHistory(objects);
        // Keep the previous version as backup
        backupProjectFile(project);
        // Regenerate the project scenes
        project.getProjectNode().getChildren().clear();
        for (DataObject object : objects) {
          project.getProjectNode().getChildren().add(object.toDBNode());
        }
        SystemCoordinates.toDBProject();
        // Save all handlers
        for (DBProjectObject handler : DBManagerHelper.getAllProjectObjects(context)) {
          handler.save();
        }
      }
      File outputFolder = getDBFile(project.getName());
      outputFolder.mkdirs();
      File outputFile = new File(outputFolder.getAbsolutePath() + "/project.bin");
      Files.write(outputFile.toPath(),
          DBManagerHelper.compress(DBProject.toJSON(project).getBytes()), StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING);
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(),
          Language.getTranslatedText("Api", "error_save"),
          Language.getTranslatedText("Api", "warning"), JOptionPane.ERROR_MESSAGE);
    } finally {
      if (bw != null) {
        try {
          bw.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

  }

  // Creates a backup file for this project. Keeps track of only 9 old project versions. This is
  // another layer of data assurance.
  public void backupProjectFile(DBProject project) {

    try {
      Calendar c = Calendar.getInstance();
      // The timestamp is not zero-padded and has one-second resolution, so two backups within a
      // second reuse one name and the second replaces the first.
      String identifier = c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + "_"
          + c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.HOUR_OF_DAY) + "_"
          + c.get(Calendar.MINUTE) + "_" + c.get(Calendar.SECOND);
      File location = getDBFile(project.getName());
      File projectFile = new File(location.getAbsolutePath() + "/project.bin");
      if (projectFile.exists()) {
        File[] currentFiles = location.listFiles();
        List<File> bakFiles = new ArrayList<File>();
        for (File f : currentFiles) {
          if (f.getName().toLowerCase().endsWith(".bak")) {
            bakFiles.add(f);
          }
        }
        // Newest first, so indices 0 to 8 are kept and older ones are deleted; together with the
        // new copy, up to 10 .bak files can remain.
        bakFiles.sort(fileDateComparator);
        for (int i = 0; i < bakFiles.size(); i++) {
          if (i > 8) {
            bakFiles.get(i).delete();
          }
        }
        // At this point, there are only a certain number of .bak files in this folder.
        File backup = new File(location.getAbsolutePath() + "/project_" + identifier + ".bak");
        Files.copy(projectFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (Exception e) {
      LogHelper.logError(DBProject.class, e.getStackTrace());
    }
  }

  // Removes the extension from the string, if present.
  private String removeExtension(String s) {
    String separator = System.getProperty("file.separator");
    String filename;
    // Remove the path up to the filename.
    int lastSeparatorIndex = s.lastIndexOf(separator);
    if (lastSeparatorIndex == -1) {
      filename = s;
    } else {
      filename = s.substring(lastSeparatorIndex + 1);
    }
    // Remove the extension.
    int extensionIndex = filename.lastIndexOf(".");
    if (extensionIndex == -1)
      return filename;
    return filename.substring(0, extensionIndex);
  }

  // Sorts files from newest to oldest
  private static final Comparator<File> fileDateComparator = new Comparator<File>() {
    @Override
    public int compare(File file1, File file2) {
      long l1 = file1.lastModified();
      long l2 = file2.lastModified();
      if (l1 > l2) {
        return -1;
      } else {
        return 1;
      }
    }
  };

  // Expands the given tar archive into the destination folder
  private void expandTarFile(File inputFile, File dest) {
    try {
      if (!dest.exists()) {
        dest.mkdirs();
      }
      // The trailing separator stops a sibling like "dest2" from matching the "dest" prefix.
      String destRoot = dest.getCanonicalPath() + File.separator;
      TarArchiveInputStream tarIn = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(inputFile)));
      TarArchiveEntry tarEntry = tarIn.getNextTarEntry();
      while (tarEntry != null) {
        // create a file with the same name as the tarEntry
        File destPath = new File(dest, tarEntry.getName());
        // Entries that would end up outside the destination folder are skipped
        if (!destPath.getCanonicalPath().startsWith(destRoot)) {
          tarEntry = tarIn.getNextTarEntry();
          continue;
        }
        if (tarEntry.isDirectory()) {
          destPath.mkdirs();
        } else {
          if (!destPath.getParentFile().exists()) {
            destPath.getParentFile().mkdirs();
          }
          destPath.createNewFile();
          byte[] btoRead = new byte[1024];// 1K buffer
          BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(destPath));
          int len = 0;
          while ((len = tarIn.read(btoRead)) != -1) {
            bout.write(btoRead, 0, len);
          }
          bout.close();
          btoRead = null;
        }
        tarEntry = tarIn.getNextTarEntry();
      }
      tarIn.close();
    } catch (Exception e) {
      e.printStackTrace();
      // A damaged archive leaves no half-extracted project behind to block a later import
      FileUtils.deleteQuietly(dest);
    }
  }

  // Imports a project from the target tar archive file
  public void importProject(Path location) {

    // Importing never overwrites an existing project with the same name.
    File dest = getDBFile("/" + removeExtension(location.toFile().getName()));
    if (!dest.exists() && Api.checkDiskSpace(dest, new File[] {location.toFile()})) {
      expandTarFile(location.toFile(), dest);
      File projectFile = new File(dest, "project.bin");
      if (projectFile.exists()) {
        try {
          // It is necessary to check the project scene paths and update their references as
          // required
          byte[] dat = DBManagerHelper.decompress(Files.readAllBytes(projectFile.toPath()));
          String json = new String(dat);
          DBProject proj = DBProject.fromJSON(json);
          proj.setName(removeExtension(location.toFile().getName()));
          // Reopening from disk applies the same reference handling as a normal open, replacing
          // the instance just parsed.
          proj = openProject(proj);
          if (!DBManagerHelper.checkNodeReferences(proj.getProjectNode())) {
            // Some paths could not be updated. Prompt the user to manually select each resource
            // that is not valid
            VerificationPanel vp = new VerificationPanel(proj);
            vp.showPanel();
            // The corrected references are written back only when some paths were invalid.
            Files.write(projectFile.toPath(),
                DBManagerHelper.compress(DBProject.toJSON(proj).getBytes()),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Recursively adds each models files to the given list
   * 
   * @param node
   * @param files
   */
  private void addFilesToList(DBNode node, List<File> files) {
    for (DBResource r : node.getResources()) {
      try {
        if (r.getFile() != null) {
          files.add(r.getFile());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    for (DBNode n : node.getChildren()) {
      addFilesToList(n, files);
    }
  }

  /**
   * For each of the resources in this node and it's children, makes a copy in the file system in the target destination
   * folder, while leaving the original copy in tact. Creates one folder for each node, with the name of its first file
   * and the UUID of the node as it's folder name.
   * 
   * @param rootFolder
   * @param node
   */
  private void copyResourcesToFolder(File rootFolder, DBNode node) {
    // Start by creating a sub-folder to contain the model and all the relevant files
    if (!node.getResources().isEmpty() && !node.symbolicLink) {
      File f = node.getResources().get(0).getFile();
      // The node's uuid in the folder name keeps nodes whose first files share a name apart.
      File folder = new File(rootFolder + "/" + f.getName() + "_" + node.getUuid());
      folder.mkdirs();
      for (DBResource resource : node.getResources()) {
        DBManagerHelper.copyFile(node, resource, f, folder.getAbsolutePath());
      }
    }
    for (DBNode cNode : node.getChildren()) {
      copyResourcesToFolder(rootFolder, cNode);
    }
  }

  private void compressFiles(File outputFile, DBProject project) {
    try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        TarArchiveOutputStream tarArchiveOutputStream =
            new TarArchiveOutputStream(bufferedOutputStream)) {
      // POSIX big numbers and GNU long names allow entries over 8 GiB and paths over 100
      // characters.
      tarArchiveOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
      tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
      Path inputDirectoryPath = getDBFile(project.getName()).toPath();
      List<File> files = new ArrayList<File>();
      // Only top-level .bin and .bak files go into the archive; subfolders are left out.
      File[] found = inputDirectoryPath.toFile().listFiles(new FileFilter() {

        @Override
        public boolean accept(File pathName) {
          return (!pathName.isDirectory()) && (pathName.getAbsolutePath().toLowerCase().endsWith(".bin")
              || pathName.getAbsolutePath().toLowerCase().endsWith(".bak"));
        }

      });
      for (File f : found) {
        files.add(f);
      }
      for (int i = 0; i < files.size(); i++) {
        File currentFile = files.get(i);
        String relativeFilePath = new File(inputDirectoryPath.toUri()).toURI()
            .relativize(new File(currentFile.getAbsolutePath()).toURI()).getPath();
        TarArchiveEntry tarEntry = new TarArchiveEntry(currentFile, relativeFilePath);
        // The size must be known before the header is written, since streamed tar headers cannot
        // be rewritten afterwards.
        tarEntry.setSize(currentFile.length());
        tarArchiveOutputStream.putArchiveEntry(tarEntry);
        // In commons compress, tar entries are written in streaming mode. You need to know the size
        // before writing a file, and cannot go back to write the header.

        FileInputStream fis = new FileInputStream(currentFile);
        int read = 0;
        while (read != -1) {
          read = fis.read(DATA_BUFFER);
          if (read != -1) {
            tarArchiveOutputStream.write(DATA_BUFFER, 0, read);
          }
        }
        fis.close();
        tarArchiveOutputStream.closeArchiveEntry();
      }
      tarArchiveOutputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Exports the given project to the target directory. If the resources flag is set to false, just
  // the project files are exported. If the resources flag is true, all the resources related with
  // this project are copied to a resource folder next to the exported project.
  public void exportProject(DBProject project, Path location, boolean includeResources) {
    // Load the resource
    project = openProject(project);
    // A project file that cannot be read leaves nothing to export
    if (project == null) {
      return;
    }
    // Collect the files that will be written, to check the required disk space
    List<File> filesToCompress = new ArrayList<File>();
    // The whole project folder counts toward the space check, even though only its .bin and .bak
    // files get archived.
    filesToCompress.add(getDBFile(project.getName()));
    if (includeResources) {
      addFilesToList(project.getProjectNode(), filesToCompress);
    }
    // Check first if possible to finish, checking to make sure there is enough space
    if (Api.checkDiskSpace(location.toFile(), filesToCompress.toArray(new File[0]))) {
      File projectFile = new File(location.toFile().getAbsolutePath() + "/" + project.getName() + ".a4d");
      compressFiles(projectFile, project);
      if (includeResources) {
        File resourceFolder = new File(location.toFile(), project.getName() + "_resources");
        resourceFolder.mkdirs();
        copyResourcesToFolder(resourceFolder, project.getProjectNode());
      }
    }

  }

  // Packages the given project to target location, including all dependencies as a runnable
  // software collection in a single folder.
  public void packageProject(Path location, DBProject project, boolean includeResources) {
    try {
      // Load the resource
      project = openProject(project);
      // Folder that contains the project to export
      File currentFolder =
          new File(new File(databaseLocation).getAbsolutePath(), project.getName());
      File projectFolder;
      // Check first if possible to finish, checking to make sure there is enough space
      if (Api.checkDiskSpace(location.toFile(), new File[] {currentFolder})) {
        File softwareFolder;
        if (Configuration.isMacOS()) {
          // Open app file folder
          File sourceFolder =
              Paths.get("").toAbsolutePath().getParent().getParent().toFile();
          File destinationFolder = new File(location.toString() + "/Viewer.app/");
          DBManagerHelper.copyFolder(sourceFolder, destinationFolder);
          // Create the project folder as well at in the Resources sub-folder
          softwareFolder = destinationFolder;
          projectFolder =
              new File(softwareFolder.getAbsolutePath() + "/Contents/Resources/" + "Project");
          projectFolder.mkdirs();
        } else {
          softwareFolder = new File(location.toString(), "/Arena4D");
          projectFolder = new File(location.toString(), "/Arena4D/Project");
          softwareFolder.mkdirs();
          projectFolder.mkdirs();
          // Export the software
          // A package is a reference to the current folder that is being used. Copy all the folders
          // inside the active jar folder to the local directory
          File activeFolder = Paths.get("").toAbsolutePath().toFile();

          // Copies everything in the working directory next to the project as the runnable
          // software.
          for (File f : activeFolder.listFiles()) {
            if (f.isDirectory()) {
              FileUtils.copyDirectoryToDirectory(f, softwareFolder);
            } else {
              FileUtils.copyFileToDirectory(f, softwareFolder);
            }
          }
          // Also create shortcut
          JShellLink link = new JShellLink();
          String filePath = softwareFolder.getAbsolutePath() + "/Arena4D.exe";
          link.setFolder(location.toString());
          link.setName("Launch");
          link.setPath(filePath);
          link.save();
        }
        // Copy only the required project files, compressed only as a single file
        for (File f : currentFolder.listFiles()) {
          // Only the first .bin file found is copied, which with listFiles order is not guaranteed
          // to be project.bin.
          if (!f.isDirectory() && f.getAbsolutePath().toLowerCase().endsWith(".bin")) {
            FileUtils.copyFileToDirectory(f, projectFolder);
            break;
          }
        }
        // Copy the resources as well
        if (includeResources) {
          copyResourcesToFolder(projectFolder, project.getProjectNode());
        }

      }
    } catch (Exception e) {
      e.printStackTrace();
      LogHelper.logError(DBManager.class, e.getStackTrace());
    }
  }

}
