/*
 * Stand-in for the Java DSP Collection (biz.source_code.dsp.filter), which no registry serves:
 * an IIR filter run one sample at a time,
 * a[0]*y[n] = sum b[k]*x[n-k] - sum(k >= 1) a[k]*y[n-k].
 */
package biz.source_code.dsp.filter;

public class IirFilter {

    private final double[] a, b;
    // x[k] and y[k]: the input and output k samples back
    private final double[] x, y;

    public IirFilter(IirFilterCoefficients coeffs) {
        a = coeffs.a;
        b = coeffs.b;
        x = new double[b.length];
        y = new double[a.length];
    }

    public double step(double inputValue) {
        System.arraycopy(x, 0, x, 1, x.length - 1);
        System.arraycopy(y, 0, y, 1, y.length - 1);
        x[0] = inputValue;
        double sum = 0;
        for (int k = 0; k < b.length; k++) {
            sum += b[k] * x[k];
        }
        for (int k = 1; k < a.length; k++) {
            sum -= a[k] * y[k];
        }
        y[0] = sum / a[0];
        return y[0];
    }
}
