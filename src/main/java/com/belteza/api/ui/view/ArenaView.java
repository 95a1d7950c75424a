package com.belteza.api.ui.view;

import com.belteza.api.rendering.Camera;

import gov.nasa.worldwind.geom.Vec4;

/**
 *
 * Public Interface to the 3D viewer.
 *
 * This Interface provides a large number of useful viewing and camera control commands through the
 * use of a simple and intuitive API.
 *
 */
public interface ArenaView
{
    /**
     * Whether the current view should be orthoscopic (true) or perspective (false)
     * @param ortho
     */
    public void setOrtho(boolean ortho);

    /**
     * Is the current view orthoscopic (true) or perspective (false)
     * @return
     */
    public boolean isOrtho();

    /**
     * Set the distance from the camera's eye point to the near clipping plane in meters.
     * @param distance
     */
    public void setNearClipDistance(double distance);

    /**
     * Set the distance from the camera's eye point to the far clipping plane in meters.
     * @param distance
     */
    public void setFarClipDistance(double distance);

    /**
     * Set a new view according the the set parameters
     *
     * @param eye : The position of the camera relative to the origin
     * @param center : The point the camera is always looking at relative to the origin
     * @param up : The orientation of the camera's up vector
     * @param animate : If "true", an animate change between the two views occurs
     */
    public void setView(Vec4 eye, Vec4 center, Vec4 up, boolean animate);

    /**
     * Get the current cameras object.
     *
     * @return
     */
    public Camera getCamera();
}
