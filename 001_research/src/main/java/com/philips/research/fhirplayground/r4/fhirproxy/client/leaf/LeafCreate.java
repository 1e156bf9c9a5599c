/*
 * Gathers the parts of a FHIR create request through the fluent ICreate chain and passes them to
 * an optional create handler when execute runs. resource() stores the resource, given as an object
 * or as XML or JSON text. prefer() sets the return preference, which is MINIMAL by default, and
 * conditional().where(...) appends criteria to a list. execute hands the resource, the criteria
 * and the preference to the handler. If there is no handler, or the handler returns null, it
 * answers with a MethodOutcome marked not created whose OperationOutcome carries one ERROR issue.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.leaf;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.api.IQueryParameterType;
import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.PreferReturnEnum;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.gclient.ICreate;
import ca.uhn.fhir.rest.gclient.ICreateTyped;
import ca.uhn.fhir.rest.gclient.ICreateWithQuery;
import ca.uhn.fhir.rest.gclient.ICreateWithQueryTyped;
import ca.uhn.fhir.rest.gclient.ICriterion;
import ca.uhn.fhir.rest.gclient.ICriterionInternal;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyClientCreateImplementation;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.OperationOutcome;

public class LeafCreate  implements ICreate, ICreateTyped, ICreateWithQuery, ICreateWithQueryTyped {
	private final FhirContext ourCtx;
	private final IFhirProxyClientCreateImplementation createHandler;
	/**
	 * Null until resource() is called; execute passes whatever is held here to the handler, null
	 * included.
	 */
	protected IBaseResource resource;
	private PreferReturnEnum prefer = PreferReturnEnum.MINIMAL;
	/**
	 * Grows by one on each where(ICriterion) call and is never cleared, so reusing one builder
	 * accumulates criteria across executions.
	 */
	private List<ICriterionInternal> conditionalCreateFilterParam = new ArrayList<>();
	
	public LeafCreate(FhirContext ourCtx) {
		// With no handler, execute always returns the not-implemented error outcome.
		this(ourCtx, null);
	}
	public LeafCreate(FhirContext ourCtx, IFhirProxyClientCreateImplementation iFhirProxyClientCreateHandler) {
		this.createHandler = iFhirProxyClientCreateHandler;
		this.ourCtx = ourCtx;
	}
	
	@Override
	public ICreateTyped resource(IBaseResource theResource) {
		this.resource = theResource;
		return this;
	}
	@Override
	public ICreateTyped resource(String theResourceAsText) {
		IBaseResource theResource = null;
		// A body whose first non-blank character is a less-than sign is parsed as XML, and
		// anything else, for example text starting with a brace, goes to the JSON parser. Null
		// text fails at trim with a NullPointerException.
		if (theResourceAsText.trim().startsWith("<")) {
			theResource = ourCtx.newXmlParser().parseResource(theResourceAsText);
		}
		else {
			theResource = ourCtx.newJsonParser().parseResource(theResourceAsText);
		}
		return this.resource(theResource);
	}
	@Override
	public ICreateWithQuery conditional() {
		return this;
	}
	@Override
	public ICreateTyped conditionalByUrl(String theSearchUrl) {
		throw new FhirProxyNotImplementedError();
	}
	@Override
	public ICreateTyped prefer(PreferReturnEnum theReturn) {
		this.prefer = theReturn;
		return this;
	}
	/**
	 * Logging, caching, element selection, encoding and header options are not supported here and
	 * each throws FhirProxyNotImplementedError.
	 */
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
		if (createHandler != null)
			methodOutcome = createHandler.doCreate(resource, conditionalCreateFilterParam, prefer);
		// Covers both cases: no handler was supplied, or the handler returned null.
		if (methodOutcome == null) {
			methodOutcome = new MethodOutcome()
					.setOperationOutcome(new OperationOutcome()
							.addIssue(new OperationOutcome.OperationOutcomeIssueComponent()
									.setDiagnostics("not implemented")
									.setSeverity(OperationOutcome.IssueSeverity.ERROR)))
					.setCreated(false);
		}
		return methodOutcome;
	}
	@Override
	public ICreateTyped preferResponseType(Class<? extends IBaseResource> theType) {
		return null;
	}
	@Override
	public ICreateTyped preferResponseTypes(List<Class<? extends IBaseResource>> theTypes) {
		return null;
	}
	@Override
	public ICreateTyped prettyPrint() {
		return null;
	}
	@Override
	public ICreateTyped summaryMode(SummaryEnum theSummary) {
		return null;
	}
	@Override
	public ICreateTyped accept(String theHeaderValue) {
		return null;
	}
	
	/**
	 * Only where(ICriterion) adds conditions; and, the map form of where and whereMap all throw.
	 */
	@Override
	public ICreateWithQueryTyped and(ICriterion<?> theCriterion) {
		throw new FhirProxyNotImplementedError();
	}
	@Override
	public ICreateWithQueryTyped where(Map<String, List<IQueryParameterType>> theCriterion) {
		throw new FhirProxyNotImplementedError();
	}
	@Override
	public ICreateWithQueryTyped where(ICriterion<?> theCriterion) {
		// The cast requires the criterion to also implement ICriterionInternal; any other
		// implementation fails with a ClassCastException.
		this.conditionalCreateFilterParam.add((ICriterionInternal) theCriterion);
		return this;
	}
	@Override
	public ICreateWithQueryTyped whereMap(Map<String, List<String>> theRawMap) {
		throw new FhirProxyNotImplementedError();
	}
}
