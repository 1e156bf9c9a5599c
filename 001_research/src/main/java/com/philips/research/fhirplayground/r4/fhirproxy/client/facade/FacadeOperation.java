/*
 * Wraps a HAPI FHIR client's operation builder so that a named operation can be answered by a
 * locally registered handler before any call reaches the remote server. Each builder step is
 * passed on to the matching step of the wrapped builder, and the chosen target (metadata, server,
 * type or instance), the operation name and the parameters are recorded in this outer object's
 * fields. The inner classes share that state: OperationUnnamed records the name, and
 * OperationUntyped and andParameter record the parameters. The execute method of either output
 * class calls handleExecute, which picks a handler list from the recorded target and runs the
 * first handler whose name matches. A null local result makes execute call the wrapped builder
 * instead; the fields are never reset, so a second chain on the same instance still sees the first
 * chain's target and parameters.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.facade;

import ca.uhn.fhir.model.api.IQueryParameterType;
import ca.uhn.fhir.rest.api.CacheControlDirective;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.SummaryEnum;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.gclient.IOperation;
import ca.uhn.fhir.rest.gclient.IOperationProcessMsg;
import ca.uhn.fhir.rest.gclient.IOperationUnnamed;
import ca.uhn.fhir.rest.gclient.IOperationUntyped;
import ca.uhn.fhir.rest.gclient.IOperationUntypedWithInput;
import ca.uhn.fhir.rest.gclient.IOperationUntypedWithInputAndPartialOutput;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirMetadataOperation;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyOperation;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirResourceInstanceOperation;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirResourceOperation;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirSystemOperation;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyNotImplementedError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hl7.fhir.instance.model.api.IBase;
import org.hl7.fhir.instance.model.api.IBaseOperationOutcome;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.instance.model.api.IIdType;
import org.hl7.fhir.r4.model.BaseResource;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.r4.model.Type;

/**
 * Acts as the entry builder itself: named on this object records the name and returns this without
 * choosing a target, so resourceType stays null and handleExecute looks in the system handler
 * list.
 */
public class FacadeOperation implements IFhirProxyOperation, IOperation, IOperationUnnamed, IOperationUntyped {

    /**
     * Builder obtained once from client.operation(); every target method wraps a fresh result from
     * it, and each remote fallback comes from the chain started here.
     */
    private final IOperation base;
    private final IGenericClient client;
    /**
     * Handler lists default to empty, so any list a constructor does not set matches nothing and
     * those calls always go remote.
     */
    private List<IFhirMetadataOperation> metadataOperations = new ArrayList<>();
    private List<IFhirSystemOperation> systemOperations = new ArrayList<>();
    private List<IFhirResourceOperation> resourceOperations = new ArrayList<>();
    private List<IFhirResourceInstanceOperation> resourceInstanceOperations = new ArrayList<>();
    /**
     * Together with resourceId this picks the handleExecute branch: no type means system handlers,
     * a type without an id means type handlers, and both mean instance handlers.
     */
    protected String resourceType;
    protected String resourceId;
    protected String operationName;
    /**
     * Collects every parameter added through withParameters, withParameter and andParameter; it is
     * only appended to, and the whole object is handed to the chosen handler.
     */
    protected Parameters parameters = new Parameters();
    /**
     * Checked before resourceType in handleExecute, so a metadata call never reaches the other
     * handler lists.
     */
    protected boolean metadataCall = false;
    /**
     * Set by either returnMethodOutcome step; it makes handleExecute wrap a non-null local result
     * in a MethodOutcome so the caller's cast to MethodOutcome holds.
     */
    private boolean returnMethodOutcome = false;

    /**
     * Only the metadata list is filled, so calls aimed at the server, a type or an instance find
     * no handler here and run remotely.
     */
    public FacadeOperation(IGenericClient client, List<IFhirMetadataOperation> metadataOperations) {
        this(client);
        this.metadataOperations = metadataOperations;
    }

    /**
     * The metadata list stays empty, so onMetadata chains built from this object always fall
     * through to the remote call.
     */
    public FacadeOperation(IGenericClient client, List<IFhirSystemOperation> systemOperations,
                           List<IFhirResourceOperation> resourceOperations,
                           List<IFhirResourceInstanceOperation> resourceInstanceOperations
    ) {
        this(client);
        this.systemOperations = systemOperations;
        this.resourceOperations = resourceOperations;
        this.resourceInstanceOperations = resourceInstanceOperations;
    }

    public FacadeOperation(IGenericClient client) {
        base = client.operation();
        this.client = client;
    }

    @Override
    public IOperationUnnamed onInstanceVersion(IIdType theId) {
        throw new FhirProxyNotImplementedError();
    }

    @Override
    public IOperationProcessMsg processMessage() {
        return base.processMessage();
    }

    @Override
    public IOperationUnnamed onMetadata() {
        // The flag routes handleExecute to the metadata handlers, while the wrapped builder
        // targets the server, so a remote fallback runs as a server-level operation.
        metadataCall = true;
        return new OperationUnnamed(base.onServer());
    }

    @Override
    public IOperationUnnamed onServer() {
        return new OperationUnnamed(base.onServer());
    }

    @Override
    public IOperationUnnamed onType(Class<? extends IBaseResource> theResourceType) {
        // Keeps the bare R4 model name for handlers, e.g. org.hl7.fhir.r4.model.Patient becomes
        // "Patient"; a class from another package keeps its full type name.
        String prefix = "org.hl7.fhir.r4.model.";
        resourceType = theResourceType.getTypeName().startsWith(prefix) ? theResourceType.getTypeName().substring(prefix.length()) : theResourceType.getTypeName();
        return new OperationUnnamed(base.onType(theResourceType));
    }

    @Override
    public IOperationUnnamed onType(String theResourceType) {
        resourceType = theResourceType;
        return new OperationUnnamed(base.onType(theResourceType));
    }

    @Override
    public IOperationUnnamed onInstance(IIdType theId) {
        // Only the type and id part are kept, so for Patient/123/_history/2 a handler sees
        // "Patient" and "123" and never the version.
        resourceType = theId.getResourceType();
        resourceId = theId.getIdPart();
        return new OperationUnnamed(base.onInstance(theId));
    }

    @Override
    public IOperationUnnamed onInstance(String theId) {
        return null;
    }

    @Override
    public IOperationUntyped named(String theName) {
        operationName = theName;
        return this;
    }


    @Override
    public <T extends org.hl7.fhir.instance.model.api.IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withParameters(T theParameters) {
        return null;
    }

    @Override
    public <T extends org.hl7.fhir.instance.model.api.IBaseParameters> IOperationUntypedWithInput<T> withNoParameters(Class<T> theOutputParameterType) {
        return null;
    }

    @Override
    public <T extends org.hl7.fhir.instance.model.api.IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withParameter(Class<T> theParameterType, String theName, IBase theValue) {
        return null;
    }

    @Override
    public <T extends org.hl7.fhir.instance.model.api.IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withSearchParameter(Class<T> theParameterType, String theName, IQueryParameterType theValue) {
        return null;
    }

    /**
     * Target-level step: it records the operation name on the outer object and wraps the remote
     * builder's result so the chain stays local-aware.
     */
    private class OperationUnnamed implements IOperationUnnamed {

        private final IOperationUnnamed iOperationUnnamed;

        public OperationUnnamed(IOperationUnnamed iOperationUnnamed) {
            this.iOperationUnnamed = iOperationUnnamed;
        }

        @Override
        public IOperationUntyped named(String theName) {
            operationName = theName;
            return new OperationUntyped(iOperationUnnamed.named(theName));
        }
    }

    private class OperationUntyped implements IOperationUntyped {

        private final IOperationUntyped base;

        public OperationUntyped(IOperationUntyped named) {
            this.base = named;
        }

        @Override
        public <T extends org.hl7.fhir.instance.model.api.IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withParameters(T theParameters) {
            // The argument must be an R4 Parameters, or the cast fails; its entries are appended
            // to any already recorded rather than replacing them.
            parameters.getParameter().addAll(((Parameters) theParameters).getParameter());
            return new OperationUntypedWithInputAndPartialOutput<>(base.withParameters(theParameters));
        }

        @Override
        public <T extends org.hl7.fhir.instance.model.api.IBaseParameters> IOperationUntypedWithInput<T> withNoParameters(Class<T> theOutputParameterType) {
            return new OperationUntypedWithInput<>(base.withNoParameters(theOutputParameterType));
        }

        @Override
        public <T extends org.hl7.fhir.instance.model.api.IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withParameter(Class<T> theParameterType, String theName, IBase theValue) {
            // Resources go into the resource slot and FHIR data types into the value slot; any
            // other IBase value is not recorded locally but still reaches the remote builder.
            if (theValue instanceof BaseResource) {
                parameters.addParameter(new Parameters.ParametersParameterComponent().setName(theName).setResource((Resource) theValue));
            } else if (theValue instanceof Type) {
                parameters.addParameter(theName, (Type) theValue);
            }
            return new OperationUntypedWithInputAndPartialOutput<>(base.withParameter(theParameterType, theName, theValue));
        }

        @Override
        public <T extends org.hl7.fhir.instance.model.api.IBaseParameters> IOperationUntypedWithInputAndPartialOutput<T> withSearchParameter(Class<T> theParameterType, String theName, IQueryParameterType theValue) {
            throw new FhirProxyNotImplementedError();
        }
    }

    /**
     * Every modifier here wraps the remote builder's new result; options such as encoding, headers
     * or summary affect only the remote call, since local handlers receive just the recorded
     * target, name and parameters.
     */
    private class OperationUntypedWithInput<T> implements IOperationUntypedWithInput<T> {

        private final IOperationUntypedWithInput<T> base;

        public OperationUntypedWithInput(IOperationUntypedWithInput theOperation) {
            this.base = theOperation;
        }

        @Override
        public IOperationUntypedWithInput<T> useHttpGet() {
            return new OperationUntypedWithInput<>(base.useHttpGet());
        }

        @Override
        public <R extends IBaseResource> IOperationUntypedWithInput<R> returnResourceType(Class<R> theReturnType) {
            return new OperationUntypedWithInput<>(base.returnResourceType(theReturnType));
        }

        @Override
        public IOperationUntypedWithInput<MethodOutcome> returnMethodOutcome() {
            // Recorded on the outer object, so handleExecute wraps a local result even though this
            // flag is set on a different inner instance than the one it was created from.
            returnMethodOutcome = true;
            return new OperationUntypedWithInput<>(base.returnMethodOutcome());
        }

        @Override
        public IOperationUntypedWithInput<T> andLogRequestAndResponse(boolean theLogRequestAndResponse) {
            throw new FhirProxyNotImplementedError();
        }

        @Override
        public IOperationUntypedWithInput<T> cacheControl(CacheControlDirective theCacheControlDirective) {
            return new OperationUntypedWithInput<>(base.cacheControl(theCacheControlDirective));
        }

        @Override
        public IOperationUntypedWithInput<T> elementsSubset(String... theElements) {
            return new OperationUntypedWithInput<>(base.elementsSubset(theElements));
        }

        @Override
        public IOperationUntypedWithInput<T> encoded(EncodingEnum theEncoding) {
            return new OperationUntypedWithInput<>(base.encoded(theEncoding));
        }

        @Override
        public IOperationUntypedWithInput<T> encodedJson() {
            return new OperationUntypedWithInput<>(base.encodedJson());
        }

        @Override
        public IOperationUntypedWithInput<T> encodedXml() {
            return new OperationUntypedWithInput<>(base.encodedXml());
        }

        @Override
        public IOperationUntypedWithInput<T> withAdditionalHeader(String theHeaderName, String theHeaderValue) {
            return new OperationUntypedWithInput<>(base.withAdditionalHeader(theHeaderName, theHeaderValue));
        }

        @Override
        public T execute() {
            // A handler returning null falls through to the remote call exactly like no matching
            // handler.
            Object result = handleExecute();
            if (result == null) {
                result = base.execute();
            }
            // Unchecked cast; after returnMethodOutcome T is MethodOutcome, which handleExecute
            // guarantees for any non-null local result.
            return (T) result;
        }

        @Override
        public IOperationUntypedWithInput<T> preferResponseType(Class<? extends IBaseResource> theType) {
            return new OperationUntypedWithInput<>(base.preferResponseType(theType));
        }

        @Override
        public IOperationUntypedWithInput<T> preferResponseTypes(List<Class<? extends IBaseResource>> theTypes) {
            return new OperationUntypedWithInput<>(base.preferResponseTypes(theTypes));
        }

        @Override
        public IOperationUntypedWithInput<T> prettyPrint() {
            return new OperationUntypedWithInput<>(base.prettyPrint());
        }

        @Override
        public IOperationUntypedWithInput<T> summaryMode(SummaryEnum theSummary) {
            return new OperationUntypedWithInput<>(base.summaryMode(theSummary));
        }

        @Override
        public IOperationUntypedWithInput<T> accept(String theHeaderValue) {
            return new OperationUntypedWithInput<>(base.accept(theHeaderValue));
        }
    }

    /**
     * Output-side builder reached after parameters are supplied; unlike OperationUntypedWithInput
     * it keeps one instance and swaps its wrapped builder as parameters are added.
     */
    private class OperationUntypedWithInputAndPartialOutput<T extends org.hl7.fhir.instance.model.api.IBaseParameters> implements IOperationUntypedWithInputAndPartialOutput<T> {

        /**
         * Not final because andParameter replaces it with the next wrapped builder while returning
         * this.
         */
        private IOperationUntypedWithInputAndPartialOutput base;

        public OperationUntypedWithInputAndPartialOutput(IOperationUntypedWithInputAndPartialOutput<T> base) {
            this.base = base;
        }

        @Override
        public IOperationUntypedWithInputAndPartialOutput<T> andParameter(String theName, IBase theValue) {
            // Recorded like withParameter, so local handlers see it too.
            if (theValue instanceof BaseResource) {
                parameters.addParameter(new Parameters.ParametersParameterComponent().setName(theName).setResource((Resource) theValue));
            } else if (theValue instanceof Type) {
                parameters.addParameter(theName, (Type) theValue);
            }
            // The wrapped builder's andParameter result is stored so the remote request keeps
            // every parameter, and returning this keeps later steps routed through the local
            // handlers.
            base = base.andParameter(theName, theValue);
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
            return new OperationUntypedWithInput<>(base.returnResourceType(theReturnType));
        }

        @Override
        public IOperationUntypedWithInput<MethodOutcome> returnMethodOutcome() {
            // Switches to the input-only wrapper, whose execute casts the MethodOutcome built in
            // handleExecute.
            returnMethodOutcome = true;
            return new OperationUntypedWithInput<>(base.returnMethodOutcome());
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

        @Override
        public T execute() {
            Object result = handleExecute();
            // T is a Parameters type, so a local resource of another type, such as a handler's
            // OperationOutcome, comes back as the "return" parameter, as the remote call does.
            if (result instanceof Resource && !(result instanceof Parameters)) {
                result = new Parameters().addParameter(new Parameters.ParametersParameterComponent().setName("return").setResource((Resource) result));
            }
            // A local Parameters result, or one already wrapped above, is returned unchanged; only
            // null goes remote.
            if (result == null) {
                result = base.execute();
            }
            return (T) result;
        }

        @Override
        public IOperationUntypedWithInput<T> preferResponseType(Class<? extends IBaseResource> theType) {
            return null;
        }

        @Override
        public IOperationUntypedWithInput<T> preferResponseTypes(List<Class<? extends IBaseResource>> theTypes) {
            return null;
        }

        @Override
        public IOperationUntypedWithInput<T> prettyPrint() {
            return null;
        }

        @Override
        public IOperationUntypedWithInput<T> summaryMode(SummaryEnum theSummary) {
            return null;
        }

        @Override
        public IOperationUntypedWithInput<T> accept(String theHeaderValue) {
            return null;
        }

    }

    /**
     * Dispatches the recorded call to a local handler and returns its result, null when no handler
     * name matches or the handler returns null.
     */
    private Object handleExecute() {
        Object result = null;
        try {
            // Stops each loop at the first handler whose name equals operationName, so with
            // duplicate names only the earliest in the list runs.
            boolean called = false;
            if (metadataCall) {
                for (Iterator<IFhirMetadataOperation> it = metadataOperations.iterator(); it.hasNext() && !called; ) {
                    IFhirMetadataOperation metadataOperation = it.next();
                    // Calls equals on the handler's name, so a handler must report a non-null
                    // name; a null operationName matches no handler.
                    if (metadataOperation.getOperationName().equals(operationName)) {
                        called = true;
                        result = metadataOperation.doExecute(client, parameters);
                    }
                }
            } else if (resourceType == null) {
                for (Iterator<IFhirSystemOperation> it = systemOperations.iterator(); it.hasNext() && !called; ) {
                    IFhirSystemOperation systemOperation = it.next();
                    if (systemOperation.getOperationName().equals(operationName)) {
                        called = true;
                        result = systemOperation.doExecute(client, parameters);
                    }
                }
            } else if (resourceId == null) {
                for (Iterator<IFhirResourceOperation> it = resourceOperations.iterator(); it.hasNext() && !called; ) {
                    IFhirResourceOperation resourceOperation = it.next();
                    if (resourceOperation.getOperationName().equals(operationName)) {
                        called = true;
                        // Type-level handlers receive the stripped type name, e.g. "Patient",
                        // alongside the shared parameters.
                        result = resourceOperation.doExecute(client, resourceType, parameters);
                    }
                }
            } else {
                for (Iterator<IFhirResourceInstanceOperation> it = resourceInstanceOperations.iterator(); it.hasNext() && !called; ) {
                    IFhirResourceInstanceOperation resourceInstanceOperation = it.next();
                    if (resourceInstanceOperation.getOperationName().equals(operationName)) {
                        called = true;
                        result = resourceInstanceOperation.doExecute(client, resourceType, resourceId, parameters);
                    }
                }
            }
        } catch (FhirProxyException e) {
            result = new OperationOutcome().addIssue(new OperationOutcome.OperationOutcomeIssueComponent()
                    .setSeverity(OperationOutcome.IssueSeverity.ERROR).setDiagnostics(e.getMessage()));
        }
        // A null result is left null, so the caller executes remotely.
        if (returnMethodOutcome && result != null) {
            // A handler's OperationOutcome becomes the MethodOutcome's outcome, while any other
            // result is cast to IBaseResource and set as its resource.
            if (result instanceof OperationOutcome) {
                result = new MethodOutcome().setOperationOutcome((IBaseOperationOutcome) result);
            } else {
                result = new MethodOutcome().setResource((IBaseResource) result);
            }
        }
        return result;
    }

}
