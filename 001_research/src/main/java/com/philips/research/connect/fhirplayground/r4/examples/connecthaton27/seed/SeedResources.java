/*
 * Seeds a local FHIR R4 server with three Patients, two ImagingStudies and one Observation. Each
 * resource is sent as its own update (PUT) under a fixed id, so a rerun overwrites the same ids
 * instead of adding new ones. Calls run strictly in sequence, and the Observation goes last
 * because it references Patient WL-PA-1, which is written first. A failing call throws out of
 * main, leaving the earlier resources written and the later ones not.
 */
package com.philips.research.connect.fhirplayground.r4.examples.connecthaton27.seed;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.client.api.IGenericClient;

import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.ImagingStudy;
import org.hl7.fhir.r4.model.Observation;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;

public class SeedResources {

    public static void main(String[] args) {
        FhirContext ourCtx = FhirContext.forR4();

        // The base URL is hard-coded to a local port, so seeding another server means changing it
        // here.
        IGenericClient client = ourCtx.newRestfulGenericClient("http://localhost:9450/api/fhir/");

        // Only this Patient carries an identifier; its system and value are what an identifier
        // search would need to match.
        client.update()
                .resource(new Patient()
                    .addName(
                        new HumanName()
                            .setFamily("Broccoli")
                            .addGiven("Rode Kool")
                    )
                    .addIdentifier(
                        new Identifier()
                            .setSystem("http://example.com")
                            .setValue("someIdentfier")
                    )
                    .setId("WL-PA-1")
                )
                .execute();

        // The second and third Patients are set up with a name and an id only.
        client.update()
                .resource(new Patient()
                    .addName(
                        new HumanName()
                            .setFamily("Spruitjes")
                            .addGiven("Bruine Bonen")
                    )
                    .setId("WL-PA-2")
                )
                .execute();
        client.update()
                .resource(new Patient()
                        .addName(
                                new HumanName()
                                        .setFamily("Appel")
                                        .addGiven("Peer")
                        )
                        .setId("WL-PA-3")
                )
                .execute();

        // Both ImagingStudies get only an identifier and an id; no subject, status or other fields
        // are set.
        client.update()
                .resource(new ImagingStudy()
                        .addIdentifier(
                                new Identifier()
                                    .setSystem("http://example.com")
                                    .setValue("someOtherIdentfier")
                        )
                        .setId("WL-IS-1")
                )
                .execute();

        client.update()
                .resource(new ImagingStudy()
                        .addIdentifier(
                                new Identifier()
                                        .setSystem("http://example.com")
                                        .setValue("yetSomeOtherIdentfier")
                        )
                        .setId("WL-IS-2")
                )
                .execute();

        // The subject reference must match the id given to the first Patient above; changing one
        // without the other leaves the reference pointing at a different or nonexistent Patient.
        client.update()
                .resource(new Observation()
                        .setSubject(new Reference().setReference("Patient/WL-PA-1"))
                        .setId("WL-PA-1-Obs")
                )
                .execute();
    }


}
