package com.belteza.api;

/**
 * Small numeric helpers shared by the API.
 */
public class BeltezaUtils {

	/**
	 * Sigmoid easing of t in 0..1 to 0..1: a logistic curve of steepness ease, rescaled so that 0
	 * gives 0 and 1 gives 1. An ease of 0 or below leaves t linear.
	 */
	public static double SigmoidEase(double t, int ease) {
		if (ease <= 0) {
			return t;
		}
		double low = 1 / (1 + Math.exp(ease / 2.0));
		double high = 1 / (1 + Math.exp(-ease / 2.0));
		double value = 1 / (1 + Math.exp(-ease * (t - 0.5)));
		// low is the curve at t=0 and high is the curve at t=1, so t=0 gives 0 and t=1 gives 1.
		// With ease 10: low ≈ 0.0067 and high ≈ 0.9933.
		return (value - low) / (high - low);
	}
}
