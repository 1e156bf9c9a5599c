/*
 * Pluggable update handler that takes the resource and the Prefer return mode and produces the
 * MethodOutcome.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.PreferReturnEnum;

import org.hl7.fhir.instance.model.api.IBaseResource;

public interface IFhirProxyClientUpdateImplementation {
    MethodOutcome doUpdate(IBaseResource theResource, PreferReturnEnum thePrefer);
}
