package com.belteza.api.data.management;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One stored element of a project: the saved state of a data object (or of any other part of the
 * scene) as text properties, the resources (files) it uses, and its child nodes. Written to and
 * read from JSON with Jackson.
 */
public class DBNode {

	/**
	 * One mapper, shared by every node and the package.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * 0 until set.
	 */
	private int uuid;

	// True when the node stands for a link to another object, whose resources are not its own
	public boolean symbolicLink = false;

	/**
	 * Empty until a handler sets its tag; handlers match nodes by this value.
	 */
	private String tagID = "";

	/**
	 * The map has no getter or setter, so the annotation is what lets Jackson read and write it.
	 */
	@JsonProperty
	private Map<String, String> properties = new LinkedHashMap<String, String>();

	private List<DBResource> resources = new ArrayList<DBResource>();

	private List<DBNode> children = new ArrayList<DBNode>();

	public DBNode() {

	}

	public int getUuid() {
		return uuid;
	}

	public void setUuid(int uuid) {
		this.uuid = uuid;
	}

	public String getTagID() {
		return tagID;
	}

	public void setTagID(String tagID) {
		this.tagID = tagID;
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

	/**
	 * The live list: changes to it change the node.
	 */
	public List<DBResource> getResources() {
		return resources;
	}

	/**
	 * The live list: changes to it change the node.
	 */
	public List<DBNode> getChildren() {
		return children;
	}

	public static String toJSON(DBNode node) {
		try {
			return MAPPER.writeValueAsString(node);
		} catch (IOException e) {
			// Lets callers use toJSON without handling a checked exception.
			throw new UncheckedIOException(e);
		}
	}

}
