/*
 * Contract for a named operation run with a client and Parameters, returning an untyped result or
 * failing with FhirProxyException.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;

import org.hl7.fhir.r4.model.Parameters;

public interface IFhirMetadataOperation {
    String getOperationName();
    Object doExecute(IGenericClient theClient, Parameters parameters) throws FhirProxyException;
}
