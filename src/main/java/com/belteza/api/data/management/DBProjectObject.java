package com.belteza.api.data.management;

/**
 * A part of the program that keeps its own state in the current project (for example in its
 * properties). Registered as an OSGi service; every such service is asked to save when the project
 * is saved, before the project file is written.
 */
public interface DBProjectObject {

	/**
	 * Store any state in the project here; the project file is written only after every service
	 * has returned.
	 */
	public void save();

}
