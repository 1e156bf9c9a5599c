/*
 * Exercises the facade builders against the test server. Each builder either hands the call to a
 * handler or, when no handler answers, sends it to the server. The tests cover how create and
 * update handlers answer or decline, how search parameters build up, how operations are picked by
 * level and name, how handler failures become OperationOutcome results, capability rewriting,
 * cascade delete and well-known discovery.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.rest.api.DeleteCascadeModeEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.client.api.IClientInterceptor;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.client.api.IHttpRequest;
import ca.uhn.fhir.rest.client.api.IHttpResponse;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import com.philips.research.fhirplayground.r4.fhirproxy.TestServer;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirMetadataOperation;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirResourceInstanceOperation;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirResourceOperation;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirSystemOperation;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.OurCtx;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.CapabilityStatement;
import org.hl7.fhir.r4.model.Device;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.ResourceType;
import org.hl7.fhir.r4.model.StringType;
import org.junit.jupiter.api.Test;

class FacadeBuildersTest {

    /**
     * Every test shares the server that TestServer.client() starts on first use.
     */
    private final IGenericClient server = TestServer.client();

    /**
     * A null id leaves the id unset, so the server or a later withId supplies it.
     */
    private static Patient patient(String id, String family) {
        Patient patient = new Patient();
        patient.setId(id);
        patient.addName().setFamily(family);
        return patient;
    }

    @Test
    void createHandlerAnswersOrDeclinesAndPostCreateHandlerSeesTheResource() {
        MethodOutcome answered = new MethodOutcome().setCreated(true);
        // The handler returns a non-null outcome, and execute is expected to return that same
        // object.
        assertSame(answered, new FacadeCreate(server, (resource, match, prefer) -> answered)
                .resource(new Patient()).execute());

        List<IBaseResource> seen = new ArrayList<>();
        // Returning null from the handler declines the call, so the create goes to the server. The
        // extra handler, seen::add, then receives the created resource.
        MethodOutcome created = new FacadeCreate(server, (resource, match, prefer) -> null, seen::add)
                .resource(patient(null, "Created")).execute();

        assertTrue(created.getCreated());
        // The resource given to the post-create handler carries the id the server assigned.
        assertEquals(created.getId().getIdPart(), seen.get(0).getIdElement().getIdPart());
        assertEquals("Created", server.read().resource(Patient.class).withId(created.getId().getIdPart())
                .execute().getNameFirstRep().getFamily());
    }

    @Test
    void updateHandlerAnswersOrDeclines() {
        MethodOutcome answered = new MethodOutcome();
        // The handler answers, and execute is expected to return its outcome unchanged.
        assertSame(answered, new FacadeUpdate(server.update(), (resource, prefer) -> answered)
                .resource(new Patient()).withId("FU-NOT-SENT").execute());

        List<IBaseResource> seen = new ArrayList<>();
        // The handler sees the resource after withId has set its id, then declines by returning
        // null, so the server stores it under FU-PA-1.
        new FacadeUpdate(server.update(), (resource, prefer) -> {
            seen.add(resource);
            return null;
        }).resource(patient(null, "Updated")).withId("FU-PA-1").execute();

        assertEquals("FU-PA-1", seen.get(0).getIdElement().getIdPart());
        assertEquals("Updated", server.read().resource(Patient.class).withId("FU-PA-1").execute()
                .getNameFirstRep().getFamily());
    }

    @Test
    void searchGoesToItsHandlerOrTheServer() {
        Bundle answered = new Bundle();
        List<Object> seen = new ArrayList<>();
        // The handler receives the client, the type name and the parameter map. Repeated where
        // calls on one parameter append values, and and() adds another parameter.
        Object result = new FacadeSearch(server, (client, type, parameters) -> {
            seen.add(type);
            seen.add(parameters);
            return answered;
        }).forResource(Patient.class).where(Patient.FAMILY.matches().value("a"))
                .where(Patient.FAMILY.matches().value("b")).and(Patient.GENDER.exactly().code("male")).execute();
        assertSame(answered, result);
        // Expected record: type "Patient", then a map of family to [a, b] and gender to [male].
        assertEquals(List.of("Patient", Map.of("family", List.of("a", "b"), "gender", List.of("male"))), seen);

        server.update().resource(patient("FS-PA-1", "Searched")).execute();
        // A FacadeSearch built without a handler sends byUrl searches to the server.
        Bundle bundle = (Bundle) new FacadeSearch(server).byUrl("Patient?family=Searched").returnBundle(Bundle.class)
                .execute();
        assertEquals("Searched", ((Patient) bundle.getEntryFirstRep().getResource()).getNameFirstRep().getFamily());

        // A FhirProxyException from the handler comes back from execute as an OperationOutcome
        // carrying the message, not as a thrown exception.
        OperationOutcome failed = (OperationOutcome) new FacadeSearch(server, (client, type, parameters) -> {
            throw new FhirProxyException("search refused");
        }).forResource("Patient").execute();
        assertEquals("search refused", failed.getIssueFirstRep().getDiagnostics());
    }

    /**
     * Builds a server-level operation under the given name. It returns answer, or throws
     * FhirProxyException when answer is null.
     */
    private static IFhirSystemOperation systemOperation(String name, Parameters answer) {
        return new IFhirSystemOperation() {
            public String getOperationName() {
                return name;
            }

            public Object doExecute(IGenericClient theClient, Parameters parameters) throws FhirProxyException {
                if (answer == null) {
                    throw new FhirProxyException("operation failed");
                }
                return answer;
            }
        };
    }

    @Test
    void operationsAreChosenByNameElseSentToTheServer() {
        // Each level gets its own tagged Parameters, so assertSame shows which handler answered.
        Parameters metadata = new Parameters().addParameter("level", "metadata");
        Parameters system = new Parameters().addParameter("level", "system");
        Parameters type = new Parameters().addParameter("level", "type");
        Parameters instance = new Parameters().addParameter("level", "instance");
        IFhirMetadataOperation metadataOperation = new IFhirMetadataOperation() {
            public String getOperationName() {
                return "$local";
            }

            public Object doExecute(IGenericClient theClient, Parameters parameters) {
                return metadata;
            }
        };
        IFhirResourceOperation typeOperation = new IFhirResourceOperation() {
            public ResourceType getResourceType() {
                return ResourceType.Patient;
            }

            public String getOperationName() {
                return "$local";
            }

            public Object doExecute(IGenericClient theClient, String theVersion, Parameters parameters) {
                return type;
            }
        };
        IFhirResourceInstanceOperation instanceOperation = new IFhirResourceInstanceOperation() {
            public ResourceType getResourceType() {
                return ResourceType.Patient;
            }

            public String getOperationName() {
                return "$local";
            }

            public Object doExecute(IGenericClient theClient, String theId, String theVersion, Parameters parameters) {
                return instance;
            }
        };
        IFhirSystemOperation parametersOperation = new IFhirSystemOperation() {
            public String getOperationName() {
                return "$parameters";
            }

            public Object doExecute(IGenericClient theClient, Parameters parameters) {
                return parameters;
            }
        };
        // "$failing" always throws, and "$parameters" returns the Parameters it receives, which
        // lets the test see what the builder collected.
        List<IFhirSystemOperation> systemOperations = List.of(systemOperation("$local", system),
                systemOperation("$failing", null), parametersOperation);
        // The supplier gives each call chain a new FacadeOperation over the same handler lists.
        Supplier<FacadeOperation> local = () -> new FacadeOperation(server, systemOperations, List.of(typeOperation),
                List.of(instanceOperation));

        // The FacadeOperation built with only a metadata handler resolves "$local" on onMetadata()
        // to that handler.
        assertSame(metadata, new FacadeOperation(server, List.of(metadataOperation)).onMetadata().named("$local")
                .withNoParameters(Parameters.class).execute());
        // "$local" is registered at server, type and instance level. The test expects the level
        // chosen in the chain to decide which handler answers.
        assertSame(system, local.get().onServer().named("$local").withNoParameters(Parameters.class).execute());
        assertSame(type, local.get().onType(Patient.class).named("$local").withNoParameters(Parameters.class)
                .execute());
        // Naming the type by string picks the same handler as naming it by class.
        assertSame(type, local.get().onType("Patient").named("$local").withNoParameters(Parameters.class)
                .execute());
        // The instance handler is registered for Patient, and IdType "Patient/1" supplies that
        // type.
        assertSame(instance, local.get().onInstance(new IdType("Patient/1")).named("$local")
                .withNoParameters(Parameters.class).execute());

        // No handler is named "$echo", so the call goes to the server. The test expects the sent
        // parameter back.
        Parameters echoed = local.get().onType(Patient.class).named("$echo")
                .withParameter(Parameters.class, "code", new StringType("sent")).execute();
        assertEquals("sent", echoed.getParameterFirstRep().getValue().primitiveValue());
        MethodOutcome echoedOutcome = local.get().onType(Patient.class).named("$echo")
                .withParameter(Parameters.class, "code", new StringType("sent")).returnMethodOutcome().execute();
        assertEquals("sent", ((Parameters) echoedOutcome.getResource()).getParameterFirstRep().getValue()
                .primitiveValue());
        assertTrue(local.get().onServer().named("$echo").withNoParameters(Parameters.class).returnMethodOutcome()
                .execute().getResource() instanceof Parameters);
        // A handler's answer is wrapped in the same way: the MethodOutcome's resource is the
        // handler's own object.
        assertSame(system, local.get().onServer().named("$local").withNoParameters(Parameters.class)
                .returnMethodOutcome().execute().getResource());
        // andParameter appends after the first parameter, so index 1 holds "b" with value "2".
        Parameters recorded = local.get().onServer().named("$parameters")
                .withParameter(Parameters.class, "a", new StringType("1")).andParameter("b", new StringType("2"))
                .execute();
        assertEquals("2", recorded.getParameter().get(1).getValue().primitiveValue());

        // Because the chain is typed to Parameters, the OperationOutcome is cast through Object.
        // The failure is expected to come back with severity ERROR and the exception's message.
        OperationOutcome failed = (OperationOutcome) (Object) local.get().onServer().named("$failing")
                .withNoParameters(Parameters.class).execute();
        assertEquals(OperationOutcome.IssueSeverity.ERROR, failed.getIssueFirstRep().getSeverity());
        assertEquals("operation failed", failed.getIssueFirstRep().getDiagnostics());
        // With withParameters, the failure is expected to arrive wrapped as the resource of the
        // first parameter in a Parameters.
        Parameters failedWithParameters = local.get().onServer().named("$failing").withParameters(new Parameters())
                .execute();
        assertEquals("operation failed", ((OperationOutcome) failedWithParameters.getParameterFirstRep()
                .getResource()).getIssueFirstRep().getDiagnostics());
    }

    @Test
    void capabilitiesHandlerRewritesTheServerStatement() {
        // The handler receives the server's statement and edits it in place, and execute returns
        // the edited statement. "4.0.1" is the FHIR version the test expects the server to report.
        CapabilityStatement statement = new FacadeCapabilities(server.capabilities(),
                capabilities -> capabilities.setPublisher("rewritten " + capabilities.getFhirVersion().toCode()))
                .ofType(CapabilityStatement.class).execute();

        assertEquals("rewritten 4.0.1", statement.getPublisher());
    }

    @Test
    void deleteAndReadReachTheServer() {
        // Created without an id, so the server assigns one. This gives the delete below a target.
        String id = server.create().resource(new Device()).execute().getId().getIdPart();
        FacadeClient client = new FacadeClient(server);
        server.update().resource(patient("FR-PA-1", "Read")).execute();

        assertEquals("Read", ((Patient) client.read().resource(Patient.class).withId("FR-PA-1").execute())
                .getNameFirstRep().getFamily());
        // Read by Reference: the "Patient/FR-PA-1" string gives both type and id.
        assertEquals("Read", ((Patient) client.read().reference(new Reference("Patient/FR-PA-1")).execute())
                .getNameFirstRep().getFamily());

        List<String> sent = new ArrayList<>();
        // Registered only after the reads, so the first recorded URI is the delete request's.
        server.registerInterceptor(new IClientInterceptor() {
            public void interceptRequest(IHttpRequest theRequest) {
                sent.add(theRequest.getUri());
            }

            public void interceptResponse(IHttpResponse theResponse) {
            }
        });
        new FacadeDelete(server).resourceById("Device", id).cascade(DeleteCascadeModeEnum.DELETE).execute();
        // DELETE cascade mode is expected to add "_cascade=delete" to the request URL.
        assertTrue(sent.get(0).endsWith("_cascade=delete"), sent.get(0));
        assertThrows(ResourceNotFoundException.class, () -> server.read().resource(Device.class).withId(id).execute());
    }

    @Test
    void wellknownIsFetchedFromTheStandardPath() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers "{}" and declares its
        // length as 2 bytes.
        HttpServer discovery = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        discovery.createContext("/fhir/.well-known/smart-configuration", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        discovery.start();
        try {
            // The client's base is ".../fhir", so the served path only matches if getWellknown
            // appends "/.well-known/<name>" to the base.
            FacadeClient client = new FacadeClient(OurCtx.get().newRestfulGenericClient(
                    "http://localhost:" + discovery.getAddress().getPort() + "/fhir"));

            assertEquals("{}", client.getWellknown("smart-configuration", String.class));
        } finally {
            // Stopped in finally with no delay, so the port is released even when the assertion
            // fails.
            discovery.stop(0);
        }
    }
}
