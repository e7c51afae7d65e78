/*
 * Turns raw sampled signals into feature vectors by filtering, resampling, spectral analysis and
 * linear prediction. The filters are IIR designs from two libraries, and each is run forward and
 * then backward over the array in place, so callers lose their input. computeFeatures cuts a long
 * record into 3000-sample epochs, high-pass filters each copy, and joins ten-order line spectral
 * pairs with an averaged log power spectrum from stft, absstft and logAbsStft. pca, decimate,
 * upsample and resample are standalone helpers that share the same filtering code.
 */
package tools;

import biz.source_code.dsp.filter.FilterCharacteristicsType;
import biz.source_code.dsp.filter.FilterPassType;
import biz.source_code.dsp.filter.IirFilter;
import biz.source_code.dsp.filter.IirFilterCoefficients;
import biz.source_code.dsp.filter.IirFilterDesignFisher;

import com.google.common.primitives.Doubles;

import gnu.trove.list.array.TDoubleArrayList;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.ejml.data.DenseMatrix64F;
import org.ejml.factory.DecompositionFactory;
import org.ejml.interfaces.decomposition.SingularValueDecomposition;
import org.ejml.ops.CommonOps;
import org.ejml.ops.SingularOps;
import org.jdsp.iirfilterdesigner.IIRDesigner;
import org.jdsp.iirfilterdesigner.exceptions.BadFilterParametersException;
import org.jdsp.iirfilterdesigner.model.ApproximationFunctionType;
import org.jdsp.iirfilterdesigner.model.FilterCoefficients;
import org.jdsp.iirfilterdesigner.model.FilterType;
import org.jtransforms.fft.FloatFFT_1D;

public class Signal {

    /**
     * Designs a Chebyshev type II lowpass at sampling rate fs and applies it zero-phase to x in
     * place; note fpass comes before fstop here but after it in highpass.
     */
    public static void lowpass(double[] x, double fpass, double fstop, double fs) {
        FilterCoefficients coefficients = null;
        try {
            coefficients = IIRDesigner.designDigitalFilter(ApproximationFunctionType.CHEBYSHEV2, FilterType.LOWPASS,
                    new double[]{fpass}, new double[]{fstop}, 1, 40, fs);
        } catch (BadFilterParametersException ex) {
            ex.printStackTrace();
        }
        filtfilt(x, coefficients);
    }

    /**
     * Butterworth highpass applied zero-phase in place; the parameter order is (fstop, fpass), the
     * reverse of lowpass.
     */
    public static void highpass(double[] x, double fstop, double fpass, double fs) {
        FilterCoefficients coefficients = null;
        try {
            coefficients = IIRDesigner.designDigitalFilter(ApproximationFunctionType.BUTTERWORTH, FilterType.HIGHPASS,
                    new double[]{fpass}, new double[]{fstop}, 1, 20, fs);
        } catch (BadFilterParametersException ex) {
            ex.printStackTrace();
        }
        filtfilt(x, coefficients);
    }

    /**
     * Single forward pass, so unlike filtfilt it delays the phase. The first loop primes the
     * filter state with x[a.length] down to x[1], read backwards, and throws those outputs away; x
     * must be longer than a.length.
     */
    public static void filter(double[] x, FilterCoefficients coefficients) {
        IirFilterCoefficients iirCoeffs = new IirFilterCoefficients();
        iirCoeffs.a = coefficients.getACoefficients();
        iirCoeffs.b = coefficients.getBCoefficients();

        IirFilter iirFilter = new IirFilter(iirCoeffs);

        for (int i = 0; i < iirCoeffs.a.length; i++) {
            iirFilter.step(x[iirCoeffs.a.length - i]);
        }

        for (int i = 0; i < x.length; i++) {
            x[i] = iirFilter.step(x[i]);
        }
    }

    /**
     * Copies the designer's coefficient arrays into the filter library's coefficient type and runs
     * the zero-phase routine below.
     */
    public static void filtfilt(double[] x, FilterCoefficients coefficients) {
        IirFilterCoefficients iirCoeffs = new IirFilterCoefficients();
        iirCoeffs.a = coefficients.getACoefficients();
        iirCoeffs.b = coefficients.getBCoefficients();

        filtfilt(x,iirCoeffs);
    }

    /**
     * Zero-phase filtering in place: a forward pass on the signal minus x[0], then a backward pass
     * with a fresh filter. Each pass is primed with 20 samples so that start-up transients stay
     * small, so x needs more than 20 samples.
     */
    public static void filtfilt(double[] x, IirFilterCoefficients coefficients) {
        IirFilter iirFilter = new IirFilter(coefficients);
        double mean = x[0];
        // DC gain of the filter, sum(b)/sum(a); a constant offset passes through both passes
        // scaled by gain squared.
        double gain = Arrays.stream(coefficients.b).sum() / Arrays.stream(coefficients.a).sum();
        int init = 20;
        // Primes the state with x[20], x[19], ... x[1], a reversed copy of the start, so the first
        // real output begins near steady state.
        for (int i = init; i > 0; i--) {
            iirFilter.step(x[i]-mean);
        }

        for (int i = 0; i < x.length; i++) {
            x[i] = iirFilter.step(x[i]-mean);
        }

        // A new filter for the backward pass, primed with the last 20 forward outputs, which are
        // taken in forward order.
        iirFilter = new IirFilter(coefficients);
        int len = x.length - init;
        for (int i = len; i < x.length; i++) {
            iirFilter.step(x[i]);
        }

        for (int i = x.length - 1; i > -1; i--) {
            // Puts back the removed offset as it would come out of two passes, e.g. gain 1
            // restores mean exactly.
            x[i] = iirFilter.step(x[i]) + mean * gain * gain;
        }
    }
    
    /**
     * Projects the rows of Y onto its first numComponents principal directions and returns an
     * numRows x numComponents score matrix; Y is changed in place by Math2.subColMean first.
     */
    public static DenseMatrix64F pca(DenseMatrix64F Y, int numComponents) {
        Math2.subColMean(Y);

        // Only V is requested (needU false, needV true), and the decomposition is not compact.
        SingularValueDecomposition<DenseMatrix64F> svd = DecompositionFactory.svd(Y.numRows, Y.numCols, false, true, false);

        if (!svd.decompose(Y)) {
            throw new RuntimeException("SVD failed");
        }

        // With transpose true, the rows of V are the right singular vectors, so the sort and the
        // reshape below work on rows.
        DenseMatrix64F V = svd.getV(null, true);
        DenseMatrix64F W = svd.getW(null);

        // Sorts the singular values from largest to smallest and reorders the rows of V to match.
        SingularOps.descendingOrder(null, false, W, V, true);

        // Keeping the first numComponents rows keeps the leading directions; W is reused as the
        // output buffer.
        V.reshape(numComponents, Y.numCols, true);
        W.reshape(Y.numRows, numComponents, false);

        CommonOps.multTransB(Y, V, W);

        return W;
    }

    /**
     * Runs order-p linear prediction from an autocorrelation of lags 0..p, then turns the
     * predictor coefficients into line spectral pairs; the result has one fewer entry than the LPC
     * coefficient array.
     */
    public static double[] lineSpectralPairs(double[] x, int p) {
        LPC lpcExtraction = new LPC(p);
        long[] R = new long[p + 1];
        LPC.createAutoCorrelation(R, x, x.length, 0, 1, p);
        LPC.calculate(lpcExtraction, R);
        double[] LPCcoefficients = lpcExtraction.getCoefficients();
        double[] LSPcoefficients = new double[LPCcoefficients.length - 1];
        LSPcoefficients = LPC.lpc2lsp(LPCcoefficients, p, LSPcoefficients, 4, 0.02);
        return LSPcoefficients;
    }

    /**
     * Anti-alias filters x in place with an 8th-order Chebyshev lowpass, with the cutoff 0.4/r
     * given as a fraction of the sampling rate, then keeps every r-th sample. The output length is
     * x.length/r, rounded down; for example 3000 samples with r=2 give 1500.
     */
    public static double[] decimate(double[] x, int r, int fs) {
        IirFilterCoefficients coeffs = IirFilterDesignFisher.design(FilterPassType.lowpass,
                FilterCharacteristicsType.chebyshev, 8, -1, 0.4 / r, 0);

        filtfilt(x,coeffs);

        double[] y = new double[x.length/r];

        for (int i=0;i<y.length;i++) {
            y[i] = x[i*r];
        }

        return y;
    }

    /**
     * Fits a cubic spline through y on the integer grid 0..n-1 and samples it at floor(n*r) points
     * taken from Math2.range(0, 1/r, ...). The last two outputs are set to the final input value
     * instead of a spline evaluation.
     */
    public static double[] upsample(double[] y, double r) {
        SplineInterpolator interpolator = new SplineInterpolator();
        double[] x = new double[y.length];

        for (int i=0;i<x.length;i++) {
            x[i] = i;
        }

        PolynomialSplineFunction fun = interpolator.interpolate(x,y);
        double[] z = new double[(int)Math.round(Math.floor(y.length*r))];
        double[] u = Math2.range(0,1/r,z.length);

        for (int i=0;i<z.length-2;i++) {
            z[i] = fun.value(u[i]);
        }

        z[z.length-2] = y[y.length-1];
        z[z.length-1] = y[y.length-1];

        return z;
    }

    /**
     * Brings fs to 100 Hz. For example, fs=250 gives factor 3 and scale 3/2.5=1.2: the signal is
     * upsampled to 300 Hz, then decimated by 3. For fs=200 the scale is 1, so there is no
     * upsampling, only decimation by 2.
     */
    public static double[] resample(double[] x, int fs) {
        int factor = (int) Math.round(Math.ceil(fs/100.0));
        double scale = Math.round(Math.ceil(fs/100.0))/(fs/100.0);
        double[] y = null;

        if (scale!=1) {
            y = upsample(x,scale);
        } else {
            // When no upsampling is needed, y is the caller's array, and decimate's in-place
            // filtering then changes x.
            y = x;
        }

        return decimate(y,factor,100*factor);
    }

    public static void removeDC(double[] x) {
        double mean = 0;

        for (int i=0;i<x.length;i++) {
            mean+=x[i];
        }

        mean/=x.length;

        for (int i=0;i<x.length;i++) {
            x[i]-=mean;
        }
    }

    public static void removeDC(float[] x) {
        float mean = 0;

        for (int i=0;i<x.length;i++) {
            mean+=x[i];
        }

        mean/=x.length;

        for (int i=0;i<x.length;i++) {
            x[i]-=mean;
        }
    }

    /**
     * Each row is centred on its own mean; rows are processed in parallel, which is possible
     * because no two rows share data.
     */
    public static void removeDC(float[][] x) {
        Stream<float[]> parallelStream = Arrays.asList(x).parallelStream();
        parallelStream.forEach(e -> removeDC(e));
    }

    /**
     * Short-time spectra of x into stft[noutput][wlen], in place. The frame hop is
     * (len-wlen+1)/noutput; for 3000 samples, wlen 200 and noutput 100 the hop is 28, so frames
     * start at 0, 28, ... 2772. Each frame has its mean removed, is Hann-windowed, and is then
     * transformed with JTransforms' packed real FFT.
     */
    public static void stft(float[] x, int wlen, int noutput, float[][] stft) {
        int len = x.length;
        int overlap = (len-wlen+1)/noutput;
        double[] window = Signal.hanning(wlen);
        int start = 0;

        for (int i=0;i<noutput;i++) {
            start = overlap*i;
            for (int j=0;j<wlen;j++) {
                stft[i][j] = x[start+j];
            }
        }

        removeDC(stft);

        for (int i=0;i<noutput;i++) {
            for (int j=0;j<wlen;j++) {
                stft[i][j] = (float) (stft[i][j]*window[j]);
            }
        }

        FloatFFT_1D fft = new FloatFFT_1D(wlen);

        for (int i=0;i<noutput;i++) {
            fft.realForward(stft[i]);
        }
    }

    /**
     * Turns each packed real-FFT row into power: after squaring, slot j for 1 <= j < len/2 becomes
     * Re[j]^2+Im[j]^2, read from slots 2j and 2j+1. Slot 0 keeps the squared DC term, and slots
     * from len/2 up keep leftover squares.
     */
    public static void absstft(float[][] stft) {
        for (float[] stft1 : stft) {
            for (int j = 0; j < stft1.length; j++) {
                stft1[j] *= stft1[j];
            }
        }

        for (float[] stft1 : stft) {
            for (int j = 1; j < stft1.length / 2; j++) {
                stft1[j] = stft1[2 * j + 1] + stft1[2 * j];
            }
        }

    }

    /**
     * Averages log1p of the power over all frames for the first wlen/2 bins, giving 100 values for
     * wlen 200; stft is scratch space and is overwritten.
     */
    public static float[] logAbsStft(float[] x, int wlen, int noutput, float[][] stft) {
        Signal.stft(x,wlen,noutput,stft);
        absstft(stft);

        float[] result = new float[wlen/2];
        for (float[] stft1 : stft) {
            for (int i = 0; i < result.length; i++) {
                result[i] += Math.log1p(stft1[i]);
            }
        }

        for (int i=0;i<result.length;i++) {
            result[i] /= noutput;
        }

        return result;
    }

    /**
     * One scratch buffer serves every row; this works because the loop runs in sequence.
     */
    public static float[][] logAbsStft(float[][] x, int wlen, int noutput) {
        float[][] result = new float[x.length][];

        float[][] stft = new float[noutput][wlen];

        for (int i=0;i<x.length;i++) {
            result[i] = logAbsStft(x[i],wlen,noutput,stft);
        }

        return result;
    }

    /**
     * Symmetric Hann window without zero endpoints, using denominator n+1. The first half is
     * computed and then mirrored; for n=10, w[5..9] copy w[4..0].
     */
    public static double[] hanning(int n) {
        double[] w = new double[n];

        for (int i = 0; i < (n+1)/2; i++) {
            w[i] = 0.5 * (1.0 - Math.cos((2.0 * Math.PI * (i+1)) / (n+1)));
        }

        int k = w.length - 1;

        for (int i = (n/2); i < w.length; i++) {
            w[i] = w[k-i];
        }

        return w;
    }
    
    /**
     * Cuts data into nepochs blocks of 3000 samples and computes features for each block in
     * parallel. Each block is a fresh copy, so the in-place filtering never touches data. The
     * collected list keeps epoch order.
     */
    public static float[][] computeFeatures(double[] data, int nepochs) {
        List<float[]> featureList = IntStream.range(0, nepochs).parallel()
                .mapToObj(i1 -> Doubles.asList(data).subList(i1*3000, (i1+1) * 3000)) 
                .map(e -> Util.doubleToFloat(computeFeatures(Doubles.toArray(e))))
                .collect(Collectors.toList());
        
        float[][] features = new float[featureList.size()][];
        
        for (int i=0;i<featureList.size();i++) {
            features[i] = featureList.get(i);
        }
        return features;
    }

    /**
     * A 0.5 Hz passband / 0.1 Hz stopband Butterworth highpass at 100 Hz, then mean removal; the
     * features are 10th-order line spectral pairs followed by the 100-value averaged log spectrum
     * (wlen 200).
     */
    public static double[] computeFeatures(double[] x) {
        TDoubleArrayList features = new TDoubleArrayList();
        int wlen = 200;
        int noutput = 100;
        float[][] stft = new float[noutput][wlen];
        FilterCoefficients coefficients = null;
        try {
            double fstop = 0.1, fpass = 0.5, fs = 100;
            coefficients = IIRDesigner.designDigitalFilter(ApproximationFunctionType.BUTTERWORTH, FilterType.HIGHPASS,
                    new double[]{fpass}, new double[]{fstop}, 1, 20, fs);
        } catch (BadFilterParametersException ex) {
            ex.printStackTrace();
        }
        filtfilt(x, coefficients);
        removeDC(x);
        features.add(lineSpectralPairs(x, 10));
        features.add(Util.floatToDouble(logAbsStft(Util.doubleToFloat(x), wlen, noutput, stft)));

        return features.toArray();
    }
}
