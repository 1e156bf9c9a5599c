/*
 * Starts a Spring Boot application whose embedded server also registers the servlet components
 * found in the FHIR proxy servlet's package.
 */
package com.philips.research.fhdl.common;

import com.philips.research.fhirplayground.r4.fhirproxy.servlet.FhirProxyServlet;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;

@SpringBootApplication
@ServletComponentScan(basePackageClasses = FhirProxyServlet.class)
public class FhdlCommonApplication {

	public static void main(String[] args) {
		
		SpringApplication.run(FhdlCommonApplication.class, args);
	}

}
