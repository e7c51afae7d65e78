/*
 * Turns one signal, or many in parallel, into a feature vector of ordinal-pattern entropies.
 * pentropy counts how often each ordering pattern of dim lagged samples occurs. wpentropy weights
 * each occurrence by the variance of its window. wavedecomposition splits a zero-padded wavelet
 * transform into per-level coefficient blocks, which the wave* methods score level by level.
 * computeFeatures z-scores the signal first and then concatenates all results in a fixed order.
 */
package tools;

import JSci.maths.wavelet.symmlet8.FastSymmlet8;

import com.google.common.primitives.Doubles;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.map.hash.TIntDoubleHashMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Entropies {

    /**
     * Returns the natural-log Shannon entropy of ordinal patterns over the T = len - tau*(dim-1)
     * windows. For dim = 3, tau = 1 and x[i] = 5, x[i-1] = 2, x[i-2] = 8, the TreeMap keys sort as
     * 2, 5, 8, so its values read [1, 0, 2], and that pattern's hash gains one count.
     */
    public static double pentropy(double[] x, int dim, int tau) {
        int i, p;
        double pe = 0, tmp;
        TIntIntHashMap pentropy = new TIntIntHashMap();
        Map<Double, Integer> map = new TreeMap<>();
        int len = x.length;
        final int offset = tau * (dim - 1);
        final double T = len - offset;
        for (i = offset; i < len; i++) {
            for (p = 0; p < dim; p++) {
                // Adding p*1e-12 keeps equal samples from sharing a key, so tied values still give
                // dim entries, ordered by lag.
                map.put(x[i - tau * p] + p * 1e-12, p);
            }
            // A pattern is identified only by the hash code of its lag order.
            int hashcode = Arrays.hashCode(map.values().toArray());
            pentropy.adjustOrPutValue(hashcode, 1, 1);
            map.clear();
        }
        int[] tmp_pentropy = pentropy.values();
        for (i = 0; i < tmp_pentropy.length; i++) {
            tmp = tmp_pentropy[i] / T;
            pe += tmp * Math.log(tmp);
        }
        return -pe;
    }

    /**
     * Uses the same patterns as pentropy, but each window adds its sample variance (divisor dim -
     * 1) both to its pattern's weight and to T. The result is the entropy of each pattern's share
     * of the total variance, and a flat window adds zero weight.
     */
    public static double wpentropy(double[] x, int dim, int tau) {
        int i, p;
        double pe = 0, tmp;
        TIntDoubleHashMap pentropy = new TIntDoubleHashMap();
        Map<Double, Integer> map = new TreeMap<>();
        int len = x.length;
        final int offset = tau * (dim - 1);
        double T = 0;
        for (i = offset; i < len; i++) {
            for (p = 0; p < dim; p++) {
                map.put(x[i - tau * p] + p * 1e-12, p);
            }

            Double[] permutation = map.keySet().toArray(new Double[0]);
            // Runs only when all dim keys are distinct, so the mean and variance are taken over
            // exactly dim values.
            if (permutation.length == dim) {
                double mean = 0;
                for (p = 0; p < dim; p++) {
                    mean += permutation[p];
                }
                mean /= dim;
                double var = 0;
                tmp = 0;
                for (p = 0; p < dim; p++) {
                    tmp = permutation[p] - mean;
                    tmp = tmp * tmp;
                    var += tmp;
                }
                var /= dim - 1;
                T += var;
                int hashcode = Arrays.hashCode(map.values().toArray(new Integer[0]));
                pentropy.adjustOrPutValue(hashcode, var, var);
                map.clear();
            }
        }

        double[] tmp_pentropy = pentropy.values();
        for (i = 0; i < tmp_pentropy.length; i++) {
            tmp = tmp_pentropy[i] / T;
            pe += tmp * Math.log(tmp);
        }
        return -pe;
    }

    /**
     * Gives one pentropy value per kept wavelet level, in block order from the 64-coefficient
     * level upward.
     */
    public static double[] wavepentropy(double[] x, int dim, int tau) {
        ArrayList<List<Double>> list = wavedecomposition(x);
        return list.stream().mapToDouble((e) -> pentropy(Doubles.toArray(e), dim, tau)).toArray();
    }

    public static double[] wavewpentropy(double[] x, int dim, int tau) {
        ArrayList<List<Double>> list = wavedecomposition(x);
        return list.stream().mapToDouble((e) -> wpentropy(Doubles.toArray(e), dim, tau)).toArray();
    }

    public static double[][] wavewpentropy(double x[][], int dim, int tau) {
        // Rows are processed in parallel, and toArray keeps the row order of x.
        return Arrays.asList(x).stream().parallel().map((e) -> wavewpentropy(e, dim, tau)).toArray(double[][]::new);
    }

    /**
     * Zero-pads x to the next power of two and reads the transformed array as blocks [2^i,
     * 2^(i+1)) for i = 0..nextPow2-1, skipping index 0. For 3000 samples, nextPow2 = 12 and ylen =
     * 4096, giving 12 blocks of 1 to 2048 values. Dropping six leaves six blocks of 64 to 2048
     * values. Input short enough to yield fewer than six blocks makes the subList(0, 6) call
     * throw.
     */
    public static ArrayList<List<Double>> wavedecomposition(double x[]) {
        int nextPow2 = (int) Math.ceil(Math.log(x.length) / Math.log(2));
        int ylen = (int) Math.pow(2, nextPow2);
        double[] y = new double[ylen];
        System.arraycopy(x, 0, y, 0, x.length);
        FastSymmlet8 sym = new FastSymmlet8();
        float[] z = Util.doubleToFloat(y);
        sym.transform(z);
        // The blocks added below are subList views of this list, so they share its backing array.
        List<Double> list = Doubles.asList(Util.floatToDouble(z));
        ArrayList<List<Double>> output = new ArrayList<>();
        int len = 1;
        int start, stop;
        start = 1;
        stop = start + 0;
        for (int i = 0; i < nextPow2; i++) {
            output.add(list.subList(start, start + len));
            len = len * 2;
            // Moves to the next block: with len already doubled, stop = start + len - 1 is that
            // block's last index.
            start = stop + 1;
            stop = start + len - 1;
        }
        // drop the six shortest (coarsest) levels
        output.subList(0, 6).clear();
        return output;
    }

    /**
     * The order of the adds below fixes the feature layout: line spectral pairs, wpentropy,
     * per-level wpentropy, pentropy, then per-level pentropy, all with dim 6 and tau 1.
     */
    public static double[] computeFeatures(float[] y) {
        TDoubleArrayList features = new TDoubleArrayList();
        double[] x = Util.floatToDouble(y);
        // Z-scores x in place, since Math2.zscore writes into the array it is given.
        Math2.zscore(x);
        features.add(Signal.lineSpectralPairs(x, 10));
        features.add(wpentropy(x, 6, 1));
        features.add(wavewpentropy(x, 6, 1));
        features.add(pentropy(x, 6, 1));
        features.add(wavepentropy(x, 6, 1));
        return features.toArray();
    }

    public static float[][] computeFeatures(float[][] x) {
        // Rows run in parallel, and collecting the ordered stream keeps row i's features at index
        // i.
        List<float[]> featureList = IntStream.range(0, x.length)
                .parallel()
                .mapToObj((i) -> Util.doubleToFloat(computeFeatures(x[i])))
                .collect(Collectors.toList());
        float[][] features = new float[featureList.size()][];
        for (int i = 0; i < featureList.size(); i++) {
            features[i] = featureList.get(i);
        }
        return features;
    }

}
