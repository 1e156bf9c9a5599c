/*
 * Checks that a NoPagingClient built over a plain HAPI generic client answers a search with one
 * Bundle that holds every match. The Bundle has its total set and no next or previous link, in a
 * case where the same search through the plain client comes back paged.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.nopaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhirplayground.r4.fhirproxy.TestServer;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Substance;
import org.junit.jupiter.api.Test;

class NoPagingClientTest {

    @Test
    void searchAnswersEveryPageInOneBundle() {
        IGenericClient server = TestServer.client();
        // Twelve Substances are created so that the plain search below has more matches than fit
        // on one page, which the assertion on the next link confirms.
        for (int i = 0; i < 12; i++) {
            server.create().resource(new Substance()).execute();
        }
        Bundle firstPage = server.search().forResource(Substance.class).returnBundle(Bundle.class).execute();
        assertNotNull(firstPage.getLink("next"));

        Bundle all = new NoPagingClient(server).search().forResource(Substance.class).returnBundle(Bundle.class)
                .execute();

        // The expected counts come from the server's total rather than from 12, so the check holds
        // however many Substances the server already held.
        assertEquals(firstPage.getTotal(), all.getEntry().size());
        assertEquals(firstPage.getTotal(), all.getTotal());
        assertNull(all.getLink("next"));
        assertNull(all.getLink("previous"));
    }
}
