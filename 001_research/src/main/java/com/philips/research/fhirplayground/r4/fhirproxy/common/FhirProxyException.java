/*
 * Checked exception that carries an HTTP status along with its message or cause, defaulting to
 * internal server error.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.common;

import org.springframework.http.HttpStatus;

public class FhirProxyException extends Exception {
    private HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;

    public FhirProxyException() {
        super();
    }

    public FhirProxyException(Exception e) {
        super(e);
    }

    public FhirProxyException(String message) {
        super(message);
    }

    /**
     * Returns this so the status can be set inline, as in throw new
     * FhirProxyException(msg).setHttpErrorCode(status).
     */
    public FhirProxyException setHttpErrorCode(HttpStatus httpStatus) {
        this.httpStatus = httpStatus;
        return this;
    }

    public HttpStatus getHttpErrorCode() {
        return httpStatus;
    }
}
