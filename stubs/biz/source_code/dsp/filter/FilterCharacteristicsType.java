/*
 * Stand-in for the Java DSP Collection (biz.source_code.dsp.filter), which no registry serves:
 * the filter characteristics that the project designs.
 */
package biz.source_code.dsp.filter;

public enum FilterCharacteristicsType {
    /**
     * Only chebyshev here, unlike the library, which also has bessel and butterworth.
     */
    chebyshev
}
