/*
 * Evaluates FHIRPath expressions against one chosen resource or element. The constructor builds a
 * worker context with a UCUM service loaded from the classpath file ucum-essence.xml. It then
 * builds an engine whose host services resolve constants, custom functions and references through
 * the given client. Call setBase before evaluate; updateContext adds named constants that later
 * evaluations can read.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.expression;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.google.common.io.Resources;
import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyGenericClient;
import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.OurCtx;

import java.io.InputStream;
import java.util.List;

import org.fhir.ucum.UcumEssenceService;
import org.hl7.fhir.common.hapi.validation.support.PrePopulatedValidationSupport;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.r4.utils.FHIRPathEngine;

public class FhirPathExpressionProcessor {
    private final FHIRPathEngine fhirPathEngine;
    private final FHIRPathEngineEvaluationContext hostServices;
    private final IGenericClient client;
    private Base base;

    public FhirPathExpressionProcessor(IFhirProxyGenericClient client) throws FhirProxyException {
        MyHapiWorkerContext hapiWorkerContext = new MyHapiWorkerContext(client.getFhirContext(), new PrePopulatedValidationSupport(OurCtx.get()));
        // Any failure to find or parse the UCUM file is wrapped in a FhirProxyException, and the
        // stream is closed either way.
        try (InputStream ucumEssence = Resources.getResource("ucum-essence.xml").openStream()) {
            UcumEssenceService ucumEssenceService = new UcumEssenceService(ucumEssence);
            hapiWorkerContext.setUcumService(ucumEssenceService);
        } catch (Exception e) {
            throw new FhirProxyException(e);
        }
        fhirPathEngine = new FHIRPathEngine(hapiWorkerContext);
        hostServices = new FHIRPathEngineEvaluationContext(client);
        fhirPathEngine.setHostServices(hostServices);
        this.client = client;
    }

    public void setBase(Base base) {
        this.base = base;
    }

    /**
     * Uses the base set most recently, and constants added by updateContext stay in place across
     * calls.
     */
    public List<Base> evaluate(String slicePath) {
        return fhirPathEngine.evaluate(base, slicePath);
    }

    public void updateContext(String name, Resource resource) {
        hostServices.update(name, resource);
    }
}
