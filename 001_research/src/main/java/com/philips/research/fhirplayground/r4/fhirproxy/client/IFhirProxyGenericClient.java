/*
 * Extends the HAPI generic client with a typed fetch of a well-known URL, and narrows read() to
 * return IFhirProxyRead, which adds reading by Reference.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;

public interface IFhirProxyGenericClient extends IGenericClient {
    public <RT> RT getWellknown(String url, Class<RT> theReturnType) throws FhirProxyException;

    @Override
    IFhirProxyRead read();
}
