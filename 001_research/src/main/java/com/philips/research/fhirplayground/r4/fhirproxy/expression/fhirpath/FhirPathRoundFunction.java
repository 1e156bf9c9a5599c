package com.philips.research.fhirplayground.r4.fhirproxy.expression.fhirpath;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.hl7.fhir.exceptions.FHIRException;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.DecimalType;
import org.hl7.fhir.r4.utils.FHIRPathEngine;

/**
 * FHIRPath round([precision]): the focus number rounded half up to precision decimal places, 0
 * when no precision is given; a negative precision is an error.
 */
public class FhirPathRoundFunction {

    public static FHIRPathEngine.IEvaluationContext.FunctionDetails getFunctionDetails() {
        return new FHIRPathEngine.IEvaluationContext.FunctionDetails("round([precision])", 0, 1);
    }

    public static Base calculate(List<List<Base>> params, List<Base> focus, Base focusValue) {
        int precision = params.isEmpty() ? 0 : Integer.parseInt(params.get(0).get(0).primitiveValue());
        if (precision < 0) {
            throw new FHIRException("round() needs a precision of 0 or more, not " + precision);
        }
        return new DecimalType(new BigDecimal(focusValue.primitiveValue()).setScale(precision, RoundingMode.HALF_UP));
    }
}
