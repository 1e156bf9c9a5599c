/*
 * Acts as an in-process FHIR client whose requests are answered by the leaf builder classes
 * instead of an HTTP server. Each entry point (capabilities, read, create, update, search, delete,
 * operation) returns a new builder object. create and update receive the shared FhirContext, and
 * search receives this client itself. Most other client methods throw
 * FhirProxyNotImplementedError, interceptor registration is silently ignored, and the server base
 * is a fixed constant.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.leaf;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.interceptor.api.IInterceptorService;
import ca.uhn.fhir.model.primitive.IdDt;
import ca.uhn.fhir.model.primitive.UriDt;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.RequestFormatParamStyleEnum;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.client.api.IHttpClient;
import ca.uhn.fhir.rest.client.exceptions.FhirClientConnectionException;
import ca.uhn.fhir.rest.gclient.ICreate;
import ca.uhn.fhir.rest.gclient.IDelete;
import ca.uhn.fhir.rest.gclient.IFetchConformanceUntyped;
import ca.uhn.fhir.rest.gclient.IGetPage;
import ca.uhn.fhir.rest.gclient.IHistory;
import ca.uhn.fhir.rest.gclient.IMeta;
import ca.uhn.fhir.rest.gclient.IOperation;
import ca.uhn.fhir.rest.gclient.IPatch;
import ca.uhn.fhir.rest.gclient.ITransaction;
import ca.uhn.fhir.rest.gclient.IUntypedQuery;
import ca.uhn.fhir.rest.gclient.IUpdate;
import ca.uhn.fhir.rest.gclient.IValidate;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyGenericClient;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyRead;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;
import com.philips.research.fhirplayground.r4.fhirproxy.common.OurCtx;

import java.util.logging.Logger;

import javax.validation.constraints.NotNull;

import org.hl7.fhir.instance.model.api.IBaseBundle;
import org.hl7.fhir.instance.model.api.IBaseResource;

public class LeafClient implements IFhirProxyGenericClient {
	private Logger logger;
	/**
	 * Obtained once from OurCtx.get() in the constructor; it is passed to the create and update
	 * builders and returned by getFhirContext.
	 */
	private FhirContext ourCtx;
	
	public LeafClient() {
		logger = Logger.getLogger(this.getClass().getName());
		ourCtx = OurCtx.get();
	}

	@Override
	public IFetchConformanceUntyped capabilities() {
		// The no-argument LeafCapabilities has no handler, so executing this builder yields an
		// empty CapabilityStatement.
		return new LeafCapabilities();
	}

	@Override
	public <RT> RT getWellknown(String wellknownConfiguration, Class<RT> theClass) throws FhirProxyException {
		// No well-known configuration is served: every call fails with a FhirProxyException,
		// whatever configuration name or result class is passed.
		throw new FhirProxyException("Unknown endpoint");
	}

	@Override
	public IFhirProxyRead read() {
		return new LeafRead();
	}

	@Override
	public ICreate create() {
		return new LeafCreate(ourCtx);
	}

	@Override
	public IUpdate update() {
		return new LeafUpdate(ourCtx);
	}

	@Override
	public <T extends IBaseBundle> IUntypedQuery<T> search() {
		// Unlike create and update, search is given this client rather than only the context.
		return new LeafSearch(this);
	}

	@Override
	public IDelete delete() {
		// The returned builder turns its own failure into an error MethodOutcome instead of
		// throwing, so callers must inspect the outcome.
		return new LeafDelete();
	}

	@Override
	public IOperation operation() {
		return new LeafOperation();
	}


	@Override
	public IFetchConformanceUntyped fetchConformance() {
		// Behaves exactly like capabilities(): a fresh builder with no handler.
		return new LeafCapabilities();
	}

	@Override
	public void forceConformanceCheck() throws FhirClientConnectionException {
		// From here on, members that cannot be served throw FhirProxyNotImplementedError instead
		// of returning a default, so a caller learns at once that the call has no effect.
		throw new FhirProxyNotImplementedError();
		
	}

	@Override
	public IHistory history() {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public IGetPage loadPage() {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public IMeta meta() {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public IPatch patch() {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public <T extends IBaseResource> T read(Class<T> theType, String theId) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public <T extends IBaseResource> T read(Class<T> theType, UriDt theUrl) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public IBaseResource read(UriDt theUrl) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public void registerInterceptor(Object theInterceptor) {
		
	}

	@Override
	public IInterceptorService getInterceptorService() {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public void setInterceptorService(@NotNull IInterceptorService theInterceptorService) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public <T extends IBaseResource> T fetchResourceFromUrl(Class<T> theResourceType, String theUrl) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public EncodingEnum getEncoding() {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public void setEncoding(EncodingEnum theEncoding) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public FhirContext getFhirContext() {
		return ourCtx;
	}

	@Override
	public IHttpClient getHttpClient() {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public String getServerBase() {
		// The same constant is returned on every call for callers that build resource references
		// from the server base.
		return "internal://fhir";
	}

	@Override
	public void setPrettyPrint(Boolean thePrettyPrint) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public void setSummary(SummaryEnum theSummary) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public void setLogRequestAndResponse(boolean theLogRequestAndResponse) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public ITransaction transaction() {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public void unregisterInterceptor(Object theInterceptor) {
	}

	@Override
	public void setFormatParamStyle(RequestFormatParamStyleEnum theRequestFormatParamStyle) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public MethodOutcome update(IdDt theId, IBaseResource theResource) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public MethodOutcome update(String theId, IBaseResource theResource) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public IValidate validate() {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public MethodOutcome validate(IBaseResource theResource) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public <T extends IBaseResource> T vread(Class<T> theType, IdDt theId) {
		throw new FhirProxyNotImplementedError();
	}

	@Override
	public <T extends IBaseResource> T vread(Class<T> theType, String theId, String theVersionId) {
		throw new FhirProxyNotImplementedError();
	}

	@NotNull
	private String getBaseResourceType(String fullClass) {
		return fullClass.contains(".") ? fullClass.substring(fullClass.lastIndexOf(".") + 1) : fullClass;
	}
}
