/*
 * Runs FhirPathExpressionProcessor over a FacadeClient on the test server. A base resource is set
 * with setBase before evaluation, and extra named resources are added with updateContext. The
 * tests cover the math functions power, round and sqrt on literals and on resource values, reading
 * a named resource as a %constant, and resolve() fetching a referenced resource from the server.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.research.fhirplayground.r4.fhirproxy.TestServer;
import com.philips.research.fhirplayground.r4.fhirproxy.client.facade.FacadeClient;

import java.util.List;

import org.hl7.fhir.exceptions.FHIRException;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.IntegerType;
import org.hl7.fhir.r4.model.Observation;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Quantity;
import org.hl7.fhir.r4.model.Reference;
import org.junit.jupiter.api.Test;

class FhirPathExpressionProcessorTest {

    private final FacadeClient client = new FacadeClient(TestServer.client());

    /**
     * Fails unless the expression yields exactly one item, naming the expression in the failure
     * message, then returns that item's primitive string form so decimals and integers compare as
     * text.
     */
    private String evaluate(FhirPathExpressionProcessor processor, String expression) {
        List<Base> result = processor.evaluate(expression);
        assertEquals(1, result.size(), expression);
        return result.get(0).primitiveValue();
    }

    @Test
    void powerRoundAndSqrtOnLiteralsAndResourceValues() throws Exception {
        FhirPathExpressionProcessor processor = new FhirPathExpressionProcessor(client);
        // A Quantity of 2.25 makes Observation.value.value a decimal that the following power,
        // round and sqrt checks work on.
        processor.setBase(new Observation().setValue(new Quantity(2.25)));

        assertEquals("8", evaluate(processor, "2.power(3)"));
        // An integer raised to a non-negative integer power stays an IntegerType, giving "8"
        // rather than a decimal.
        assertTrue(processor.evaluate("2.power(3)").get(0) instanceof IntegerType);
        // A negative exponent turns the result into a fraction: 2 to the power -2 gives 0.25.
        assertEquals(0.25, Double.parseDouble(evaluate(processor, "2.power(-2)")));
        assertEquals(5.0625, Double.parseDouble(evaluate(processor, "Observation.value.value.power(2)")));
        assertEquals("3", evaluate(processor, "2.5.round()"));
        assertEquals("3.14", evaluate(processor, "3.14159.round(2)"));
        // Rounding 2.25 to one place gives "2.3", so a half rounds up and not to the even digit,
        // which would give 2.2.
        assertEquals("2.3", evaluate(processor, "Observation.value.value.round(1)"));
        assertEquals(4.0, Double.parseDouble(evaluate(processor, "16.sqrt()")));
        assertEquals(1.5, Double.parseDouble(evaluate(processor, "Observation.value.value.sqrt()")));
        // A negative precision is rejected with a FHIRException rather than rounding to tens.
        assertThrows(FHIRException.class, () -> processor.evaluate("2.5.round(-1)"));
    }

    @Test
    void namedResourceIsReadAsConstant() throws Exception {
        FhirPathExpressionProcessor processor = new FhirPathExpressionProcessor(client);
        processor.setBase(new Observation());
        // The name given to updateContext becomes the %patient constant read by the expression
        // below.
        processor.updateContext("patient", new Patient().setGender(
                org.hl7.fhir.r4.model.Enumerations.AdministrativeGender.FEMALE));

        assertEquals("female", evaluate(processor, "%patient.gender"));
    }

    @Test
    void resolveReadsTheSubjectFromTheServer() throws Exception {
        Patient patient = new Patient();
        patient.setId("FP-PA-1");
        patient.addName().setFamily("Resolved");
        // The Patient is written directly to the server with a fixed id, so the reference below
        // can be resolved by reading it back.
        TestServer.client().update().resource(patient).execute();
        FhirPathExpressionProcessor processor = new FhirPathExpressionProcessor(client);
        processor.setBase(new Observation().setSubject(new Reference("Patient/FP-PA-1")));

        assertEquals("Resolved", evaluate(processor, "Observation.subject.resolve().name.family"));
        // With an absolute search URL as the reference, resolve() yields the search Bundle, so the
        // path has to go through entry.resource to reach the Patient.
        processor.setBase(new Observation().setSubject(new Reference(TestServer.URL + "Patient?_id=FP-PA-1")));
        assertEquals("Resolved", evaluate(processor, "Observation.subject.resolve().entry.resource.name.family"));
    }
}
