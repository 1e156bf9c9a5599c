/*
 * Tests FhirProxyGenericClient, which wraps the test server's client, and the SearchUtil helpers.
 * Update and read calls are expected to pass through, and reads to accept a relative or an
 * absolute reference. Criteria merge into a query map of parameter name to value list.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.uhn.fhir.rest.gclient.ICriterion;

import com.philips.research.fhirplayground.r4.fhirproxy.TestServer;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;
import org.junit.jupiter.api.Test;

class FhirProxyGenericClientTest {

    @Test
    void callsPassThroughAndReadsByRelativeOrAbsoluteReference() {
        FhirProxyGenericClient client = new FhirProxyGenericClient(TestServer.client());
        Patient patient = new Patient();
        patient.setId("GC-PA-1");
        patient.addName().setFamily("Generic");
        // Stored under the explicit id, so both reads below can find it.
        client.update("GC-PA-1", patient);

        assertEquals("Generic", client.read(Patient.class, "GC-PA-1").getNameFirstRep().getFamily());
        // The second reference is absolute, with base URL and history version 1. The test expects
        // the same patient from both forms.
        for (String reference : new String[] {"Patient/GC-PA-1", TestServer.URL + "Patient/GC-PA-1/_history/1"}) {
            Patient read = (Patient) client.read().reference(new Reference(reference)).execute();
            assertEquals("Generic", read.getNameFirstRep().getFamily(), reference);
        }
    }

    @Test
    void whereAddsValuesAsOrAndAndIsNotDefined() {
        Map<String, List<String>> queryMap = new HashMap<>();
        // Two values for one parameter collect in one list, in the order they were added: gender
        // gives [male, female]. A different parameter gets its own key.
        SearchUtil.updateMapWithOr(queryMap, Patient.GENDER.exactly().code("male"));
        SearchUtil.updateMapWithOr(queryMap, Patient.GENDER.exactly().code("female"));
        SearchUtil.updateMapWithOr(queryMap, Patient.FAMILY.matches().value("Smith"));

        assertEquals(Map.of("gender", List.of("male", "female"), "family", List.of("Smith")), queryMap);
        ICriterion<?> criterion = Patient.FAMILY.matches().value("Jones");
        // updateMapWithAnd is expected to throw FhirProxyError here.
        assertThrows(FhirProxyError.class, () -> SearchUtil.updateMapWithAnd(queryMap, criterion));
    }
}
