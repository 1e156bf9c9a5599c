/*
 * Adds to the HAPI read builder a way to name the target with a Reference, which yields an
 * executable read.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import ca.uhn.fhir.rest.gclient.IRead;
import ca.uhn.fhir.rest.gclient.IReadExecutable;

import org.hl7.fhir.r4.model.Reference;

public interface IFhirProxyRead extends IRead {
    public IReadExecutable reference(Reference theReference);
}
