/*
 * Endpoint that supplies its well-known configuration as a string and fetches the well-known
 * content, which may fail with FhirProxyException.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;

public interface IFhirProxyWellknownEndpoint {
    public String getWellknownConfiguration();
    public String getWellknown() throws FhirProxyException;
}
