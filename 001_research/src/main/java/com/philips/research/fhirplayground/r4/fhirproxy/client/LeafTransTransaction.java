/*
 * withBundle stores a Bundle, and execute replays each entry as its own create, update or delete
 * call, collecting the results in a transaction-response Bundle. Entries are sent one at a time in
 * input order, so a failure part way through leaves the earlier entries applied on the server.
 * Options for formatting, headers, caching and logging are accepted but ignored.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client;

import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.gclient.IClientExecutable;
import ca.uhn.fhir.rest.gclient.ITransaction;
import ca.uhn.fhir.rest.gclient.ITransactionTyped;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;

import java.util.List;

import org.hl7.fhir.instance.model.api.IBaseBundle;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Resource;

/**
 * implements the ITransaction functionality by executing the entries of the Bundle one by one through the client
 */
public class LeafTransTransaction implements ITransaction, ITransactionTyped {
    /**
     * Every per-entry create, update and delete call goes through this client.
     */
    private final IFhirProxyGenericClient client;
    /**
     * Set by withBundle and null until then; while it is null, execute returns a response Bundle
     * with no entries.
     */
    private Bundle bundle;

    public LeafTransTransaction(IFhirProxyGenericClient theClient) {
        this.client = theClient;
    }

    /**
     * This setter and the other option setters return this without storing anything, so their
     * settings have no effect on execute.
     */
    @Override
    public IClientExecutable andLogRequestAndResponse(boolean theLogRequestAndResponse) {
        return this;
    }

    @Override
    public IClientExecutable cacheControl(CacheControlDirective theCacheControlDirective) {
        return this;
    }

    @Override
    public IClientExecutable elementsSubset(String... theElements) {
        return this;
    }

    @Override
    public IClientExecutable encoded(EncodingEnum theEncoding) {
        return this;
    }

    @Override
    public IClientExecutable encodedJson() {
        return this;
    }

    @Override
    public IClientExecutable encodedXml() {
        return this;
    }

    @Override
    public IClientExecutable withAdditionalHeader(String theHeaderName, String theHeaderValue) {
        return this;
    }

    @Override
    public Object execute() {
        Bundle resultBundle = new Bundle();
        resultBundle.setType(Bundle.BundleType.TRANSACTIONRESPONSE);

        // A missing bundle, or one with no entries, yields a response Bundle that has only its
        // type set.
        if (this.bundle != null && this.bundle.hasEntry()) {
            this.bundle.getEntry().forEach(bundleEntryComponent -> {

                MethodOutcome methodOutcome = new MethodOutcome();
                Bundle.BundleEntryResponseComponent response = new Bundle.BundleEntryResponseComponent();

                // An entry without a request is skipped and gets no response entry, so the
                // response can hold fewer entries than the input.
                if (bundleEntryComponent.hasRequest()) {
                    switch (bundleEntryComponent.getRequest().getMethod()) {
                        case POST:
                            methodOutcome = client.create()
                                    .resource(bundleEntryComponent.getResource())
                                    .execute();
                            // The status is 201 Created only when the outcome reports created as
                            // TRUE; false or null both give 400.
                            response.setStatus(Boolean.TRUE.equals(methodOutcome.getCreated()) ? "201 Created" : "400");
                            response.setOutcome((Resource) methodOutcome.getOperationOutcome());
                            break;
                        case PUT:
                            methodOutcome = client.update()
                                    .resource(bundleEntryComponent.getResource())
                                    .execute();
                            // The status is 200 only when created is TRUE; false or null give 400.
                            response.setStatus(Boolean.TRUE.equals(methodOutcome.getCreated()) ? "200" : "400");
                            response.setOutcome((Resource) methodOutcome.getOperationOutcome());
                            break;
                        case DELETE:
                            // A delete names its target by the request URL and carries no resource.
                            methodOutcome = client.delete()
                                    .resourceById(new IdType(bundleEntryComponent.getRequest().getUrl()))
                                    .execute();
                            // The status again depends on getCreated returning TRUE, and anything
                            // else gives 400.
                            response.setStatus(Boolean.TRUE.equals(methodOutcome.getCreated()) ? "200" : "400");
                            response.setOutcome((Resource) methodOutcome.getOperationOutcome());
                            break;
                        // PATCH, GET and HEAD abort the whole execute with
                        // FhirProxyNotImplementedError; entries already processed stay applied and
                        // no response Bundle is returned.
                        case PATCH:
                            throw new FhirProxyNotImplementedError();
                        case GET:
                            throw new FhirProxyNotImplementedError();
                        case HEAD:
                            throw new FhirProxyNotImplementedError();
                        // Any other method leaves the response empty, but an entry is still added
                        // below.
                        default:
                            break;
                    }
                    // Each response entry repeats the input entry's resource and request next to
                    // the new response; for a delete, the resource is whatever the input entry
                    // carried.
                    resultBundle.addEntry()
                            .setResource(bundleEntryComponent.getResource())
                            .setRequest(bundleEntryComponent.getRequest())
                            .setResponse(response);
                }
            });
        }

        return resultBundle;
    }

    @Override
    public IClientExecutable prettyPrint() {
        return this;
    }

    @Override
    public IClientExecutable summaryMode(SummaryEnum theSummary) {
        return this;
    }

    @Override
    public IClientExecutable accept(String theHeaderValue) {
        return this;
    }

    @Override
    public IClientExecutable preferResponseTypes(List theTypes) {
        return this;
    }

    @Override
    public IClientExecutable preferResponseType(Class theType) {
        return this;
    }

    /**
     * Only Bundle objects are supported as input; a resource list here, or a raw string below,
     * throws instead.
     */
    @Override
    public ITransactionTyped<List<IBaseResource>> withResources(List<? extends IBaseResource> theResources) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public <T extends IBaseBundle> ITransactionTyped<T> withBundle(T theResources) {
        // The cast requires an R4 Bundle, so any other IBaseBundle implementation fails with a
        // ClassCastException.
        this.bundle = (Bundle) theResources;
        return this;
    }

    @Override
    public ITransactionTyped<String> withBundle(String theBundle) {
        throw new FhirProxyNotImplementedError();
    }
}
