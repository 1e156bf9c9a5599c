/*
 * Contract for an operation tied to a resource type but not to an instance; it reports its type
 * and name, and executes with the client, a version and Parameters, returning an untyped result.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;

import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.ResourceType;

public interface IFhirResourceOperation {
    ResourceType getResourceType();

    String getOperationName();

    Object doExecute(IGenericClient theClient, String theVersion, Parameters parameters) throws FhirProxyException;
}
