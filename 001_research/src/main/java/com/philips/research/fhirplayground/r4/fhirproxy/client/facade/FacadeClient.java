/*
 * Wraps a HAPI FHIR IGenericClient for the proxy client interface. Most calls are forwarded
 * unchanged. Capability fetches are returned inside FacadeCapabilities, and the read builder is
 * returned inside FacadeRead. getWellknown reaches outside FHIR calls: it fetches a document from
 * the server base's .well-known path with Spring's RestTemplate. Settings such as encoding,
 * pretty-print, summary and interceptors go to the wrapped client and apply to all later requests
 * through it.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.facade;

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
import ca.uhn.fhir.rest.gclient.ITransaction;
import ca.uhn.fhir.rest.gclient.IUntypedQuery;
import ca.uhn.fhir.rest.gclient.IUpdate;
import ca.uhn.fhir.rest.gclient.IValidate;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyGenericClient;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyRead;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;

import java.util.logging.Logger;

import javax.validation.constraints.NotNull;

import org.hl7.fhir.instance.model.api.IBaseBundle;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.springframework.web.client.RestTemplate;

public class FacadeClient implements IFhirProxyGenericClient {
    private final IGenericClient client;
    /**
     * The logger is per instance and named after the runtime class, so a subclass logs under its
     * own name.
     */
    private Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * The server base is logged before the field is assigned, so passing a null client fails here
     * with a NullPointerException.
     */
    public FacadeClient(IGenericClient client) {
        logger.info(client.getServerBase());
        this.client = client;
    }

    @Override
    public IFetchConformanceUntyped capabilities() {
        // No post-processor is passed, so executing this capabilities fetch returns the server's
        // statement as received.
        return new FacadeCapabilities(client.capabilities());
    }

    @Override
    public <RT> RT getWellknown(String wellknownConfiguration, Class<RT> theClass) throws FhirProxyException {
        // A new RestTemplate is made on each call; it uses its default message converters and does
        // not use the wrapped FHIR client's interceptors or settings.
        RestTemplate restTemplate = new RestTemplate();
        // A slash is appended only when it is missing, so bases ending in fhir and in fhir/ both
        // lead to one URL with a single slash.
        String serverBase = getServerBase().endsWith("/") ? getServerBase() : getServerBase() + "/";
        // For example, wellknownConfiguration "config" gives x/fhir/.well-known/config for the base
        // above.
        String wellknownUrl = serverBase + ".well-known/" + wellknownConfiguration;
        // The response body is converted into theClass. HTTP or conversion failures surface as
        // Spring's unchecked RestClientException, not as FhirProxyException.
        return restTemplate.getForObject(wellknownUrl, theClass);
    }

    @Override
    public IFhirProxyRead read() {
        // Each call wraps a fresh fluent read builder from the wrapped client.
        return new FacadeRead(client.read());
    }

    @Override
    public ICreate create() {
        return client.create();
    }

    @Override
    public IUpdate update() {
        return client.update();
    }

    @Override
    public <T extends IBaseBundle> IUntypedQuery<T> search() {
        return client.search();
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
    public void registerInterceptor(Object o) {
        client.registerInterceptor(o);
    }

    @Override
    public IInterceptorService getInterceptorService() {
        return client.getInterceptorService();
    }

    /**
     * The annotation adds no check in this method; a null value is passed on to the wrapped client
     * as is.
     */
    @Override
    public void setInterceptorService(@NotNull IInterceptorService theInterceptorService) {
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
     * Changes the wire format for every later request on the wrapped client.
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

    @Override
    public void setPrettyPrint(Boolean thePrettyPrint) {
        client.setPrettyPrint(thePrettyPrint);
    }

    @Override
    public void setSummary(SummaryEnum theSummary) {
        client.setSummary(theSummary);
    }

    /**
     * Logging is switched on the wrapped client, so it covers all its requests and not only those
     * made through this class.
     */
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
        // Intentionally not delegated to the wrapped client
    }

    @Override
    public void setFormatParamStyle(RequestFormatParamStyleEnum theRequestFormatParamStyle) {
        // The format-parameter style is set on the wrapped client and shapes the URLs of all its
        // later requests.
        client.setFormatParamStyle(theRequestFormatParamStyle);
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
        return client.validate();
    }

    /**
     * Validation is done by the wrapped client, and its MethodOutcome is returned as received.
     */
    @Override
    public MethodOutcome validate(IBaseResource theResource) {
        return client.validate(theResource);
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
        return fullClass.contains(".") ? fullClass.substring(fullClass.lastIndexOf(".") + 1)
                : fullClass;
    }
}
