/*
 * Stand-in for the Java DSP Collection (biz.source_code.dsp.filter), which no registry serves:
 * the pass type that the project designs.
 */
package biz.source_code.dsp.filter;

public enum FilterPassType {
    /**
     * Only lowpass here, unlike the library, which also has highpass, bandpass and bandstop.
     */
    lowpass
}
