/*
 * Wraps the HAPI FHIR generic client's search builder so that each builder step both builds the
 * real query and records the resource type and query parameters in queryMap. execute() first hands
 * the recorded type and parameters to an optional proxy search implementation. A
 * FhirProxyException from that call, or from parsing the URL in byUrl, turns the result into a
 * fatal OperationOutcome. If no implementation is set, or it returns null, the wrapped query runs
 * instead. forAllResources, forResource or byUrl must come first, because the later steps use
 * iQuery, which is null until one of them runs.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.facade;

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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.hl7.fhir.r4.model.OperationOutcome;

public class FacadeSearch implements IUntypedQuery, IQuery {

	private final IGenericClient client;
	/**
	 * When null, execute() always runs the wrapped HAPI query.
	 */
	private IFhirProxyClientSearchImplementation iFhirProxyClientSearchImplementation = null;
	/**
	 * Set by forAllResources, forResource or byUrl, then replaced by each chained step that
	 * returns a new query.
	 */
	private IQuery iQuery;
	private IUntypedQuery iUntypedQuery;
	protected String resourceType;
	protected String resourceId;
	/**
	 * Parameter name to its values; this is the only form of the search criteria that the proxy
	 * implementation receives.
	 */
	protected Map<String, List<String>> queryMap = new HashMap<>();
	/**
	 * Never cleared once set, so one failure in byUrl or doSearch makes every later execute() on
	 * this instance return an OperationOutcome.
	 */
	private boolean error = false;
	private String errorMsg = "";


	/**
	 * The untyped query is taken from the client here, so each facade starts one fresh search.
	 */
	public FacadeSearch(IGenericClient client) {
		this.iUntypedQuery = client.search();
		this.client = client;
	}


	public FacadeSearch(IGenericClient client, IFhirProxyClientSearchImplementation iFhirProxyClientSearchImplementation) {
		this(client);
		this.iFhirProxyClientSearchImplementation = iFhirProxyClientSearchImplementation;

	}


	@Override
	public IQuery forAllResources() {
		// resourceType is not set here, so the proxy implementation receives whatever byUrl or
		// forResource last set, or null.
		this.iQuery = this.iUntypedQuery.forAllResources();
		return this;
	}


	@NotNull
	private String getBaseResourceType(String fullClass) {
		return fullClass.contains(".") ? fullClass.substring(fullClass.lastIndexOf(".") + 1) : fullClass;
	}


	@Override
	public IQuery forResource(String theResourceName) {
		this.resourceType = theResourceName;
		this.iQuery = this.iUntypedQuery.forResource(theResourceName);
		return this;
	}


	@Override
	public IQuery forResource(Class theClass) {
		this.resourceType = getBaseResourceType(theClass.getTypeName());
		this.iQuery = this.iUntypedQuery.forResource(theClass);
		return this;
	}


	@Override
	public IQuery byUrl(String theSearchUrl) {
		try {
			FhirRequest fhirRequest = new FhirRequest(theSearchUrl);
			this.resourceType = fhirRequest.getResourceType();
			this.resourceId = fhirRequest.getResourceId();
			// This replaces the whole map, so criteria recorded earlier are dropped.
			this.queryMap = fhirRequest.getQueryMap();
		}
		catch (FhirProxyException e) {
			this.error = true;
			this.errorMsg = e.getMessage();
		}
		// This runs even after a parse failure, so the wrapped query still matches the URL.
		this.iQuery = this.iUntypedQuery.byUrl(theSearchUrl);
		return this;
	}


	@Override
	public IQuery and(ICriterion theCriterion) {
		// Recorded as where() records it, so the proxy implementation sees it too.
		SearchUtil.updateMapWithOr(this.queryMap, theCriterion);
		this.iQuery = this.iQuery.and(theCriterion);
		return this;
	}


	/**
	 * Unsupported here: it throws FhirProxyNotImplementedError, as does each other option below
	 * whose body is a single throw.
	 */
	@Override
	public IQuery count(int theCount) {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IQuery offset(int theOffset) {
		// The offset is only forwarded to the wrapped query and is not recorded in queryMap, so
		// the proxy implementation does not see it.
		this.iQuery.offset(theOffset);
		return this;
	}


	@Override
	public IQuery include(Include theInclude) {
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
	public ISort sort() {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IQuery sort(SortSpec theSortSpec) {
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


	@Override
	public IQuery where(ICriterion theCriterion) {
		SearchUtil.updateMapWithOr(this.queryMap, theCriterion);
		// The criterion goes into both queryMap and the wrapped query, so whichever path execute()
		// takes sees the same filter.
		this.iQuery = this.iQuery.where(theCriterion);
		return this;
	}


	@Override
	public IQuery returnBundle(Class theClass) {
		// This sets the result type of the wrapped query only; a result from the proxy
		// implementation is returned as it is.
		this.iQuery = this.iQuery.returnBundle(theClass);
		return this;
	}


	@Override
	public IBaseQuery<?> where(Map theCriterion) {
		throw new FhirProxyNotImplementedError();
	}


	@SuppressWarnings("unchecked")
	@Override
	public IBaseQuery<?> whereMap(Map theRawMap) {
		// Values are added to any already recorded for the same key, as the wrapped query does.
		((Map<String, List<String>>) theRawMap).forEach((key, values) -> this.queryMap.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values));
		// The cast is needed because whereMap is declared to return IBaseQuery, while the later
		// steps use IQuery.
		this.iQuery = (IQuery) this.iQuery.whereMap(theRawMap);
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
		if (this.iFhirProxyClientSearchImplementation != null) {
			try {
				result = this.iFhirProxyClientSearchImplementation.doSearch(this.client, this.resourceType, this.queryMap);
			}
			catch (FhirProxyException e) {
				this.error = true;
				this.errorMsg = e.getMessage();
			}
		}

		if (this.error) {
			// The error becomes a single FATAL issue of type PROCESSING, with the exception
			// message as its diagnostics, instead of being thrown to the caller.
			result = new OperationOutcome().addIssue(new OperationOutcome.OperationOutcomeIssueComponent()
					.setSeverity(OperationOutcome.IssueSeverity.FATAL)
					.setCode(OperationOutcome.IssueType.PROCESSING)
					.setDiagnostics(this.errorMsg));
		}
		else if (result == null) {
			result = this.iQuery.execute();
		}
		return result;
	}


	@Override
	public IClientExecutable prettyPrint() {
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
	public IClientExecutable preferResponseTypes(List theTypes) {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IClientExecutable preferResponseType(Class theType) {
		throw new FhirProxyNotImplementedError();
	}
}
