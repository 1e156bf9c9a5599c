/*
 * Contract for an operation tied to one resource type and run on a single instance; it reports its
 * type and name, and executes with the client, an instance id, a version and Parameters.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;

import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.ResourceType;

public interface IFhirResourceInstanceOperation {
    ResourceType getResourceType();

    String getOperationName();

    Object doExecute(IGenericClient theClient, String theId, String theVersion, Parameters parameters) throws FhirProxyException;
}
