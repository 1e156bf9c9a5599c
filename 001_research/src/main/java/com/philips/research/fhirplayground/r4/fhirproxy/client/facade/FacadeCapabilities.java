/*
 * Wraps a HAPI capability-statement fetch so that the result can be post-processed before it is
 * returned. ofType must be called first, because it stores the typed fetch that every modifier and
 * execute then rely on; calling them without it throws a NullPointerException. Each modifier
 * forwards to that typed fetch, remembers the executable it returns, and hands back this object so
 * chaining keeps going through the wrapper. execute runs the remembered executable, or the bare
 * typed fetch if no modifier was called. If an IFhirProxyClientCapabilitiesImplementation was
 * given, it then passes the CapabilityStatement through its updateCapabilityStatement.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.facade;

import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.gclient.IClientExecutable;
import ca.uhn.fhir.rest.gclient.IFetchConformanceTyped;
import ca.uhn.fhir.rest.gclient.IFetchConformanceUntyped;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyClientCapabilitiesImplementation;

import java.util.List;

import org.hl7.fhir.instance.model.api.IBaseConformance;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.CapabilityStatement;

public class FacadeCapabilities implements IFetchConformanceUntyped, IFetchConformanceTyped<CapabilityStatement> {
    private final IFetchConformanceUntyped iFetchConformanceUntyped;
    /**
     * Optional post-processor; when null, execute returns the server's statement unchanged.
     */
    private final IFhirProxyClientCapabilitiesImplementation iCapabilities;
    /**
     * Set by ofType; stays null until then.
     */
    private IFetchConformanceTyped iFetchConformanceTyped;
    /**
     * Only the executable from the most recent modifier call is kept, and execute runs only that
     * one.
     */
    private IClientExecutable iClientExecutable;

    /**
     * Builds a wrapper with no post-processor.
     */
    public FacadeCapabilities(IFetchConformanceUntyped capabilities) {
        this(capabilities, null);
    }

    public FacadeCapabilities(IFetchConformanceUntyped capabilities, IFhirProxyClientCapabilitiesImplementation iCapabilities) {
        this.iCapabilities = iCapabilities;
        this.iFetchConformanceUntyped = capabilities;
    }

    /**
     * Each call replaces the stored typed fetch. The cast is unchecked, and execute later casts
     * the result to CapabilityStatement, so a type other than CapabilityStatement fails there with
     * a ClassCastException.
     */
    @Override
    public <T extends IBaseConformance> IFetchConformanceTyped<T> ofType(Class<T> theType) {
        iFetchConformanceTyped = iFetchConformanceUntyped.ofType(theType);
        return (IFetchConformanceTyped<T>) this;
    }

    @Override
    public IFetchConformanceTyped<CapabilityStatement> preferResponseType(Class<? extends IBaseResource> theType) {
        return null;
    }

    @Override
    public IFetchConformanceTyped<CapabilityStatement> preferResponseTypes(List<Class<? extends IBaseResource>> theTypes) {
        return null;
    }

    @Override
    public IFetchConformanceTyped<CapabilityStatement> prettyPrint() {
        return null;
    }

    @Override
    public IFetchConformanceTyped<CapabilityStatement> summaryMode(SummaryEnum theSummary) {
        return null;
    }

    /**
     * This modifier and the ones after it share one pattern: forward to the typed fetch, store the
     * returned executable for execute, and return this rather than HAPI's builder.
     */
    @Override
    public IFetchConformanceTyped<CapabilityStatement> andLogRequestAndResponse(boolean theLogRequestAndResponse) {
        iClientExecutable = iFetchConformanceTyped.andLogRequestAndResponse(theLogRequestAndResponse);
        return this;
    }

    @Override
    public IFetchConformanceTyped<CapabilityStatement> cacheControl(CacheControlDirective theCacheControlDirective) {
        iClientExecutable = iFetchConformanceTyped.cacheControl(theCacheControlDirective);
        return this;
    }

    @Override
    public IFetchConformanceTyped<CapabilityStatement> elementsSubset(String... theElements) {
        iClientExecutable = iFetchConformanceTyped.elementsSubset(theElements);
        return this;
    }

    @Override
    public IFetchConformanceTyped<CapabilityStatement> encoded(EncodingEnum theEncoding) {
        iClientExecutable = iFetchConformanceTyped.encoded(theEncoding);
        return this;
    }

    @Override
    public IFetchConformanceTyped<CapabilityStatement> encodedJson() {
        iClientExecutable = iFetchConformanceTyped.encodedJson();
        return this;
    }

    @Override
    public IFetchConformanceTyped<CapabilityStatement> encodedXml() {
        iClientExecutable = iFetchConformanceTyped.encodedXml();
        return this;
    }

    @Override
    public IFetchConformanceTyped<CapabilityStatement> withAdditionalHeader(String theHeaderName, String theHeaderValue) {
        iClientExecutable = iFetchConformanceTyped.withAdditionalHeader(theHeaderName, theHeaderValue);
        return this;
    }

    @Override
    public IFetchConformanceTyped<CapabilityStatement> accept(String theHeaderValue) {
        return null;
    }

    @Override
    public CapabilityStatement execute() {
        // The remembered executable wins when a modifier has been called; otherwise the typed
        // fetch from ofType runs directly.
        CapabilityStatement capabilityStatement =
                (CapabilityStatement) (iClientExecutable != null ? iClientExecutable.execute() : iFetchConformanceTyped.execute());
        // The post-processor's return value replaces the fetched statement, so it may return the
        // same object changed or a new one.
        if (iCapabilities != null)
            capabilityStatement = iCapabilities.updateCapabilityStatement(capabilityStatement);
        return capabilityStatement;
    }
}
