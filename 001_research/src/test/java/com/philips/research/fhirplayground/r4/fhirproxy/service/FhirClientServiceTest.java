/*
 * Checks that FhirClientService hands out a FacadeClient bound to the given server base, and that
 * later services return that same client instance.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.research.fhirplayground.r4.fhirproxy.TestServer;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyGenericClient;
import com.philips.research.fhirplayground.r4.fhirproxy.client.facade.FacadeClient;

import org.junit.jupiter.api.Test;

class FhirClientServiceTest {

    @Test
    void getClientConnectsOnceAndSharesTheClient() {
        TestServer.client();
        IFhirProxyGenericClient client = new FhirClientService(TestServer.URL).getClient();

        assertTrue(client instanceof FacadeClient);
        assertEquals(TestServer.URL, client.getServerBase());
        // The second service names a different URL, yet it gets the identical instance, so once a
        // client exists the URL argument no longer decides the result.
        assertSame(client, new FhirClientService("http://localhost:1/unused/").getClient());
    }
}
