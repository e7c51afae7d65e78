/*
 * Stand-in for the Java IIR Filter Designer (org.jdsp.iirfilterdesigner), which no registry serves:
 * the filter types that the project designs.
 */
package org.jdsp.iirfilterdesigner.model;

public enum FilterType {
    /**
     * Only two types here, unlike the library, which also has BANDPASS and BANDSTOP.
     */
    LOWPASS, HIGHPASS
}
