/*
 * Collects FHIR search criteria into a map from parameter name to a list of values, so repeated
 * criteria on one parameter build up an OR list.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.common;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.gclient.ICriterion;
import ca.uhn.fhir.rest.gclient.ICriterionInternal;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchUtil {

    public static void updateMapWithAnd(Map<String, List<String>> queryMap, ICriterion theCriterion) {
        throw new FhirProxyError("Multiple search values of the same type is not yet defined.");
    }

    /**
     * For example, criteria name=a and then name=b leave the map with name -> [a, b]; duplicates
     * are kept. Criteria that are not ICriterionInternal are skipped.
     */
    public static void updateMapWithOr(Map<String, List<String>> queryMap, ICriterion theCriterion) {
        if (theCriterion instanceof ICriterionInternal) {
            ICriterionInternal criterionInternal = (ICriterionInternal) theCriterion;
            List<String> parameterValues = queryMap.get(criterionInternal.getParameterName());
            if (parameterValues == null) {
                parameterValues = new ArrayList<>();
                queryMap.put(criterionInternal.getParameterName(), parameterValues);
            }
            // Each call asks FhirContext.forR4() for a context to render the value.
            parameterValues.add(criterionInternal.getParameterValue(FhirContext.forR4()));
        }
    }

}
