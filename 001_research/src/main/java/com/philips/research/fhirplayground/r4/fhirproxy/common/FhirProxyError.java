/*
 * Error subclass carrying a message; as an Error it needs no throws clause.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.common;

public class FhirProxyError extends Error {
    public FhirProxyError(String message) {
        super(message);
    }
}
