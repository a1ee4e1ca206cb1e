/*
 * Exposes permission name strings as compile-time constants in a nested class, so callers can
 * reference them by field.
 */
package com.weldetia.znsj;

public final class Manifest {

  public static final class permission {
    public static final java.lang.String INSTALL_PACKAGES="android.permission.INSTALL_PACKAGES";
    public static final java.lang.String JPUSH_MESSAGE="com.weldetia.znsj.permission.JPUSH_MESSAGE";
    public static final java.lang.String MIPUSH_RECEIVE="com.weldetia.znsj.permission.MIPUSH_RECEIVE";
  }
}
