/*
 * Wraps a HAPI FHIR create builder so a fluent create call can go to pluggable handlers instead of
 * the server request, or in addition to it. Each chaining method forwards to the wrapped builder
 * and keeps the builder it returns in iClientExecutable. It then returns this facade, so later
 * calls keep coming back here. resource must come first because it creates the typed builder that
 * the other methods extend, and conditional must come before and, where and whereMap. execute
 * first asks the create handler for an outcome, runs the last stored builder when there is none,
 * then passes the resulting resource to the post-create handler.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.facade;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.api.IQueryParameterType;
import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.PreferReturnEnum;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.gclient.IClientExecutable;
import ca.uhn.fhir.rest.gclient.ICreate;
import ca.uhn.fhir.rest.gclient.ICreateTyped;
import ca.uhn.fhir.rest.gclient.ICreateWithQuery;
import ca.uhn.fhir.rest.gclient.ICreateWithQueryTyped;
import ca.uhn.fhir.rest.gclient.ICriterion;
import ca.uhn.fhir.rest.gclient.ICriterionInternal;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyClientCreateImplementation;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyClientPostCreateImplementation;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hl7.fhir.instance.model.api.IBaseResource;

public class FacadeCreate
		implements ICreate, ICreateTyped, ICreateWithQuery, ICreateWithQueryTyped {

	/**
	 * Untyped builder taken from the client once; each call to resource starts a new typed builder
	 * from it.
	 */
	private final ICreate iCreate;
	private final FhirContext ourCtx;
	/**
	 * Optional hooks; either may stay null, and execute then skips that step.
	 */
	private IFhirProxyClientPostCreateImplementation postCreateHandler = null;
	private IFhirProxyClientCreateImplementation createHandler = null;
	/**
	 * Resource last passed to resource(); it goes to the create handler and is the post-create
	 * fallback.
	 */
	protected IBaseResource resource;
	private ICreateTyped iCreateTyped;
	/**
	 * Return preference recorded for the create handler; null until prefer is called.
	 */
	private PreferReturnEnum prefer;
	/**
	 * Resource type names, compared against fhirType(), for which resource() returns the raw HAPI
	 * builder instead of this facade.
	 */
	private Set<String> interceptTypes = new HashSet<String>();
	private ICreateWithQuery iCreateWithQuery;
	private ICreateTyped iCreateWithQueryTyped;
	/**
	 * Criteria gathered by where(ICriterion) and passed to the create handler so it can see the
	 * conditions of a conditional create.
	 */
	private List<ICriterionInternal> conditionalCreateFilterParam = new ArrayList<ICriterionInternal>();
	/**
	 * Most recently configured HAPI builder; execute runs this one when no handler supplies an
	 * outcome.
	 */
	IClientExecutable iClientExecutable;

	/**
	 * No handlers are set, so execute behaves like the plain client call.
	 */
	public FacadeCreate(IGenericClient client) {
		iCreate = client.create();
		this.ourCtx = client.getFhirContext();
	}

	public FacadeCreate(FhirContext ctx, ICreate iCreate) {
		this.ourCtx = ctx;
		this.iCreate = iCreate;

	}

	/**
	 * Only the post-create hook is set; the create handler stays null, so the request always goes
	 * through the HAPI builder.
	 */
	public FacadeCreate(IGenericClient client,
			IFhirProxyClientPostCreateImplementation iFhirProxyClientCreateImplementation) {
		this(client, null, iFhirProxyClientCreateImplementation);
	}

	/**
	 * Only the create hook is set; no post-create step runs.
	 */
	public FacadeCreate(IGenericClient client,
			IFhirProxyClientCreateImplementation iFhirProxyClientCreateImplementation) {
		this(client, iFhirProxyClientCreateImplementation, null);
	}

	public FacadeCreate(IGenericClient client,
			IFhirProxyClientCreateImplementation iFhirProxyClientCreateImplementation,
			IFhirProxyClientPostCreateImplementation iFhirProxyClientPostCreateImplementation) {
		this(client.getFhirContext(), client.create());
		this.createHandler = iFhirProxyClientCreateImplementation;
		this.postCreateHandler = iFhirProxyClientPostCreateImplementation;
	}

	@Override
	public ICreateTyped resource(IBaseResource theResource) {
		this.resource = theResource;
		iCreateTyped = iCreate.resource(theResource);

		// intercepted resource types bypass the facade and go straight to the client
		final ICreateTyped returnValue;
		if (interceptTypes.contains(theResource.fhirType())) {
			returnValue = iCreateTyped;
		} else {
			returnValue = this;
		}
		// Stored on both paths, so the fields reflect the latest resource even when the raw
		// builder was returned.
		iClientExecutable = iCreateTyped;
		return returnValue;
	}

	@Override
	public ICreateTyped resource(String theResourceAsText) {
		IBaseResource theResource = null;
		// Trimmed text starting with "<" is parsed as XML and anything else as JSON, so leading
		// whitespace before an XML tag still selects the XML parser.
		if (theResourceAsText.trim().startsWith("<")) {
			theResource = ourCtx.newXmlParser().parseResource(theResourceAsText);
		} else {
			theResource = ourCtx.newJsonParser().parseResource(theResourceAsText);
		}
		return this.resource(theResource);
	}

	public void interceptResouceOfType(String name) {
		interceptTypes.add(name);
	}

	@Override
	public ICreateWithQuery conditional() {
		// Needs resource() first, because iCreateTyped is null before then; the query builder kept
		// here is the one that and, where and whereMap extend.
		iCreateWithQuery = iCreateTyped.conditional();
		return this;
	}

	/**
	 * This method and the others that throw FhirProxyNotImplementedError are not supported by the
	 * facade, so callers must not chain them.
	 */
	@Override
	public ICreateTyped conditionalByUrl(String theSearchUrl) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public ICreateTyped prefer(PreferReturnEnum theReturn) {
		iCreateTyped = iCreateTyped.prefer(theReturn);
		this.prefer = theReturn;
		iClientExecutable = iCreateTyped;
		return this;
	}

	@Override
	public ICreateTyped andLogRequestAndResponse(boolean theLogRequestAndResponse) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public ICreateTyped cacheControl(CacheControlDirective theCacheControlDirective) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public ICreateTyped elementsSubset(String... theElements) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public ICreateTyped encoded(EncodingEnum theEncoding) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public ICreateTyped encodedJson() {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public ICreateTyped encodedXml() {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public ICreateTyped withAdditionalHeader(String theHeaderName, String theHeaderValue) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public MethodOutcome execute() {
		MethodOutcome methodOutcome = null;
		if (createHandler != null) {
			// A handler that returns null has not handled the create, and the request is then sent
			// through the stored builder.
			methodOutcome = createHandler.doCreate(this.resource, this.conditionalCreateFilterParam, this.prefer);
		}
		if (methodOutcome == null) {
			methodOutcome = (MethodOutcome) iClientExecutable.execute();
		}

		if (postCreateHandler != null) {
			// If the outcome carries no resource, the resource given to resource() is passed
			// instead.
			IBaseResource res = methodOutcome.getResource() != null ? methodOutcome.getResource() : this.resource;
			postCreateHandler.doPostCreate(res);
		}

		return methodOutcome;

	}

	@Override
	public ICreateTyped preferResponseType(Class<? extends IBaseResource> theType) {
		iCreateTyped = iCreateTyped.preferResponseType(theType);
		iClientExecutable = iCreateTyped;
		return this;

	}

	@Override
	public ICreateTyped preferResponseTypes(List<Class<? extends IBaseResource>> theTypes) {
		iCreateTyped = iCreateTyped.preferResponseTypes(theTypes);
		iClientExecutable = iCreateTyped;
		return this;
	}

	@Override
	public ICreateTyped prettyPrint() {
		iCreateTyped = iCreateTyped.prettyPrint();
		iClientExecutable = iCreateTyped;
		return this;
	}

	@Override
	public ICreateTyped summaryMode(SummaryEnum theSummary) {
		iCreateTyped = iCreateTyped.summaryMode(theSummary);
		iClientExecutable = iCreateTyped;
		return this;
	}

	@Override
	public ICreateTyped accept(String theHeaderValue) {
		iCreateTyped = iCreateTyped.accept(theHeaderValue);
		iClientExecutable = iCreateTyped;
		return this;
	}

	@Override
	public ICreateWithQueryTyped and(ICriterion<?> theCriterion) {
		// Requires conditional() first; the query-typed builder replaces the executable so that
		// the server request carries the condition.
		iCreateWithQueryTyped = iCreateWithQuery.and(theCriterion);
		iClientExecutable = iCreateWithQueryTyped;
		return this;
	}

	@Override
	public ICreateWithQueryTyped where(Map<String, List<IQueryParameterType>> theCriterion) {
		iCreateWithQueryTyped = iCreateWithQuery.where(theCriterion);
		iClientExecutable = iCreateWithQueryTyped;
		return this;
	}

	@Override
	public ICreateWithQueryTyped where(ICriterion<?> theCriterion) {
		// The cast throws ClassCastException unless the criterion also implements
		// ICriterionInternal; the list lets the create handler see the conditions.
		this.conditionalCreateFilterParam.add((ICriterionInternal) theCriterion);
		iCreateWithQueryTyped = iCreateWithQuery.where(theCriterion);
		iClientExecutable = iCreateWithQueryTyped;
		return this;
	}

	@Override
	public ICreateWithQueryTyped whereMap(Map<String, List<String>> theRawMap) {
		iCreateWithQueryTyped = iCreateWithQuery.whereMap(theRawMap);
		iClientExecutable = iCreateWithQueryTyped;
		return this;
	}

}
