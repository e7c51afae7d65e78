package tools;

import java.util.Arrays;

/**
 * Linear prediction by the autocorrelation method, and the line spectral pairs of the predictor.
 */
public class LPC {

    final int order;
    // 1, a1 .. a_order of the prediction-error filter A(z) = 1 + a1 z^-1 + ...
    final double[] coefficients;

    public LPC(int order) {
        this.order = order;
        this.coefficients = new double[order + 1];
        this.coefficients[0] = 1;
    }

    public double[] getCoefficients() {
        return coefficients;
    }

    /**
     * R[k], k = 0..maxOrder: autocorrelation at lag k of the count samples of x taken from start with
     * step increment.
     */
    public static void createAutoCorrelation(long[] R, double[] x, int count, int start, int increment, int maxOrder) {
        for (int k = 0; k <= maxOrder; k++) {
            double sum = 0;
            // The sum is not normalised by count, and the recursion needs no normalising because
            // it uses only ratios of R.
            for (int i = k; i < count; i++) {
                sum += x[start + i * increment] * x[start + (i - k) * increment];
            }
            // Rounding to long drops the fraction, so a signal whose sample products are all well
            // below 1 gives R of zero.
            R[k] = Math.round(sum);
        }
    }

    /**
     * Levinson-Durbin recursion.
     */
    public static void calculate(LPC lpc, long[] R) {
        double[] a = lpc.coefficients;
        Arrays.fill(a, 0);
        a[0] = 1;
        double error = R[0];
        double[] previous = new double[a.length];
        // The loop stops once the error is zero or below and leaves the higher coefficients at
        // zero, so R[0] of zero gives 1, 0, 0 and so on.
        for (int i = 1; i <= lpc.order && error > 0; i++) {
            double acc = R[i];
            for (int j = 1; j < i; j++) {
                acc += a[j] * R[i - j];
            }
            double k = -acc / error;
            // A copy is taken first because a[j] and a[i - j] both change inside the next loop.
            System.arraycopy(a, 0, previous, 0, i);
            for (int j = 1; j < i; j++) {
                a[j] = previous[j] + k * previous[i - j];
            }
            a[i] = k;
            // If |k| >= 1, the error becomes zero or negative and the recursion ends.
            error *= 1 - k * k;
        }
    }

    /**
     * Line spectral frequencies of A(z), in radians, ascending in (0, pi): the roots on the unit circle of
     * P(z) = A(z) + z^-(order+1) A(1/z) and Q(z) = A(z) - z^-(order+1) A(1/z), searched on a grid of step
     * delta and refined by nb bisections.
     */
    public static double[] lpc2lsp(double[] a, int order, double[] lsp, int nb, double delta) {
        int m = order + 1;
        double[] p = new double[m + 1];
        double[] q = new double[m + 1];
        for (int k = 0; k <= m; k++) {
            // Terms outside 0..order count as zero, so p is symmetric and q antisymmetric, each
            // with order + 2 terms.
            double ak = k <= order ? a[k] : 0;
            double am = m - k <= order ? a[m - k] : 0;
            p[k] = ak + am;
            q[k] = ak - am;
        }
        int found = 0;
        for (double w = 0; w < Math.PI && found < order; w += delta) {
            double next = Math.min(w + delta, Math.PI);
            for (int f = 0; f < 2 && found < order; f++) {
                double[] c = f == 0 ? p : q;
                double lo = w, hi = next;
                double flo = onUnitCircle(c, f == 1, lo);
                // Only a sign change across a cell is detected, so two roots inside one cell
                // cancel and are missed; delta must stay below the closest root spacing.
                if (flo * onUnitCircle(c, f == 1, hi) < 0) {
                    for (int i = 0; i < nb; i++) {
                        double mid = (lo + hi) / 2, fmid = onUnitCircle(c, f == 1, mid);
                        if (flo * fmid <= 0) {
                            hi = mid;
                        } else {
                            lo = mid;
                            flo = fmid;
                        }
                    }
                    lsp[found++] = (lo + hi) / 2;
                }
            }
        }
        // Within each cell the p root is stored before the q root, so the stored values can be out
        // of order until this sort.
        Arrays.sort(lsp, 0, found);
        return lsp;
    }

    // e^(jwm/2) C(e^jw) of a symmetric C, or its imaginary part for an antisymmetric one: real, same roots
    private static double onUnitCircle(double[] c, boolean antisymmetric, double w) {
        // Multiplying by e^(jwm/2) centres the sum on half = m/2, which makes each term a real
        // cosine or sine.
        double half = (c.length - 1) / 2.0, sum = 0;
        for (int k = 0; k < c.length; k++) {
            sum += c[k] * (antisymmetric ? Math.sin((half - k) * w) : Math.cos((half - k) * w));
        }
        return sum;
    }
}
