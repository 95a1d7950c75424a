package com.belteza.api.video;

/**
 * Cubic polynomial c0 + c1 t + c2 t^2 + c3 t^3; CatmullSpline fills the coefficients.
 */
public class CubicPoly
{
    public double c0, c1, c2, c3;

    public double eval(double t)
    {
        // Horner form, three multiplications; t = 0 gives c0.
        return c0 + t * (c1 + t * (c2 + t * c3));
    }
}
