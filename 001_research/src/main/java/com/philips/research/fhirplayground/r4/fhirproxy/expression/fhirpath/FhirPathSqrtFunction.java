/*
 * Supplies the FHIRPath sqrt() function as a pair: its details declare a name and no parameters,
 * and calculate parses the focus value's text as a double and returns its square root as a
 * Decimal.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.expression.fhirpath;

import java.util.List;

import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.DecimalType;
import org.hl7.fhir.r4.utils.FHIRPathEngine;

/**
 * FHIRPath sqrt(): the square root of the focus number as a Decimal.
 */
public class FhirPathSqrtFunction {

    public static FHIRPathEngine.IEvaluationContext.FunctionDetails getFunctionDetails() {
        // Minimum and maximum parameter counts are both 0.
        return new FHIRPathEngine.IEvaluationContext.FunctionDetails("sqrt()", 0, 0);
    }

    public static Base calculate(List<List<Base>> params, List<Base> focus, Base focusValue) {
        // Only focusValue is used; params and focus are ignored. A text that is not a number makes
        // Double.parseDouble throw NumberFormatException.
        return new DecimalType(Math.sqrt(Double.parseDouble(focusValue.primitiveValue())));
    }
}
