/*
 * Stand-in for the Java IIR Filter Designer (org.jdsp.iirfilterdesigner), which no registry serves:
 * the approximation functions that the project designs with.
 */
package org.jdsp.iirfilterdesigner.model;

public enum ApproximationFunctionType {
    BUTTERWORTH, CHEBYSHEV2
}
