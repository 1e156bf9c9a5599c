/*
 * Writes one Observation to a FHIR R4 server through a HAPI generic client, using a fixed id and a
 * subject reference to a fixed Patient id, in a single update call.
 */
package com.philips.research.connect.fhirplayground.r4.examples.connecthaton27.seed;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.client.api.IGenericClient;

import org.hl7.fhir.r4.model.Observation;
import org.hl7.fhir.r4.model.Reference;

public class AddObservation {
    public static void main(String[] args) {
        FhirContext ourCtx = FhirContext.forR4();

        // The server base URL comes from the fhirserver.url system property, with a built-in
        // address used when the property is unset.
        IGenericClient client = ourCtx.newRestfulGenericClient(
                System.getProperty("fhirserver.url", "http://203.0.113.10:9450/api/fhir/"));

        Observation observation = (Observation) new Observation()
                .setSubject(new Reference().setReference("Patient/SmartP2"))
                .setId("WL-PA-1-Obs");

        // Update sends a PUT to Observation/WL-PA-1-Obs, and the returned outcome is not
        // inspected.
        client.update()
                .resource(observation)
                .execute();
    }
}
