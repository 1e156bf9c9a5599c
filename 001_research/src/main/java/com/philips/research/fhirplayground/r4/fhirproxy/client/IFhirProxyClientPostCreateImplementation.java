/*
 * Callback that receives a resource and returns nothing, so any work it does happens as side
 * effects.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import org.hl7.fhir.instance.model.api.IBaseResource;

public interface IFhirProxyClientPostCreateImplementation {
    void doPostCreate(IBaseResource theResource);
}
