/*
 * Holds the app-specific C2D_MESSAGE permission name, which is built from the package name.
 */
package com.zaldelix.thieves.config;

public final class PermissionConfig {
  public static final class Permissions {
    public static final String C2D_MESSAGE = "com.zaldelix.thieves.google.permission.C2D_MESSAGE";
  }
}
