/*
 * Tests KCdetection and Entropies on seeded Gaussian noise of 3000 samples, so each run sees the
 * same data. The detection test first expects noise alone to give no ranges and a zero percentage.
 * It then adds one negative-then-positive wave and expects exactly one range over it. The entropy
 * tests check the feature count, permutation entropy at its maximum for noise and zero for a ramp,
 * and near-zero finest-level wavelet coefficients for a slow sine.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Range;

import java.util.List;
import java.util.Random;

import org.junit.Test;

public class DetectionTest {

    static double[] noise(long seed, double sd) {
        Random random = new Random(seed);
        double[] x = new double[3000];
        for (int i = 0; i < x.length; i++) {
            // Each sample is Gaussian with standard deviation sd. The fixed seed repeats the
            // samples on each run.
            x[i] = sd * random.nextGaussian();
        }
        return x;
    }

    @Test
    public void kComplexIsFoundAndNoiseAloneGivesNothing() {
        KCdetection detection = new KCdetection();
        double[] x = noise(5, 2);
        detection.detect(x);
        assertTrue(detection.getKcRanges().isEmpty());
        assertEquals(0, detection.getPercentageSum(), 0);

        // one cycle of 1 Hz: an 80 uV negative wave then a positive one
        for (int i = 0; i < 100; i++) {
            // For i = 0..99, subtracting 80 sin puts the trough of −80 at i = 25 (sample 1525) and
            // the crossing to positive at i = 50 (sample 1550). The found range must contain both.
            x[1500 + i] -= 80 * Math.sin(2 * Math.PI * i / 100);
        }
        detection.detect(x);
        assertEquals(1, detection.getKcRanges().size());
        Range<Integer> range = detection.getKcRanges().iterator().next();
        assertTrue(range.contains(1525) && range.contains(1550));
        assertTrue(detection.getPercentageSum() > 0);
    }

    @Test
    public void entropyFeatures() {
        double[] x = noise(6, 1);
        assertEquals(24, Entropies.computeFeatures(Util.doubleToFloat(x)).length);
        // log(720) = log(6!) is the entropy of 720 equally likely ordinal patterns, which
        // independent noise nearly reaches. The 0.2 tolerance allows for the finite sample.
        assertEquals(Math.log(720), Entropies.pentropy(x, 6, 1), 0.2);
        double[] ramp = new double[3000];
        for (int i = 0; i < ramp.length; i++) {
            ramp[i] = i;
        }
        // A strictly rising ramp shows a single ordinal pattern, so its entropy must be exactly
        // zero.
        assertEquals(0, Entropies.pentropy(ramp, 6, 1), 0);
    }

    @Test
    public void waveletLevelsHoldCoefficientsNotTheSignal() {
        // a slow wave has next to nothing in the finest level of its wavelet decomposition
        List<List<Double>> levels = Entropies.wavedecomposition(SignalTest.sine(0.5, 100, 3000));
        assertEquals(6, levels.size());
        List<Double> finest = levels.get(5);
        assertEquals(2048, finest.size());
        for (double c : finest) {
            assertEquals(0, c, 0.01);
        }
    }
}
