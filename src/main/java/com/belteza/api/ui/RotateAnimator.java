package com.belteza.api.ui;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.animation.AngleAnimator;
import gov.nasa.worldwind.animation.AnimationSupport;
import gov.nasa.worldwind.animation.Interpolator;
import gov.nasa.worldwind.animation.PositionAnimator;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.globes.Globe;
import gov.nasa.worldwind.util.PropertyAccessor;
import gov.nasa.worldwind.view.ViewElevationAnimator;
import gov.nasa.worldwind.view.ViewPropertyAccessor;
import gov.nasa.worldwind.view.orbit.FlyToOrbitViewAnimator;
import gov.nasa.worldwind.view.orbit.OrbitView;
import gov.nasa.worldwind.view.orbit.OrbitViewPropertyAccessor;

public class RotateAnimator
{

    public static FlyToOrbitViewAnimator createFlyToOrbitViewAnimator(Interpolator interpolator, OrbitView orbitView,
                                                                      Position beginCenterPos, Position endCenterPos, Angle beginHeading, Angle endHeading,
                                                                      Angle beginPitch, Angle endPitch, double beginZoom, double endZoom)
    {
        final OnSurfacePositionAnimator centerAnimator = new OnSurfacePositionAnimator(orbitView.getGlobe(), interpolator,
                beginCenterPos, endCenterPos, OrbitViewPropertyAccessor.createCenterPositionAccessor(orbitView), WorldWind.ABSOLUTE);

        final ViewElevationAnimator zoomAnimator = new ViewElevationAnimator(orbitView.getGlobe(), beginZoom, endZoom,
                beginCenterPos, endCenterPos, WorldWind.ABSOLUTE, OrbitViewPropertyAccessor.createZoomAccessor(orbitView));

        // setting the mid zoom here so that it's always the same as the center pos animator's
        centerAnimator.useMidZoom = zoomAnimator.getUseMidZoom();

        final AngleAnimator headingAnimator = new AngleAnimator(interpolator, beginHeading, endHeading,
                ViewPropertyAccessor.createHeadingAccessor(orbitView));

        final AngleAnimator pitchAnimator = new AngleAnimator(interpolator, beginPitch, endPitch,
                ViewPropertyAccessor.createPitchAccessor(orbitView));

        // The trailing null leaves out the optional extra animator; all motion comes from the four
        // animators above.
        return new FlyToOrbitViewAnimator(orbitView, interpolator, WorldWind.ABSOLUTE,
                centerAnimator, zoomAnimator, headingAnimator, pitchAnimator, null);
    }

    protected static class OnSurfacePositionAnimator extends PositionAnimator
    {
        Globe globe;
        int altitudeMode;
        boolean useMidZoom = true;

        /**
         * Creates a new on surface position animator.
         *
         * @param globe             the globe to query for surface elevations, it must match the globe
         *                          associated with the view that receives this animator's values.
         * @param interpolator      the interpolator used to generate values for this animator. The interpolator
         *                          determines both the value and the rate at which it changes as the animator's progress
         *                          increases from 0.0 to 1.0.
         * @param begin             the beginning position.
         * @param end               the ending position.
         * @param propertyAccessor  an object to both query begin and end position values from, as well as set intermediate
         *                          values on.
         * @param altitudeMode      the altitude mode used to compute the end elevation.
         */
        public OnSurfacePositionAnimator(Globe globe, Interpolator interpolator, Position begin, Position end,
                                         PropertyAccessor.PositionAccessor propertyAccessor, int altitudeMode)
        {
            super(interpolator, begin, end, propertyAccessor);
            this.globe = globe;
            this.altitudeMode = altitudeMode;
        }


        @Override
        protected Position nextPosition(double interpolant)
        {
            // Start interpolating the latitude and longitude 1/5 of the way through the flight, finish the
            // interpolation 1/5 of the way from the end. This way we impart more attention to interpolation
            // altitude.
            final int MAX_SMOOTHING = 1;
            // With mid zoom, latitude and longitude move only between 20% and 80% of the flight;
            // without it they move from the start to 80%.
            final double CENTER_START = useMidZoom ? 0.2 : 0.0;
            final double CENTER_STOP = useMidZoom ? 0.8 : 0.8;
            // Maps the overall progress onto that window: below the start it yields 0, above the
            // stop 1, in between it ramps from 0 to 1.
            final double latLonInterpolant = AnimationSupport.basicInterpolant(interpolant, CENTER_START, CENTER_STOP, MAX_SMOOTHING);

            Position pos = super.nextPosition(latLonInterpolant);

            double endElevation = 0;
            boolean overrideEndElevation = false;
            // Because the centre animator is created with ABSOLUTE, neither branch runs there and
            // the position from the superclass is used unchanged.
            if (this.altitudeMode == WorldWind.CLAMP_TO_GROUND)
            {
                overrideEndElevation = true;
                endElevation = this.globe.getElevation(this.getEnd().getLatitude(), this.getEnd().getLongitude());
            }
            else if (this.altitudeMode == WorldWind.RELATIVE_TO_GROUND)
            {
                overrideEndElevation = true;
                endElevation = this.globe.getElevation(this.getEnd().getLatitude(), this.getEnd().getLongitude())
                        + this.getEnd().getAltitude();
            }

            if (overrideEndElevation)
            {
                LatLon latLon = pos;
                double beginElevation = this.getBegin().getElevation();
                // Linear blend using the same remapped interpolant; for example begin 100, end 300
                // at 0.5 gives 200.
                double elevation = (1 - latLonInterpolant) * beginElevation + latLonInterpolant * endElevation;
                pos = new Position(latLon, elevation);
            }

            return pos;
        }
    }

}
