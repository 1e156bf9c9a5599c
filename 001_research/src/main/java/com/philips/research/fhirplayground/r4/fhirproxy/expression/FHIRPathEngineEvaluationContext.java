/*
 * Supplies a FHIRPath engine with named constants, three custom numeric functions and reference
 * resolution through a FHIR client. Values stored by update are returned by resolveConstant.
 * resolveFunction announces power, round and sqrt, and executeFunction computes them for each
 * focus item with the matching helper class. References are resolved by a search for full URLs and
 * by a read by type and id otherwise. Type checking, logging, profile checks and value set lookups
 * answer null or false.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.expression;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhirplayground.r4.fhirproxy.expression.fhirpath.FhirPathPowerFunction;
import com.philips.research.fhirplayground.r4.fhirproxy.expression.fhirpath.FhirPathRoundFunction;
import com.philips.research.fhirplayground.r4.fhirproxy.expression.fhirpath.FhirPathSqrtFunction;
import com.philips.research.fhirplayground.r4.fhirproxy.util.ReferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hl7.fhir.exceptions.FHIRException;
import org.hl7.fhir.exceptions.PathEngineException;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.TypeDetails;
import org.hl7.fhir.r4.model.ValueSet;
import org.hl7.fhir.r4.utils.FHIRPathEngine;

public class FHIRPathEngineEvaluationContext implements FHIRPathEngine.IEvaluationContext {

    private final IGenericClient client;

    public FHIRPathEngineEvaluationContext(IGenericClient client) {
        this.client = client;
    }

    /**
     * Written only by update and read by resolveConstant; a name that was never stored resolves to
     * null.
     */
    private Map<String, Base> contextInstances = new HashMap<>();
    private Map<String, List<Base>> contextLists = new HashMap<>();

    @Override
    public Base resolveConstant(Object appContext, String name, boolean beforeContext) throws PathEngineException {
        return contextInstances.get(name);
    }

    @Override
    public TypeDetails resolveConstantType(Object appContext, String name) throws PathEngineException {
        return null;
    }

    @Override
    public boolean log(String argument, List<Base> focus) {
        return false;
    }

    @Override
    public FHIRPathEngine.IEvaluationContext.FunctionDetails resolveFunction(String functionName) {
        // Any name other than the three below leaves this null, meaning this context offers no
        // such function.
        FHIRPathEngine.IEvaluationContext.FunctionDetails functionDetails = null;
        switch (functionName) {
            case "power":
                functionDetails = FhirPathPowerFunction.getFunctionDetails();
                break;
            case "round":
                functionDetails = FhirPathRoundFunction.getFunctionDetails();
                break;
            case "sqrt":
                functionDetails = FhirPathSqrtFunction.getFunctionDetails();
                break;
        }
        return functionDetails;
    }

    @Override
    public TypeDetails checkFunction(Object appContext, String functionName, List<TypeDetails> parameters) throws PathEngineException {
        return null;
    }

    /**
     * Each focus item yields one result, kept in focus order, and every call also receives the
     * whole focus and the parameter lists. For example, sqrt over a focus of three values returns
     * three values. An empty focus returns an empty list without checking the function name.
     */
    @Override
    public List<Base> executeFunction(Object appContext, List<Base> focus, String functionName, List<List<Base>> params) {
        List<Base> result = new ArrayList<>();
        for (Base focusValue : focus) {
            switch (functionName) {
                case "power":
                    result.add(FhirPathPowerFunction.calculate(params, focus, focusValue));
                    break;
                case "round":
                    result.add(FhirPathRoundFunction.calculate(params, focus, focusValue));
                    break;
                case "sqrt":
                    result.add(FhirPathSqrtFunction.calculate(params, focus, focusValue));
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + functionName);
            }
        }
        return result;
    }

    @Override
    public Base resolveReference(Object appContext, String url) throws FHIRException {
        // The URL is wrapped in a Reference so that ReferenceUtil can tell a full URL from a type
        // and id pair.
        ReferenceUtil.ParsedReference parsedReference = ReferenceUtil.parseReference(new Reference().setReference(url));
        Base res;
        // A full URL becomes a search whose Bundle is returned; otherwise the resource is read by
        // its parsed type and id.
        if (parsedReference.isUrl())
            res = client.search().byUrl(url).returnBundle(Bundle.class).execute();
        else
            res = (Base) client.read().resource(parsedReference.getResourceType()).withId(parsedReference.getResourceId()).execute();
        return res;
    }

    @Override
    public boolean conformsToProfile(Object appContext, Base item, String url) throws FHIRException {
        return false;
    }

    @Override
    public ValueSet resolveValueSet(Object appContext, String url) {
        return null;
    }

    /**
     * Storing the same name again replaces the earlier value.
     */
    public void update(String name, Base value) {
        contextInstances.put(name, value);
    }
}
