package com.belteza.api.data.management.handlers;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBProjectObject;
import com.belteza.api.data.management.DBResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Helpers shared by the project managers: compression of project files, copying and re-pointing
 * of resources, and the objects of the registered services.
 */
public class DBManagerHelper {

	/**
	 * GZIP compresses the data; decompress is its inverse.
	 */
	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the GZIP stream writes its trailer, so the bytes are read only after the try
		// block ends; reading inside it gives truncated data.
		try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
			gos.write(data);
		}
		return bos.toByteArray();
	}

	public static byte[] decompress(byte[] data) throws IOException {
		try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return gis.readAllBytes();
		}
	}

	/**
	 * Copies the resource into the destination folder at its place relative to the folder of the
	 * root file (a node's first file), and points the node's entry for it at the copy.
	 */
	public static void copyFile(DBNode node, DBResource resource, File root, String destFolder) {
		try {
			File source = resource.getFile();
			// The source's path relative to the root file's folder is kept, e.g. root
			// /data/scan/a.las and source /data/scan/tex/b.png give destFolder/tex/b.png.
			File target = new File(destFolder, root.getParentFile().toPath().relativize(source.toPath()).toString());
			target.getParentFile().mkdirs();
			if (source.isDirectory()) {
				copyFolder(source, target);
			} else {
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			DBResource copy = new DBResource(target.toURI());
			// The copy keeps the original uuid, so anything referring to the resource by uuid
			// still finds it.
			copy.setUuid(resource.getUuid());
			int index = node.getResources().indexOf(resource);
			// When the resource is not in the node, the file is still copied but the node is left
			// unchanged.
			if (index >= 0) {
				node.getResources().set(index, copy);
			}
		} catch (Exception e) {
			// Failures are only printed, and the node keeps its original entry.
			e.printStackTrace();
		}
	}

	public static void copyFolder(File source, File destination) throws IOException {
		FileUtils.copyDirectory(source, destination);
	}

	/**
	 * Points the node's resources at the copies kept next to the project (in the database folder),
	 * in the layout copyFile writes: a folder named after the node's first file and its uuid.
	 * Symbolic links keep their references.
	 */
	public static void updateNodeReferences(DBNode node, boolean recursive) {
		if (!node.getResources().isEmpty() && !node.symbolicLink) {
			File first = new File(node.getResources().get(0).getPath());
			// Example: first file /x/scan.las on a node with uuid abc gives the folder
			// <location>/scan.las_abc.
			File folder = new File(new File(DBManager.getLocation()), first.getName() + "_" + node.getUuid());
			for (DBResource resource : node.getResources()) {
				// Each path is taken relative to the first file's folder, e.g. /x/tex/b.png
				// becomes <folder>/tex/b.png and the first file becomes <folder>/scan.las.
				File relative = first.getParentFile().toPath().relativize(new File(resource.getPath()).toPath()).toFile();
				resource.setPath(new File(folder, relative.getPath()).toURI());
			}
		}
		if (recursive) {
			for (DBNode child : node.getChildren()) {
				updateNodeReferences(child, true);
			}
		}
	}

	/**
	 * True when every resource of the node and its children (symbolic links aside) exists.
	 */
	public static boolean checkNodeReferences(DBNode node) {
		boolean valid = true;
		if (!node.symbolicLink) {
			for (DBResource resource : node.getResources()) {
				// &= checks every resource with no early exit; one missing file makes the whole
				// result false.
				valid &= resource.getFile().exists();
			}
		}
		for (DBNode child : node.getChildren()) {
			valid &= checkNodeReferences(child);
		}
		return valid;
	}

	/**
	 * Every registered DBProjectObject service.
	 */
	public static List<DBProjectObject> getAllProjectObjects(BundleContext context) {
		List<DBProjectObject> objects = new ArrayList<DBProjectObject>();
		for (Object service : getServices(context, DBProjectObject.class)) {
			objects.add((DBProjectObject) service);
		}
		return objects;
	}

	/**
	 * The loaded objects of every registered DataObjectHandlerInterface service.
	 */
	public static List<DataObject> getAllDataObjects(BundleContext context) {
		List<DataObject> objects = new ArrayList<DataObject>();
		for (Object handler : getServices(context, DataObjectHandlerInterface.class)) {
			objects.addAll(((DataObjectHandlerInterface) handler).getAllLoadedObjects());
		}
		return objects;
	}

	/**
	 * Every registered service of the given type, released again before returning.
	 */
	static List<Object> getServices(BundleContext context, Class<?> type) {
		List<Object> services = new ArrayList<Object>();
		try {
			ServiceReference<?>[] references = context.getAllServiceReferences(type.getName(), null);
			// getAllServiceReferences returns null, not an empty array, when no service of the
			// type is registered.
			if (references != null) {
				for (ServiceReference<?> reference : references) {
					services.add(context.getService(reference));
					// Each reference is released right after getService, so this list holds no
					// usage counts on the services.
					context.ungetService(reference);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return services;
	}

}
