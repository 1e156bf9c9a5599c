/*
 * Runs the seeding programs against the shared test server and reads the results back through a
 * client. SeedResources writes a fixed set of ids. AddObservation takes its server URL from a
 * system property. SeedResourcesInDir takes -dir and -fhirserver arguments and sends nothing
 * without a server.
 */
package com.philips.research.connect.fhirplayground.r4.examples.connecthaton27.seed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import com.philips.research.fhirplayground.r4.fhirproxy.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.hl7.fhir.r4.model.Observation;
import org.hl7.fhir.r4.model.Organization;
import org.hl7.fhir.r4.model.Patient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeedProgramsTest {

    /**
     * The first call to TestServer.client() starts the server, so every test in the class writes
     * to and reads from the same server.
     */
    private final IGenericClient server = TestServer.client();

    @Test
    void seedResourcesWritesSixResources() {
        SeedResources.main(new String[0]);

        // Each expected id is split at the slash into type and id for the read. Comparing the
        // unqualified, versionless id removes the base URL and any _history part before the match.
        for (String id : new String[] {"Patient/WL-PA-1", "Patient/WL-PA-2", "Patient/WL-PA-3",
                "ImagingStudy/WL-IS-1", "ImagingStudy/WL-IS-2", "Observation/WL-PA-1-Obs"}) {
            assertEquals(id, server.read().resource(id.split("/")[0]).withId(id.split("/")[1]).execute()
                    .getIdElement().toUnqualifiedVersionless().getValue());
        }
        assertEquals("Broccoli", server.read().resource(Patient.class).withId("WL-PA-1").execute()
                .getNameFirstRep().getFamily());
    }

    @Test
    void addObservationWritesToTheServerTheSettingNames() {
        // The program reads its server from this property. Clearing it in finally keeps it from
        // reaching later tests, even when main throws.
        System.setProperty("fhirserver.url", TestServer.URL);
        try {
            AddObservation.main(new String[0]);
        } finally {
            System.clearProperty("fhirserver.url");
        }

        // The test expects the observation's subject to point at this patient after the program
        // runs.
        assertEquals("Patient/SmartP2", server.read().resource(Observation.class).withId("WL-PA-1-Obs")
                .execute().getSubject().getReference());
    }

    @Test
    void seedResourcesInDirSendsEveryResourceFileInOneTransaction(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("patient.json"),
                "{\"resourceType\":\"Patient\",\"id\":\"DIR-PA-1\",\"name\":[{\"family\":\"Json\"}]}");
        Files.writeString(dir.resolve("organization.xml"),
                "<Organization xmlns=\"http://hl7.org/fhir\"><id value=\"DIR-ORG-1\"/><name value=\"Xml\"/></Organization>");
        // The .txt file checks that only .json and .xml files become resources on the server.
        Files.writeString(dir.resolve("notes.txt"), "not a resource");

        SeedResourcesInDir.main(new String[] {"-dir", dir.toString(), "-fhirserver", TestServer.URL});

        assertEquals("Json", server.read().resource(Patient.class).withId("DIR-PA-1").execute()
                .getNameFirstRep().getFamily());
        assertEquals("Xml", server.read().resource(Organization.class).withId("DIR-ORG-1").execute().getName());
    }

    @Test
    void seedResourcesInDirWithoutServerSendsNothing(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("patient.json"), "{\"resourceType\":\"Patient\",\"id\":\"DIR-UNSENT\"}");
        // System.out is swapped for a buffer to capture the program's message, and restored in
        // finally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            SeedResourcesInDir.main(new String[] {"-dir", dir.toString()});
        } finally {
            System.setOut(out);
        }

        assertTrue(printed.toString().contains("FHIR server not set"));
        // Nothing was sent, so reading the id is expected to fail with not found.
        assertThrows(ResourceNotFoundException.class,
                () -> server.read().resource(Patient.class).withId("DIR-UNSENT").execute());
    }
}
