/*
 * Tests the leaf client, which has no server behind it. With no handlers, every call should return
 * an ERROR OperationOutcome saying "not implemented". The leaf builders parse JSON or XML strings,
 * record ids, conditions and query parameters, and pass them to handlers. LeafDelete and
 * LeafOperation do their work in subclass overrides that read the fields the builders set.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.leaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.PreferReturnEnum;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.OurCtx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.StringType;
import org.junit.jupiter.api.Test;

class LeafClientTest {

    /**
     * Create and update results are MethodOutcomes that wrap the OperationOutcome, while the other
     * calls return it directly. This unwraps the first case so both forms can be checked.
     */
    private static void assertNotImplemented(Object outcome) {
        OperationOutcome operationOutcome = (OperationOutcome) (outcome instanceof MethodOutcome
                ? ((MethodOutcome) outcome).getOperationOutcome() : outcome);
        assertEquals("not implemented", operationOutcome.getIssueFirstRep().getDiagnostics());
        assertEquals(OperationOutcome.IssueSeverity.ERROR, operationOutcome.getIssueFirstRep().getSeverity());
    }

    @Test
    void withoutHandlersEveryCallAnswersNotImplemented() {
        LeafClient client = new LeafClient();

        // A create that no handler answers is expected to report getCreated() as false.
        MethodOutcome created = client.create().resource(new Patient()).execute();
        assertFalse(created.getCreated());
        assertNotImplemented(created);
        assertNotImplemented(client.update().resource(new Patient()).withId("1").execute());
        assertNotImplemented(client.read().resource(Patient.class).withId("1").execute());
        assertNotImplemented(client.search().forResource(Patient.class).execute());
        assertNotImplemented(client.delete().resourceById("Patient", "1").execute());
        assertNotImplemented(client.operation().onServer().named("$x").withNoParameters(Parameters.class)
                .execute());
        // With withParameters, the outcome is expected inside the first parameter of the returned
        // Parameters, not as the result itself.
        assertNotImplemented(client.operation().onType("Patient").named("$x").withParameters(new Parameters())
                .execute().getParameterFirstRep().getResource());
        assertNotImplemented(client.operation().onServer().named("$x").withNoParameters(Parameters.class)
                .returnMethodOutcome().execute().getOperationOutcome());
    }

    @Test
    void handlersReceiveWhatTheBuildersRecorded() {
        List<Object> seen = new ArrayList<>();
        MethodOutcome answer = new MethodOutcome().setCreated(true);

        // LeafCreate parses the JSON string into a Patient, and conditional().where(...) records a
        // criterion. The handler gets the resource, the criteria and the prefer value, and the
        // test expects PreferReturnEnum.MINIMAL when none was set.
        assertSame(answer, new LeafCreate(OurCtx.get(), (resource, match, prefer) -> {
            seen.add(((Patient) resource).getIdElement().getIdPart());
            seen.add(match.get(0).getParameterName());
            seen.add(prefer);
            return answer;
        }).resource("{\"resourceType\":\"Patient\",\"id\":\"json\"}").conditional()
                .where(Patient.IDENTIFIER.exactly().code("x")).execute());
        // The XML Patient carries no id, so the id the handler sees, "xml", comes from withId.
        assertSame(answer, new LeafUpdate(OurCtx.get(), (resource, prefer) -> {
            seen.add(resource.getIdElement().getIdPart());
            return answer;
        }).resource("<Patient xmlns=\"http://hl7.org/fhir\"/>").withId("xml").execute());
        Patient read = new Patient();
        // withUrl("Patient/7") is expected to reach the handler as type "Patient" and id "7".
        assertSame(read, new LeafRead((type, id, parameters) -> {
            seen.add(type + "/" + id);
            return read;
        }).withUrl("Patient/7").execute());
        Bundle found = new Bundle();
        // The client argument is null here. byUrl parses "name=a" into the map, and where adds
        // gender, giving {name=[a], gender=[male]}.
        assertSame(found, new LeafSearch(null, (client, type, parameters) -> {
            seen.add(type);
            seen.add(parameters);
            return found;
        }).byUrl("Patient?name=a").where(Patient.GENDER.exactly().code("male")).execute());
        // A FhirProxyException from the read handler is expected to come back as an
        // OperationOutcome carrying its message.
        OperationOutcome failed = (OperationOutcome) new LeafRead((type, id, parameters) -> {
            throw new FhirProxyException("read refused");
        }).resource("Patient").withId("1").execute();

        // seen records values in handler call order, so this list also checks that each handler
        // ran once and in sequence.
        assertEquals(List.of("json", "identifier", PreferReturnEnum.MINIMAL, "xml", "Patient/7", "Patient",
                Map.of("name", List.of("a"), "gender", List.of("male"))), seen);
        assertEquals("read refused", failed.getIssueFirstRep().getDiagnostics());
    }

    @Test
    void deleteAndOperationSubclassesDoTheWork() {
        MethodOutcome deleted = new MethodOutcome().setCreated(true);
        // Overriding doDelete supplies the delete's work, and execute is expected to return its
        // result.
        LeafDelete delete = new LeafDelete() {
            @Override
            protected MethodOutcome doDelete() {
                return deleted;
            }
        };
        assertSame(deleted, delete.resourceById("Patient", "1").execute());

        Patient patient = new Patient();
        LeafOperation operation = new LeafOperation() {
            @Override
            protected Object doExecute() {
                // Reads the protected fields set by the builder chain: onInstance("Patient/5")
                // sets resourceId to "5", and withParameters puts "in" first. Any other input
                // yields null.
                return parameters.getParameterFirstRep().getName().equals("in") && resourceId.equals("5")
                        ? patient : null;
            }
        };
        // andParameter adds "and" after "in", so the Parameters holds two entries.
        MethodOutcome outcome = operation.onInstance(new IdType("Patient/5")).named("$op")
                .withParameters(new Parameters().addParameter("in", "v")).andParameter("and", new StringType("w"))
                .returnMethodOutcome().execute();

        assertSame(patient, outcome.getResource());
        // named("$op") is expected to be stored in operationName.
        assertEquals("$op", operation.operationName);
        assertEquals("w", operation.parameters.getParameter().get(1).getValue().primitiveValue());
    }
}
