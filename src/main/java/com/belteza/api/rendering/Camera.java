/*
 * Holds the eye, the look-at centre, and the up and rotation up vectors, and derives the plane
 * through the eye spanned by up and right; fov is static and shared by every Camera.
 */
package com.belteza.api.rendering;

import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Plane;
import gov.nasa.worldwind.geom.Vec4;

/**
 * Holds all the camera information for rendering calculations
 */
public class Camera
{
    public Vec4 eye, center, shadowEye, up;
    private Vec4 rotateUp;
    public static double fov = 60;//default to 60
    public boolean eyeCamera;

    public Camera()
    {
        eye = Vec4.ZERO; center = Vec4.UNIT_Y; shadowEye = Vec4.ZERO;
        up = Vec4.UNIT_Z;
        rotateUp = Vec4.UNIT_Z;
        eyeCamera = true;
    }

    /**
     * On the globe, up points from the origin through the centre; elsewhere it is the stored
     * rotateUp, which is +z until set.
     */
    public Vec4 getRotateUpVector()
    {
        if(LocationHelper.isOnGlobe(center))
            return center.normalize3();
        return rotateUp;
    }

    public void setRotateUpVector(Vec4 up)
    {
        rotateUp = up;
    }

    /**
     * Three points fix the plane: the eye, eye plus up, and eye plus right.
     */
    public Plane getCameraPlane()
    {
        Vec4 a = eye;
        Vec4 b = up.add3(eye);
        Vec4 forward = center.subtract3(eye).normalize3();
        Vec4 right = forward.cross3(up).normalize3();
        Vec4 c = right.add3(eye);
        return Plane.fromPoints(a,b,c);
    }

    @Override
    public String toString()
    {
        return eye.toString() + "\n"
                + center.toString() + "\n"
                + up.toString() + "\n"
                + rotateUp.toString() + "\n"
                + fov + "\n";
    }
}
