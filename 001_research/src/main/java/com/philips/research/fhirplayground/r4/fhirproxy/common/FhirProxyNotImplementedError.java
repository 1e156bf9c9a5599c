/*
 * Error subclass with only the no-argument constructor, so it carries no message.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.common;

public class FhirProxyNotImplementedError extends Error {
}
