/*
 * Gives the FHIRPath engine an R4 worker context that forwards most calls to a wrapped
 * HapiWorkerContext. Two areas differ. The UCUM service is set and read here without reaching the
 * wrapped context. Locale, message formatting and code validation are answered with null or
 * ignored. Callers therefore get no code validation results or formatted messages from this
 * context. Parsing, resource and structure lookups, value set expansion and transforms behave as
 * the wrapped context does.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.expression;

import ca.uhn.fhir.context.FhirContext;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.fhir.ucum.UcumService;
import org.hl7.fhir.common.hapi.validation.support.PrePopulatedValidationSupport;
import org.hl7.fhir.exceptions.FHIRException;
import org.hl7.fhir.exceptions.TerminologyServiceException;
import org.hl7.fhir.r4.context.IWorkerContext;
import org.hl7.fhir.r4.formats.IParser;
import org.hl7.fhir.r4.formats.ParserType;
import org.hl7.fhir.r4.hapi.ctx.HapiWorkerContext;
import org.hl7.fhir.r4.model.CodeSystem;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.ConceptMap;
import org.hl7.fhir.r4.model.ElementDefinition;
import org.hl7.fhir.r4.model.MetadataResource;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.r4.model.StructureDefinition;
import org.hl7.fhir.r4.model.StructureMap;
import org.hl7.fhir.r4.model.ValueSet;
import org.hl7.fhir.r4.terminologies.ValueSetExpander;
import org.hl7.fhir.r4.utils.INarrativeGenerator;
import org.hl7.fhir.r4.utils.IResourceValidator;
import org.hl7.fhir.utilities.TranslationServices;
import org.hl7.fhir.utilities.i18n.I18nBase;
import org.hl7.fhir.utilities.validation.ValidationOptions;

public class MyHapiWorkerContext extends I18nBase implements IWorkerContext {
    private final HapiWorkerContext hapiWorkerContext;
    /**
     * Null until setUcumService is called; FhirPathExpressionProcessor sets it right after
     * construction.
     */
    private UcumService ucumService;

    /**
     * The wrapped context is built from the given FhirContext and validation support;
     * FhirPathExpressionProcessor passes a support with no preloaded resources.
     */
    public MyHapiWorkerContext(FhirContext fhirContext, PrePopulatedValidationSupport prePopulatedValidationSupport) {
        hapiWorkerContext = new HapiWorkerContext(fhirContext, prePopulatedValidationSupport);
    }

    @Override
    public String getVersion() {
        return hapiWorkerContext.getVersion();
    }

    @Override
    public UcumService getUcumService() {
        return ucumService;
    }

    /**
     * Both getParser overloads and the two new-parser methods below pass straight through to the
     * wrapped context.
     */
    @Override
    public IParser getParser(ParserType type) {
        return hapiWorkerContext.getParser(type);
    }

    @Override
    public IParser getParser(String type) {
        return hapiWorkerContext.getParser(type);
    }

    @Override
    public IParser newJsonParser() {
        return hapiWorkerContext.newJsonParser();
    }

    @Override
    public IParser newXmlParser() {
        return hapiWorkerContext.newXmlParser();
    }

    @Override
    public INarrativeGenerator getNarrativeGenerator(String prefix, String basePath) {
        return hapiWorkerContext.getNarrativeGenerator(prefix, basePath);
    }

    @Override
    public IResourceValidator newValidator() throws FHIRException {
        return hapiWorkerContext.newValidator();
    }

    /**
     * Resource lookups by class, id or URI, and caching, go to the wrapped context, which holds
     * the validation support given to the constructor.
     */
    @Override
    public <T extends Resource> T fetchResource(Class<T> resourceClass, String uri) {
        return hapiWorkerContext.fetchResource(resourceClass, uri);
    }

    @Override
    public <T extends Resource> T fetchResourceWithException(Class<T> resourceClass, String uri) throws FHIRException {
        return hapiWorkerContext.fetchResourceWithException(resourceClass, uri);
    }

    @Override
    public Resource fetchResourceById(String type, String uri) {
        return hapiWorkerContext.fetchResourceById(type, uri);
    }

    @Override
    public <T extends Resource> boolean hasResource(Class<T> resourceClass, String uri) {
        return hapiWorkerContext.hasResource(resourceClass, uri);
    }

    @Override
    public void cacheResource(Resource res) throws FHIRException {
        hapiWorkerContext.cacheResource(res);
    }

    @Override
    public List<String> getResourceNames() {
        return hapiWorkerContext.getResourceNames();
    }

    @Override
    public Set<String> getResourceNamesAsSet() {
        return hapiWorkerContext.getResourceNamesAsSet();
    }

    @Override
    public List<String> getTypeNames() {
        return hapiWorkerContext.getTypeNames();
    }

    /**
     * Structure listings, snapshot generation and expansion parameters all come from the wrapped
     * context unchanged.
     */
    @Override
    public List<StructureDefinition> allStructures() {
        return hapiWorkerContext.allStructures();
    }

    @Override
    public List<StructureDefinition> getStructures() {
        return hapiWorkerContext.getStructures();
    }

    @Override
    public List<MetadataResource> allConformanceResources() {
        return hapiWorkerContext.allConformanceResources();
    }

    @Override
    public void generateSnapshot(StructureDefinition p) throws FHIRException {
        hapiWorkerContext.generateSnapshot(p);
    }

    @Override
    public Parameters getExpansionParameters() {
        return hapiWorkerContext.getExpansionParameters();
    }

    @Override
    public void setExpansionProfile(Parameters expParameters) {
        hapiWorkerContext.setExpansionProfile(expParameters);
    }

    @Override
    public CodeSystem fetchCodeSystem(String system) {
        return hapiWorkerContext.fetchCodeSystem(system);
    }

    @Override
    public boolean supportsSystem(String system) throws TerminologyServiceException {
        return hapiWorkerContext.supportsSystem(system);
    }

    @Override
    public List<ConceptMap> findMapsForSource(String url) throws FHIRException {
        return hapiWorkerContext.findMapsForSource(url);
    }

    /**
     * The three expandVS overloads forward their cache and hierarchy flags exactly as received.
     */
    @Override
    public ValueSetExpander.ValueSetExpansionOutcome expandVS(ValueSet vs, boolean cacheOk, boolean heiarchical) {
        return hapiWorkerContext.expandVS(vs, cacheOk, heiarchical);
    }

    @Override
    public ValueSetExpander.ValueSetExpansionOutcome expandVS(ElementDefinition.ElementDefinitionBindingComponent binding, boolean cacheOk, boolean heiarchical) throws FHIRException {
        return hapiWorkerContext.expandVS(binding, cacheOk, heiarchical);
    }

    @Override
    public ValueSetExpander.ValueSetExpansionOutcome expandVS(ValueSet.ConceptSetComponent inc, boolean heirarchical) throws TerminologyServiceException {
        return hapiWorkerContext.expandVS(inc, heirarchical);
    }

    /**
     * Locale is not tracked: this returns null, and setLocale discards its argument.
     */
    @Override
    public Locale getLocale() {
        return null;
    }

    @Override
    public void setLocale(Locale locale) {

    }

    /**
     * Returns null instead of formatted text, so any caller that builds messages through this
     * context gets null.
     */
    @Override
    public String formatMessage(String theMessage, Object... theMessageArguments) {
        return null;
    }

    /**
     * Ignored; the message language is never stored.
     */
    @Override
    public void setValidationMessageLanguage(Locale locale) {

    }

    /**
     * This overload and the five validateCode overloads after it all return null, so a caller gets
     * no ValidationResult and must handle null rather than a failed result.
     */
    @Override
    public IWorkerContext.ValidationResult validateCode(ValidationOptions options, String system, String code, String display) {
        return null;
    }

    @Override
    public IWorkerContext.ValidationResult validateCode(ValidationOptions options, String system, String code, String display, ValueSet vs) {
        return null;
    }

    @Override
    public IWorkerContext.ValidationResult validateCode(ValidationOptions options, String code, ValueSet vs) {
        return null;
    }

    @Override
    public IWorkerContext.ValidationResult validateCode(ValidationOptions options, Coding code, ValueSet vs) {
        return null;
    }

    @Override
    public IWorkerContext.ValidationResult validateCode(ValidationOptions options, CodeableConcept code, ValueSet vs) {
        return null;
    }

    @Override
    public IWorkerContext.ValidationResult validateCode(ValidationOptions options, String system, String code, String display, ValueSet.ConceptSetComponent vsi) {
        return null;
    }

    /**
     * The name, type and OID helpers below forward directly to the wrapped context.
     */
    @Override
    public String getAbbreviation(String name) {
        return hapiWorkerContext.getAbbreviation(name);
    }

    @Override
    public Set<String> typeTails() {
        return hapiWorkerContext.typeTails();
    }

    @Override
    public String oid2Uri(String oid) {
        return hapiWorkerContext.oid2Uri(oid);
    }

    @Override
    public boolean hasCache() {
        return hapiWorkerContext.hasCache();
    }

    /**
     * The logger is stored in the wrapped context, so getLogger returns whatever was set here.
     */
    @Override
    public void setLogger(IWorkerContext.ILoggingService logger) {
        hapiWorkerContext.setLogger(logger);
    }

    @Override
    public IWorkerContext.ILoggingService getLogger() {
        return hapiWorkerContext.getLogger();
    }

    /**
     * Reports the wrapped context's terminology-server flag, even though code validation here
     * always returns null.
     */
    @Override
    public boolean isNoTerminologyServer() {
        return hapiWorkerContext.isNoTerminologyServer();
    }

    @Override
    public TranslationServices translator() {
        return hapiWorkerContext.translator();
    }

    /**
     * Transform lookups list and fetch the wrapped context's StructureMaps.
     */
    @Override
    public List<StructureMap> listTransforms() {
        return hapiWorkerContext.listTransforms();
    }

    @Override
    public StructureMap getTransform(String url) {
        return hapiWorkerContext.getTransform(url);
    }

    @Override
    public String getOverrideVersionNs() {
        return hapiWorkerContext.getOverrideVersionNs();
    }

    /**
     * The override namespace lives in the wrapped context, so getOverrideVersionNs returns what
     * was set here.
     */
    @Override
    public void setOverrideVersionNs(String value) {
        hapiWorkerContext.setOverrideVersionNs(value);
    }

    @Override
    public StructureDefinition fetchTypeDefinition(String typeName) {
        return hapiWorkerContext.fetchTypeDefinition(typeName);
    }

    /**
     * Keeps the service in this object; a later call replaces an earlier one, and the wrapped
     * context never receives it.
     */
    @Override
    public void setUcumService(UcumService ucumService) {
        this.ucumService = ucumService;
    }

    @Override
    public String getLinkForUrl(String corePath, String s) {
        return hapiWorkerContext.getLinkForUrl(corePath, s);
    }
}
