/*
 * Static array and matrix helpers for the signal code: differences, per-column and per-row
 * statistics, z-scoring, evenly spaced grids and delay embedding. The matrix helpers index EJML
 * DenseMatrix64F cells directly. zscore, variance(DenseMatrix64F), subColMean, divColSum and
 * colZscore all overwrite their argument, so callers see their input changed.
 */
package tools;

import com.google.common.primitives.Floats;

import java.util.Arrays;

import org.apache.commons.math3.stat.StatUtils;
import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;

public class Math2 {

    private static double alphaFunction(double tau, double a) {
        if (tau <= 0) {
            return 0;
        } else {
            return a * a * tau * Math.exp(-a * tau);
        }
    }

    /**
     * Returns n - 1 forward differences; the input must hold at least one element, because an
     * empty array would request length -1.
     */
    public static double[] diff(double[] a) {
        double[] b = new double[a.length - 1];
        for (int i = 0; i < a.length - 1; i++) {
            b[i] = a[i + 1] - a[i];
        }
        return b;
    }

    public static float[] diff(float[] a) {
        float[] b = new float[a.length - 1];
        for (int i = 0; i < a.length - 1; i++) {
            b[i] = a[i + 1] - a[i];
        }
        return b;
    }

    /**
     * On 0/1 sign arrays, such as in getPeaks, a result of 1 marks a rise and -1 marks a fall.
     */
    public static int[] diff(int[] a) {
        int[] b = new int[a.length - 1];
        for (int i = 0; i < a.length - 1; i++) {
            b[i] = a[i + 1] - a[i];
        }
        return b;
    }

    /**
     * Divides each row by the sum of its own entries, so every row then sums to 1; a row summing
     * to zero becomes NaN or infinite.
     */
    public static void divColSum(DenseMatrix64F D) {
        double sum = 0;
        for (int i = 0; i < D.numRows; i++) {
            sum = 0;
            for (int j = 0; j < D.numCols; j++) {
                sum += D.unsafe_get(i, j);
            }
            for (int j = 0; j < D.numCols; j++) {
                D.set(i, j, D.unsafe_get(i, j) / sum);
            }
        }
    }

    /**
     * Subtracts each column's mean in place, leaving every column with mean zero.
     */
    public static void subColMean(DenseMatrix64F x) {
        double mean;
        for (int i = 0; i < x.numCols; i++) {
            mean = 0;
            for (int j = 0; j < x.numRows; j++) {
                mean += x.unsafe_get(j, i);
            }
            mean /= x.numRows;
            for (int j = 0; j < x.numRows; j++) {
                x.unsafe_set(j, i, x.unsafe_get(j, i) - mean);
            }
        }
    }

    public static DenseMatrix64F colMean(DenseMatrix64F x) {
        double mean;
        DenseMatrix64F Y = new DenseMatrix64F(1, x.numCols);
        for (int i = 0; i < x.numCols; i++) {
            mean = 0;
            for (int j = 0; j < x.numRows; j++) {
                mean += x.unsafe_get(j, i);
            }
            mean /= x.numRows;
            Y.unsafe_set(0, i, mean);
        }
        return Y;
    }

    /**
     * Uses y[0].length for every row, so all rows are taken to be equally long.
     */
    public static double[] colMean(double y[][]) {
        double mean[] = new double[y[0].length];
        for (double[] y1 : y) {
            for (int j = 0; j < y[0].length; j++) {
                mean[j] += y1[j];
            }
        }
        for (int j = 0; j < mean.length; j++) {
            mean[j] /= y.length;
        }
        return mean;
    }

    /**
     * Population variance: divides by the row count, not by count - 1.
     */
    public static double[] colVariance(double y[][]) {
        double mean[] = colMean(y);
        double var[] = new double[mean.length];
        double tmp[] = new double[var.length];
        for (double[] y1 : y) {
            for (int j = 0; j < y1.length; j++) {
                tmp[j] = y1[j] - mean[j];
                tmp[j] *= tmp[j];
                var[j] += tmp[j];
            }
        }

        for (int j = 0; j < var.length; j++) {
            var[j] /= y.length;
        }
        return var;
    }

    public static double[] colStandardDeviation(double y[][]) {
        double var[] = colVariance(y);
        for (int j = 0; j < var.length; j++) {
            var[j] = Math.sqrt(var[j]);
        }
        return var;
    }

    /**
     * Standardizes each column in place; a constant column has std 0 and becomes NaN.
     */
    public static void colZscore(double y[][]) {
        double mean[] = colMean(y);
        double std[] = colStandardDeviation(y);
        for (double[] y1 : y) {
            for (int j = 0; j < y1.length; j++) {
                y1[j] -= mean[j];
                y1[j] /= std[j];
            }
        }
    }

    /**
     * Averages each row, not each column; an empty row makes getAsDouble throw.
     */
    public static double[] mean(float x[][]) {
        return Arrays.asList(x).stream().mapToDouble((e) -> Floats.asList(e).stream().mapToDouble((f) -> f).average().getAsDouble()).toArray();
    }

    /**
     * Leaves x holding squared deviations and returns a 1 x numCols row of population variances.
     */
    public static DenseMatrix64F variance(DenseMatrix64F x) {
        subColMean(x);
        CommonOps.elementMult(x, x);
        return colMean(x);
    }

    /**
     * Works per row, and StatUtils.variance divides by n - 1, unlike colVariance.
     */
    public static double[] variance(double[][] x) {
        return Arrays.asList(x).stream().mapToDouble((e) -> StatUtils.variance(e)).toArray();
    }

    /**
     * Builds values by accumulating step, then pins both ends so rounding cannot move them. From 0
     * to 1 with n = 5, the step is 0.25 and the result is [0, 0.25, 0.5, 0.75, 1]. With n = 1 the
     * single slot ends up as to.
     */
    public static double[] linspace(double from, double to, int n) {
        double[] x = new double[n];
        double step = (to - from) / (n - 1);
        double sum = 0;

        for (int i = 0; i < x.length; i++) {
            x[i] = from + sum;
            sum += step;
        }
        x[0] = from;
        x[x.length - 1] = to;
        return x;
    }

    /**
     * Returns n values from + k*step, with the step summed one addition at a time.
     */
    public static double[] range(double from, double step, int n) {
        double[] y = new double[n];
        double sum = 0;
        for (int i = 0; i < y.length; i++) {
            y[i] = from + sum;
            sum += step;
        }
        return y;
    }

    /**
     * Convert an array to phase space.
     *
     * @param x Original time series
     * @param dim Embedding dimension
     * @param tau Time lag
     */
    public static double[][] embed(double[] x, int dim, int tau) {
        int len = x.length;
        final int offset = tau * (dim - 1);
        int Tau[] = new int[dim];
        for (int i = 0; i < dim; i++) {
            Tau[i] = tau * i;
        }

        // Row k is the window ending at x[k + offset], newest sample first: with dim 3 and tau 2,
        // offset is 4 and row 0 is x[4], x[2], x[0].
        double[][] y = new double[len - offset][dim];
        for (int i = offset; i < len; i++) {
            for (int j = 0; j < dim; j++) {
                y[i - offset][j] = x[i - Tau[j]];
            }
        }
        return y;
    }

    /**
     * Holds the same windows as embed, transposed: row i holds lag i*tau for every window, copied
     * as one contiguous block starting at offset - i*tau.
     */
    public static double[][] fastEmbed(double[] x, int dim, int tau) {
        final int offset = tau * (dim - 1);
        int len = x.length - offset;
        double[][] y = new double[dim][len];
        for (int i = 0; i < dim; i++) {
            System.arraycopy(x, offset - i * tau, y[i], 0, len);
        }
        return y;
    }

    /**
     * Centers each column, squares into a copy to get the population variance, then divides by its
     * square root; modifies and returns x.
     */
    public static DenseMatrix64F zscore(DenseMatrix64F x) {
        subColMean(x);
        DenseMatrix64F c = new DenseMatrix64F(x);
        CommonOps.elementMult(x, x, c);
        DenseMatrix64F mean = colMean(c);
        for (int i = 0; i < mean.getNumElements(); i++) {
            for (int j = 0; j < x.numRows; j++) {
                x.unsafe_set(j, i, x.unsafe_get(j, i) / Math.sqrt(mean.data[i]));
            }
        }
        return x;
    }

    public static double[] zscore(double[] y) {
        // Wraps y as the backing array of an n x 1 matrix, so all the scaling lands in y itself
        // and y is returned. A constant signal gives 0/0 = NaN everywhere.
        DenseMatrix64F x = new DenseMatrix64F(y.length, 1);
        x.data = y;
        subColMean(x);
        DenseMatrix64F c = new DenseMatrix64F(x);
        CommonOps.elementMult(x, x, c);
        DenseMatrix64F mean = colMean(c);
        for (int i = 0; i < mean.getNumElements(); i++) {
            for (int j = 0; j < x.numRows; j++) {
                x.unsafe_set(j, i, x.unsafe_get(j, i) / Math.sqrt(mean.data[i]));
            }
        }
        return y;
    }

    public static double[] abs(double[] y) {
        double[] z = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            z[i] = Math.abs(y[i]);
        }
        return z;
    }
}
