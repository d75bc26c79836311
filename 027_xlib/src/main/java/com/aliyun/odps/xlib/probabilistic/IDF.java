/*
 * Computes standard normal quantiles: stdNormal picks a rational approximation by the region of p,
 * using the A/B tables in the centre and C/D in both tails, then polishes the estimate with one
 * Halley step that relies on the private erfc.
 */
package com.aliyun.odps.xlib.probabilistic;

/** Inverse distribution functions (quantiles). */
public class IDF {

    private static final double[] A = {-3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
            1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00};
    private static final double[] B = {-5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
            6.680131188771972e+01, -1.328068155288572e+01};
    private static final double[] C = {-7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
            -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00};
    private static final double[] D = {7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
            3.754408661907416e+00};

    /**
     * The x with P(Z <= x) = p for a standard normal Z (Acklam's rational approximation, refined by
     * one Halley step); -inf and +inf at 0 and 1, NaN outside [0, 1].
     */
    public static double stdNormal(double p) {
        if (Double.isNaN(p) || p < 0 || p > 1) {
            return Double.NaN;
        }
        if (p == 0) {
            return Double.NEGATIVE_INFINITY;
        }
        if (p == 1) {
            return Double.POSITIVE_INFINITY;
        }
        double x;
        // Lower tail: with q = sqrt(-2 ln p), the C/D ratio gives x directly.
        if (p < 0.02425) {
            double q = Math.sqrt(-2 * Math.log(p));
            x = (((((C[0] * q + C[1]) * q + C[2]) * q + C[3]) * q + C[4]) * q + C[5])
                    / ((((D[0] * q + D[1]) * q + D[2]) * q + D[3]) * q + 1);
        } else if (p <= 1 - 0.02425) {
            // Centre: the result is an odd function of q = p - 0.5, so p = 0.5 gives x = 0
            // exactly.
            double q = p - 0.5;
            double r = q * q;
            x = (((((A[0] * r + A[1]) * r + A[2]) * r + A[3]) * r + A[4]) * r + A[5]) * q
                    / (((((B[0] * r + B[1]) * r + B[2]) * r + B[3]) * r + B[4]) * r + 1);
        } else {
            // The upper tail mirrors the lower one on 1 - p, with the sign flipped.
            double q = Math.sqrt(-2 * Math.log(1 - p));
            x = -(((((C[0] * q + C[1]) * q + C[2]) * q + C[3]) * q + C[4]) * q + C[5])
                    / ((((D[0] * q + D[1]) * q + D[2]) * q + D[3]) * q + 1);
        }
        // e is the CDF error at x, using Phi(x) = erfc(-x/sqrt 2)/2; u is e divided by the normal
        // density at x.
        double e = 0.5 * erfc(-x / Math.sqrt(2)) - p;
        double u = e * Math.sqrt(2 * Math.PI) * Math.exp(x * x / 2);
        // Halley's correction. At p = 0.5, erfc(0) comes out about 1.00000003, so e is about
        // 1.5e-8, u is tiny and x stays near 0.
        return x - u / (1 + x * u / 2);
    }

    /** Complementary error function, relative error below 1.2e-7. */
    private static double erfc(double z) {
        double t = 1 / (1 + 0.5 * Math.abs(z));
        double r = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
                + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
                + t * (-0.82215223 + t * 0.17087277)))))))));
        // Negative z uses erfc(-z) = 2 - erfc(z).
        return z >= 0 ? r : 2 - r;
    }
}
