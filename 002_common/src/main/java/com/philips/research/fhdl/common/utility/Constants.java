/*
 * Holds a deployment setting key and its two values, on-premises or cloud.
 */
package com.philips.research.fhdl.common.utility;

public class Constants {
  private Constants() {
    // Throwing also blocks creation through reflection.
    throw new IllegalStateException("Constants class");
  }

  public static final String DEPLOYMENT = "DEPLOYMENT";
  public static final String DEPLOYMENT_ON_PREM = "ONPREM";
  public static final String DEPLOYMENT_CLOUD = "CLOUD";
}
