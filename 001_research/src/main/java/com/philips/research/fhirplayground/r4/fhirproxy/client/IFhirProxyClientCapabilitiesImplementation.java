/*
 * Hook that receives a CapabilityStatement and returns the statement to use in its place.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import org.hl7.fhir.r4.model.CapabilityStatement;

public interface IFhirProxyClientCapabilitiesImplementation {
    CapabilityStatement updateCapabilityStatement(CapabilityStatement theCapabilityStatement);
}
