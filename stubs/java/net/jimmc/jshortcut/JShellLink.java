package net.jimmc.jshortcut;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Plain stand-in for JShortcut's JShellLink, which writes Windows shell links (.lnk) through a
 * native library no registry serves: save() makes the link as a symbolic link with the given name
 * in the given folder, pointing at the given path.
 */
public class JShellLink {

	private String folder;
	private String name;
	private String path;

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void save() throws IOException {
		Path link = Paths.get(folder, name);
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, Paths.get(path));
	}
}
