/*
 * Stand-in for the Java DSP Collection (biz.source_code.dsp.filter), which no registry serves:
 * the Chebyshev type I low-pass design, handed on to iirj, with its gain at DC set to 1.
 */
package biz.source_code.dsp.filter;

import org.jdsp.iirfilterdesigner.model.FilterCoefficients;
import uk.me.berndporr.iirj.ChebyshevI;

public class IirFilterDesignFisher {

    /**
     * @param fcf1 corner frequency relative to the sampling rate
     * @param ripple passband ripple in dB, negative
     * @param fcf2 second corner frequency of band filters, unused for a low-pass
     */
    public static IirFilterCoefficients design(FilterPassType passType, FilterCharacteristicsType characteristics,
            int order, double ripple, double fcf1, double fcf2) {
        // passType, characteristics and fcf2 are ignored, so this always gives a Chebyshev
        // low-pass.
        ChebyshevI chebyshev = new ChebyshevI();
        chebyshev.lowPass(order, 1.0, fcf1, -ripple);
        FilterCoefficients sections = new FilterCoefficients(chebyshev);
        IirFilterCoefficients coeffs = new IirFilterCoefficients();
        coeffs.a = sections.getACoefficients();
        coeffs.b = sections.getBCoefficients();
        double sumA = 0, sumB = 0;
        for (int i = 0; i < coeffs.a.length; i++) {
            sumA += coeffs.a[i];
            sumB += coeffs.b[i];
        }
        for (int i = 0; i < coeffs.b.length; i++) {
            coeffs.b[i] *= sumA / sumB;
        }
        return coeffs;
    }
}
