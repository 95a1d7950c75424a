package com.belteza.api.data;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.List;

/**
 * Writes the positions of data objects to a file in a coordinate system and unit the user
 * chooses. Used in this order: setupCoordinateConvertor, setupFile, writeData for each object
 * (through {@link DataObject#export(OutputWriter)}), close.
 */
public interface OutputWriter {

	/**
	 * Asks the user for the unit and the coordinate system of the output.
	 * @return false if the user cancelled
	 */
	public boolean setupCoordinateConvertor();

	public void setupFile(File outputFile);

	/**
	 * Writes one object: its name and its positions, given as world (ECEF) points.
	 */
	public void writeData(String name, List<Vec4> positions);

	/**
	 * Ends the output; called once, after the last writeData.
	 */
	public void close();
}
