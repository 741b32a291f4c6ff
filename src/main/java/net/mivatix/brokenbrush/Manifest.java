/*
 * Holds the name of the app's package-scoped C2D_MESSAGE permission as a constant.
 */
package net.mivatix.brokenbrush;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="net.mivatix.brokenbrush.permission.C2D_MESSAGE";
  }
}
