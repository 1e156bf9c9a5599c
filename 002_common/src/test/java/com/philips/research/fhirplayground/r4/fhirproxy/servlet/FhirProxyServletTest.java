/*
 * Starts the proxy application on a random port with its upstream set to a FhirServerStub on port
 * 9451. Each test sends raw HTTP to /fhirservlet/ and parses the reply with the shared FHIR
 * context. The stub outlives single tests and its store is shared, so the tests write patients
 * with distinct ids and families. Some checks read upstream directly, to prove that a write made
 * through the proxy really reached the server.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhdl.common.FhdlCommonApplication;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyWellknownEndpoint;
import com.philips.research.fhirplayground.r4.fhirproxy.client.facade.FacadeClient;
import com.philips.research.fhirplayground.r4.fhirproxy.common.OurCtx;
import com.philips.research.fhirplayground.stubs.FhirServerStub;

import org.eclipse.jetty.server.Server;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.CapabilityStatement;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Patient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The proxy as FhdlCommonApplication starts it, forwarding to the FHIR server stand-in.
 */
@SpringBootTest(classes = FhdlCommonApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "proxy.fhirserver.url=" + FhirProxyServletTest.SERVER_URL)
class FhirProxyServletTest {
    /**
     * The port here must match the one startServer passes to FhirServerStub.start, and the value
     * also feeds the proxy.fhirserver.url property above.
     */
    static final String SERVER_URL = "http://localhost:9451/api/fhir/";
    private static final String JSON = "application/fhir+json";
    private static Server server;

    @LocalServerPort
    private int port;
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ApplicationContext context;
    /**
     * This client talks to the stub directly, bypassing the proxy, so tests can seed data and
     * verify writes independently of the code under test.
     */
    private final IGenericClient upstream = OurCtx.get().newRestfulGenericClient(SERVER_URL);

    @BeforeAll
    static void startServer() throws Exception {
        server = FhirServerStub.start(9451);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * A Content-Type header is set only when one is given. TestRestTemplate returns 4xx and 5xx
     * answers as entities instead of throwing, so the error tests can inspect status and body.
     */
    private ResponseEntity<String> send(HttpMethod method, String path, String contentType, String body) {
        HttpHeaders headers = new HttpHeaders();
        if (contentType != null) {
            headers.set(HttpHeaders.CONTENT_TYPE, contentType);
        }
        return rest.exchange("/fhirservlet/" + path, method, new HttpEntity<>(body, headers), String.class);
    }

    /**
     * The body is parsed as whatever resource it holds and then cast. A reply of another type,
     * such as an OperationOutcome, fails with a ClassCastException rather than an assertion
     * message.
     */
    private static <T extends IBaseResource> T parse(ResponseEntity<String> response, Class<T> type) {
        return type.cast(OurCtx.get().newJsonParser().parseResource(response.getBody()));
    }

    private static String json(IBaseResource resource) {
        return OurCtx.get().newJsonParser().encodeResourceToString(resource);
    }

    /**
     * An update with a fixed id creates the patient or overwrites it, so re-running a test does
     * not add duplicates.
     */
    private void storePatient(String id, String family) {
        Patient patient = new Patient();
        patient.setId(id);
        patient.addName().setFamily(family);
        upstream.update().resource(patient).execute();
    }

    @Test
    void metadataAnswersTheServerCapabilityStatement() {
        CapabilityStatement statement = parse(send(HttpMethod.GET, "metadata", null, null), CapabilityStatement.class);

        // The software name is the one the stub's HAPI RestfulServer reports, which shows that the
        // proxy passes the upstream statement through.
        assertEquals("HAPI FHIR Server", statement.getSoftware().getName());
    }

    @Test
    void updateWithJsonBodyThenRead() {
        // A non-ASCII family name checks that UTF-8 survives both the request body and the
        // response.
        String body = "{\"resourceType\":\"Patient\",\"id\":\"SV-PA-1\",\"name\":[{\"family\":\"Łódź\"}]}";
        Patient put = parse(send(HttpMethod.PUT, "Patient/SV-PA-1", JSON, body), Patient.class);
        assertEquals("SV-PA-1", put.getIdElement().getIdPart());
        assertEquals("Łódź", put.getNameFirstRep().getFamily());

        assertEquals("Łódź", parse(send(HttpMethod.GET, "Patient/SV-PA-1", null, null), Patient.class)
                .getNameFirstRep().getFamily());
    }

    @Test
    void createWithBody() {
        Patient created = parse(send(HttpMethod.POST, "Patient", JSON,
                "{\"resourceType\":\"Patient\",\"name\":[{\"family\":\"Posted\"}]}"), Patient.class);

        // The created patient is read back from upstream, not through the proxy, to confirm the
        // POST reached the server.
        assertEquals("Posted", upstream.read().resource(Patient.class).withId(created.getIdElement().getIdPart())
                .execute().getNameFirstRep().getFamily());
    }

    @Test
    void searchOnTypeAndOnBase() {
        storePatient("SV-PA-2", "Searched");

        Bundle byFamily = parse(send(HttpMethod.GET, "Patient?family=Searched", null, null), Bundle.class);
        // A total of exactly 1 relies on no other stored patient having a family name that starts
        // with "Searched", since the stub matches strings by prefix.
        assertEquals(1, byFamily.getTotal());
        assertEquals("Searched", ((Patient) byFamily.getEntryFirstRep().getResource()).getNameFirstRep().getFamily());
        // Only a lower bound is checked, because other tests add patients to the same store.
        assertTrue(parse(send(HttpMethod.GET, "Patient", null, null), Bundle.class).getTotal() >= 1);
        // An empty path with a query is a search over all types. Filtered by _id, it finds only
        // the one patient.
        assertEquals(1, parse(send(HttpMethod.GET, "?_id=SV-PA-2", null, null), Bundle.class).getTotal());
    }

    @Test
    void searchPostedAsForm() {
        storePatient("SV-PA-3", "Form");

        // A form-encoded POST to _search must be turned into the same search as a GET with
        // family=Form.
        Bundle found = parse(send(HttpMethod.POST, "Patient/_search", "application/x-www-form-urlencoded",
                "family=Form"), Bundle.class);

        assertEquals(1, found.getTotal());
    }

    @Test
    void transactionPostedToTheBase() {
        Patient patient = new Patient();
        patient.setId("SV-TX-1");
        Bundle bundle = new Bundle().setType(Bundle.BundleType.TRANSACTION);
        bundle.addEntry().setResource(patient).getRequest().setMethod(Bundle.HTTPVerb.PUT).setUrl("Patient/SV-TX-1");

        // Posting a Bundle to the empty path sends it to the server base, where the stub handles
        // it as a transaction.
        Bundle response = parse(send(HttpMethod.POST, "", JSON, json(bundle)), Bundle.class);

        assertEquals(Bundle.BundleType.TRANSACTIONRESPONSE, response.getType());
        assertEquals("SV-TX-1", upstream.read().resource(Patient.class).withId("SV-TX-1").execute()
                .getIdElement().getIdPart());
    }

    @Test
    void operationByGetSendsQueryValuesAsParameters() {
        storePatient("SV-PA-4", "Operated");
        // The three paths exercise the system, type and instance levels of the same operation.
        for (String path : new String[] {"$echo", "Patient/$echo", "Patient/SV-PA-4/$echo"}) {
            // The stub echoes each query value as a parameter, so the two code values must arrive
            // as two parameters in their original order.
            Parameters echoed = parse(send(HttpMethod.GET, path + "?code=a&code=b", null, null), Parameters.class);

            assertEquals(2, echoed.getParameter().size(), path);
            assertEquals("b", echoed.getParameter().get(1).getValue().primitiveValue(), path);
        }
    }

    @Test
    void operationByPostSendsParametersAndUnwrapsReturn() {
        storePatient("SV-PA-5", "Operated");
        String parameters = json(new Parameters().addParameter("code", "z"));
        for (String path : new String[] {"$echo", "Patient/$echo", "Patient/SV-PA-5/$echo"}) {
            assertEquals("z", parse(send(HttpMethod.POST, path, JSON, parameters), Parameters.class)
                    .getParameterFirstRep().getValue().primitiveValue(), path);
        }

        Parameters withReturn = new Parameters();
        withReturn.addParameter().setName("return").setResource(new Patient().setActive(true));
        // The stub echoes this Parameters unchanged, yet the reply parses as the Patient. The
        // proxy therefore answers a single "return" resource parameter with the resource itself
        // rather than the wrapper.
        assertTrue(parse(send(HttpMethod.POST, "$echo", JSON, json(withReturn)), Patient.class).getActive());

        ResponseEntity<String> notParameters = send(HttpMethod.POST, "$echo", JSON, json(new Patient()));
        // A body that is not a Parameters resource is answered with status 500 and an
        // OperationOutcome explaining why.
        assertEquals(500, notParameters.getStatusCodeValue());
        assertEquals("Body resource should be of type Parameters.",
                parse(notParameters, OperationOutcome.class).getIssueFirstRep().getDiagnostics());
    }

    @Test
    void wellknownAnswersARegisteredEndpointElseNotFound() throws Exception {
        // No endpoint is registered for this name yet, so the servlet answers 404 with an
        // OperationOutcome.
        ResponseEntity<String> missing = send(HttpMethod.GET, ".wellknown/unregistered", null, null);
        assertEquals(404, missing.getStatusCodeValue());
        assertEquals("Resource is not available", parse(missing, OperationOutcome.class).getIssueFirstRep()
                .getDiagnostics());

        // The servlet instance is looked up among the Spring servlet registrations. orElseThrow
        // fails the test if FhirProxyServlet is not registered.
        FhirProxyServlet servlet = context.getBeansOfType(ServletRegistrationBean.class).values().stream()
                .map(ServletRegistrationBean::getServlet).filter(FhirProxyServlet.class::isInstance)
                .map(FhirProxyServlet.class::cast).findFirst().orElseThrow();
        // The endpoint is registered on the running servlet and stays registered for any later
        // test that uses the same application context.
        servlet.getServeletHelper().registerWellknownEndpoint(new IFhirProxyWellknownEndpoint() {
            public String getWellknownConfiguration() {
                return "smart-configuration";
            }

            public String getWellknown() {
                return "{\"issuer\":\"proxy\"}";
            }
        });
        FacadeClient client = new FacadeClient(OurCtx.get().newRestfulGenericClient(
                "http://localhost:" + port + "/fhirservlet"));

        // The same endpoint is reached through FacadeClient and through raw HTTP, and both must
        // return the registered text unchanged.
        assertEquals("{\"issuer\":\"proxy\"}", client.getWellknown("smart-configuration", String.class));
        assertEquals("{\"issuer\":\"proxy\"}", send(HttpMethod.GET, ".wellknown/smart-configuration", null, null)
                .getBody());
    }

    @Test
    void xmlContentTypeGetsXml() {
        storePatient("SV-PA-6", "Xml");

        // The GET carries no body, yet its Content-Type header alone selects an XML reply.
        ResponseEntity<String> response = send(HttpMethod.GET, "Patient/SV-PA-6", "application/fhir+xml", null);

        // Splitting on ";" drops a charset parameter, so only the media type is compared.
        assertEquals("application/fhir+xml", response.getHeaders().getContentType().toString().split(";")[0]);
        assertEquals("Xml", ((Patient) OurCtx.get().newXmlParser().parseResource(response.getBody()))
                .getNameFirstRep().getFamily());
    }
}
