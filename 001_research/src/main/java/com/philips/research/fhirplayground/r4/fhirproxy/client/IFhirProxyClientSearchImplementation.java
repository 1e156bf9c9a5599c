/*
 * Pluggable search that receives the client to run against, a resource type and multi-valued
 * parameters, and returns an untyped result or throws FhirProxyException.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;

import java.util.List;
import java.util.Map;

public interface IFhirProxyClientSearchImplementation {
    Object doSearch(IGenericClient client, String theResourceType, Map<String, List<String>> theParameters) throws FhirProxyException;
}
