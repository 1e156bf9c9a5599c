/*
 * Wraps a HAPI FHIR delete builder behind the same fluent interfaces and forwards every call to it
 * unchanged. Each method replaces the held typed builder with the one the wrapped call returns and
 * hands back this facade, so execute runs whichever builder the chain produced last. A target must
 * be chosen first through resource, resourceById, resourceConditionalByUrl or
 * resourceConditionalByType, because the modifiers extend the builder that those methods create.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.facade;

import ca.uhn.fhir.model.api.IQueryParameterType;
import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.DeleteCascadeModeEnum;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.gclient.ICriterion;
import ca.uhn.fhir.rest.gclient.IDelete;
import ca.uhn.fhir.rest.gclient.IDeleteTyped;
import ca.uhn.fhir.rest.gclient.IDeleteWithQuery;
import ca.uhn.fhir.rest.gclient.IDeleteWithQueryTyped;

import java.util.List;
import java.util.Map;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.instance.model.api.IIdType;

public class FacadeDelete implements IDelete, IDeleteTyped, IDeleteWithQuery, IDeleteWithQueryTyped {

	/**
	 * Untyped delete builder taken from the client at construction; each target method starts a
	 * new typed builder from it.
	 */
	private final IDelete iDelete;
	/**
	 * Current typed builder; the conditional where and and calls also store their result here, so
	 * execute covers both plain and conditional deletes.
	 */
	private IDeleteTyped iDeleteTyped;
	/**
	 * Set only by resourceConditionalByType, and it must be set before and, where or whereMap is
	 * called.
	 */
	private IDeleteWithQuery iDeleteWithQuery;
	/**
	 * Target id recorded by resource and by resourceById(IIdType); the string overload and the
	 * conditional targets leave it unchanged.
	 */
	protected IIdType iidType;
	protected IBaseResource resource;
	/**
	 * Stays NONE until cascade is called.
	 */
	private DeleteCascadeModeEnum deleteCascadeMode = DeleteCascadeModeEnum.NONE;

	public FacadeDelete(IGenericClient client) {
		iDelete = client.delete();
	}

	@Override
	public IDeleteTyped resource(IBaseResource theResource) {
		iDeleteTyped = iDelete.resource(theResource);
		// The id comes from the resource itself, so it is whatever id element the resource holds
		// at this moment.
		this.iidType = theResource.getIdElement();
		this.resource = theResource;
		return this;
	}

	@Override
	public IDeleteTyped resourceById(IIdType theId) {
		iDeleteTyped = iDelete.resourceById(theId);
		this.iidType = theId;
		return this;
	}

	/**
	 * Unlike the IIdType overload, this one records no id in iidType.
	 */
	@Override
	public IDeleteTyped resourceById(String theResourceType, String theLogicalId) {
		iDeleteTyped = iDelete.resourceById(theResourceType, theLogicalId);
		return this;
	}

	@Override
	public IDeleteTyped resourceConditionalByUrl(String theSearchUrl) {
		iDeleteTyped = iDelete.resourceConditionalByUrl(theSearchUrl);
		return this;
	}

	@Override
	public IDeleteWithQuery resourceConditionalByType(String theResourceType) {
		iDeleteWithQuery = iDelete.resourceConditionalByType(theResourceType);
		return this;
	}

	@Override
	public IDeleteWithQuery resourceConditionalByType(Class<? extends IBaseResource> theResourceType) {
		iDeleteWithQuery = iDelete.resourceConditionalByType(theResourceType);
		return this;
	}

	@Override
	public IDeleteTyped andLogRequestAndResponse(boolean theLogRequestAndResponse) {
		iDeleteTyped = iDeleteTyped.andLogRequestAndResponse(theLogRequestAndResponse);
		return this;
	}

	@Override
	public IDeleteTyped cacheControl(CacheControlDirective theCacheControlDirective) {
		iDeleteTyped = iDeleteTyped.cacheControl(theCacheControlDirective);
		return this;
	}

	@Override
	public IDeleteTyped elementsSubset(String... theElements) {
		iDeleteTyped = iDeleteTyped.elementsSubset(theElements);
		return this;
	}

	@Override
	public IDeleteTyped encoded(EncodingEnum theEncoding) {
		iDeleteTyped = iDeleteTyped.encoded(theEncoding);
		return this;
	}

	@Override
	public IDeleteTyped encodedJson() {
		iDeleteTyped = iDeleteTyped.encodedJson();
		return this;
	}

	@Override
	public IDeleteTyped encodedXml() {
		iDeleteTyped = iDeleteTyped.encodedXml();
		return this;
	}

	@Override
	public IDeleteTyped withAdditionalHeader(String theHeaderName, String theHeaderValue) {
		iDeleteTyped = iDeleteTyped.withAdditionalHeader(theHeaderName, theHeaderValue);
		return this;
	}

	@Override
	public MethodOutcome execute() {
		// Runs the latest typed builder; it is null, and this throws NullPointerException, if no
		// target method was called first.
		return iDeleteTyped.execute();
	}

	@Override
	public IDeleteTyped preferResponseType(Class<? extends IBaseResource> theType) {
		iDeleteTyped = iDeleteTyped.preferResponseType(theType);
		return this;
	}

	@Override
	public IDeleteTyped preferResponseTypes(List<Class<? extends IBaseResource>> theTypes) {
		iDeleteTyped = iDeleteTyped.preferResponseTypes(theTypes);
		return this;
	}

	@Override
	public IDeleteTyped prettyPrint() {
		iDeleteTyped = iDeleteTyped.prettyPrint();
		return this;
	}

	@Override
	public IDeleteTyped summaryMode(SummaryEnum theSummary) {
		iDeleteTyped = iDeleteTyped.summaryMode(theSummary);
		return this;
	}

	@Override
	public IDeleteTyped accept(String theHeaderValue) {
		iDeleteTyped = iDeleteTyped.accept(theHeaderValue);
		return this;
	}

	@Override
	public IDeleteWithQueryTyped and(ICriterion<?> theCriterion) {
		// The query-typed result becomes the typed builder, so later modifiers and execute apply
		// to the conditional delete.
		iDeleteTyped = iDeleteWithQuery.and(theCriterion);
		return this;
	}

	@Override
	public IDeleteWithQueryTyped where(Map<String, List<IQueryParameterType>> theCriterion) {
		iDeleteTyped = iDeleteWithQuery.where(theCriterion);
		return this;
	}

	@Override
	public IDeleteWithQueryTyped where(ICriterion<?> theCriterion) {
		iDeleteTyped = iDeleteWithQuery.where(theCriterion);
		return this;
	}

	@Override
	public IDeleteWithQueryTyped whereMap(Map<String, List<String>> whereMap) {
		iDeleteTyped = iDeleteWithQuery.whereMap(whereMap);
		return this;
	}

	@Override
	public IDeleteTyped cascade(DeleteCascadeModeEnum deleteCascadeModeEnum) {
		// The mode is kept in this object as well as forwarded to the builder, and it replaces the
		// NONE default.
		this.deleteCascadeMode = deleteCascadeModeEnum;
		iDeleteTyped = iDeleteTyped.cascade(deleteCascadeModeEnum);
		return this;
	}

}
