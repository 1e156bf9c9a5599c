package com.philips.research.fhdl.common;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Component scanning starts here, covering this package and every subpackage beneath it.
 */
@SpringBootApplication
public class FhdlCommonApplication {

	public static void main(String[] args) {
		
		SpringApplication.run(FhdlCommonApplication.class, args);
	}

}
