/*
 * Constants shared by file handling: a path separator token and XML tag and file names.
 */
package com.belteza.api.data;

public class FileConstants {

  public static final String ABSOLUTE_SEPERATOR = "!!@@..";
  
  //XML tags
  public static final String NAME_XML_START = "<Name>";
  public static final String NAME_XML_END = "</Name>";
  public static final String ARENA_XML_FILENAME = "Arena.xml";
}
