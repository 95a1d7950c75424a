package com.belteza.api.data.management;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A project: its name, the project node (one child node per saved object) and project wide
 * properties such as the coordinate system. Written to and read from JSON with Jackson.
 */
public class DBProject {

	/**
	 * name and lastModified go through their getters and setters; properties and projectNode have
	 * no setters, so Jackson reads and writes them as annotated fields.
	 */
	private String name;

	private long lastModified;

	@JsonProperty
	private Map<String, String> properties = new LinkedHashMap<String, String>();

	@JsonProperty
	private DBNode projectNode = new DBNode();

	public DBProject() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public DBNode getProjectNode() {
		return projectNode;
	}

	/**
	 * Returns null for a key that was never set.
	 */
	public String getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public String toString() {
		return name;
	}

	public static DBProject fromJSON(String json) {
		// Jackson's checked IOException is rethrown as UncheckedIOException, so callers need no
		// checked handling.
		try {
			return DBNode.MAPPER.readValue(json, DBProject.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String toJSON(DBProject project) {
		try {
			return DBNode.MAPPER.writeValueAsString(project);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
