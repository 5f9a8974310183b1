/*
 * Fixed build constants: release build type, debug off, the package name, an empty flavor, and the
 * version code and name.
 */
package com.zaldelix.thieves.config;

public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.zaldelix.thieves.google";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3686956;
  public static final String VERSION_NAME = "2.24";
}
