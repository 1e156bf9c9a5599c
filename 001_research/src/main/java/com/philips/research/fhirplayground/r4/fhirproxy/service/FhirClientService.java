package com.philips.research.fhirplayground.r4.fhirproxy.service;

import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.client.exceptions.FhirClientConnectionException;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyGenericClient;
import com.philips.research.fhirplayground.r4.fhirproxy.client.facade.FacadeClient;
import com.philips.research.fhirplayground.r4.fhirproxy.common.OurCtx;

import java.util.logging.Logger;

import org.hl7.fhir.r4.model.CapabilityStatement;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;

/**
 * A spring service containing the FHIR client that talks to the FHIR server.
 * Maintains a single static instance across the application.
 * The FHIR server may not be available yet when a client is first requested, so this
 * code creates a client, does a metadata call to check connectivity, and if that
 * fails it tries again.
 */
@Controller
public class FhirClientService {

  /**
   * Each instance keeps its own URL, but the client below is shared, so only the URL of the first
   * successful connect is ever used.
   */
  private final String fhirServerUrl;
  private Logger logger = Logger.getLogger(getClass().getName());

  /**
   * Static, so once a client is set every instance returns it and skips the connectivity check.
   */
  private static IFhirProxyGenericClient client = null;


  @Autowired
  public FhirClientService(@Value("${proxy.fhirserver.url}") String fhirServerUrl) {
    this.fhirServerUrl = fhirServerUrl;
  }

  /**
   * At present, only implements a static instance, this server only serves
   * one FHIR server.
   * @return a client to the FHIR server based on the configuration
   */
  public synchronized IFhirProxyGenericClient getClient() {
    // Retries immediately with no pause and blocks until the server answers; because the method is
    // synchronized, other callers wait meanwhile.
    while (client == null) {
      // FHIR client
      IGenericClient newClient = OurCtx.get().newRestfulGenericClient(fhirServerUrl);
      try {
        // Only a connection failure is retried; any other exception from this call propagates to
        // the caller.
        newClient.capabilities().ofType(CapabilityStatement.class).execute(); // Ensure connectivity
        logger.info("Connected to FHIR server: "+fhirServerUrl);
        // We'll wrap it in a FacadeClient so that we can handle extra operations that aren't handled
        // by the normal Hapi FHIR client.
        client = new FacadeClient(newClient);
      } catch (FhirClientConnectionException exception) {
        logger.warning("Retrying access to FHIR server: "+fhirServerUrl);
      }
    }
    return client;
  }
}
