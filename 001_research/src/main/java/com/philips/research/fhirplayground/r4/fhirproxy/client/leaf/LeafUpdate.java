/*
 * Holds one resource for a FHIR update and passes it, with a prefer setting, to an injected update
 * handler when execute runs. The resource comes either as an object or as text that the
 * FhirContext parses as XML or JSON, and withId then writes an id into that held object, so the
 * resource must be set before withId. When there is no handler or it returns null, execute still
 * returns a MethodOutcome, marked not created and holding an error OperationOutcome whose
 * diagnostics read "not implemented".
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.leaf;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.PreferReturnEnum;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.gclient.ICreateTyped;
import ca.uhn.fhir.rest.gclient.IUpdate;
import ca.uhn.fhir.rest.gclient.IUpdateExecutable;
import ca.uhn.fhir.rest.gclient.IUpdateTyped;
import ca.uhn.fhir.rest.gclient.IUpdateWithQuery;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyClientUpdateImplementation;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;

import java.util.List;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.instance.model.api.IIdType;
import org.hl7.fhir.r4.model.OperationOutcome;

public class LeafUpdate implements IUpdate, IUpdateTyped {

    /**
     * Source of the XML and JSON parsers used for the text form of resource.
     */
    private final FhirContext ourCtx;
    /**
     * May be null; execute then always returns the "not implemented" outcome.
     */
    private final IFhirProxyClientUpdateImplementation updateHandler;
    protected IBaseResource resource;
    private ICreateTyped iCreateTyped;

    public LeafUpdate(FhirContext ourCtx) {
        this(ourCtx, null);
    }

    public LeafUpdate(FhirContext ourCtx, IFhirProxyClientUpdateImplementation iFhirProxyClientUpdateHandler) {
        this.updateHandler = iFhirProxyClientUpdateHandler;
        this.ourCtx = ourCtx;
    }

    @Override
    public IUpdateTyped resource(IBaseResource theResource) {
        this.resource = theResource;
        return this;
    }

    @Override
    public IUpdateTyped resource(String theResourceAsText) {
        // Leading whitespace is trimmed before the check, so "  <Patient" goes to the XML parser;
        // a parse failure surfaces as the parser's exception, not as an outcome.
        IBaseResource theResource = null;
        // text starting with a tag is parsed as XML, anything else as JSON
        if (theResourceAsText.trim().startsWith("<")) {
            theResource = ourCtx.newXmlParser().parseResource(theResourceAsText);
        } else {
            theResource = ourCtx.newJsonParser().parseResource(theResourceAsText);
        }
        // Both input forms end in the same field through the object overload.
        return resource(theResource);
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
        throw new FhirProxyNotImplementedError();
    }

    /**
     * The only assignment of this field, since prefer(...) throws; the handler therefore always
     * receives MINIMAL.
     */
    private PreferReturnEnum prefer = PreferReturnEnum.MINIMAL;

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
        if (updateHandler != null) {
            // The resource may still be null here if resource(...) was never called; it is passed
            // to the handler as is.
            methodOutcome = updateHandler.doUpdate(this.resource, this.prefer);
        }
        // One null check covers both a missing handler and a handler that returned null.
        if (methodOutcome == null) {
            OperationOutcome operationOutcome =
                    new OperationOutcome().addIssue(new OperationOutcome.OperationOutcomeIssueComponent().setDiagnostics("not implemented")
                            .setSeverity(OperationOutcome.IssueSeverity.ERROR));
            // setCreated(false) tells the caller that no resource was created, and the issue
            // details travel in the attached OperationOutcome.
            methodOutcome = new MethodOutcome().setCreated(false).setOperationOutcome(operationOutcome);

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
    public IUpdateExecutable withId(IIdType theId) {
        // The id is written into the held resource object itself, so the caller's instance changes
        // too; calling this before resource(...) throws a NullPointerException.
        resource.setId(theId);
        return this;
    }

    @Override
    public IUpdateExecutable withId(String theId) {
        // Same as the IIdType form, but with the id given as a string.
        resource.setId(theId);
        return this;
    }

}
