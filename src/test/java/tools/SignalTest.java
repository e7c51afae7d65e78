/*
 * Tests filtering, resampling, the spectrum, PCA, line spectral pairs, LPC, the window and
 * upsampling against inputs with known answers: pure sines, a drift, an AR(2) process and points
 * on a line. amplitude measures one frequency's size by correlating with a cosine and a sine over
 * the middle 80% of the signal. Filter start-up at the two ends is therefore left out.
 */
package tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.ejml.data.DenseMatrix64F;
import org.junit.Test;

public class SignalTest {

    static double[] sine(double f, double fs, int n) {
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = Math.sin(2 * Math.PI * f * i / fs);
        }
        return x;
    }

    // amplitude of the f Hz component of x, away from its ends
    static double amplitude(double[] x, double f, double fs) {
        double re = 0, im = 0;
        int n = 0;
        // For 3000 samples this runs i = 300..2699, so n = 2400.
        for (int i = x.length / 10; i < x.length - x.length / 10; i++, n++) {
            re += x[i] * Math.cos(2 * Math.PI * f * i / fs);
            im += x[i] * Math.sin(2 * Math.PI * f * i / fs);
        }
        // For x = A sin over whole cycles, im ≈ A·n/2 and re ≈ 0, so 2·hypot/n returns A. For
        // example, A = 1 and n = 2400 gives im ≈ 1200 and a result of 1.
        return 2 * Math.hypot(re, im) / n;
    }

    @Test
    public void lowpassKeepsSlowWaveAndHighpassRemovesDrift() {
        double[] x = sine(1, 100, 3000);
        double[] fast = sine(30, 100, 3000);
        for (int i = 0; i < x.length; i++) {
            x[i] += fast[i] + 5;
        }
        Signal.lowpass(x, 4, 7, 100);
        assertEquals(1, amplitude(x, 1, 100), 0.02);
        assertEquals(0, amplitude(x, 30, 100), 0.01);
        // The constant 5 must pass along with the 1 Hz sine at every middle sample. Within the
        // 0.05 tolerance, the filtered wave must also not be shifted in time.
        for (int i = 300; i < 2700; i++) {
            assertEquals(5 + Math.sin(2 * Math.PI * i / 100.0), x[i], 0.05);
        }

        double[] y = sine(5, 100, 3000);
        for (int i = 0; i < y.length; i++) {
            // The ramp rises from 0 to nearly 50, and the high-pass must remove it so that only
            // the 5 Hz sine remains within 0.1.
            y[i] += 50.0 * i / y.length;
        }
        Signal.highpass(y, 0.1, 0.5, 100);
        assertEquals(1, amplitude(y, 5, 100), 0.02);
        for (int i = 300; i < 2700; i++) {
            assertEquals(0, y[i] - Math.sin(2 * Math.PI * 5 * i / 100.0), 0.1);
        }
    }

    @Test
    public void resampleTurns128HzInto100HzWithTheToneInPlace() {
        double[] y = Signal.resample(sine(5, 128, 1280), 128);
        // 1280 samples at 128 Hz are 10 s, which at 100 Hz are 1000 samples.
        assertEquals(1000, y.length);
        // 5 Hz sits on the 1 dB ripple of the 40 Hz Chebyshev low-pass at 200 Hz, passed twice
        assertEquals(1.14, amplitude(y, 5, 100), 0.05);
        assertEquals(0, amplitude(y, 8, 100), 0.01);

        // 70 Hz at 200 Hz is above the new Nyquist rate and must not fold to 30 Hz
        double[] z = Signal.resample(sine(70, 200, 2000), 200);
        assertEquals(0, amplitude(z, 30, 100), 0.01);
    }

    @Test
    public void logAbsStftOfTenHzTonePeaksAtTenHzBin() {
        float[] x = Util.doubleToFloat(sine(10, 100, 3000));
        float[] spectrum = Signal.logAbsStft(x, 200, 100, new float[100][200]);
        assertEquals(100, spectrum.length);
        int peak = 0;
        for (int i = 0; i < spectrum.length; i++) {
            peak = spectrum[i] > spectrum[peak] ? i : peak;
        }
        // Bins of fs/200 = 0.5 Hz put 10 Hz at bin 10 / 0.5 = 20.
        assertEquals(20, peak);
    }

    @Test
    public void pcaPutsSpreadOfPointsOnALineInFirstComponent() {
        DenseMatrix64F y = new DenseMatrix64F(new double[][]{{0, 1}, {1, 3}, {2, 5}, {3, 7}, {4, 9}});
        DenseMatrix64F w = Signal.pca(y, 2);
        double[] expected = {-2, -1, 0, 1, 2};
        for (int i = 0; i < 5; i++) {
            // The points lie on y = 2x + 1. Centred, they are t·(1, 2) for t = −2..2, and
            // projecting onto the unit vector (1, 2)/√5 gives √5·t, while the second component
            // gives 0. Multiplying by the sign of the last score removes the arbitrary sign of the
            // component.
            assertEquals(Math.sqrt(5) * expected[i], Math.signum(w.get(4, 0)) * w.get(i, 0), 1e-9);
            assertEquals(0, w.get(i, 1), 1e-9);
        }
    }

    @Test
    public void lineSpectralPairsAreAscendingInZeroToPi() {
        Random random = new Random(3);
        double[] x = sine(10, 100, 3000);
        for (int i = 0; i < x.length; i++) {
            x[i] = 30 * x[i] + 10 * random.nextGaussian();
        }
        double[] lsp = Signal.lineSpectralPairs(x, 10);
        assertEquals(10, lsp.length);
        // Ten values strictly inside (0, pi) and strictly ascending are required.
        assertTrue(lsp[0] > 0 && lsp[9] < Math.PI);
        for (int i = 1; i < lsp.length; i++) {
            assertTrue(lsp[i] > lsp[i - 1]);
        }
    }

    @Test
    public void lpcOfAr2SignalGivesItsCoefficientsBack() {
        Random random = new Random(4);
        double[] x = new double[20000];
        for (int i = 2; i < x.length; i++) {
            // The recursion gives the error filter 1 − 1.5z^-1 + 0.8z^-2, so {1, −1.5, 0.8} must
            // come back. Its poles have radius sqrt(0.8) < 1, so the process stays bounded. The
            // scale of 100 keeps the autocorrelations, which are rounded to long, precise.
            x[i] = 1.5 * x[i - 1] - 0.8 * x[i - 2] + 100 * random.nextGaussian();
        }
        LPC lpc = new LPC(2);
        long[] r = new long[3];
        LPC.createAutoCorrelation(r, x, x.length, 0, 1, 2);
        LPC.calculate(lpc, r);
        assertArrayEquals(new double[]{1, -1.5, 0.8}, lpc.getCoefficients(), 0.02);
    }

    @Test
    public void hanningOfOddLengthHasItsMiddleSample() {
        // The expected values are 0.5 − 0.5cos(2π(k+1)/6) for k = 0..4, a window with its zero end
        // points left out.
        assertArrayEquals(new double[]{0.25, 0.75, 1, 0.75, 0.25}, Signal.hanning(5), 1e-12);
    }

    @Test
    public void upsampleFillsEverySample() {
        double[] ones = new double[10];
        java.util.Arrays.fill(ones, 1);
        // Upsampling 10 samples by 1.5 must give 15, and a constant input must stay exactly 1 at
        // every output sample.
        double[] z = Signal.upsample(ones, 1.5);
        assertEquals(15, z.length);
        for (double v : z) {
            assertEquals(1, v, 1e-12);
        }
    }
}
