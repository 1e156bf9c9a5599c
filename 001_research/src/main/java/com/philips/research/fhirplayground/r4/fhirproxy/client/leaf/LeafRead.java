/*
 * Collects the resource type and id for a FHIR read through HAPI's fluent read interfaces, all of
 * which this one object implements by returning itself. On execute it passes the type, the id and
 * a query map to the read handler supplied at construction. Type and id can come from a class or a
 * name, an id, a URL parsed by FhirRequest, or a Reference parsed by ReferenceUtil, and each call
 * overwrites the earlier values. Failures come back as OperationOutcome results instead of
 * exceptions: FATAL/PROCESSING for a URL that FhirRequest rejects, ERROR for a handler exception,
 * and ERROR "not implemented" when there is no handler.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.leaf;

import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.gclient.IClientExecutable;
import ca.uhn.fhir.rest.gclient.IRead;
import ca.uhn.fhir.rest.gclient.IReadExecutable;
import ca.uhn.fhir.rest.gclient.IReadIfNoneMatch;
import ca.uhn.fhir.rest.gclient.IReadTyped;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyClientReadImplementation;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyRead;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;
import com.philips.research.fhirplayground.r4.fhirproxy.servlet.FhirRequest;
import com.philips.research.fhirplayground.r4.fhirproxy.util.ReferenceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.instance.model.api.IIdType;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.OperationOutcome.OperationOutcomeIssueComponent;
import org.hl7.fhir.r4.model.Reference;

/**
 * All chain steps are this same object, so the state from one read lives here and one instance
 * serves one read.
 */
public class LeafRead implements IRead, IReadTyped, IReadExecutable, IFhirProxyRead {

  /**
   * Null when the no-argument constructor is used; execute then returns the "not implemented"
   * outcome.
   */
  private final IFhirProxyClientReadImplementation readHandler;
  protected String resourceType = null;
  protected String resourceId = null;
  /**
   * Nothing in this class adds entries, so doRead receives this map empty.
   */
  private Map<String, List<String>> queryMap = new HashMap<String, List<String>>();
  private String errorMsg;
  /**
   * Set only by a failed withUrl and never cleared, so a later withId or reference call still ends
   * in the fatal outcome.
   */
  private boolean error = false;

  public LeafRead() {
    this(null);
  }

  public LeafRead(IFhirProxyClientReadImplementation readHandler) {
    this.readHandler= readHandler;
  }

  @NotNull
  private String getBaseResourceType(String fullClass) {
    // Strips any package: "org.hl7.fhir.r4.model.Patient" and "a.b.Patient" both become "Patient",
    // and a plain "Patient" is unchanged.
    return fullClass.contains(".")? fullClass.substring( fullClass.lastIndexOf(".") + 1 ) : fullClass;
  }

  @Override
  public <T extends IBaseResource> IReadTyped<T> resource(Class<T> theResourceType) {
    resourceType = getBaseResourceType (theResourceType.getTypeName());
    return this;
  }

  @Override
  public IReadTyped resource(String theResourceType) {
    resourceType = getBaseResourceType(theResourceType);
    return this;
  }

  @Override
  public IReadExecutable withId(String theId) {
    resourceId = theId;
    return this;
  }

  @Override
  public IReadExecutable withIdAndVersion(String theId, String theVersion) {
    throw new FhirProxyNotImplementedError();
  }

  @Override
  public IReadExecutable withId(Long theId) {
    // String concatenation turns 42L into "42", and a null Long into the text "null".
    resourceId = "" + theId;
    return this;
  }

  @Override
  public IReadExecutable withId(IIdType theId) {
    // Only the id part is kept; the resource type and any version in the id are ignored.
    resourceId = theId.getIdPart();
    return this;
  }

  @Override
  public IReadExecutable withUrl(String theUrl) {
    try {
      // A parse failure is recorded rather than thrown, leaving resourceType and resourceId as
      // they were before.
      FhirRequest fhirRequest = new FhirRequest(theUrl);
      resourceType = fhirRequest.getResourceType();
      resourceId = fhirRequest.getResourceId();
    }catch(FhirProxyException e){
      error = true;
      errorMsg = e.getMessage();
    }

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

    // The URL error is checked first, so it takes priority over a configured handler.
    if (error) {
      result = new OperationOutcome().addIssue(
          new OperationOutcomeIssueComponent()
              .setSeverity(OperationOutcome.IssueSeverity.FATAL)
              .setCode(OperationOutcome.IssueType.PROCESSING)
              .setDiagnostics(errorMsg));
    } else if(readHandler!= null) {
      try {
        result = readHandler.doRead(resourceType,resourceId,queryMap);
      } catch (FhirProxyException e) {
        // The handler's exception message becomes the diagnostics of an ERROR issue, with no issue
        // code set.
        result =  new OperationOutcome().addIssue(
            new OperationOutcomeIssueComponent()
                .setSeverity(OperationOutcome.IssueSeverity.ERROR)
                .setDiagnostics(e.getMessage()));
      }
    } else {
      result = new OperationOutcome()
          .addIssue(new OperationOutcomeIssueComponent().setSeverity(OperationOutcome.IssueSeverity.ERROR)
              .setDiagnostics("not implemented")
          );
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
    // Overwrites any type and id set earlier with the values parsed from the reference.
    resourceType = ReferenceUtil.parseReference(reference).getResourceType();
    resourceId = ReferenceUtil.parseReference(reference).getResourceId();
    return this;
  }
}
