/*
 * Answers a capability-statement fetch in the HAPI FHIR fluent style without any network call.
 * Every configuration method returns this same instance unchanged, so a chain such as
 * ofType(...).encodedJson().execute() always ends in execute. execute builds a fresh
 * CapabilityStatement and, when a capabilities handler was given to the constructor, lets that
 * handler fill it in. Without a handler the caller gets an empty statement.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.leaf;

import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.gclient.IFetchConformanceTyped;
import ca.uhn.fhir.rest.gclient.IFetchConformanceUntyped;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyClientCapabilitiesImplementation;

import java.util.List;

import org.hl7.fhir.instance.model.api.IBaseConformance;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.CapabilityStatement;

public class LeafCapabilities implements IFetchConformanceUntyped, IFetchConformanceTyped<CapabilityStatement> {
	/**
	 * Optional collaborator that populates the statement; it is null when the no-argument
	 * constructor is used, and execute checks for that before calling it.
	 */
	private final IFhirProxyClientCapabilitiesImplementation capabilitiesHandler;
	
	public LeafCapabilities() {
		this.capabilitiesHandler = null;
	}

	public LeafCapabilities(IFhirProxyClientCapabilitiesImplementation capabilitiesHandler) {
		this.capabilitiesHandler = capabilitiesHandler;
	}

	@Override
	public <T extends IBaseConformance> IFetchConformanceTyped<T> ofType(Class<T> theType) {
		// Returns this object for whatever type is requested, so execute still produces a
		// CapabilityStatement whatever T the caller named.
		return (IFetchConformanceTyped<T>) this;
	}

	/**
	 * This option and those below are accepted and ignored; each returns this so the chain can
	 * continue to execute without affecting the result.
	 */
	@Override
	public IFetchConformanceTyped<CapabilityStatement> andLogRequestAndResponse(boolean theLogRequestAndResponse) {
		return this;
	}

	@Override
	public IFetchConformanceTyped<CapabilityStatement> cacheControl(CacheControlDirective theCacheControlDirective) {
		return this;
	}

	@Override
	public IFetchConformanceTyped<CapabilityStatement> elementsSubset(String... theElements) {
		return this;
	}

	@Override
	public IFetchConformanceTyped<CapabilityStatement> encoded(EncodingEnum theEncoding) {
		return this;
	}

	@Override
	public IFetchConformanceTyped<CapabilityStatement> encodedJson() {
		return this;
	}

	@Override
	public IFetchConformanceTyped<CapabilityStatement> encodedXml() {
		return this;
	}

	@Override
	public IFetchConformanceTyped<CapabilityStatement> withAdditionalHeader(String theHeaderName,
			String theHeaderValue) {
		return this;
	}

	@Override
	public CapabilityStatement execute() {
		// A new statement is created on every call, so anything the handler set during one
		// execution does not carry over to the next.
		CapabilityStatement capabilityStatement = new CapabilityStatement();
		if (capabilitiesHandler != null)
			capabilitiesHandler.updateCapabilityStatement(capabilityStatement);
		return capabilityStatement;
	}

	@Override
	public IFetchConformanceTyped<CapabilityStatement> preferResponseType(Class<? extends IBaseResource> theType) {
		return this;
	}

	@Override
	public IFetchConformanceTyped<CapabilityStatement> preferResponseTypes(List<Class<? extends IBaseResource>> theTypes) {
		return this;
	}

	@Override
	public IFetchConformanceTyped<CapabilityStatement> prettyPrint() {
		return this;
	}

	@Override
	public IFetchConformanceTyped<CapabilityStatement> summaryMode(SummaryEnum theSummary) {
		return this;
	}

	@Override
	public IFetchConformanceTyped<CapabilityStatement> accept(String theHeaderValue) {
		return this;
	}
}
