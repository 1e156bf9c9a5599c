/*
 * Extends IOperation with onMetadata, a further starting point that yields an unnamed operation
 * builder.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import ca.uhn.fhir.rest.gclient.IOperation;
import ca.uhn.fhir.rest.gclient.IOperationUnnamed;

public interface IFhirProxyOperation extends IOperation {
    public IOperationUnnamed onMetadata();
}
