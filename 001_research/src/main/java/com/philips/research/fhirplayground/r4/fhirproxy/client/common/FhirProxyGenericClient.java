/*
 * Wraps a HAPI FHIR IGenericClient and forwards nearly every call to it unchanged, so the proxy
 * client interface can sit over a plain FHIR server. The one addition is the read builder, which
 * also accepts an R4 Reference: ReferenceUtil splits it into a resource type and id, and the
 * wrapped client's fluent read is built from those. The wrapped client holds all state: encoding,
 * pretty-print, summary, logging and interceptors are set directly on it. Those settings therefore
 * affect every later request made through this wrapper and through anyone else who holds the same
 * client.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.common;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.interceptor.api.IInterceptorService;
import ca.uhn.fhir.model.primitive.IdDt;
import ca.uhn.fhir.model.primitive.UriDt;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.RequestFormatParamStyleEnum;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.client.api.IGenericClient;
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
import ca.uhn.fhir.rest.gclient.IReadExecutable;
import ca.uhn.fhir.rest.gclient.IReadTyped;
import ca.uhn.fhir.rest.gclient.ITransaction;
import ca.uhn.fhir.rest.gclient.IUntypedQuery;
import ca.uhn.fhir.rest.gclient.IUpdate;
import ca.uhn.fhir.rest.gclient.IValidate;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyGenericClient;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyRead;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.util.ReferenceUtil;

import org.hl7.fhir.instance.model.api.IBaseBundle;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Reference;

public class FhirProxyGenericClient implements IFhirProxyGenericClient {

    /**
     * The only state of this class; every method reads from or writes to it, and nothing is cached
     * here.
     */
    private final IGenericClient client;

    /**
     * Stores the client without checks; a null client only fails later, with a
     * NullPointerException on the first forwarded call.
     */
    public FhirProxyGenericClient(IGenericClient client) {
        this.client = client;
    }

    @Override
    public IFetchConformanceUntyped capabilities() {
        return client.capabilities();
    }

    @Override
    public ICreate create() {
        return client.create();
    }

    @Override
    public IDelete delete() {
        return client.delete();
    }

    @Override
    public IFetchConformanceUntyped fetchConformance() {
        return client.fetchConformance();
    }

    @Override
    public void forceConformanceCheck() throws FhirClientConnectionException {
        client.forceConformanceCheck();
    }

    @Override
    public IHistory history() {
        return client.history();
    }

    @Override
    public IGetPage loadPage() {
        return client.loadPage();
    }

    @Override
    public IMeta meta() {
        return client.meta();
    }

    @Override
    public IOperation operation() {
        return client.operation();
    }

    @Override
    public IPatch patch() {
        return client.patch();
    }

    @Override
    public <RT> RT getWellknown(String wellknownConfiguration, Class<RT> theClass) throws FhirProxyException {
        throw new FhirProxyException("Unknown endpoint");
    }

    /**
     * Each call returns a new anonymous reader that captures the wrapped client; no reader state
     * is shared between calls.
     */
    @Override
    public IFhirProxyRead read() {
        return new IFhirProxyRead() {
            // No request is sent here: the result is HAPI's fluent read with type and id already
            // filled in, and the fetch runs only when the caller executes it.
            @Override
            public IReadExecutable reference(Reference reference) {
                // The type and id used below come only from this parsed result, so the reference
                // must name both a type and an id for the read to address a single resource.
                ReferenceUtil.ParsedReference pr = ReferenceUtil.parseReference(reference);
                return client
                        .read()
                        .resource(pr.getResourceType())
                        .withId(pr.getResourceId());
            }

            // A Class argument gives a read typed to that resource class, so the executed result
            // needs no cast.
            @Override
            public <T extends IBaseResource> IReadTyped<T> resource(Class<T> theResourceType) {
                return client.read().resource(theResourceType);
            }

            // A string type name gives a read typed only as IBaseResource; the caller has to cast
            // the result.
            @Override
            public IReadTyped<IBaseResource> resource(String theResourceType) {
                return client.read().resource(theResourceType);
            }
        };
    }

    @Override
    public <T extends IBaseResource> T read(Class<T> theType, String theId) {
        return client.read(theType, theId);
    }

    @Override
    public <T extends IBaseResource> T read(Class<T> theType, UriDt theUrl) {
        return client.read(theType, theUrl);
    }

    @Override
    public IBaseResource read(UriDt theUrl) {
        return client.read(theUrl);
    }

    /**
     * Interceptors go onto the wrapped client, so they also see requests made through any other
     * holder of that client.
     */
    @Override
    public void registerInterceptor(Object o) {
        client.registerInterceptor(o);
    }

    @Override
    public IInterceptorService getInterceptorService() {
        return client.getInterceptorService();
    }

    @Override
    public void setInterceptorService(IInterceptorService theInterceptorService) {
        client.setInterceptorService(theInterceptorService);
    }

    @Override
    public <T extends IBaseResource> T fetchResourceFromUrl(Class<T> theResourceType, String theUrl) {
        return client.fetchResourceFromUrl(theResourceType, theUrl);
    }

    @Override
    public EncodingEnum getEncoding() {
        return client.getEncoding();
    }

    /**
     * Changes the wire format for every later request on the wrapped client, not only for requests
     * made through this wrapper.
     */
    @Override
    public void setEncoding(EncodingEnum theEncoding) {
        client.setEncoding(theEncoding);
    }

    @Override
    public FhirContext getFhirContext() {
        return client.getFhirContext();
    }

    @Override
    public IHttpClient getHttpClient() {
        return client.getHttpClient();
    }

    @Override
    public String getServerBase() {
        return client.getServerBase();
    }

    /**
     * Like the encoding, this is a client-wide setting on the wrapped client.
     */
    @Override
    public void setPrettyPrint(Boolean thePrettyPrint) {
        client.setPrettyPrint(thePrettyPrint);
    }

    @Override
    public void setSummary(SummaryEnum theSummary) {
        client.setSummary(theSummary);
    }

    /**
     * The search builder comes straight from the wrapped client, so results and paging behave
     * exactly as in plain HAPI.
     */
    @Override
    public <T extends IBaseBundle> IUntypedQuery<T> search() {
        return client.search();
    }

    @Override
    public void setLogRequestAndResponse(boolean theLogRequestAndResponse) {
        client.setLogRequestAndResponse(theLogRequestAndResponse);
    }

    @Override
    public ITransaction transaction() {
        return client.transaction();
    }

    @Override
    public void unregisterInterceptor(Object o) {
        client.unregisterInterceptor(o);
    }

    @Override
    public void setFormatParamStyle(RequestFormatParamStyleEnum theRequestFormatParamStyle) {
        client.setFormatParamStyle(theRequestFormatParamStyle);
    }

    @Override
    public IUpdate update() {
        return client.update();
    }

    /**
     * Both update overloads send the resource under the given id through the wrapped client and
     * return its MethodOutcome unchanged.
     */
    @Override
    public MethodOutcome update(IdDt theId, IBaseResource theResource) {
        return client.update(theId, theResource);
    }

    @Override
    public MethodOutcome update(String theId, IBaseResource theResource) {
        return client.update(theId, theResource);
    }

    @Override
    public IValidate validate() {
        return client.validate();
    }

    @Override
    public MethodOutcome validate(IBaseResource theResource) {
        return client.validate(theResource);
    }

    /**
     * The IdDt form of vread takes the version from the id, while the overload below takes it as a
     * separate string.
     */
    @Override
    public <T extends IBaseResource> T vread(Class<T> theType, IdDt theId) {
        return client.vread(theType, theId);
    }

    @Override
    public <T extends IBaseResource> T vread(Class<T> theType, String theId, String theVersionId) {
        return client.vread(theType, theId, theVersionId);
    }
}
