/*
 * Stand-in for the Java DSP Collection (biz.source_code.dsp.filter), which no registry serves:
 * numerator b and denominator a of an IIR filter.
 */
package biz.source_code.dsp.filter;

public class IirFilterCoefficients {

    public double[] a;

    public double[] b;
}
