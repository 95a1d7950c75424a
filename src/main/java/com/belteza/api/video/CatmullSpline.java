/*
 * Evaluates one segment of a Catmull-Rom spline through four 3D points, treating each axis
 * separately. getPosition builds one cubic polynomial per coordinate, using knot spacings derived
 * from the distances between the points. It then evaluates each polynomial at the given parameter
 * and returns the combined point.
 */
package com.belteza.api.video;

import gov.nasa.worldwind.geom.Vec4;

public class CatmullSpline
{
    /**
     * Sets Hermite coefficients so that c0 + c1 t + c2 t² + c3 t³ equals x0 at t=0 and x1 at t=1,
     * with slopes t0 and t1. For example, x0=0, x1=1, t0=t1=0 gives 3t² − 2t³.
     */
    private static void InitCubicPoly(double x0, double x1, double t0, double t1, CubicPoly poly)
    {
        poly.c0 = x0;
        poly.c1 = t0;
        poly.c2 = -3 * x0 + 3 * x1 - 2 * t0 - t1;
        poly.c3 = 2 * x0 - 2 * x1 + t0 + t1;
    }

    private static void InitNonuniformCatmullRom(double x0, double x1, double x2, double x3,
            double dt0, double dt1, double dt2, CubicPoly poly)
    {

        // compute tangents when parameterized in [t1,t2]
        double t1 = (x1 - x0) / dt0 - (x2 - x0) / (dt0 + dt1) + (x2 - x1) / dt1;
        double t2 = (x2 - x1) / dt1 - (x3 - x1) / (dt1 + dt2) + (x3 - x2) / dt2;

        // rescale tangents for parametrization in [0,1]
        t1 *= dt1;
        t2 *= dt1;

        InitCubicPoly(x1, x2, t1, t2, poly);
    }

    private static void InitCentripetalCR(Vec4 point0, Vec4 point1, Vec4 point2, Vec4 point3,
            CubicPoly polyX, CubicPoly polyY, CubicPoly polyZ, double tension)
    {

        // The distances are squared, so a tension of 0.25 gives the square root of the distance as
        // the knot spacing and 0.5 gives the plain distance.
        double dt0 = Math.pow(point0.distanceToSquared3(point1), tension);
        double dt1 = Math.pow(point1.distanceToSquared3(point2), tension);
        double dt2 = Math.pow(point2.distanceToSquared3(point3), tension);

        // safety check for repeated points
        if (dt1 < 1e-4f)
            dt1 = 1.0f;
        if (dt0 < 1e-4f)
            dt0 = dt1;
        if (dt2 < 1e-4f)
            dt2 = dt1;

        InitNonuniformCatmullRom(point0.x, point1.x, point2.x, point3.x, dt0, dt1, dt2, polyX);
        InitNonuniformCatmullRom(point0.y, point1.y, point2.y, point3.y, dt0, dt1, dt2, polyY);
        InitNonuniformCatmullRom(point0.z, point1.z, point2.z, point3.z, dt0, dt1, dt2, polyZ);
    }

    public static Vec4 getPosition(Vec4 point0, Vec4 point1, Vec4 point2, Vec4 point3, double percentage, double tension)
    {
        final CubicPoly polyX = new CubicPoly();
        final CubicPoly polyY = new CubicPoly();
        final CubicPoly polyZ = new CubicPoly();

        InitCentripetalCR(point0, point1, point2, point3, polyX, polyY, polyZ, tension);

        return new Vec4(polyX.eval(percentage), polyY.eval(percentage), polyZ.eval(percentage));
    }

}
