/*
 * Holds one R4 FhirContext, built once when the class loads, and hands that same instance to every
 * caller.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.common;

import ca.uhn.fhir.context.FhirContext;

public class OurCtx {

    private static final FhirContext ourCtx = FhirContext.forR4();

    public static FhirContext get() {
        return ourCtx;
    }

}
