/*
 * World Wind layer holding a single placemark that the user moves with a left double-click or a
 * left drag on the globe while the layer is enabled. Each move writes the latitude, longitude and
 * elevation to SystemSettings. Enabling the layer restores them, or, when none are stored, places
 * the mark at latitude and longitude zero on the best ground elevation. getSelectedPosition
 * returns the mark's position, refining its elevation when the camera is far away. Nothing is
 * built unless a world window exists.
 */
package com.belteza.api.ui;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.event.SelectEvent;
import gov.nasa.worldwind.event.SelectListener;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.render.PointPlacemark;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.SwingUtilities;

/**
 *
 * Displays a draggable position on the screen to be used to select
 * locations.
 * 
 *
 */
public class PositionLayer extends RenderableLayer{
	private LPointPlacemark pp;
	private static final String LATITUDE = "PointGenerator_Latitude";
	private static final String LONGITUDE = "PointGenerator_Longitude";
	private static final String ELEVATION = "PointGenerator_Elevation";
	private boolean dragging = false;
	private SelectListener sl;
	private MouseAdapter ma;
	private MouseMotionAdapter mma;

	private class LPointPlacemark extends PointPlacemark{
		public LPointPlacemark(Position p) {
			super(p);
		}

		/**
		 * A fixed, tiny eye distance makes ordered rendering treat the mark as the nearest item.
		 */
		public double getDistanceFromEye(){
			return 0.1;
		}
	}

	public PositionLayer(){
		if(Api.getWorldWindow() != null){
			pp = new LPointPlacemark(Position.ZERO);
			pp.setLabelText("");
			pp.setAltitudeMode(WorldWind.ABSOLUTE);
			addRenderable(pp);

			sl = new SelectListener()
			{
				@Override
				public void selected(SelectEvent event)
				{
					// True only while the top picked object is this placemark; the drag handler
					// checks this flag before moving the mark.
					dragging = (event.getTopObject() != null && event.getTopObject().equals(pp));
				}
			};

			ma = new java.awt.event.MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if(SwingUtilities.isLeftMouseButton(e)){
						if(e.getClickCount() == 2 && isEnabled()){
							updatePosition(LocationHelper.getCursorPosition(), true);
							// Marked consumed once handled, as the drag event is below.
							e.consume();
						}
					}
				}
			};

			mma = new java.awt.event.MouseMotionAdapter() {
				@Override
				public void mouseDragged(MouseEvent e) {
					super.mouseDragged(e);
					if(dragging && SwingUtilities.isLeftMouseButton(e) && isEnabled()){
						updatePosition(LocationHelper.getCursorPosition(), true);
						e.consume();
					}
				}
			};
			// The viewer has no select events, so only the mouse listeners can be registered.
			RenderSettings.addMouseListener(ma);
			RenderSettings.addMouseMotionListener(mma);
		}
	}

	public void updatePosition(Position p, boolean save){
		pp.setPosition(p);

		// Values are stored as decimal strings, with latitude and longitude in degrees.
		if(save){
			SystemSettings.setAttribute(PositionLayer.class, LATITUDE, ""+pp.getPosition().getLatitude().degrees);
			SystemSettings.setAttribute(PositionLayer.class, LONGITUDE, ""+pp.getPosition().getLongitude().degrees);
			SystemSettings.setAttribute(PositionLayer.class, ELEVATION, ""+pp.getPosition().getElevation());
		}
	}

	public Position getSelectedPosition(){
		Position p = pp.getPosition();
		Vec4 v = Api.getWorldWindow().getModel().getGlobe().computePointFromPosition(pp.getPosition());

		// Beyond 10000 globe units between the mark and the camera eye, the stored elevation is
		// replaced with LocationHelper's best elevation; closer in, it is kept.
		if(v.distanceTo3(RenderSettings.camera.eye) > 10000){
			double elevation = LocationHelper.getBestElevation(pp.getPosition(), 1000);		
			p = new Position(p.latitude, p.longitude, elevation);
		}

		pp.setPosition(p);
		return pp.getPosition();
	}

	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		// Only enabling changes anything; disabling leaves the label and position as they are.
		activateDraggablePosition(enabled);
	}

	private void activateDraggablePosition(boolean active){

		if(active){
			pp.setLabelText(Language.getTranslatedText("Api", "drag") + " " + Language.getTranslatedText("Api", "escape"));

			// A stored latitude is taken to mean longitude and elevation are stored too, since
			// updatePosition writes all three together.
			if(SystemSettings.getAttribute(PositionLayer.class, LATITUDE) != null) {
				Angle lat = Angle.fromDegrees(new Double(SystemSettings.getAttribute(PositionLayer.class, LATITUDE)));
				Angle lon = Angle.fromDegrees(new Double(SystemSettings.getAttribute(PositionLayer.class, LONGITUDE)));
				double elev = new Double(SystemSettings.getAttribute(PositionLayer.class, ELEVATION));

				// The restored position is saved again, which rewrites the same values.
				updatePosition(new Position(lat, lon, elev), true);
			}else{
				double elevation = LocationHelper.getBestElevation(LatLon.ZERO, 1000);
				updatePosition(new Position(Position.ZERO.latitude, Position.ZERO.longitude, elevation), true);
			}
		}
	}
}
