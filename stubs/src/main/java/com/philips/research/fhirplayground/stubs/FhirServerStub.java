package com.philips.research.fhirplayground.stubs;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.Operation;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.annotation.Transaction;
import ca.uhn.fhir.rest.annotation.TransactionParam;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.server.FifoMemoryPagingProvider;
import ca.uhn.fhir.rest.server.RestfulServer;
import ca.uhn.fhir.rest.server.provider.HashMapResourceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Resource;

/**
 * Stand-in for the FHIR R4 server that the proxy and the seed programs talk to; it is not part of
 * the product. HAPI FHIR's plain RestfulServer with an in-memory HashMapResourceProvider for every
 * R4 resource type, a search over all types (all, or by _id), memory paging, a transaction that
 * runs each entry through those providers, and an $echo operation that answers with the Parameters
 * it was given. It serves /api/fhir/ on port 9450, or on the port of the system property
 * fhirserver.port.
 */
public class FhirServerStub extends RestfulServer {

    private final Map<String, HashMapResourceProvider<IBaseResource>> providers = new HashMap<>();

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("fhirserver.port", 9450)).join();
    }

    public static Server start(int port) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new FhirServerStub()), "/api/fhir/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    public FhirServerStub() {
        super(FhirContext.forR4());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initialize() {
        for (String type : getFhirContext().getResourceTypes()) {
            Class<IBaseResource> resourceClass =
                (Class<IBaseResource>) getFhirContext().getResourceDefinition(type).getImplementingClass();
            providers.put(type, new HashMapResourceProvider<>(getFhirContext(), resourceClass));
        }
        registerProviders(providers.values());
        registerProvider(new SystemProvider());
        setPagingProvider(new FifoMemoryPagingProvider(100).setDefaultPageSize(5));
    }

    public class SystemProvider {

        @Transaction
        public Bundle transaction(@TransactionParam Bundle theBundle, RequestDetails theRequest) {
            Bundle response = new Bundle().setType(Bundle.BundleType.TRANSACTIONRESPONSE);
            for (Bundle.BundleEntryComponent entry : theBundle.getEntry()) {
                IdType url = new IdType(entry.getRequest().getUrl());
                Resource resource = entry.getResource();
                String type = resource != null ? resource.fhirType() : url.getResourceType();
                HashMapResourceProvider<IBaseResource> provider = providers.get(type);
                MethodOutcome outcome;
                String status;
                switch (entry.getRequest().getMethod()) {
                    case POST:
                        outcome = provider.create(resource, theRequest);
                        status = "201 Created";
                        break;
                    case PUT:
                        if (!resource.hasIdElement() || resource.getIdElement().getIdPart() == null) {
                            resource.setId(url.getIdPart());
                        }
                        outcome = provider.update(resource, null, theRequest);
                        status = Boolean.TRUE.equals(outcome.getCreated()) ? "201 Created" : "200 OK";
                        break;
                    case DELETE:
                        outcome = provider.delete(url, theRequest);
                        status = "204 No Content";
                        break;
                    default:
                        throw new UnsupportedOperationException(entry.getRequest().getMethod().toCode());
                }
                response.addEntry().getResponse().setStatus(status)
                    .setLocation(outcome.getId().toUnqualified().getValue());
            }
            return response;
        }

        @Search
        public List<IBaseResource> searchAllTypes(@OptionalParam(name = "_id") TokenParam theId, RequestDetails theRequest) {
            List<IBaseResource> found = new ArrayList<>();
            for (HashMapResourceProvider<IBaseResource> provider : providers.values()) {
                for (IBaseResource resource : provider.searchAll(theRequest)) {
                    if (theId == null || theId.getValue().equals(resource.getIdElement().getIdPart())) {
                        found.add(resource);
                    }
                }
            }
            return found;
        }

        @Operation(name = "$echo", idempotent = true)
        public Parameters echo(RequestDetails theRequest) {
            return echoParameters(theRequest);
        }

        @Operation(name = "$echo", idempotent = true, type = Patient.class)
        public Parameters echoPatient(@IdParam(optional = true) IdType theId, RequestDetails theRequest) {
            return echoParameters(theRequest);
        }

        private Parameters echoParameters(RequestDetails theRequest) {
            if (theRequest.getResource() instanceof Parameters) {
                return (Parameters) theRequest.getResource();
            }
            Parameters parameters = new Parameters();
            theRequest.getParameters().forEach((name, values) -> {
                for (String value : values) {
                    parameters.addParameter(name, value);
                }
            });
            return parameters;
        }
    }
}
