/*
 * Builds a FHIR extended-operation call through HAPI's fluent client interfaces and runs it
 * through doExecute. The target (server, metadata, type or instance), the operation name, the
 * input parameters and the MethodOutcome flag are all written into fields of the outer
 * LeafOperation by its inner step classes. Every step of one chain therefore shares and
 * accumulates the same state. The usual order is an on* target, then named, then parameters, then
 * optionally returnMethodOutcome, then execute. handleExecute turns a FhirProxyException from
 * doExecute into an ERROR OperationOutcome, and can wrap the result in a MethodOutcome.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.leaf;

import ca.uhn.fhir.model.api.IQueryParameterType;
import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.gclient.IOperation;
import ca.uhn.fhir.rest.gclient.IOperationProcessMsg;
import ca.uhn.fhir.rest.gclient.IOperationUnnamed;
import ca.uhn.fhir.rest.gclient.IOperationUntyped;
import ca.uhn.fhir.rest.gclient.IOperationUntypedWithInput;
import ca.uhn.fhir.rest.gclient.IOperationUntypedWithInputAndPartialOutput;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyOperation;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;

import java.util.List;

import org.hl7.fhir.instance.model.api.IBase;
import org.hl7.fhir.instance.model.api.IBaseOperationOutcome;
import org.hl7.fhir.instance.model.api.IBaseParameters;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.instance.model.api.IIdType;
import org.hl7.fhir.r4.model.BaseResource;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.OperationOutcome.OperationOutcomeIssueComponent;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Parameters.ParametersParameterComponent;
import org.hl7.fhir.r4.model.Resource;

/**
 * Acts both as the entry point and as the unnamed and untyped steps: named() on the object itself
 * returns this, while the on* methods hand out fresh inner steps that still write into this
 * object's fields.
 */
public class LeafOperation implements IFhirProxyOperation, IOperation, IOperationUnnamed, IOperationUntyped {

  /**
   * Set by onType or onInstance; stays null for onServer and onMetadata targets.
   */
  protected String resourceType;
  /**
   * Written only by onInstance(IIdType); remains null for server, metadata and type-level calls.
   */
  protected String resourceId;
  protected String operationName;
  /**
   * Receives every parameter added by withParameters, withParameter and andParameter during the
   * chain and is never cleared here, so a second chain on the same instance keeps the first
   * chain's parameters.
   */
  protected Parameters parameters = new Parameters();
  /**
   * Set true only by onMetadata and never reset in this class.
   */
  protected boolean metadataCall = false;
  /**
   * Set by returnMethodOutcome on either executable step; handleExecute reads it to decide whether
   * to wrap the result.
   */
  private boolean returnMethodOutcome = false;

  /**
   * A subclass can override this. As it stands it throws, so handleExecute returns an
   * OperationOutcome whose diagnostics read "not implemented".
   */
  protected Object doExecute() throws FhirProxyException{
    throw new FhirProxyException("not implemented");
  }

  @Override
  public IOperationUnnamed onInstanceVersion(IIdType theId) {
    throw new FhirProxyNotImplementedError();
  }

  @Override
  public IOperationProcessMsg processMessage() {
    throw new FhirProxyNotImplementedError();
  }

  @Override
  public IOperationUnnamed onMetadata() {
    // The flag goes on the outer object because the returned step has no fields of its own.
    metadataCall = true;
    return new OperationUnnamed();
  }

  @Override
  public IOperationUnnamed onServer() {
    return new OperationUnnamed();
  }

  @Override
  public IOperationUnnamed onType(Class<? extends IBaseResource> theResourceType) {
    String prefix = "org.hl7.fhir.r4.model.";
    // Strips only the R4 model package: "org.hl7.fhir.r4.model.Patient" becomes "Patient", while a
    // class in any other package keeps its full type name.
    resourceType = theResourceType.getTypeName().startsWith(prefix) ? theResourceType.getTypeName().substring(prefix.length()) : theResourceType.getTypeName();
    return new OperationUnnamed();
  }

  @Override
  public IOperationUnnamed onType(String theResourceType) {
    // Stored exactly as given, with no package stripping.
    resourceType = theResourceType;
    return new OperationUnnamed();
  }

  @Override
  public IOperationUnnamed onInstance(IIdType theId) {
    // An id such as "Patient/123/_history/2" yields type "Patient" and id "123"; the version part
    // is not kept.
    resourceType = theId.getResourceType();
    resourceId = theId.getIdPart();
    return new OperationUnnamed();
  }

  @Override
  public IOperationUnnamed onInstance(String theId) {
    throw new FhirProxyNotImplementedError();
  }

  @Override
  public IOperationUntyped named(String theName) {
    // Stores the name on the shared field and continues the chain on this same object rather than
    // on an inner step.
    operationName = theName;
    return this;
  }

  @Override
  public <T extends IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withParameters(T theParameters) {
    return null;
  }

  @Override
  public <T extends IBaseParameters> IOperationUntypedWithInput<T> withNoParameters(Class<T> theParameterType) {
    return null;
  }

  @Override
  public <T extends IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withParameter(Class<T> theParameterType, String theName, IBase theValue) {
    return null;
  }

  @Override
  public <T extends IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withSearchParameter(Class<T> theParameterType, String theName, IQueryParameterType theValue) {
    return null;
  }

  /**
   * Chain step returned by onServer, onType, onInstance and onMetadata. Its named() leads
   * into the OperationUntyped step.
   */
  private class OperationUnnamed implements IOperationUnnamed {

    @Override
    public IOperationUntyped named(String theName) {
      // Writes the outer object's field, so a later named() call on the same operation overwrites
      // the name.
      operationName = theName;
      return new OperationUntyped();
    }
  }

  /**
   * Input step: each method that accepts input appends to the shared parameters list and then
   * moves on to an executable step.
   */
  private class OperationUntyped implements IOperationUntyped {

    @Override
    public <T extends IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withParameters(T theParameters) {
      // Appends the given components after any already collected. The cast requires an R4
      // Parameters, so another IBaseParameters implementation fails with ClassCastException.
      parameters.getParameter().addAll(((Parameters) theParameters).getParameter());
      return new OperationUntypedWithInputAndPartialOutput<>();
    }

    @Override
    public <T extends IBaseParameters> IOperationUntypedWithInput<T> withNoParameters(Class<T> theOutputParameterType) {
      // Adds nothing and skips the partial-output step, so the next call is returnMethodOutcome,
      // an option or execute.
      return new OperationUntypedWithInput<T>();
    }

    @Override
    public <T extends IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withParameter(Class<T> theParameterType, String theName, IBase theValue) {
      // Resources go into a new component's resource slot and R4 datatypes go into its value slot.
      // Any other IBase value is not added, but the chain still continues.
      if(theValue instanceof BaseResource){
        parameters.addParameter(new ParametersParameterComponent().setName(theName).setResource((Resource)theValue));
      } else if(theValue instanceof org.hl7.fhir.r4.model.Type){
        parameters.addParameter(theName, (org.hl7.fhir.r4.model.Type)theValue );
      }
      return new OperationUntypedWithInputAndPartialOutput<>();
    }

    @Override
    public <T extends IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withSearchParameter(Class<T> theParameterType, String theName, IQueryParameterType theValue) {
      throw new FhirProxyNotImplementedError();
    }
  }

  /**
   * Step reached after at least one input method. It allows more parameters, a choice of return
   * form, or execution with Parameters-style output.
   */
  private class OperationUntypedWithInputAndPartialOutput<T extends IBaseParameters> implements IOperationUntypedWithInputAndPartialOutput<T> {

    @Override
    public IOperationUntypedWithInputAndPartialOutput<T> andParameter(String theName, IBase theValue) {
      // Uses the same dispatch as withParameter and returns this, so repeated calls each append.
      // Two calls with one name produce two parameters under that name.
      if(theValue instanceof BaseResource){
        parameters.addParameter(new ParametersParameterComponent().setName(theName).setResource((Resource)theValue));
      } else if(theValue instanceof org.hl7.fhir.r4.model.Type){
        parameters.addParameter(theName, (org.hl7.fhir.r4.model.Type)theValue );
      }
      return this;
    }

    @Override
    public IOperationUntypedWithInputAndPartialOutput<T> andSearchParameter(String theName, IQueryParameterType theValue) {
      throw new FhirProxyNotImplementedError();
    }

    @Override
    public IOperationUntypedWithInput<T> useHttpGet() {
      throw new FhirProxyNotImplementedError();
    }

    @Override
    public <R extends IBaseResource> IOperationUntypedWithInput<R> returnResourceType(Class<R> theReturnType) {
      // The class argument is not recorded; it only sets the generic type of the next step.
      return new OperationUntypedWithInput<R>();
    }

    @Override
    public IOperationUntypedWithInput<MethodOutcome> returnMethodOutcome() {
      // The flag lives on the outer object, so the next step's execute gets the MethodOutcome
      // wrapping from handleExecute.
      returnMethodOutcome = true;
      return new OperationUntypedWithInput<MethodOutcome>();
    }

    @Override
    public IOperationUntypedWithInput<T> andLogRequestAndResponse(boolean theLogRequestAndResponse) {
      throw new FhirProxyNotImplementedError();
    }

    @Override
    public IOperationUntypedWithInput<T> cacheControl(CacheControlDirective theCacheControlDirective) {
      throw new FhirProxyNotImplementedError();
    }

    @Override
    public IOperationUntypedWithInput<T> elementsSubset(String... theElements) {
      throw new FhirProxyNotImplementedError();
    }

    @Override
    public IOperationUntypedWithInput<T> encoded(EncodingEnum theEncoding) {
      throw new FhirProxyNotImplementedError();
    }

    @Override
    public IOperationUntypedWithInput<T> encodedJson() {
      throw new FhirProxyNotImplementedError();
    }

    @Override
    public IOperationUntypedWithInput<T> encodedXml() {
      throw new FhirProxyNotImplementedError();
    }

    @Override
    public IOperationUntypedWithInput<T> withAdditionalHeader(String theHeaderName, String theHeaderValue) {
      throw new FhirProxyNotImplementedError();
    }

    /**
     * T is a Parameters type, so a resource of another type, such as the OperationOutcome of a
     * failed doExecute, comes back as the "return" parameter.
     */
    @Override
    public T execute() {
      Object result = handleExecute();
      // Suppose doExecute returns a Patient: it comes back as a Parameters with one parameter
      // named "return" holding the Patient. A Parameters result is returned unchanged, as are null
      // and a MethodOutcome, because those are not Resource instances.
      if(result instanceof Resource && !(result instanceof Parameters)){
        result = new Parameters().addParameter(new ParametersParameterComponent().setName("return").setResource((Resource)result));
      }
      // Unchecked cast: a mismatch between T and the real result type surfaces as
      // ClassCastException only where the caller assigns it.
      return (T)result;
    }

    @Override
    public IOperationUntypedWithInput<T> preferResponseType(Class<? extends IBaseResource> theType) {
      return  null;
    }

    @Override
    public IOperationUntypedWithInput<T> preferResponseTypes(List<Class<? extends IBaseResource>> theTypes) {
      return null;
    }

    @Override
    public IOperationUntypedWithInput<T> prettyPrint() {
      return  null;
    }

    @Override
    public IOperationUntypedWithInput<T> summaryMode(SummaryEnum theSummary) {
      return  null;
    }

    @Override
    public IOperationUntypedWithInput<T> accept(String theHeaderValue) {
      return  null;
    }
  }

  /**
   * Final executable step. Its option methods record nothing and return a new step, but all state
   * lives in the outer object, so any of those steps executes the same request.
   */
  private class OperationUntypedWithInput<T> implements IOperationUntypedWithInput<T> {

    @Override
    public IOperationUntypedWithInput<T> useHttpGet() {
      return new OperationUntypedWithInput<>();
    }

    @Override
    public <R extends IBaseResource> IOperationUntypedWithInput<R> returnResourceType(Class<R> theReturnType) {
      // The requested class is not stored; it only retypes the step.
      return new OperationUntypedWithInput<>();
    }

    @Override
    public IOperationUntypedWithInput<MethodOutcome> returnMethodOutcome() {
      returnMethodOutcome = true;
      return new OperationUntypedWithInput<MethodOutcome>();
    }

    @Override
    public IOperationUntypedWithInput<T> andLogRequestAndResponse(boolean theLogRequestAndResponse) {
      throw new FhirProxyNotImplementedError();
    }

    @Override
    public IOperationUntypedWithInput<T> cacheControl(CacheControlDirective theCacheControlDirective) {
      return new OperationUntypedWithInput<>();
    }

    @Override
    public IOperationUntypedWithInput<T> elementsSubset(String... theElements) {
      return new OperationUntypedWithInput<>();
    }

    @Override
    public IOperationUntypedWithInput<T> encoded(EncodingEnum theEncoding) {
      return new OperationUntypedWithInput<>();
    }

    @Override
    public IOperationUntypedWithInput<T> encodedJson() {
      return new OperationUntypedWithInput<>();
    }

    @Override
    public IOperationUntypedWithInput<T> encodedXml() {
      return new OperationUntypedWithInput<>();
    }

    @Override
    public IOperationUntypedWithInput<T> withAdditionalHeader(String theHeaderName, String theHeaderValue) {
      return new OperationUntypedWithInput<>();
    }

    @Override
    public T execute() {
      // No wrapping here, unlike the partial-output step: a Patient from doExecute comes back as
      // the Patient itself, or inside a MethodOutcome when the flag is set.
      Object result = handleExecute();
      return (T)result;
    }

    @Override
    public IOperationUntypedWithInput<T> preferResponseType(Class<? extends IBaseResource> theType) {
      return new OperationUntypedWithInput<>();
    }

    @Override
    public IOperationUntypedWithInput<T> preferResponseTypes(List<Class<? extends IBaseResource>> theTypes) {
      return new OperationUntypedWithInput<>();
    }

    @Override
    public IOperationUntypedWithInput<T> prettyPrint() {
      return new OperationUntypedWithInput<>();
    }

    @Override
    public IOperationUntypedWithInput<T> summaryMode(SummaryEnum theSummary) {
      return new OperationUntypedWithInput<>();
    }

    @Override
    public IOperationUntypedWithInput<T> accept(String theHeaderValue) {
      return new OperationUntypedWithInput<>();
    }
  }

  /**
   * Shared by both execute methods. It is the single place where exceptions become outcomes and
   * where the MethodOutcome flag is applied.
   */
  private Object handleExecute() {
    Object result = null;
    try {
      result = doExecute();
    } catch (FhirProxyException e) {
      // Only severity ERROR and the exception message are set; no issue code is filled in.
      result = new OperationOutcome().addIssue(
          new OperationOutcomeIssueComponent()
              .setSeverity(OperationOutcome.IssueSeverity.ERROR)
              .setDiagnostics(e.getMessage()))
      ;
    }
    if(returnMethodOutcome){
      // An OperationOutcome goes into the MethodOutcome's outcome slot. Any other result,
      // including Parameters or null, goes into its resource slot; a non-null value that is not an
      // IBaseResource would fail the cast.
      if(result instanceof OperationOutcome){
        result = new MethodOutcome().setOperationOutcome((IBaseOperationOutcome) result);
      } else{
        result = new MethodOutcome().setResource((IBaseResource) result);
      }
    }

    return result;
  }
}
