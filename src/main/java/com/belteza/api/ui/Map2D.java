/*
 * Builds a Swing panel that shows Mapbox satellite-streets tiles in a JXMapViewer, with mouse and
 * keyboard panning and wheel zoom, and a label giving the tile source's attribution and license.
 * Callers move or read the view centre through setPosition, setZoom and getPosition. An overlay
 * painter marks the centre with a red ring. When enabled, it also draws the 3D camera's heading
 * and a wedge spanning its field of view, read from the render settings on each repaint.
 */
package com.belteza.api.ui;

import com.belteza.api.Api;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.view.ViewTracker;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.view.ViewUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.cache.FileBasedLocalCache;
import org.jxmapviewer.input.CenterMapListener;
import org.jxmapviewer.input.PanKeyListener;
import org.jxmapviewer.input.PanMouseInputListener;
import org.jxmapviewer.input.ZoomMouseWheelListenerCursor;
import org.jxmapviewer.painter.Painter;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.TileFactoryInfo;

/**
 *
 * Class provides 2D map panel for selecting location.
 * 
 *
 */
public class Map2D {
	private JXMapViewer mapViewer = null;
	private final TileFactoryInfo info = new MapboxTileFactoryInfo(MapboxTileFactoryInfo.SATELLITE_STREETS);
	private final DefaultTileFactory tileFactory = new DefaultTileFactory(info);
	private final JPanel panel = new JPanel();
	private boolean paintHeadingIndicator = false;
	
	public Map2D(){
        mapViewer = new JXMapViewer();
        mapViewer.setTileFactory(tileFactory);
        
		File cacheDir = new File(System.getProperty("user.home") + File.separator + ".jxmapviewer2_mapbox");
        // Downloaded tiles are cached in a folder in the user's home directory, and a pool of 8
        // threads fetches tiles.
        tileFactory.setLocalCache(new FileBasedLocalCache(cacheDir, false));
		tileFactory.setThreadPoolSize(8);
        
        // Add interactions
        PanMouseInputListener listener = new PanMouseInputListener(mapViewer);
        // The pan listener handles both presses and drags, so it is registered as both kinds of
        // listener.
        mapViewer.addMouseListener(listener);
        mapViewer.addMouseMotionListener(listener);
        mapViewer.addMouseListener(new CenterMapListener(mapViewer));
        mapViewer.addMouseWheelListener(new ZoomMouseWheelListenerCursor(mapViewer));
        mapViewer.addKeyListener(new PanKeyListener(mapViewer));

		// Set custom position on start.
		mapViewer.setCenterPosition(new GeoPosition(51.5, 0));
		// Viewer zoom 17 reaches the tile URL as Mapbox zoom 19 - 17 = 2.
		mapViewer.setZoom(17);
        
        // Display the viewer in the panel
        panel.setLayout(new BorderLayout());
        panel.add(mapViewer, BorderLayout.CENTER);
        JLabel attrLabel = new JLabel();
        // The Mapbox license text is empty, so this label ends in a trailing dash.
        attrLabel.setText(info.getAttribution() + " - " + info.getLicense());
        panel.add(attrLabel, BorderLayout.SOUTH);
        
        mapViewer.setOverlayPainter(new LocationPainter());
	}

	public JPanel getMapPanel(){
		return panel;
	}

	public void setPosition(GeoPosition position){
		mapViewer.setCenterPosition(position);
	}

	public void setZoom(int zoom){
		mapViewer.setZoom(zoom);
	}

	public GeoPosition getPosition(){
		return mapViewer.getCenterPosition();
	}
	
	/**
	 * Only stored here; it takes effect the next time the viewer repaints its overlay.
	 */
	public void enableHeadingIndicator(boolean enable) {
		paintHeadingIndicator = enable;
	}
	
	private class LocationPainter implements Painter<JXMapViewer> {
		@Override
		public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
			// Paints on a copy of the graphics so the hints and strokes set here don't carry over
			// to the viewer; the copy is disposed at the end.
			g = (Graphics2D)g.create();
	        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	        // do the drawing - a red circle 8x8 pixels
	        g.setColor(Color.red);
	        g.setStroke(new BasicStroke(4));
	        // An 8-pixel ring whose top-left corner sits 4 pixels up and left of the panel centre.
	        g.drawOval(map.getWidth()/2-4, map.getHeight()/2-4, 8, 8);
	        
	        if(paintHeadingIndicator){
	        	// The heading comes from the 3D camera's eye, centre and up vectors. Half the
	        	// field of view then widens the wedge on each side of it.
	        	ViewUtil.ViewState vs = ViewUtil.computeViewState(Api.getWorldWindow().getGlobe(), RenderSettings.camera.eye, RenderSettings.camera.center, RenderSettings.camera.up);
	        	Angle angle = vs.getHeading();
	        	Angle fovAngle = Angle.fromDegrees(ViewTracker.getFOV()/2);
	        	
	        	// The rays use the longer panel side as their length, so from the centre they
	        	// always run past the edges.
	        	int length = Math.max(map.getWidth(), map.getHeight());
	        	
	        	Vec4 start = new Vec4(map.getWidth()/2, map.getHeight()/2);
	        	Vec4 end = new Vec4(0, length);
	        	Vec4 end2 = new Vec4(0, length);
	        	Vec4 end3 = new Vec4(0, length);
	        	
	        	// Each ray starts as (0, length), pointing up, and is rotated about negative Z by
	        	// its angle. Its y is subtracted when drawing because screen y grows downward, so
	        	// a heading of 0 draws straight up.
	        	end = end.transformBy3(Matrix.fromAxisAngle(angle, Vec4.UNIT_NEGATIVE_Z));
	        	end2 = end2.transformBy3(Matrix.fromAxisAngle(angle.add(fovAngle), Vec4.UNIT_NEGATIVE_Z));
	        	end3 = end3.transformBy3(Matrix.fromAxisAngle(angle.subtract(fovAngle), Vec4.UNIT_NEGATIVE_Z));
	        	
	        	g.setStroke(new BasicStroke(2));
	        	g.drawLine((int)start.x, (int)start.y, (int)(start.x + end.x), (int)(start.y - end.y));	
	        	Polygon viewPoly = new Polygon();
	        	viewPoly.addPoint((int)start.x, (int)start.y);
	        	viewPoly.addPoint((int)(start.x + end2.x), (int)(start.y - end2.y));
	        	viewPoly.addPoint((int)(start.x + end3.x), (int)(start.y - end3.y));
	        	// The wedge between heading plus and minus half the FOV is filled in translucent
	        	// grey, alpha 100 of 255.
	        	g.setColor(new Color(100,100,100,100));
	        	g.setStroke(new BasicStroke(2));
	        	g.fillPolygon(viewPoly);
	        }
	        
	        g.dispose();
	    }
	}
}
