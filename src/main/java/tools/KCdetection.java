/*
 * Finds events shaped as a positive peak, a negative trough and a second positive peak, and
 * reports how much of the signal they cover. The constructor designs a 0.5 Hz Butterworth
 * high-pass and a 4 Hz Chebyshev II low-pass for 100 Hz data. detect band-passes a copy of the
 * input with both filters and pairs positive and negative lobes through getPeaks and getKCs. It
 * keeps the events that pass the thresholds in filterKCs and merges their spans with mergeKCs.
 * getKcRanges and getPercentageSum reflect only the last detect call.
 */
package tools;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.jdsp.iirfilterdesigner.IIRDesigner;
import org.jdsp.iirfilterdesigner.exceptions.BadFilterParametersException;
import org.jdsp.iirfilterdesigner.model.ApproximationFunctionType;
import org.jdsp.iirfilterdesigner.model.FilterCoefficients;
import org.jdsp.iirfilterdesigner.model.FilterType;

public final class KCdetection {

    /**
     * Set by the constructor; either field stays null if its filter design threw.
     */
    FilterCoefficients lowpassCoefficients, highpassCoefficients;

    public void setLowpassCoefficients(FilterCoefficients lowpassCoefficients) {
        this.lowpassCoefficients = lowpassCoefficients;
    }

    public void setHighpassCoefficients(FilterCoefficients highpassCoefficients) {
        this.highpassCoefficients = highpassCoefficients;
    }
    double data[];
    /**
     * Merged sample spans of the accepted events from the last detect call; null before the first
     * call.
     */
    Set<Range<Integer>> kcRanges = null;
    ArrayList<KC> kcList = new ArrayList<>();
    /**
     * Percent of samples covered by kcRanges, reset and recomputed by each detect.
     */
    double percentageSum = 0.0;

    public double getPercentageSum() {
        return percentageSum;
    }

    public Set<Range<Integer>> getKcRanges() {
        return kcRanges;
    }
    /**
     * Bounds, in samples, on the distance between the trough's two zero crossings. At 100 Hz, 15
     * and 100 samples are 0.15 s and 1 s.
     */
    int minWidth = 15;
    int maxWidth = 100;
    
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }
    double negAmplitude = 60.0;
    /**
     * Trough depth plus the height of each flanking peak must exceed this value.
     */
    double peakToPeak = 75.0;

    public void setNegAmplitude(double negAmplitude) {
        this.negAmplitude = negAmplitude;
    }

    public void setPeakToPeak(double peakToPeak) {
        this.peakToPeak = peakToPeak;
    }

    /**
     * Both filters assume a 100 Hz sampling rate (fs = 1/0.01), so data at another rate would
     * shift their cut-offs in proportion.
     */
    public KCdetection() {
        FilterCoefficients coefficients = null;
        try {
            double fstop, fpass, fs;
            fstop = 0.1;
            fpass = 0.5;
            fs = 1.0 / 0.01;

            coefficients = IIRDesigner.designDigitalFilter(
                    ApproximationFunctionType.BUTTERWORTH, //approximation type
                    FilterType.HIGHPASS, //filter type
                    new double[]{fpass}, //passband frequency in [Hz]
                    new double[]{fstop}, //stopband frequency in [Hz]
                    1, //passband ripple in [dB]
                    20, //stopband attenuation in [dB]
                    fs //digital sampling frequency in [Hz]
            );
        } catch (BadFilterParametersException ex) {
            // On failure the trace is printed, and the null coefficients are stored anyway.
            ex.printStackTrace();
        }
        this.setHighpassCoefficients(coefficients);
        coefficients = null;

        try {
            double fstop, fpass, fs;
            fstop = 7.0;
            fpass = 4.0;
            fs = 1.0 / 0.01;

            coefficients = IIRDesigner.designDigitalFilter(
                    ApproximationFunctionType.CHEBYSHEV2, //approximation type
                    FilterType.LOWPASS, //filter type
                    new double[]{fpass}, //passband frequency in [Hz]
                    new double[]{fstop}, //stopband frequency in [Hz]
                    1, //passband ripple in [dB]
                    40, //stopband attenuation in [dB]
                    fs //digital sampling frequency in [Hz]
            );

        } catch (BadFilterParametersException ex) {
            ex.printStackTrace();
        }

        this.setLowpassCoefficients(coefficients);
    }

    /**
     * Works on a clone because getPeaks and getKCs write into the array they receive. After the
     * call, this.data holds the negated, filtered signal with its first sample overwritten.
     * Example: merged ranges [100, 180] and [500, 560] in 1000 samples give (80 + 60) / 1000 * 100
     * = 14 percent.
     */
    public void detect(double input[]) {
        this.kcList.clear();
        percentageSum = 0.0;
        this.data = input.clone();
        Signal.filtfilt(data, lowpassCoefficients);
        Signal.filtfilt(data, highpassCoefficients);
        KC kcs[] = getKCs(data);
        kcs = filterKCs(kcs);
        if (kcs != null) {
            kcList.addAll(Arrays.asList(kcs));
        }
        // kcList is never null here, so mergeKCs always receives an array, which is empty when no
        // event passed.
        kcRanges = mergeKCs(kcList.toArray(new KC[0]));
        for (Range<Integer> e : kcRanges) {
            // Width is the upper minus the lower endpoint, so a closed range [a, b] counts b - a
            // samples, not b - a + 1.
            percentageSum += (double) (e.upperEndpoint() - e.lowerEndpoint()) / data.length;
        }
        percentageSum *= 100.0;
    }

    /**
     * Keeps an event only if trough depth plus each neighbouring peak height exceeds peakToPeak,
     * and the trough's crossing width lies strictly between minWidth and maxWidth. amplitudeNeg is
     * positive because it is measured on the negated signal. For example, depth 50 with peaks 30
     * and 20 gives sums 80 and 70, so at the default of 75 the event is dropped.
     */
    public KC[] filterKCs(KC kc[]) {
        if (kc == null) {
            return kc;
        }
        if (kc.length == 0) {
            return kc;
        }
        return Stream.of(kc).
                filter((e) -> e.amplitudeNeg + e.amplitudePostPos > peakToPeak).
                filter((e) -> e.amplitudeNeg + e.amplitudePrePos > peakToPeak).
                filter((e) -> e.indexZeroPostNeg - e.indexZeroPreNeg > minWidth).
                filter((e) -> e.indexZeroPostNeg - e.indexZeroPreNeg < maxWidth).
                toArray(KC[]::new);
    }

    /**
     * One candidate event: a trough (Neg) with the positive peak before it (PrePos) and after it
     * (PostPos), all as sample positions in the filtered signal. indexZeroPreNeg and
     * indexZeroPostNeg bound the trough lobe, and indexZeroPostPos ends the following peak's lobe.
     */
    public static class KC {

        public int indexNeg;
        public int indexPrePos;
        public int indexPostPos;
        public double amplitudeNeg;
        public double amplitudePrePos;
        public double amplitudePostPos;
        public int indexZeroPreNeg;
        public int indexZeroPostNeg;
        public int indexZeroPostPos;
    }

    /**
     * Describes each positive lobe of a signal. negToPos[k] is the sample just before the lobe
     * rises to non-negative, and posToNeg[k] is its last non-negative sample. maximum and
     * indexOfMaximum give its highest value and position. Only the first len entries are paired,
     * and negToPos may hold one more entry.
     */
    public static class Peaks {

        public int posToNeg[];
        public int negToPos[];
        public double maximum[];
        public int indexOfMaximum[];
        public int len;
    }

    /**
     * Example: data = [-1e9, 2, 5, 3, -1, 4, -2] gives signs [0,1,1,1,0,1,0], rises a = [0, 4] and
     * falls b = [3, 5], so the maxima are 5 at index 2 and 4 at index 5. Signs alternate and start
     * negative, so a[k] < b[k] < a[k+1]. This method changes data[0] in the caller's array.
     */
    public static Peaks getPeaks(double[] data) {
        // force the first sample negative so the first crossing is negative-to-positive
        data[0] = -1e9;
        int[] sign = new int[data.length];
        for (int i = 0; i < sign.length; i++) {
            sign[i] = data[i] >= 0 ? 1 : 0;
        }
        int[] d = Math2.diff(sign);
        boolean[] np = new boolean[d.length];
        for (int i = 0; i < d.length; i++) {
            np[i] = d[i] == 1;
        }

        boolean[] pn = new boolean[d.length];
        for (int i = 0; i < d.length; i++) {
            pn[i] = d[i] == -1;
        }
        ArrayList<Integer> a = new ArrayList<>(2000);
        for (int i = 0; i < np.length; i++) {
            if (np[i]) {
                a.add(i);
            }
        }
        ArrayList<Integer> b = new ArrayList<>(2000);

        for (int i = 0; i < pn.length; i++) {
            if (pn[i]) {
                b.add(i);
            }
        }
        // A signal that ends non-negative has one more rise than fall, and its unmatched last lobe
        // is dropped.
        int len = a.size() > b.size() ? b.size() : a.size();

        double[] X = new double[len];
        int[] I1 = new int[len];
        List<Double> datalist = Doubles.asList(data);
        for (int i = 0; i < len; i++) {
            X[i] = Collections.max(datalist.subList(a.get(i), b.get(i) + 1));
            // indexOf finds the first occurrence, so on a flat top the earliest sample wins.
            I1[i] = datalist.subList(a.get(i), b.get(i) + 1).indexOf(X[i]);
        }
        for (int i = 0; i < I1.length; i++) {
            I1[i] += a.get(i);
        }

        Peaks peaks = new Peaks();
        peaks.indexOfMaximum = I1;
        peaks.maximum = X;
        peaks.posToNeg = Ints.toArray(b);
        peaks.negToPos = Ints.toArray(a);
        peaks.len = len;
        return peaks;
    }

    /**
     * Negates x in place so that troughs appear as positive lobes with positive depths. At least
     * one lobe of each sign is required, because both negToPos[0] values are read. offset 0 means
     * a peak comes first, so trough i lies between peaks i and i+1; otherwise trough 0 precedes
     * every peak and is skipped. Each event needs a following peak, so min(len) - 1 events are
     * built.
     */
    public static KC[] getKCs(double x[]) {
        Peaks pos_peaks = getPeaks(x);
        for (int i = 0; i < x.length; i++) {
            x[i] = -x[i];
        }
        Peaks neg_peaks = getPeaks(x);
        int size = Math.min(pos_peaks.len, neg_peaks.len) - 1;
        KC kc[] = new KC[size > 0 ? size : 0];
        int offset = 0;
        if (pos_peaks.negToPos[0] < neg_peaks.negToPos[0]) {
            offset = 0;
        } else {
            offset = 1;
        }
        for (int i = 0; i < kc.length; i++) {
            kc[i] = new KC();
            kc[i].amplitudeNeg = neg_peaks.maximum[i + offset];
            kc[i].indexNeg = neg_peaks.indexOfMaximum[i + offset];
            kc[i].indexZeroPreNeg = neg_peaks.negToPos[i + offset];
            kc[i].indexZeroPostNeg = neg_peaks.posToNeg[i + offset];
            kc[i].indexPrePos = pos_peaks.indexOfMaximum[i];

            kc[i].amplitudePrePos = pos_peaks.maximum[i];
            kc[i].amplitudePostPos = pos_peaks.maximum[i + 1];
            kc[i].indexPostPos = pos_peaks.indexOfMaximum[i + 1];
            kc[i].indexZeroPostPos = pos_peaks.posToNeg[i + 1];
        }

        return kc;
    }

    /**
     * Each event spans from its trough's opening crossing to its second peak. TreeRangeSet joins
     * overlapping or touching closed ranges: [10, 40] and [40, 70] become [10, 70], while [10, 40]
     * and [41, 70] stay apart. Null input yields an empty set.
     */
    public static Set<Range<Integer>> mergeKCs(KC KCs[]) {
        RangeSet<Integer> rangeset = TreeRangeSet.create();
        if (KCs == null) {
            return rangeset.asRanges();
        }
        for (KC a : KCs) {
            rangeset.add(Range.closed(a.indexZeroPreNeg, a.indexPostPos));
        }
        return rangeset.asRanges();
    }
}
