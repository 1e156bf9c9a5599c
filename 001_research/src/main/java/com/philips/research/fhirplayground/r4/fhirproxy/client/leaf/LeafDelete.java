/*
 * Accepts the fluent IDelete chain but records nothing from it: the target, condition and option
 * methods return this unchanged. execute calls doDelete, a protected hook that in this class
 * always throws FhirProxyException. It converts that exception into a MethodOutcome marked not
 * created, with one ERROR issue whose diagnostics hold the exception message. Because doDelete is
 * protected and not final, a subclass can override it to return a real outcome.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.leaf;

import ca.uhn.fhir.model.api.IQueryParameterType;
import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.DeleteCascadeModeEnum;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.gclient.ICriterion;
import ca.uhn.fhir.rest.gclient.IDelete;
import ca.uhn.fhir.rest.gclient.IDeleteTyped;
import ca.uhn.fhir.rest.gclient.IDeleteWithQuery;
import ca.uhn.fhir.rest.gclient.IDeleteWithQueryTyped;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;

import java.util.List;
import java.util.Map;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.instance.model.api.IIdType;
import org.hl7.fhir.r4.model.OperationOutcome;

public class LeafDelete implements IDelete, IDeleteTyped, IDeleteWithQuery, IDeleteWithQueryTyped {

	/**
	 * Override point for the actual deletion; here it fails with the message not implemented,
	 * which execute copies into the diagnostics.
	 */
	protected MethodOutcome doDelete() throws FhirProxyException {
		throw new FhirProxyException("not implemented");
	}
	
	@Override
	public IDeleteTyped resource(IBaseResource theResource) {
		return this;
	}

	@Override
	public IDeleteTyped resourceById(IIdType theId) {
		return this;
		
	}

	@Override
	public IDeleteTyped resourceById(String theResourceType, String theLogicalId) {
		return this;
		
	}

	@Override
	public IDeleteTyped resourceConditionalByUrl(String theSearchUrl) {
		return this;
	
	}

	@Override
	public IDeleteWithQuery resourceConditionalByType(String theResourceType) {
		return this;
	
	}

	@Override
	public IDeleteWithQuery resourceConditionalByType(Class<? extends IBaseResource> theResourceType) {
		return this;
	
	}

	@Override
	public IDeleteTyped andLogRequestAndResponse(boolean theLogRequestAndResponse) {
		return this;
	
	}

	@Override
	public IDeleteTyped cacheControl(CacheControlDirective theCacheControlDirective) {
		return this;
	
	}

	@Override
	public IDeleteTyped elementsSubset(String... theElements) {
		return this;
	
	}

	@Override
	public IDeleteTyped encoded(EncodingEnum theEncoding) {
		return this;
	
	}

	@Override
	public IDeleteTyped encodedJson() {
		return this;
	
	}

	@Override
	public IDeleteTyped encodedXml() {
		return this;
	
	}

	@Override
	public IDeleteTyped withAdditionalHeader(String theHeaderName, String theHeaderValue) {
		return this;
	
	}

	@Override
	public MethodOutcome execute() {
		MethodOutcome result;
		try {
			result = doDelete();
		} catch (FhirProxyException e) {
			// With the base doDelete, the result is created=false and a single ERROR issue whose
			// diagnostics read not implemented.
			result = new MethodOutcome()
					.setCreated(false)
					.setOperationOutcome(new OperationOutcome()
							.addIssue(new OperationOutcome.OperationOutcomeIssueComponent()
									.setDiagnostics(e.getMessage())
									.setSeverity(OperationOutcome.IssueSeverity.ERROR)));
		}
		return result;
	}

	@Override
	public IDeleteTyped preferResponseType(Class<? extends IBaseResource> theType) {
		return this;
	
	}

	@Override
	public IDeleteTyped preferResponseTypes(List<Class<? extends IBaseResource>> theTypes) {
		return this;
	
	}

	@Override
	public IDeleteTyped prettyPrint() {
		return this;
	
	}

	@Override
	public IDeleteTyped summaryMode(SummaryEnum theSummary) {
		return this;
		
	}

	@Override
	public IDeleteTyped accept(String theHeaderValue) {
		return this;
	}

	@Override
	public IDeleteWithQueryTyped and(ICriterion<?> theCriterion) {
		return this;
	}

	@Override
	public IDeleteWithQueryTyped where(Map<String, List<IQueryParameterType>> theCriterion) {
		return this;
	}

	@Override
	public IDeleteWithQueryTyped where(ICriterion<?> theCriterion) {
		return this;
	
	}

	@Override
	public IDeleteWithQueryTyped whereMap(Map<String, List<String>> whereMap) {
		return this;
	}

	@Override
	public IDeleteTyped cascade(DeleteCascadeModeEnum deleteCascadeModeEnum) {
		
		return null;
	}

}
