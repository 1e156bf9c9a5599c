/*
 * Wraps a HAPI FHIR update builder and keeps the resource and prefer setting, so that execute()
 * can first offer them to an optional proxy update implementation. If that implementation is
 * absent or returns null, the wrapped builder executes. resource(IBaseResource) must be called
 * before withId or prefer, because both use the resource and the typed builder that it stores.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.facade;

import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.PreferReturnEnum;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.gclient.IUpdate;
import ca.uhn.fhir.rest.gclient.IUpdateExecutable;
import ca.uhn.fhir.rest.gclient.IUpdateTyped;
import ca.uhn.fhir.rest.gclient.IUpdateWithQuery;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyClientUpdateImplementation;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;

import java.util.List;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.instance.model.api.IIdType;

public class FacadeUpdate implements IUpdate, IUpdateTyped {

	private IFhirProxyClientUpdateImplementation iFhirProxyClientUpdateImplementation = null;
	/**
	 * This is the caller's own object; withId writes the id into it.
	 */
	protected IBaseResource resource;
	private IUpdate iUpdate;
	private IUpdateTyped iUpdateTyped;
	/**
	 * Non-null only after withId, and execute() uses it in preference to iUpdateTyped.
	 */
	private IUpdateExecutable iUpdateTypedExecutable;
	/**
	 * Passed unchanged to doUpdate; it stays null if prefer() is never called.
	 */
	private PreferReturnEnum prefer;


	/**
	 * Without an implementation, execute() always runs the wrapped builder.
	 */
	public FacadeUpdate(IUpdate iUpdate) {
		this.iUpdate = iUpdate;
	}


	public FacadeUpdate(IUpdate iUpdate, IFhirProxyClientUpdateImplementation iFhirProxyClientUpdateImplementation) {
		this.iFhirProxyClientUpdateImplementation = iFhirProxyClientUpdateImplementation;
		this.iUpdate = iUpdate;
	}


	@Override
	public IUpdateTyped resource(IBaseResource theResource) {
		this.iUpdateTyped = this.iUpdate.resource(theResource);
		this.resource = theResource;
		return this;
	}


	@Override
	public IUpdateTyped resource(String theResourceBody) {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IUpdateExecutable withId(IIdType theId) {
		// The id is set on the resource itself, so the proxy implementation sees it through
		// doUpdate.
		this.resource.setId(theId);
		this.iUpdateTypedExecutable = this.iUpdateTyped.withId(theId);

		return this;
	}


	@Override
	public IUpdateExecutable withId(String theId) {
		this.resource.setId(theId);
		this.iUpdateTypedExecutable = this.iUpdateTyped.withId(theId);
		return this;
	}


	@Override
	public IUpdateTyped conditionalByUrl(String theSearchUrl) {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IUpdateWithQuery conditional() {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IUpdateExecutable prefer(PreferReturnEnum theReturn) {
		this.prefer = theReturn;
		// The setting goes to both the wrapped builder and the field, so whichever path execute()
		// takes sees it.
		this.iUpdateTyped.prefer(theReturn);
		// stay in the facade so execute() still reaches the proxy implementation
		return this;
	}


	@Override
	public IUpdateExecutable andLogRequestAndResponse(boolean theLogRequestAndResponse) {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IUpdateExecutable cacheControl(CacheControlDirective theCacheControlDirective) {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IUpdateExecutable elementsSubset(String... theElements) {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IUpdateExecutable encoded(EncodingEnum theEncoding) {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IUpdateExecutable encodedJson() {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IUpdateExecutable encodedXml() {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public IUpdateExecutable withAdditionalHeader(String theHeaderName, String theHeaderValue) {
		throw new FhirProxyNotImplementedError();
	}


	@Override
	public MethodOutcome execute() {
		MethodOutcome methodOutcome = null;
		if (this.iFhirProxyClientUpdateImplementation != null) {
			methodOutcome = this.iFhirProxyClientUpdateImplementation.doUpdate(this.resource,this.prefer);
		}
		if (methodOutcome==null && this.iUpdateTypedExecutable != null) {
			methodOutcome = this.iUpdateTypedExecutable.execute();
		}
		else if (methodOutcome == null) {
			methodOutcome = this.iUpdateTyped.execute();
		}
		return methodOutcome;

	}


	@Override
	public IUpdateExecutable preferResponseType(Class<? extends IBaseResource> theType) {
		return null;
	}


	@Override
	public IUpdateExecutable preferResponseTypes(List<Class<? extends IBaseResource>> theTypes) {
		return null;
	}


	@Override
	public IUpdateExecutable prettyPrint() {
		return null;
	}


	@Override
	public IUpdateExecutable summaryMode(SummaryEnum theSummary) {
		return null;
	}


	@Override
	public IUpdateExecutable accept(String theHeaderValue) {
		return null;
	}

}
