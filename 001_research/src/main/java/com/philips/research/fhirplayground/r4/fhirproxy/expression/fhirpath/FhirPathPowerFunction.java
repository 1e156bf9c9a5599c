package com.philips.research.fhirplayground.r4.fhirproxy.expression.fhirpath;

import java.math.BigDecimal;
import java.util.List;

import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.DecimalType;
import org.hl7.fhir.r4.model.IntegerType;
import org.hl7.fhir.r4.utils.FHIRPathEngine;

/**
 * FHIRPath power(exponent): the focus number raised to the exponent. Integers give an Integer
 * while the exponent is not negative, any other mix a Decimal.
 */
public class FhirPathPowerFunction {

    public static FHIRPathEngine.IEvaluationContext.FunctionDetails getFunctionDetails() {
        return new FHIRPathEngine.IEvaluationContext.FunctionDetails("power(exponent)", 1, 1);
    }

    public static Base calculate(List<List<Base>> params, List<Base> focus, Base focusValue) {
        Base exponent = params.get(0).get(0);
        if (focusValue instanceof IntegerType && exponent instanceof IntegerType
                && ((IntegerType) exponent).getValue() >= 0) {
            return new IntegerType(BigDecimal.valueOf(((IntegerType) focusValue).getValue())
                    .pow(((IntegerType) exponent).getValue()).intValueExact());
        }
        return new DecimalType(Math.pow(Double.parseDouble(focusValue.primitiveValue()),
                Double.parseDouble(exponent.primitiveValue())));
    }
}
