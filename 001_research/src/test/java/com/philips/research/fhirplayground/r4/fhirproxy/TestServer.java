package com.philips.research.fhirplayground.r4.fhirproxy;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhirplayground.r4.fhirproxy.common.OurCtx;
import com.philips.research.fhirplayground.stubs.FhirServerStub;

import java.io.IOException;

/**
 * Starts the FHIR server stand-in once for the test run, at the address the seed programs use. A
 * stand-in that is already running there is used as it is.
 */
public class TestServer {
    public static final String URL = "http://localhost:9450/api/fhir/";
    private static boolean started = false;

    public static synchronized IGenericClient client() {
        if (!started) {
            try {
                FhirServerStub.start(9450);
            } catch (IOException portInUse) {
                // the stand-in started by its README command
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            started = true;
        }
        return OurCtx.get().newRestfulGenericClient(URL);
    }
}
