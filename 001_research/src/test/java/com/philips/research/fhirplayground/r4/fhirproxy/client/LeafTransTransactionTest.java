/*
 * Checks that LeafTransTransaction, built over a FacadeClient, carries out a transaction bundle
 * entry by entry against the test server. The bundle mixes a POST, a PUT, a DELETE and an entry
 * with no request. The test then checks the response entries and the server's final state.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import com.philips.research.fhirplayground.r4.fhirproxy.TestServer;
import com.philips.research.fhirplayground.r4.fhirproxy.client.facade.FacadeClient;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Location;
import org.junit.jupiter.api.Test;

class LeafTransTransactionTest {

    private static void addEntry(Bundle bundle, Bundle.HTTPVerb method, Location location) {
        // A POST targets the type URL "Location". Every other method targets "Location/<id>",
        // taken from the resource's id.
        bundle.addEntry().setResource(location).getRequest().setMethod(method)
                .setUrl(method == Bundle.HTTPVerb.POST ? "Location" : "Location/" + location.getIdElement().getIdPart());
    }

    @Test
    void transactionIsCarriedOutEntryByEntry() {
        IGenericClient server = TestServer.client();
        Location existing = new Location().setName("existing");
        // Stored first so the DELETE entry has a resource to remove.
        existing.setId("Location/LT-LOC-1");
        server.update().resource(existing).execute();
        Location put = new Location().setName("put");
        // System.nanoTime() gives the PUT a fresh id on each run against the shared server.
        put.setId("LT-LOC-" + System.nanoTime());
        Bundle bundle = new Bundle().setType(Bundle.BundleType.TRANSACTION);
        addEntry(bundle, Bundle.HTTPVerb.POST, new Location().setName("posted"));
        addEntry(bundle, Bundle.HTTPVerb.PUT, put);
        bundle.addEntry().getRequest().setMethod(Bundle.HTTPVerb.DELETE).setUrl("Location/LT-LOC-1");
        // This entry carries a resource but no request method. Four entries go in, and the test
        // expects three in the response.
        bundle.addEntry().setResource(new Location());

        Bundle response = (Bundle) new LeafTransTransaction(new FacadeClient(server)).withBundle(bundle).execute();

        assertEquals(Bundle.BundleType.TRANSACTIONRESPONSE, response.getType());
        assertEquals(3, response.getEntry().size());
        // POST is expected to report "201 Created", while PUT reports just "200".
        assertEquals("201 Created", response.getEntry().get(0).getResponse().getStatus());
        assertEquals("200", response.getEntry().get(1).getResponse().getStatus());
        assertEquals("put", server.read().resource(Location.class).withId(put.getIdElement().getIdPart()).execute().getName());
        assertThrows(ResourceNotFoundException.class,
                () -> server.read().resource(Location.class).withId("LT-LOC-1").execute());
    }
}
