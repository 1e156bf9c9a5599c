/*
 * Serves an in-memory FHIR R4 server through Jetty. It provides per-type and all-type search,
 * paging, transactions and an $echo operation. Its search and transaction handling is narrower
 * than FHIR servers, as the notes below say.
 */
package com.philips.research.fhirplayground.stubs;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.RuntimeSearchParam;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.Operation;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.annotation.Transaction;
import ca.uhn.fhir.rest.annotation.TransactionParam;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.param.TokenAndListParam;
import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.server.FifoMemoryPagingProvider;
import ca.uhn.fhir.rest.server.RestfulServer;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;
import ca.uhn.fhir.rest.server.provider.HashMapResourceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.instance.model.api.IIdType;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Property;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.r4.model.TypeDetails;
import org.hl7.fhir.r4.model.ValueSet;
import org.hl7.fhir.r4.utils.FHIRPathEngine;

/**
 * Stand-in for the FHIR R4 server that the proxy and the seed programs talk to; it is not part of
 * the product. HAPI FHIR's plain RestfulServer with an in-memory HashMapResourceProvider for every
 * R4 resource type, a search of one type by _id and by that type's own search parameters (their
 * FHIRPath, criteria ANDed, comma-separated values ORed: a string matches the start of a value
 * whatever its case, a token a code or identifier value, a reference Type/id or the bare id), a
 * search over all types (all, or by _id), memory paging, a transaction that runs each entry
 * through those providers, and an $echo operation that answers with the Parameters it was given.
 * It serves /api/fhir/ on port 9450, or on the port of the system property fhirserver.port.
 */
public class FhirServerStub extends RestfulServer {

    private final Map<String, HashMapResourceProvider<IBaseResource>> providers = new HashMap<>();
    private final FHIRPathEngine fhirPath = new FHIRPathEngine(null);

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
            providers.put(type, new SearchableProvider(resourceClass));
        }
        fhirPath.setHostServices(new ReferenceTypeResolver());
        registerProviders(providers.values());
        registerProvider(new SystemProvider());
        setPagingProvider(new FifoMemoryPagingProvider(100).setDefaultPageSize(5));
    }

    /** HashMapResourceProvider whose searches, by _id too, filter by the request's search parameters. */
    public class SearchableProvider extends HashMapResourceProvider<IBaseResource> {

        public SearchableProvider(Class<IBaseResource> theResourceType) {
            super(FhirServerStub.this.getFhirContext(), theResourceType);
        }

        @Override
        @Search(allowUnknownParams = true)
        public synchronized List<IBaseResource> searchAll(RequestDetails theRequest) {
            List<IBaseResource> found = new ArrayList<>(getAllResources());
            theRequest.getParameters().forEach((name, values) -> {
                // Parameters such as _lastUpdated and _sort are skipped rather than applied. A
                // modifier like family:exact is not found as a parameter and is rejected, where
                // FHIR servers support such modifiers.
                if (name.startsWith("_") && !name.equals("_id")) {
                    return;
                }
                RuntimeSearchParam param = getFhirContext().getResourceDefinition(getResourceType()).getSearchParam(name);
                if (param == null) {
                    throw new InvalidRequestException("Unknown search parameter " + name);
                }
                for (String orValues : values) {
                    found.removeIf(resource ->
                        Arrays.stream(orValues.split(",")).noneMatch(value -> matches(resource, param, value)));
                }
            });
            return found;
        }

        @Override
        public List<IBaseResource> searchById(TokenAndListParam theIds, RequestDetails theRequest) {
            return searchAll(theRequest);
        }
    }

    private boolean matches(IBaseResource theResource, RuntimeSearchParam theParam, String theValue) {
        if (theParam.getName().equals("_id")) {
            return theValue.equals(theResource.getIdElement().getIdPart());
        }
        for (Base element : fhirPath.evaluate((Base) theResource, theParam.getPath())) {
            switch (theParam.getParamType()) {
                case STRING:
                    // Only case is folded here; FHIR string search ignores accents too.
                    if (startsWith(element, theValue.toLowerCase())) {
                        return true;
                    }
                    break;
                case REFERENCE:
                    IIdType wanted = new IdType(theValue);
                    IIdType reference = element instanceof Reference
                        ? ((Reference) element).getReferenceElement() : new IdType(element.primitiveValue());
                    if (Objects.equals(wanted.getIdPart(), reference.getIdPart())
                        && (!wanted.hasResourceType() || wanted.getResourceType().equals(reference.getResourceType()))) {
                        return true;
                    }
                    break;
                case TOKEN:
                    // The system before "|" is discarded, so a code matches in any code system,
                    // unlike FHIR token search, which also checks the system.
                    if (hasCode(element, theValue.substring(theValue.lastIndexOf('|') + 1))) {
                        return true;
                    }
                    break;
                default:
                    // Dates, numbers and quantities are compared as exact text, with no ge or lt
                    // prefixes and no date ranges as in FHIR search.
                    if (hasCode(element, theValue)) {
                        return true;
                    }
            }
        }
        return false;
    }

    /** Whether a primitive value anywhere in the element starts with the lower-case prefix. */
    private boolean startsWith(Base theElement, String thePrefix) {
        if (theElement.isPrimitive()) {
            return theElement.hasPrimitiveValue() && theElement.primitiveValue().toLowerCase().startsWith(thePrefix);
        }
        for (Property child : theElement.children()) {
            for (Base value : child.getValues()) {
                if (startsWith(value, thePrefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the element is the code, or holds it as a coding's code or an identifier's value. */
    private boolean hasCode(Base theElement, String theCode) {
        if (theElement.isPrimitive()) {
            return theCode.equals(theElement.primitiveValue());
        }
        for (String name : new String[] {"coding", "code", "value"}) {
            Property child = theElement.getChildByName(name);
            if (child != null) {
                for (Base value : child.getValues()) {
                    if (hasCode(value, theCode)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * FHIRPath host services for search parameter paths: resolve() answers an empty resource of the
     * type the reference names, so that "subject.where(resolve() is Patient)" goes by that type.
     */
    private class ReferenceTypeResolver implements FHIRPathEngine.IEvaluationContext {

        @Override
        public Base resolveReference(Object appContext, String url) {
            String type = new IdType(url).getResourceType();
            return type == null ? null : (Base) getFhirContext().getResourceDefinition(type).newInstance();
        }

        @Override
        public Base resolveConstant(Object appContext, String name, boolean beforeContext) {
            return null;
        }

        @Override
        public TypeDetails resolveConstantType(Object appContext, String name) {
            return null;
        }

        @Override
        public boolean log(String argument, List<Base> focus) {
            return false;
        }

        @Override
        public FHIRPathEngine.IEvaluationContext.FunctionDetails resolveFunction(String functionName) {
            return null;
        }

        @Override
        public TypeDetails checkFunction(Object appContext, String functionName, List<TypeDetails> parameters) {
            return null;
        }

        @Override
        public List<Base> executeFunction(Object appContext, List<Base> focus, String functionName, List<List<Base>> parameters) {
            return null;
        }

        @Override
        public boolean conformsToProfile(Object appContext, Base item, String url) {
            return false;
        }

        @Override
        public ValueSet resolveValueSet(Object appContext, String url) {
            return null;
        }
    }

    public class SystemProvider {

        @Transaction
        public Bundle transaction(@TransactionParam Bundle theBundle, RequestDetails theRequest) {
            Bundle response = new Bundle().setType(Bundle.BundleType.TRANSACTIONRESPONSE);
            // Entries are applied one by one, so those before a failing entry stay stored. This
            // differs from FHIR transactions, which succeed or fail as a whole, and urn:uuid
            // references between entries are not rewritten.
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

        /** theId binds the _id parameter; each provider's searchAll filters by it. */
        @Search
        public List<IBaseResource> searchAllTypes(@OptionalParam(name = "_id") TokenParam theId, RequestDetails theRequest) {
            List<IBaseResource> found = new ArrayList<>();
            for (HashMapResourceProvider<IBaseResource> provider : providers.values()) {
                found.addAll(provider.searchAll(theRequest));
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
