/*
 * Stand-in for the Java IIR Filter Designer (org.jdsp.iirfilterdesigner), which no registry serves.
 * It finds the lowest Butterworth or Chebyshev type II order that meets the specification at the
 * pre-warped band edges, and hands the design of that order on to iirj.
 */
package org.jdsp.iirfilterdesigner;

import org.jdsp.iirfilterdesigner.exceptions.BadFilterParametersException;
import org.jdsp.iirfilterdesigner.model.ApproximationFunctionType;
import org.jdsp.iirfilterdesigner.model.FilterCoefficients;
import org.jdsp.iirfilterdesigner.model.FilterType;
import uk.me.berndporr.iirj.Butterworth;
import uk.me.berndporr.iirj.Cascade;
import uk.me.berndporr.iirj.ChebyshevII;

public class IIRDesigner {

    public static FilterCoefficients designDigitalFilter(ApproximationFunctionType type, FilterType filterType,
            double[] passbandEdges, double[] stopbandEdges, double passbandRipple, double stopbandAttenuation,
            double samplingFrequency) throws BadFilterParametersException {
        // Only the first band edge is read, so band-pass and band-stop are not designed here,
        // unlike the library.
        double fpass = passbandEdges[0], fstop = stopbandEdges[0], nyquist = samplingFrequency / 2;
        boolean lowpass = filterType == FilterType.LOWPASS;
        if (fpass <= 0 || fstop <= 0 || fpass >= nyquist || fstop >= nyquist || (lowpass ? fstop <= fpass : fstop >= fpass)
                || passbandRipple <= 0 || stopbandAttenuation <= passbandRipple) {
            throw new BadFilterParametersException("cannot design this filter");
        }
        double wpass = Math.tan(Math.PI * fpass / samplingFrequency);
        double wstop = Math.tan(Math.PI * fstop / samplingFrequency);
        double ratio = lowpass ? wstop / wpass : wpass / wstop;
        double ripple = Math.pow(10, passbandRipple / 10) - 1;
        double d = (Math.pow(10, stopbandAttenuation / 10) - 1) / ripple;
        Cascade sections;
        if (type == ApproximationFunctionType.BUTTERWORTH) {
            int order = (int) Math.max(1, Math.ceil(Math.log(d) / (2 * Math.log(ratio))));
            // -3 dB frequency that gives exactly the passband ripple at the passband edge
            double wcut = wpass * Math.pow(ripple, (lowpass ? -0.5 : 0.5) / order);
            double fcut = samplingFrequency / Math.PI * Math.atan(wcut);
            Butterworth butterworth = new Butterworth();
            if (lowpass) {
                butterworth.lowPass(order, samplingFrequency, fcut);
            } else {
                butterworth.highPass(order, samplingFrequency, fcut);
            }
            sections = butterworth;
        } else {
            int order = (int) Math.max(1, Math.ceil(acosh(Math.sqrt(d)) / acosh(ratio)));
            // iirj places the Chebyshev type II attenuation at its cutoff: the stopband edge
            ChebyshevII chebyshev = new ChebyshevII();
            if (lowpass) {
                chebyshev.lowPass(order, samplingFrequency, fstop, stopbandAttenuation);
            } else {
                chebyshev.highPass(order, samplingFrequency, fstop, stopbandAttenuation);
            }
            sections = chebyshev;
        }
        return new FilterCoefficients(sections);
    }

    private static double acosh(double x) {
        return Math.log(x + Math.sqrt(x * x - 1));
    }
}
