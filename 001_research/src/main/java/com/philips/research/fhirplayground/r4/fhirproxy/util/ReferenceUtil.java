package com.philips.research.fhirplayground.r4.fhirproxy.util;

import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.Resource;

/**
 * Converts between FHIR References and the resource type and id they point to.
 */
public class ReferenceUtil {

    /**
     * "Patient/1" and "http://host/base/Patient/1/_history/2" both give type Patient and id 1; only
     * the second is a URL.
     */
    public static ParsedReference parseReference(Reference reference) {
        return new ParsedReference(new IdType(reference.getReference()));
    }

    /**
     * The relative reference "Type/id" of the resource, without version.
     */
    public static Reference getReference(Resource resource) {
        return new Reference(resource.fhirType() + "/" + resource.getIdElement().getIdPart());
    }

    public static class ParsedReference {
        private final IdType id;

        private ParsedReference(IdType id) {
            this.id = id;
        }

        public String getResourceType() {
            return id.getResourceType();
        }

        public String getResourceId() {
            return id.getIdPart();
        }

        public boolean isUrl() {
            return id.isAbsolute();
        }
    }
}
