/*
 * Builds a piecewise cubic curve through the given points and evaluates it at any x. The
 * constructor computes a slope at each point: interior slopes are a weighted harmonic mean of the
 * neighbouring secant slopes, set to zero where the data changes direction. It then turns each
 * interval into cubic coefficients in absolute x and stores them with the knots in Pieces.
 * interpolate asks Pieces for the interval, then evaluates that interval's Cubic. The shared
 * increasing flag tells Pieces whether the x values run up or down.
 */
package app.fragments;

public class SplineInterpolator {

    private final Pieces pieces;
    /**
     * Set once in the constructor and read by Pieces when locating an interval.
     */
    private boolean increasing = true;

    public SplineInterpolator(double x[], double y[]) throws IllegalArgumentException {
        if (x.length != y.length) {
            throw new IllegalArgumentException("Spline array length mismatch!");
        }

        if (x.length < 3) {
            throw new IllegalArgumentException("Too few points!");
        }

        // Direction comes only from the first two x values, so x must be sorted the same way
        // throughout. Equal neighbouring x values give infinite or NaN slopes rather than an
        // exception.
        increasing = x[0] < x[1];

        // calculate slopes m[i];
        double m[] = new double[x.length];
        double dx[] = new double[x.length - 1];
        double dy[] = new double[x.length - 1];
        for (int i = 0; i < x.length - 1; i++) {
            dx[i] = x[i + 1] - x[i];
            dy[i] = y[i + 1] - y[i];
        }

        // Example with dx = 1, 1 and dy = 2, 4: m = 2 / (1/4 + 1/2) ≈ 2.667, the harmonic mean of
        // the secants 2 and 4.
        for (int i = 1; i < x.length - 1; i++) {
            double mA = dy[i - 1] * dy[i];
            if (mA > 0) {
                m[i] = 2 / (dx[i] / dy[i] + dx[i - 1] / dy[i - 1]);
            } else if (mA <= 0) {
                m[i] = 0;
            }
        }
        // Each end slope is 1.5 times the end secant slope minus half of the neighbouring interior
        // slope.
        m[0] = 3 * dy[0] / (2 * dx[0]) - m[1] / 2;
        m[x.length - 1] = 3 * dy[x.length - 2] / (2 * dx[x.length - 2]) - m[x.length - 2] / 2;


        // the following arrays define the polynome per piece

        double[] K = new double[x.length];  // the constants for the cubic part (x^3)
        double[] L = new double[x.length];  // the constants for the quadratic part (x^2)
        double[] M = new double[x.length];  // the constants for the linear part (x^1)
        double[] N = new double[x.length];  // the constants for the plain number (x^0)


        // Index 0 of K, L, M and N stays unused. Interval i runs from x[i-1] to x[i], and its
        // coefficients come from the end second derivatives of the Hermite cubic.
        for (int i = 1; i <= x.length - 1; i++) {
            // second derivatives at the left and right end of the piece
            double secondDerivLeft = (m[i] + m[i - 1] * 2.0) * -2.0 / dx[i - 1]
                    + dy[i - 1] * 6.0 / (dx[i - 1] * dx[i - 1]);
            double secondDerivRight = (m[i] * 2.0 + m[i - 1]) * 2.0 / dx[i - 1]
                    - dy[i - 1] * 6.0 / (dx[i - 1] * dx[i - 1]);
            K[i] = (secondDerivRight - secondDerivLeft) / (dx[i - 1] * 6.0);
            L[i] = (x[i] * secondDerivLeft - x[i - 1] * secondDerivRight) / (dx[i - 1] * 2.0);
            M[i] = (dy[i - 1] - L[i] * (x[i] * x[i] - x[i - 1] * x[i - 1]) - K[i] * (x[i] * x[i] * x[i] - x[i - 1] * x[i - 1] * x[i - 1])) / dx[i - 1];
            N[i] = y[i - 1] - M[i] * x[i - 1] - L[i] * x[i - 1] * x[i - 1] - K[i] * x[i - 1] * x[i - 1] * x[i - 1];
        }

        Cubic[] cubic = new Cubic[x.length - 1];
        for (int i = 1; i <= x.length - 1; i++) {
            // Each Cubic stores its coefficients from constant to cubic, along with the left knot
            // of its interval.
            cubic[i - 1] = new Cubic(N[i], M[i], L[i], K[i], x[i - 1]);
        }
        pieces = new Pieces(x, cubic);
    }

    public double interpolate(double x) {
        return pieces.valueAt(x);
    }

    private class Pieces {

        private final double[] knots;
        private final Cubic[] segments;

        Pieces(double[] x, Cubic[] cubic) {
            knots = x;
            segments = cubic;
        }

        private double valueAt(double val) {
            int i = 0;
            // Picks the last interior knot that val has passed. With knots 0, 1, 2, 3, the value
            // 1.5 picks 1 and the value 5 picks 2. Values beyond either end extrapolate with the
            // first or last piece.
            for (int ix = 1; ix < knots.length - 1; ix++) {
                if ((increasing && val > knots[ix]) ||
                        (!increasing && val < knots[ix])) {
                    i = ix;
                }
            }
            // The knot is subtracted here and added back by Cubic, so the cubic is evaluated at
            // the absolute x its coefficients were built for.
            return segments[i].valueAt(val - knots[i]);
        }
    }

    private class Cubic {

        double[] coefficients;
        double offset;

        Cubic(double n, double m, double l, double k, double off) {
            coefficients = new double[]{n, m, l, k};
            offset = off;
        }

        /**
         * Horner's rule, from the cubic coefficient down to the constant.
         */
        public double valueAt(double val) {
            double ret = 0.0;
            val += offset;
            for (int i = coefficients.length - 1; i >= 0; i--) {
                if (i == coefficients.length - 1) {
                    ret = coefficients[i];
                } else {
                    ret = ret * val + coefficients[i];
                }
            }
            return ret;
        }
    }
}
