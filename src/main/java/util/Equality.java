/*
 * Beyond nulls, the result is whatever a.equals(b) gives.
 */
package util;

public final class Equality {
  private Equality() {}

  /** Null-safe equality: two nulls are equal. */
  public static boolean areEqual(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
