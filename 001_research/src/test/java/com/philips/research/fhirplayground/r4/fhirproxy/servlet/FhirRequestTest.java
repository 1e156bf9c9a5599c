/*
 * Checks how FhirRequest splits a request path into resource type, resource id, operation name,
 * well-known configuration and decoded query values, across read, instance, type and system
 * operation, well-known and search paths.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FhirRequestTest {

    @Test
    void typeIdAndOperationAreReadFromThePath() throws Exception {
        // Only the first two segments give type and id; the trailing _history/2 does not count as
        // an operation.
        FhirRequest read = new FhirRequest("Patient/123/_history/2");
        assertEquals("Patient", read.getResourceType());
        assertEquals("123", read.getResourceId());
        assertFalse(read.isOperationCall());

        // A leading slash is accepted and gives the same split as a path without one.
        FhirRequest instanceOperation = new FhirRequest("/Patient/123/$x");
        assertEquals("Patient", instanceOperation.getResourceType());
        assertEquals("123", instanceOperation.getResourceId());
        assertEquals("$x", instanceOperation.getOperationName());

        // When the second segment is an operation there is no id, and the query string is not part
        // of the operation name.
        FhirRequest typeOperation = new FhirRequest("Patient/$x?code=a");
        assertEquals("Patient", typeOperation.getResourceType());
        assertNull(typeOperation.getResourceId());
        assertEquals("$x", typeOperation.getOperationName());

        FhirRequest systemOperation = new FhirRequest("$x");
        assertFalse(systemOperation.hasResourceType());
        assertEquals("$x", systemOperation.getOperationName());
    }

    @Test
    void wellknownAndQueryValues() throws Exception {
        // The text after ".wellknown/" becomes the configuration name and is not read as a
        // resource type.
        FhirRequest wellknown = new FhirRequest(".wellknown/smart-configuration");
        assertTrue(wellknown.isWellknownCall());
        assertEquals("smart-configuration", wellknown.getWellknownConfiguration());
        assertFalse(wellknown.hasResourceType());

        FhirRequest search = new FhirRequest("Patient?a=1&a=x%20y&b");
        // A repeated name keeps its values in order, "%20" is decoded to a space, and a name
        // without "=" maps to a list holding one null. Arrays.asList is used because List.of
        // rejects null elements.
        assertEquals(Map.of("a", List.of("1", "x y"), "b", Arrays.asList((String) null)), search.getQueryMap());
        assertTrue(search.hasParameters());
        assertFalse(new FhirRequest("Patient").hasParameters());
    }
}
