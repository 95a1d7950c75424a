package com.belteza.api.data.management;

import com.belteza.api.Api;
import com.belteza.api.server.PointServer;
import com.belteza.api.server.PointServerList;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.URI;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Lightweight class that represents a resource such as an image or 3d model. DBResource classes are used to keep
 * track of all the resources a scene may use when written to disk. This class handles file access, and presents a
 * single unified interface for both local and served (remote) data.
 */
public class DBResource {

	private RandomAccessFile raf;

	/**
	 * Defaults to the identity hash of this instance, so two resources built in one run rarely
	 * share an id; setUuid overwrites it when a stored value is restored.
	 */
	private int uuid = hashCode();// The local instance id of this object

	// Set to true if the file is remote
	@JsonIgnore
	private boolean serverFile = false;

	// The path to where this actual resource is located
	@JsonIgnore
	private URI path;

	// The downloaded file. If populated, does not get deleted until program closes
	private File downloadedFile = null;

	public DBResource() {

	}

	public DBResource(URI path) {
		setPath(path);
	}

	public void setRemote(boolean remote) {
		serverFile = remote;

	}

	/**
	 * Copies the remote file into the processing folder in 64 KiB requests. Any failure is printed
	 * and the partial file is not kept as the download, so the next getFile fetches it again; the
	 * processing indicator is still switched off afterwards.
	 */
	private void downloadFileFromServer() {
		try {
			// A maximum of -1 is passed because the transfer has no fixed progress range here.
			LayoutHelper.setProgressBarMaxValue(-1);
			LayoutHelper.setProcessing(true, "");
			File f = new File(path);
			String pathString = f.getAbsolutePath();
			// Strip the root from the path, so it can be placed inside the processing folder
			pathString = pathString.substring(f.toPath().getRoot().toFile().getAbsolutePath().length());
			// Stripping the root keeps the server's folder layout under the processing folder, so
			// resources with equal names in different folders do not collide.
			downloadedFile = new File(Api.ARENA_PROCESSING_FOLDER + "/" + pathString);
			downloadedFile.deleteOnExit();
			downloadedFile.getParentFile().mkdirs();
			long size = getRemoteFileSize();
			if (size < 0) {
				throw new IOException("No size for " + path);
			}
			long start = 0;
			int step = 65536;
			// A 150000 byte file is read as 65536, 65536 and then 18928 bytes; only the last
			// request is cut to the remaining size, so no read goes past the end. A size of 0
			// writes an empty file. The stream is closed even when a request or write fails.
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(downloadedFile))) {
				while (size > 0) {
					if (size > step) {
						bos.write(getData(start, step));
					} else {
						bos.write(getData(start, (int) size));
					}
					start += step;
					size -= step;
				}
				bos.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			downloadedFile = null;
		}
		LayoutHelper.setProcessing(false, "");

	}

	@JsonIgnore
	public File getFile() {
		// Remote files are downloaded once per instance and the cached copy is reused. If the
		// download fails, this returns null.
		if (serverFile) {
			if (downloadedFile == null) {
				// Download the desired file from the server and cache it inside the processing folder
				downloadFileFromServer();
			}
			return downloadedFile;
		} else {
			return new File(path);
		}
	}

	public String getPathString() {
		return path.toString();
	}

	public void setPathString(String pathString) {
		try {
			path = new URI(pathString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public URI getPath() {
		return path;
	}

	/**
	 * Changing the path closes the open handle and drops a downloaded copy, so the next access
	 * reopens the new file instead of the old one.
	 */
	public void setPath(URI path) {
		this.path = path;
		downloadedFile = null;
		if (raf != null) {
			try {
				raf.close();
				raf = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private RandomAccessFile getRaf() {
		try {
			if (raf == null && getFile() != null) {
				// Opened read-write because writeData uses the same handle; a read-only file
				// therefore cannot be opened here.
				raf = new RandomAccessFile(getFile(), "rw");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return raf;
	}

	public int getUuid() {
		return uuid;
	}

	public void setUuid(int uuid) {
		this.uuid = uuid;
	}

	public void close() {
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a buffer of exactly length bytes. For local files a failed seek or read is only
	 * printed, so the caller can get zeros back. Remote reads use the server of the current
	 * database location and pass the absolute path with forward slashes.
	 */
	public synchronized byte[] getData(long start, int length) {

		byte[] dat = new byte[length];

		if (!serverFile) {
			// Local file access
			try {
				if (this.raf == null && getFile() != null) {
					getRaf();
				}
				raf.seek(start);

				raf.readFully(dat);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Remote request
			PointServer pServer = PointServerList.getServer(DBManager.getLocation().toString());
			String request = "datablob=" + new File(getPath()).getAbsolutePath().replace("\\", "/") + "&start=" + start
					+ "&length=" + length;
			dat = pServer.getServerData("", request, length);

		}

		return dat;

	}

	/**
	 * Writes are silently ignored for remote resources; a failed local write reaches the caller.
	 */
	public synchronized void writeData(long position, byte[] data) {
		try {
			// Only local files can be written
			if (!serverFile) {
				if (this.raf == null && getFile() != null) {
					getRaf();
				}
				raf.seek(position);
				raf.write(data);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@JsonIgnore
	public long getFileSize() {
		return getFile().length();
	}

	@JsonIgnore
	public long lastModified() {
		return getFile().lastModified();
	}

	@JsonIgnore
	public String getFileName() {
		// The returned name keeps its leading "/" when one is present, so "a/b.png" gives
		// "/b.png".
		int startIndex = getPathString().lastIndexOf("/");
		if (startIndex == -1) {
			startIndex = 0;
		}

		return getPathString().substring(startIndex);

	}

	@JsonIgnore
	public boolean isFolder() {
		return getFile().isDirectory();
	}

	/**
	 * -1 when the size query fails.
	 */
	private long getRemoteFileSize() {
		long size = -1;
		try {
			PointServer pServer = PointServerList.getServer(DBManager.getLocation().toString());
			size = Long.parseLong(
					pServer.getServerStringData("", "datasize=" + new File(getPath()).getAbsolutePath().replace("\\", "/")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

}
