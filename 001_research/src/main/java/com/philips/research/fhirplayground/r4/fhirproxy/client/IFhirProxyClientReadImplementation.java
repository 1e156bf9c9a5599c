/*
 * Pluggable read taking a resource type, an id and multi-valued query parameters, and returning an
 * untyped result or throwing FhirProxyException.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;

import java.util.List;
import java.util.Map;

public interface IFhirProxyClientReadImplementation {
    Object doRead(String theResourceType, String theId, Map<String, List<String>> theParameters) throws FhirProxyException;
}
