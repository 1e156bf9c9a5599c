/*
 * Plain checked exception with an optional message, distinct from
 * org.hl7.fhir.exceptions.FHIRException.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.common;

public class FHIRException extends Exception {
    public FHIRException(String msg) {
        super(msg);
    }

    public FHIRException() {
        super();
    }

}
