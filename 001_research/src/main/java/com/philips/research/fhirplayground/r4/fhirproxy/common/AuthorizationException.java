/*
 * Message-only FhirProxyException whose HTTP code starts as internal server error.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.common;

public class AuthorizationException extends FhirProxyException {
    public AuthorizationException(String error) {
        super(error);
    }
}
