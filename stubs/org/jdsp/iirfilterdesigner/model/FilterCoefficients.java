/*
 * Stand-in for the Java IIR Filter Designer (org.jdsp.iirfilterdesigner), which no registry serves:
 * numerator b and denominator a (a[0] = 1) of a digital filter. It also serves the stand-in for
 * biz.source_code.dsp.filter, by multiplying out the second-order sections that iirj designs.
 */
package org.jdsp.iirfilterdesigner.model;

import uk.me.berndporr.iirj.Biquad;
import uk.me.berndporr.iirj.Cascade;

public class FilterCoefficients {

    private double[] b = {1}, a = {1};

    public FilterCoefficients(Cascade sections) {
        for (int i = 0; i < sections.getNumBiquads(); i++) {
            Biquad s = sections.getBiquad(i);
            b = multiply(b, new double[]{s.getB0(), s.getB1(), s.getB2()});
            a = multiply(a, new double[]{s.getA0(), s.getA1(), s.getA2()});
        }
        double a0 = a[0];
        for (int i = 0; i < a.length; i++) {
            a[i] /= a0;
            b[i] /= a0;
        }
    }

    private static double[] multiply(double[] p, double[] q) {
        double[] r = new double[p.length + q.length - 1];
        for (int i = 0; i < p.length; i++) {
            for (int j = 0; j < q.length; j++) {
                r[i + j] += p[i] * q[j];
            }
        }
        return r;
    }

    public double[] getBCoefficients() {
        return b;
    }

    public double[] getACoefficients() {
        return a;
    }
}
