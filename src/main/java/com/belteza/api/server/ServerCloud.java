/*
 * Plain holder for one point-cloud entry parsed from a server's JSON listing; toString shows its
 * name.
 */
package com.belteza.api.server;

public class ServerCloud {
	public String name;
	public int pointCount;
	public String link;
	public String uuid;
	public String folder;
	public long date;
	
	public String toString() {
		return name;
	}
}
