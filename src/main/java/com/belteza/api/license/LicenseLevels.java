/*
 * Integer license levels in two overlapping groups: 0–5 for the main tiers and 1–4 for the Vidsys
 * and server tiers. LICENSE_JAPAN equals LICENSE_NONE, so values compare meaningfully only within
 * one group.
 */
package com.belteza.api.license;

public class LicenseLevels {
	public static final int LICENSE_NONE = 0;
	public static final int LICENSE_JAPAN = 0;
	public static final int LICENSE_BASIC = 1;
	public static final int LICENSE_CLOUD = 2;
	public static final int LICENSE_FULL = 3;
	public static final int LICENSE_TEAMS = 4;
	public static final int LICENSE_CREATOR = 5;
	public static final int LICENSE_VIDSYS = 1;
	public static final int LICENSE_SERVER_FIVE = 2;
	public static final int LICENSE_SERVER_FIFTEEN = 3;
	public static final int LICENSE_SERVER_UNLIMITED = 4;
}
