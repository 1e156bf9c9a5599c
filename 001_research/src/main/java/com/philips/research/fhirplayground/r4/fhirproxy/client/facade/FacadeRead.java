/*
 * Wraps a HAPI FHIR read builder, recording the resource type and id as each step is passed on to
 * the wrapped builder. Every step returns this same object, so resource must be called before
 * withId or withUrl, which use the typed builder it stores. The execute method returns a FATAL
 * OperationOutcome when withUrl could not parse its URL, and otherwise the wrapped read's result.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.facade;

import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.gclient.IClientExecutable;
import ca.uhn.fhir.rest.gclient.IRead;
import ca.uhn.fhir.rest.gclient.IReadExecutable;
import ca.uhn.fhir.rest.gclient.IReadIfNoneMatch;
import ca.uhn.fhir.rest.gclient.IReadTyped;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyRead;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;
import com.philips.research.fhirplayground.r4.fhirproxy.servlet.FhirRequest;
import com.philips.research.fhirplayground.r4.fhirproxy.util.ReferenceUtil;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.instance.model.api.IIdType;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Reference;

public class FacadeRead implements IRead, IReadTyped, IReadExecutable, IFhirProxyRead {

    private final IRead iRead;
    protected String resourceType;
    protected String resourceId;

    private Map<String, List<String>> queryMap;
    private IReadTyped iReadTyped;
    private IReadExecutable iReadExecutable;
    private String errorMsg;
    /**
     * Set only by withUrl when parsing fails; once true, execute never calls the wrapped read.
     */
    private boolean error = false;

    public FacadeRead(IRead read) {
        iRead = read;
    }

    /**
     * Keeps the text after the last dot, e.g. org.hl7.fhir.r4.model.Patient gives "Patient", while
     * a plain "Patient" is returned unchanged.
     */
    @NotNull
    private String getBaseResourceType(String fullClass) {
        return fullClass.contains(".") ? fullClass.substring(fullClass.lastIndexOf(".") + 1) : fullClass;
    }

    @Override
    public <T extends IBaseResource> IReadTyped<T> resource(Class<T> theResourceType) {
        resourceType = getBaseResourceType(theResourceType.getTypeName());
        iReadTyped = iRead.resource(theResourceType);
        return this;
    }

    @Override
    public IReadTyped resource(String theResourceType) {
        resourceType = getBaseResourceType(theResourceType);
        iReadTyped = iRead.resource(theResourceType);
        return this;
    }

    @Override
    public IReadExecutable withId(String theId) {
        resourceId = theId;
        // iReadTyped is only set by resource, so that must come first in the chain.
        iReadExecutable = iReadTyped.withId(theId);
        return this;
    }

    @Override
    public IReadExecutable withIdAndVersion(String theId, String theVersion) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IReadExecutable withId(Long theId) {
        // String concatenation turns a null Long into the text "null".
        resourceId = "" + theId;
        iReadExecutable = iReadTyped.withId(theId);
        return this;
    }

    @Override
    public IReadExecutable withId(IIdType theId) {
        // Only the id part is kept, so the version in Patient/123/_history/2 is dropped from
        // resourceId.
        resourceId = theId.getIdPart();
        iReadExecutable = iReadTyped.withId(theId);
        return this;
    }

    @Override
    public IReadExecutable withUrl(String theUrl) {
        // Parsing failure is recorded instead of thrown, so the chain still completes and execute
        // reports the message as an OperationOutcome.
        try {
            FhirRequest fhirRequest = new FhirRequest(theUrl);
            resourceType = fhirRequest.getResourceType();
            resourceId = fhirRequest.getResourceId();
        } catch (FhirProxyException e) {
            error = true;
            errorMsg = e.getMessage();
        }

        // The full URL is passed to the wrapped builder even when parsing failed, and a successful
        // parse overwrites the type set by resource.
        iReadExecutable = iReadTyped.withId(theUrl);
        return this;
    }

    @Override
    public IReadExecutable withUrl(IIdType theUrl) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IReadIfNoneMatch ifVersionMatches(String theVersion) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable andLogRequestAndResponse(boolean theLogRequestAndResponse) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable cacheControl(CacheControlDirective theCacheControlDirective) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable elementsSubset(String... theElements) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable encoded(EncodingEnum theEncoding) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable encodedJson() {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable encodedXml() {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable withAdditionalHeader(String theHeaderName, String theHeaderValue) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public Object execute() {
        Object result = null;
        // The error short-circuits the read: no request is sent and the result carries PROCESSING
        // code with the parser's message.
        if (error) {
            result = new OperationOutcome().addIssue(new OperationOutcome.OperationOutcomeIssueComponent()
                    .setSeverity(OperationOutcome.IssueSeverity.FATAL).setCode(OperationOutcome.IssueType.PROCESSING).setDiagnostics(errorMsg));
        } else {
            result = iReadExecutable.execute();
        }
        return result;
    }

    @Override
    public IClientExecutable prettyPrint() {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable summaryMode(SummaryEnum theSummary) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable accept(String theHeaderValue) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable preferResponseTypes(List theTypes) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IClientExecutable preferResponseType(Class theType) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IReadExecutable reference(Reference reference) {
        // The reference is parsed twice, once for the id and once for the type.
        String resourceId = ReferenceUtil.parseReference(reference).getResourceId();
        String resourceType = ReferenceUtil.parseReference(reference).getResourceType();

        // Goes through this object's own resource and withId, so the type is stripped to its bare
        // name and both fields are recorded as in a normal chain.
        return resource(resourceType).withId(resourceId);
    }
}
