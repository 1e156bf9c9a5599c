/*
 * Pluggable create handler that takes the resource, a list of criteria passed as the match URL,
 * and the requested Prefer return mode, and yields the MethodOutcome.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.PreferReturnEnum;
import ca.uhn.fhir.rest.gclient.ICriterionInternal;

import java.util.List;

import org.hl7.fhir.instance.model.api.IBaseResource;

public interface IFhirProxyClientCreateImplementation {
    MethodOutcome doCreate(IBaseResource theResource, List<ICriterionInternal> theMatchUrl, PreferReturnEnum theReturn);
}
