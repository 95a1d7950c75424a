/*
 * Keeps the plane shader's settings as static fields that other code reads and writes directly.
 * animate blends them between two saved keyframe nodes, toDBNode and fromDBNode store and load
 * every field as string properties under one tag, and supportsDBNode checks that tag before
 * loading. Listeners registered here are told of changes through two property-change events.
 */
package com.belteza.api.rendering;

import com.belteza.api.data.management.DBNode;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Manages the colouring of the viewport relative to a plane's position in space
 */
public class PlaneShader
{
    public static boolean enabled = false;
    /**
     * The fourth entries, 0 for the normal and 1 for the point, are never animated or saved, so
     * they keep these starting values.
     */
    public static double[] planeNormal = {0, 0, 1, 0};
    public static double[] pointOnPlane = {0, 0, 0, 1};
    public static float[] colour1 = {1, 0, 0};
    public static float[] colour2 = {0, 1, 0};
    public static float[] colour3 = {0, 0, 1};
    public static double distance = 1;
    public static double offset = 0;
    public static int hue = 0;
    public static int repeat = 0;
    public static double blend = 50;

    private static String XMLTag = "Shader_Tag";

    /**
     * The tag string serves as the event source; old false and new true always differ, so each
     * fire call reaches the listeners.
     */
    private static PropertyChangeSupport pcs = new PropertyChangeSupport(XMLTag);
    public static final String UI_CHANGE = "UI_CHANGE";
    public static final String ANIMATOR_CHANGE = "ANIMATOR_CHANGE";
    public static void addPropertyChangeListener(PropertyChangeListener pcl)
    {
        pcs.addPropertyChangeListener(pcl);
    }
    public static void updateAnimatorFrame()
    {
        pcs.firePropertyChange(UI_CHANGE, false, true);
    }
    public static void updateUI()
    {
        pcs.firePropertyChange(ANIMATOR_CHANGE, false, true);
    }

    /**
     * Linear interpolation of one numeric property: with distance 1 in n1, 3 in n2 and offset
     * 0.25, the result is 1 + (3 - 1) * 0.25 = 1.5. A missing or non-numeric value throws.
     */
    private static double calculateChange(String property, DBNode n1, DBNode n2, double offset)
    {
        double tmp = Double.parseDouble(n1.getProperty(property));
        return tmp + (( (Double.parseDouble(n2.getProperty(property))) - tmp) * offset);
    }

    /**
     * Offset runs from n1 at 0 to n2 at 1. Fields are written one by one, so if a property fails
     * to parse, the fields before it already hold blended values.
     */
    public static void animate(DBNode n1, DBNode n2, double offset)
    {
        planeNormal[0] = calculateChange("planeNormal.x", n1, n2, offset);
        planeNormal[1] = calculateChange("planeNormal.y", n1, n2, offset);
        planeNormal[2] = calculateChange("planeNormal.z", n1, n2, offset);

        pointOnPlane[0] = calculateChange("pointOnPlane.x", n1, n2, offset);
        pointOnPlane[1] = calculateChange("pointOnPlane.y", n1, n2, offset);
        pointOnPlane[2] = calculateChange("pointOnPlane.z", n1, n2, offset);

        colour1[0] = (float)calculateChange("colour1.r", n1, n2, offset);
        colour1[1] = (float)calculateChange("colour1.g", n1, n2, offset);
        colour1[2] = (float)calculateChange("colour1.b", n1, n2, offset);

        colour2[0] = (float)calculateChange("colour2.r", n1, n2, offset);
        colour2[1] = (float)calculateChange("colour2.g", n1, n2, offset);
        colour2[2] = (float)calculateChange("colour2.b", n1, n2, offset);

        colour3[0] = (float)calculateChange("colour3.r", n1, n2, offset);
        colour3[1] = (float)calculateChange("colour3.g", n1, n2, offset);
        colour3[2] = (float)calculateChange("colour3.b", n1, n2, offset);

        distance = calculateChange("distance", n1, n2, offset);
        // Qualified because the offset parameter hides the static field.
        PlaneShader.offset = calculateChange("offset", n1, n2, offset);

        blend = calculateChange("blend", n1, n2, offset);

        // Flags and integer settings can't be blended, so they switch to n2's values once offset
        // passes halfway; at 0.5 and below they keep their current values, not n1's.
        if(offset > 0.5)
        {
            enabled = Boolean.parseBoolean(n2.getProperty("enabled"));
            hue = Integer.parseInt(n2.getProperty("hue"));
            repeat = Integer.parseInt(n2.getProperty("repeat"));
        }
    }

    /**
     * Numbers are stored by string concatenation, under the same keys that fromDBNode and animate
     * read.
     */
    public static DBNode toDBNode()
    {
        DBNode ret = new DBNode();
        ret.setTagID(XMLTag);
        ret.setProperty("enabled", enabled+"");
        ret.setProperty("planeNormal.x", planeNormal[0]+"");
        ret.setProperty("planeNormal.y", planeNormal[1]+"");
        ret.setProperty("planeNormal.z", planeNormal[2]+"");
        ret.setProperty("pointOnPlane.x", pointOnPlane[0]+"");
        ret.setProperty("pointOnPlane.y", pointOnPlane[1]+"");
        ret.setProperty("pointOnPlane.z", pointOnPlane[2]+"");
        ret.setProperty("colour1.r", colour1[0]+"");
        ret.setProperty("colour1.g", colour1[1]+"");
        ret.setProperty("colour1.b", colour1[2]+"");
        ret.setProperty("colour2.r", colour2[0]+"");
        ret.setProperty("colour2.g", colour2[1]+"");
        ret.setProperty("colour2.b", colour2[2]+"");
        ret.setProperty("colour3.r", colour3[0]+"");
        ret.setProperty("colour3.g", colour3[1]+"");
        ret.setProperty("colour3.b", colour3[2]+"");
        ret.setProperty("distance", distance+"");
        ret.setProperty("offset", offset+"");
        ret.setProperty("hue", hue+"");
        ret.setProperty("repeat", repeat+"");
        ret.setProperty("blend", blend+"");
        return ret;
    }

    /**
     * compareTo returns 0 only for equal strings, so this is an exact, case-sensitive tag match.
     */
    public static boolean supportsDBNode(DBNode n)
    {
        return n.getTagID().compareTo(XMLTag) == 0;
    }

    /**
     * Expects every key that toDBNode writes; fields are set in order, so a missing or malformed
     * value throws after the earlier fields have already been replaced.
     */
    public static void fromDBNode(DBNode n)
    {
        enabled = Boolean.parseBoolean(n.getProperty("enabled"));
        planeNormal[0] = Double.parseDouble(n.getProperty("planeNormal.x"));
        planeNormal[1] = Double.parseDouble(n.getProperty("planeNormal.y"));
        planeNormal[2] = Double.parseDouble(n.getProperty("planeNormal.z"));
        pointOnPlane[0] = Double.parseDouble(n.getProperty("pointOnPlane.x"));
        pointOnPlane[1] = Double.parseDouble(n.getProperty("pointOnPlane.y"));
        pointOnPlane[2] = Double.parseDouble(n.getProperty("pointOnPlane.z"));
        colour1[0] = Float.parseFloat(n.getProperty("colour1.r"));
        colour1[1] = Float.parseFloat(n.getProperty("colour1.g"));
        colour1[2] = Float.parseFloat(n.getProperty("colour1.b"));
        colour2[0] = Float.parseFloat(n.getProperty("colour2.r"));
        colour2[1] = Float.parseFloat(n.getProperty("colour2.g"));
        colour2[2] = Float.parseFloat(n.getProperty("colour2.b"));
        colour3[0] = Float.parseFloat(n.getProperty("colour3.r"));
        colour3[1] = Float.parseFloat(n.getProperty("colour3.g"));
        colour3[2] = Float.parseFloat(n.getProperty("colour3.b"));
        distance = Double.parseDouble(n.getProperty("distance"));
        offset = Double.parseDouble(n.getProperty("offset"));
        blend = Double.parseDouble(n.getProperty("blend"));
        hue = Integer.parseInt(n.getProperty("hue"));
        repeat = Integer.parseInt(n.getProperty("repeat"));
    }
}
