/*
 * Proxies FHIR R4 GET, PUT and POST servlet requests to a backend FHIR server through a client
 * wrapper, and writes the answer back as pretty-printed FHIR JSON or XML. Each instance entry
 * method wraps the request and response in a FhirRequest built with the base path. It then hands
 * that to a static counterpart of the same name, which picks one client call: operation, metadata,
 * read, search, transaction, create or update. Thrown FhirProxyException, and in doGet also
 * AuthorizationException, become an OperationOutcome with an HTTP error status. Wellknown
 * endpoints registered beforehand are looked up by their configuration key, and their string is
 * returned without any backend call. The static methods touch no instance state, so they work with
 * any client passed in.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.servlet;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.gclient.IOperation;
import ca.uhn.fhir.rest.gclient.IOperationUnnamed;
import ca.uhn.fhir.rest.gclient.IOperationUntyped;
import ca.uhn.fhir.rest.gclient.IQuery;
import ca.uhn.fhir.rest.gclient.IRead;
import ca.uhn.fhir.rest.gclient.IReadExecutable;
import ca.uhn.fhir.rest.gclient.IReadTyped;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyGenericClient;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyWellknownEndpoint;
import com.philips.research.fhirplayground.r4.fhirproxy.client.facade.FacadeClient;
import com.philips.research.fhirplayground.r4.fhirproxy.common.AuthorizationException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hl7.fhir.instance.model.api.IBaseBundle;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.instance.model.api.IIdType;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.CapabilityStatement;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.r4.model.StringType;
import org.springframework.http.HttpStatus;

public class ServletHelper {

    /**
     * Keyed by each endpoint's getWellknownConfiguration value; registering a second endpoint with
     * the same key replaces the first.
     */
    private final Map<String, IFhirProxyWellknownEndpoint> wellknownEndpoints = new HashMap<>();

    /**
     * Path prefix handed to every FhirRequest and used as the base of instance ids in operation
     * calls; every constructor overwrites this default.
     */
    public String base = "/fhir";

    /**
     * One R4 context serves both to build the backend client in the URL constructor and to create
     * the XML and JSON parsers that encode replies.
     */
    private final FhirContext ourCtx = FhirContext.forR4();

    /**
     * Every backend FHIR call made by the instance methods goes through this client.
     */
    private final IFhirProxyGenericClient ourClient;

    private Logger logger = Logger.getLogger(this.getClass().getName());

    private String fhirServerUrl;

    /**
     * Builds a REST client for the server URL and wraps it in a FacadeClient, so the backend is
     * reached only through the wrapper.
     */
    public ServletHelper(final String fhirServerUrl, final String baseUrl) {
        base = baseUrl;
        logger.info("FHIR-server : " + fhirServerUrl);
        final IGenericClient client = ourCtx.newRestfulGenericClient(fhirServerUrl);
        ourClient = new FacadeClient(client);
    }

    public ServletHelper(final String fhirServerUrl) {
        this(fhirServerUrl, "/fhir");
    }

    /**
     * Wraps an already built client in a FacadeClient, then delegates to the wrapper constructor.
     */
    public ServletHelper(final IGenericClient client, final String base) {
        this(new FacadeClient(client), base);
    }

    /**
     * The client is used exactly as given, with no FacadeClient wrapping added.
     */
    public ServletHelper(final IFhirProxyGenericClient client, final String base) {
        this.base = base;
        ourClient = client;
    }

    /**
     * Endpoints must be registered before a GET for their key arrives, since doGet only looks them
     * up.
     */
    public void registerWellknownEndpoint(
        final IFhirProxyWellknownEndpoint fhirProxyWellknownEndpoint) {
        wellknownEndpoints
            .put(fhirProxyWellknownEndpoint.getWellknownConfiguration(), fhirProxyWellknownEndpoint);
    }

    /**
     * Produces either a raw string (wellknown) or a FHIR resource, never both, and sets a status
     * only on the error paths.
     */
    public void doGet(final HttpServletRequest req, final HttpServletResponse resp) {
        String resultStr = null;
        IBaseResource result = null;
        try {
            final FhirRequest fhirRequest = new FhirRequest(base, req, resp);
            // Wellknown calls never reach the backend; a key with no registered endpoint leaves
            // both results null and ends in the 404 below.
            if (fhirRequest.isWellknownCall()) {
                final IFhirProxyWellknownEndpoint wellknownEndpoint = wellknownEndpoints
                    .get(fhirRequest.getWellknownConfiguration());
                if (wellknownEndpoint != null) {
                    resultStr = wellknownEndpoint.getWellknown();
                }
            } else {
                result = doGet(base, ourClient, fhirRequest);
            }
        } catch (final AuthorizationException aute) {
            // An authorization failure is returned as a FATAL OperationOutcome carrying the
            // exception message, with status 401.
            result = new OperationOutcome().addIssue(
                new OperationOutcome.OperationOutcomeIssueComponent()
                    .setSeverity(OperationOutcome.IssueSeverity.FATAL)
                    .setDiagnostics(aute.getMessage()));
            resp.setStatus(HttpStatus.UNAUTHORIZED.value());
        } catch (final FhirProxyException fpe) {
            // TODO: Error handling (error message, loghandling)
            result = new OperationOutcome().addIssue(
                new OperationOutcome.OperationOutcomeIssueComponent()
                    .setSeverity(OperationOutcome.IssueSeverity.FATAL)
                    .setDiagnostics(fpe.getMessage()));
            // Any other proxy failure gives the same kind of OperationOutcome with status 500.
            resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }

        // Reached when a wellknown key is unknown or when the static doGet returns null; the reply
        // is then a 404 OperationOutcome.
        if (resultStr == null && result == null) {
            result = new OperationOutcome().addIssue(
                new OperationOutcome.OperationOutcomeIssueComponent()
                    .setSeverity(OperationOutcome.IssueSeverity.FATAL)
                    .setDiagnostics("Resource is not available"));
            resp.setStatus(HttpStatus.NOT_FOUND.value());
        }

        PrintWriter out = null;
        if (resultStr == null) {
            if (result != null) {
                resultStr = "";
                // The reply format follows the request's Content-Type header, not Accept; for
                // example application/xml yields XML, while a missing header, text/plain or
                // "application/fhir+xml; charset=UTF-8" (no exact match) falls to JSON.
                String contentType = req.getContentType();
                contentType = (contentType == null) ? "application/fhir+json" : contentType;

                switch (contentType) {
                    case "application/xml":
                    case "application/fhir+xml":
                        resp.setContentType("application/fhir+xml");
                        resultStr = ourCtx.newXmlParser().setPrettyPrint(true)
                            .encodeResourceToString(result);
                        break;
                    case "application/json":
                    case "application/fhir+json":
                    default:
                        resp.setContentType("application/fhir+json");
                        resultStr = ourCtx.newJsonParser().setPrettyPrint(true)
                            .encodeResourceToString(result);
                        break;
                }
            } else {
                resultStr = "";

            }
        } else {
            // A wellknown string is written as is, labelled plain application/json rather than a
            // FHIR type.
            resp.setContentType("application/json");
        }
        // Set before the writer is obtained, or it has no effect on the writer.
        resp.setCharacterEncoding("UTF-8");
        // The writer is closed after the body is written; an IOException is only printed, so the
        // caller still returns normally.
        try {
            out = resp.getWriter();
            out.print(resultStr);
            out.flush();
            out.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Chooses one backend call by fixed precedence: an operation first, then metadata, then a read
     * when an id is present, otherwise a search.
     */
    public static IBaseResource doGet(final String base, final IFhirProxyGenericClient ourClient,
        final FhirRequest fhirRequest) throws FhirProxyException, AuthorizationException {
        IBaseResource result = null;
        if (fhirRequest.isOperationCall()) {
            final IOperation iOperation = ourClient.operation();
            try {
                final IOperationUnnamed iOperationUnnamed;
                if (fhirRequest.hasResourceId()) {
                    // Targets one instance by base, type and id with no version, so the operation
                    // runs on that resource.
                    final IIdType iIdType = new IdType();
                    iIdType.setParts(base, fhirRequest.getResourceType(), fhirRequest.getResourceId(),
                        null);
                    iOperationUnnamed = iOperation.onInstance(iIdType);
                } else if (fhirRequest.hasResourceType()) {
                    // Maps the type name to its R4 model class by exact, case-sensitive name, for
                    // example "Patient" to org.hl7.fhir.r4.model.Patient; a name with no such
                    // class ends as a FhirProxyException.
                    Class resourceClass = null;
                    String resourceTypeName = fhirRequest.getResourceType();
                    // the R4 model class for the List resource is ListResource
                    resourceTypeName =
                        (resourceTypeName.equals("List")) ? "ListResource" : resourceTypeName;
                    resourceClass = Class.forName("org.hl7.fhir.r4.model." + resourceTypeName);
                    iOperationUnnamed = iOperation.onType(resourceClass);
                } else {
                    // With neither type nor id, the operation runs at server level.
                    iOperationUnnamed = iOperation.onServer();
                }
                final IOperationUntyped iOperationUntyped = iOperationUnnamed
                    .named(fhirRequest.getOperationName());
                //-- code below is a workaround in order to make a request, which normally should be able to be build trough a url..
                final Parameters parameters = new Parameters();
                // Each query value becomes its own StringType parameter, so ?code=a&code=b adds
                // two parameters named code; the whole set is then sent with HTTP GET.
                fhirRequest.getQueryMap().entrySet().forEach(entry -> {
                    entry.getValue().forEach(value -> {
                        parameters.addParameter(entry.getKey(), new StringType(value));

                    });

                });
                //--
                result = iOperationUntyped.withParameters(parameters).useHttpGet().execute();
            } catch (final ClassNotFoundException e) {
                throw new FhirProxyException(e);
            }
        } else if (fhirRequest.isMetadataCall()) {
            // A metadata request returns the backend's CapabilityStatement.
            result = ourClient.capabilities().ofType(CapabilityStatement.class).execute();
        } else if (fhirRequest.hasResourceId()) {
            // Reads the current resource by type and id; no version is requested.
            final IRead read = ourClient.read();
            final IReadTyped<IBaseResource> readTyped = read
                .resource(fhirRequest.getResourceType());
            final IReadExecutable<IBaseResource> readExecutable = readTyped
                .withId(fhirRequest.getResourceId());
            result = readExecutable.execute();
        } else {
            final IQuery<IBaseBundle> iQuery;
            // Without a resource type the search spans all resources; the query map is passed
            // through unchanged as criteria.
            if (fhirRequest.hasResourceType()) {
                iQuery = ourClient.search().forResource(fhirRequest.getResourceType());
            } else {
                iQuery = ourClient.search().forAllResources();
            }
            result = iQuery.whereMap(fhirRequest.getQueryMap()).execute();
        }
        return result;
    }


    /**
     * Only FhirProxyException is turned into a 500 here; on success no status is set and the reply
     * goes through processPostResponse.
     */
    public void doPut(final HttpServletRequest req, HttpServletResponse resp) {
        IBaseResource result;
        try {
            final FhirRequest fhirRequest = new FhirRequest(base, req, resp);
            result = doPut(ourClient, fhirRequest);
        } catch (final FhirProxyException fpe) {
            // TODO: Error handling (error message, loghandling)
            result = new OperationOutcome().addIssue(
                new OperationOutcome.OperationOutcomeIssueComponent()
                    .setSeverity(OperationOutcome.IssueSeverity.FATAL)
                    .setDiagnostics(fpe.getMessage()));
            resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }

        processPostResponse(req, resp, result);

    }

    public static IBaseResource doPut(final IFhirProxyGenericClient ourClient,
        final FhirRequest fhirRequest) {
        // The update target comes from the body resource itself; the id in the request path is not
        // passed to the client.
        final IBaseResource bodyResource = fhirRequest.getBodyResource();
        final MethodOutcome methodOutcome = ourClient.update().resource(bodyResource).execute();
        // Returns the resource the server sent back, or else its OperationOutcome; both can be
        // null, which processPostResponse turns into an empty body.
        return methodOutcome.getResource() != null ? methodOutcome.getResource()
            : methodOutcome.getOperationOutcome();
    }

    /**
     * For callers that already built a FhirRequest; the servlet request and response are taken
     * from it.
     */
    public void doPost(final FhirRequest fhirRequest) {
        IBaseResource result;
        try {
            result = doPost(ourClient, base, fhirRequest);
        } catch (final FhirProxyException fpe) {
            // TODO: Error handling (error message, loghandling)
            result = new OperationOutcome().addIssue(
                new OperationOutcome.OperationOutcomeIssueComponent()
                    .setSeverity(OperationOutcome.IssueSeverity.FATAL)
                    .setDiagnostics(fpe.getMessage()));
            fhirRequest.getResponse().setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }

        processPostResponse(fhirRequest.getRequest(), fhirRequest.getResponse(), result);
    }

    /**
     * Builds the FhirRequest itself from the servlet objects, then follows the same path as the
     * FhirRequest overload.
     */
    public void doPost(final HttpServletRequest req, final HttpServletResponse resp) {
        IBaseResource result;
        try {
            final FhirRequest fhirRequest = new FhirRequest(base, req, resp);
            result = doPost(ourClient, base, fhirRequest);
        } catch (final FhirProxyException fpe) {
            // TODO: Error handling (error message, loghandling)
            result = new OperationOutcome().addIssue(
                new OperationOutcome.OperationOutcomeIssueComponent()
                    .setSeverity(OperationOutcome.IssueSeverity.FATAL)
                    .setDiagnostics(fpe.getMessage()));
            resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }

        processPostResponse(req, resp, result);
    }

    /**
     * Uses the same Content-Type rules as doGet. A null result, when the server answered without
     * a body, gives an empty reply.
     */
    private void processPostResponse(final HttpServletRequest req,
        final HttpServletResponse resp, final IBaseResource result) {

        PrintWriter out = null;
        String resultStr = "";
        // Unlike doGet, a null result gives no 404; the status stays whatever was set before.
        String contentType = req.getContentType();
        contentType = (contentType == null) ? "application/fhir+json" : contentType;

        switch (contentType) {
            case "application/xml":
            case "application/fhir+xml":
                resp.setContentType("application/fhir+xml");
                resultStr = result == null ? "" : ourCtx.newXmlParser().setPrettyPrint(true)
                    .encodeResourceToString(result);
                break;
            case "application/json":
            case "application/fhir+json":
            default:
                resp.setContentType("application/fhir+json");
                resultStr = result == null ? "" : ourCtx.newJsonParser().setPrettyPrint(true)
                    .encodeResourceToString(result);
                break;
        }

        resp.setCharacterEncoding("UTF-8");
        try {
            out = resp.getWriter();
            out.print(resultStr);
            out.flush();
            out.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses one call by fixed precedence: search, then transaction, then operation, and anything
     * else is a create of the body resource.
     */
    public static IBaseResource doPost(final IFhirProxyGenericClient ourClient, final String base,
        final FhirRequest fhirRequest)
        throws FhirProxyException {
        // The body is parsed up front for every branch, though the search branch does not use it.
        final IBaseResource bodyResource = fhirRequest.getBodyResource();

        IBaseResource result;
        // Criteria come from getQueryMap, as in the GET search; the body resource plays no part.
        if (fhirRequest.isSearch()) {
            final IQuery<IBaseBundle> iQuery;
            if (fhirRequest.hasResourceType()) {
                iQuery = ourClient.search().forResource(fhirRequest.getResourceType());
            } else {
                iQuery = ourClient.search().forAllResources();
            }
            result = iQuery.whereMap(fhirRequest.getQueryMap()).execute();
        } else if (fhirRequest.isTransaction()) {
            // A transaction body must be a Bundle; any other resource fails this cast with a
            // ClassCastException rather than a FhirProxyException.
            final Bundle bundle = (Bundle) bodyResource;
            result = ourClient.transaction().withBundle(bundle).execute();
        } else if (fhirRequest.isOperationCall()) {
            final IOperation iOperation = ourClient.operation();
            try {
                final IOperationUnnamed iOperationUnnamed;
                if (fhirRequest.hasResourceId()) {
                    final IIdType iIdType = new IdType();
                    iIdType.setParts(base, fhirRequest.getResourceType(), fhirRequest.getResourceId(),
                        null);
                    iOperationUnnamed = iOperation.onInstance(iIdType);
                } else if (fhirRequest.hasResourceType()) {
                    Class resourceClass = null;
                    String resourceTypeName = fhirRequest.getResourceType();
                    // the R4 model class for the List resource is ListResource; an unknown name
                    // ends as a FhirProxyException.
                    resourceTypeName =
                        (resourceTypeName.equals("List")) ? "ListResource" : resourceTypeName;
                    resourceClass = Class.forName("org.hl7.fhir.r4.model." + resourceTypeName);
                    iOperationUnnamed = iOperation.onType(resourceClass);
                } else {
                    iOperationUnnamed = iOperation.onServer();
                }
                final IOperationUntyped iOperationUntyped = iOperationUnnamed
                    .named(fhirRequest.getOperationName());

                // Operation input must arrive as a Parameters body; any other type, and also a
                // null body, ends as a FhirProxyException.
                if (!(bodyResource instanceof Parameters)) {
                    throw new FhirProxyException("Body resource should be of type Parameters.");
                }

                final Parameters parameters = (Parameters) bodyResource;
                // Unlike the GET path, the parameters go out as the body of an HTTP POST.
                result = iOperationUntyped.withParameters(parameters).execute();
                // unwrap a "return" parameter into its resource
                if (result instanceof Parameters) {
                    final Parameters resultParameters = (Parameters) result;
                    if (resultParameters.hasParameter("return")) {
                        final Optional<Resource> optRes = resultParameters.getParameter().stream()
                            .filter(parametersParameterComponent -> parametersParameterComponent
                                .getName()
                                .equals("return")).map(Parameters.ParametersParameterComponent::getResource)
                            .findFirst();
                        result = optRes.orElse(resultParameters);
                    }
                }

            } catch (final ClassNotFoundException e) {
                throw new FhirProxyException(e);
            }
        } else {
            // Creates the body resource and returns the same resource-or-OperationOutcome choice
            // as doPut.
            final MethodOutcome methodOutcome = ourClient.create().resource(bodyResource).execute();
            result = methodOutcome.getResource() != null ? methodOutcome.getResource()
                : methodOutcome.getOperationOutcome();
        }
        return result;
    }

}
