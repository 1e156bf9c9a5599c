/*
 * Named operation run with only a client and Parameters, with no resource type or id, returning an
 * untyped result or throwing FhirProxyException.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;

import org.hl7.fhir.r4.model.Parameters;

public interface IFhirSystemOperation {
    String getOperationName();
    Object doExecute(IGenericClient theClient, Parameters parameters) throws FhirProxyException;
}
