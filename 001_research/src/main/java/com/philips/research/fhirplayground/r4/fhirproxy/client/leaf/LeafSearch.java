/*
 * Collects one FHIR search through the fluent query interfaces and runs it on execute by handing
 * the client, resource type and parameter map to an injected search handler. The builder methods
 * change state on this single instance and return it, so calls chain. Order matters: byUrl
 * replaces the type, id and map, while whereMap, where and and add to the existing map, so byUrl
 * discards criteria set earlier. A bad search URL is not thrown at once; it is recorded and turned
 * into a fatal OperationOutcome when execute runs, and a missing handler yields an error
 * OperationOutcome instead of a result.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.leaf;

import ca.uhn.fhir.model.api.Include;
import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.SearchStyleEnum;
import ca.uhn.fhir.rest.api.SearchTotalModeEnum;
import ca.uhn.fhir.rest.api.SortSpec;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.gclient.IBaseQuery;
import ca.uhn.fhir.rest.gclient.IClientExecutable;
import ca.uhn.fhir.rest.gclient.ICriterion;
import ca.uhn.fhir.rest.gclient.IQuery;
import ca.uhn.fhir.rest.gclient.ISort;
import ca.uhn.fhir.rest.gclient.IUntypedQuery;
import ca.uhn.fhir.rest.param.DateRangeParam;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyClientSearchImplementation;
import com.philips.research.fhirplayground.r4.fhirproxy.client.common.SearchUtil;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;
import com.philips.research.fhirplayground.r4.fhirproxy.servlet.FhirRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.OperationOutcome;

/**
 * Implements both the untyped entry point and the typed query steps, so forResource and the
 * criteria calls can all return this same object.
 */
public class LeafSearch implements IUntypedQuery, IQuery {
    private final IFhirProxyClientSearchImplementation searchHandler;
    protected String resourceType;
    protected String resourceId;
    /**
     * Maps a parameter name to its values; where and and merge into it through SearchUtil, while
     * whereMap and byUrl overwrite it.
     */
    protected Map<String, List<String>> queryMap = new HashMap<>();
    protected IGenericClient client;
    /**
     * Set only by a failed byUrl and never cleared, so once set, execute reports the stored
     * message even if later calls supply a valid type.
     */
    private boolean error = false;
    private String errorMsg = "";

    private static final Logger logger = Logger.getLogger("LeafFacade");

    public LeafSearch(IGenericClient client) {
        // With a null handler every execute that has no URL error ends in the "not implemented"
        // error outcome.
        this(client, null);
    }

    public LeafSearch(IGenericClient client,IFhirProxyClientSearchImplementation searchHandler) {
        this.client = client;
        this.searchHandler = searchHandler;
    }



    @Override
    public IQuery forAllResources() {
        // Leaves resourceType as it was, which is null if no earlier call set it.
        return this;
    }

    @Override
    public IQuery forResource(String theResourceName) {
        this.resourceType = theResourceName;
        return this;
    }

    @Override
    public IQuery forResource(Class theClass) {
        try {
            // The type name is read from a throwaway instance, e.g. an R4 Patient class gives
            // "Patient"; this needs a no-argument constructor and a Base subclass.
            Base theResource = (Base) theClass.getDeclaredConstructor().newInstance();
            this.resourceType = theResource.fhirType();
        } catch (Exception e) {
            // Any failure, such as a missing constructor or a ClassCastException, is only logged,
            // and resourceType keeps its previous value.
            logger.warning("class " + theClass + " is not of type Base");
        }
        return this;
    }

    @Override
    public IQuery returnBundle(Class theClass) {
        // The class is ignored; the kind of object returned is whatever the handler's doSearch
        // gives back.
        return this;
    }

    @Override
    public IBaseQuery<?> where(Map theCriterion) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IBaseQuery<?> whereMap(Map theRawMap) {
        // putAll replaces the whole value list of each key it contains, unlike where and and,
        // which merge through SearchUtil.
        this.queryMap.putAll(theRawMap);
        return this;
    }

    @Override
    public IQuery byUrl(String theSearchUrl) {
        try {
            // If parsing throws, none of the three fields below are assigned and the failure is
            // kept for execute.
            FhirRequest fhirRequest = new FhirRequest(theSearchUrl);
            this.resourceType = fhirRequest.getResourceType();
            this.resourceId = fhirRequest.getResourceId();
            // The map is swapped for the parsed one, so criteria added before this call are
            // dropped.
            this.queryMap = fhirRequest.getQueryMap();
        } catch (FhirProxyException e) {
            error = true;
            errorMsg = e.getMessage();
        }
        return this;
    }

    @Override
    public IClientExecutable andLogRequestAndResponse(boolean theLogRequestAndResponse) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable cacheControl(CacheControlDirective theCacheControlDirective) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable elementsSubset(String... theElements) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable encoded(EncodingEnum theEncoding) {
        throw new FhirProxyNotImplementedError();

    }

    @Override
    public IClientExecutable encodedJson() {
        throw new FhirProxyNotImplementedError();

    }

    @Override
    public IClientExecutable encodedXml() {
        throw new FhirProxyNotImplementedError();

    }

    @Override
    public IClientExecutable withAdditionalHeader(String theHeaderName, String theHeaderValue) {
        throw new FhirProxyNotImplementedError();

    }

    @Override
    public Object execute() {
        Object result = null;
        // The error check runs first so the handler is never called with state from a URL that
        // failed to parse.
        if (error) {
            // A URL parse failure becomes a FATAL issue with code PROCESSING, carrying the
            // exception message as diagnostics.
            result = new OperationOutcome().addIssue(
                    new OperationOutcome.OperationOutcomeIssueComponent().setSeverity(OperationOutcome.IssueSeverity.FATAL)
                            .setCode(OperationOutcome.IssueType.PROCESSING).setDiagnostics(errorMsg));
        } else {
            try {

                if (searchHandler != null) {
                    result = searchHandler.doSearch(client, resourceType, queryMap);
                } else {
                    // Throwing here lets the same catch build the outcome, so a missing handler
                    // and a handler failure look alike to the caller.
                    throw new FhirProxyException("not implemented");
                }

            } catch (FhirProxyException e) {
                // Handler failures get ERROR severity and no issue code, which is weaker than the
                // FATAL outcome used for a bad URL.
                result = new OperationOutcome().addIssue(
                        new OperationOutcome.OperationOutcomeIssueComponent().setDiagnostics(e.getMessage()).setSeverity(OperationOutcome.IssueSeverity.ERROR));
            }
        }
        return result;
    }

    @Override
    public IQuery and(ICriterion theCriterion) {
        // Merges through SearchUtil's "and" variant, mutating queryMap in place.
        SearchUtil.updateMapWithAnd(this.queryMap, theCriterion);
        return this;
    }

    @Override
    public IClientExecutable prettyPrint() {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery count(int theCount) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery offset(int theOffset) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery include(Include theInclude) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable summaryMode(SummaryEnum theSummary) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable accept(String theHeaderValue) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery lastUpdated(DateRangeParam theLastUpdated) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery limitTo(int theLimitTo) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery totalMode(SearchTotalModeEnum theTotalMode) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery revInclude(Include theIncludeTarget) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery where(ICriterion theCriterion) {
        // Uses SearchUtil's "or" variant, whereas and uses the "and" one; both change queryMap in
        // place.
        SearchUtil.updateMapWithOr(this.queryMap, theCriterion);
        return this;
    }

    @Override
    public ISort sort() {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery sort(SortSpec theSortSpec) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable preferResponseTypes(List theTypes) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable preferResponseType(Class theType) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery usingStyle(SearchStyleEnum theStyle) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery withIdAndCompartment(String theResourceId, String theCompartmentName) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery withProfile(String theProfileUri) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery withSecurity(String theSystem, String theCode) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery withTag(String theSystem, String theCode) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IQuery withAnyProfile(Collection theProfileUris) {
        throw new FhirProxyNotImplementedError();
    }
}
