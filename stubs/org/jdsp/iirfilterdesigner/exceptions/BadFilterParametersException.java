/*
 * Stand-in for the Java IIR Filter Designer (org.jdsp.iirfilterdesigner), which no registry serves:
 * thrown for a filter specification that cannot be designed.
 */
package org.jdsp.iirfilterdesigner.exceptions;

public class BadFilterParametersException extends Exception {

    public BadFilterParametersException(String message) {
        super(message);
    }
}
