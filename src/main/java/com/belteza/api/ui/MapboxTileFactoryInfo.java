/*
 * Describes Mapbox raster style tiles to JXMapViewer, turning tile coordinates into style tile
 * URLs that carry the access token read at construction.
 */
package com.belteza.api.ui;

import com.belteza.api.Api;

import org.jxmapviewer.viewer.TileFactoryInfo;

public class MapboxTileFactoryInfo extends TileFactoryInfo {
	private final String accessToken = Api.getMapBoxToken();
	private final String styleId;

	public static final String SATELLITE = "mapbox/satellite-v9";
	public static final String STREETS = "mapbox/streets-v12";
	public static final String SATELLITE_STREETS = "mapbox/satellite-streets-v12";

	public MapboxTileFactoryInfo(String styleId) {
		super("Mapbox", 1, 19, 19, 256, false, true, "https://api.mapbox.com/styles/v1/", // base url
				"x", // x param
				"y", // y param
				"z"); // zoom param

		this.styleId = styleId;
	}

	@Override
	public String getTileUrl(int x, int y, int zoom) {
		// Viewer zoom runs opposite to Mapbox zoom, so with a total of 19, viewer zoom 5 requests
		// Mapbox zoom 14.
		zoom = this.getTotalMapZoom() - zoom;
		return this.getBaseURL() + styleId + "/tiles/256/" + zoom + "/" + x + "/" + y + "?access_token=" + accessToken;
	}

	@Override
	public String getAttribution() {
		return "© Mapbox";
	}
	
	@Override
	public String getLicense() {
		return "";
	}
}
