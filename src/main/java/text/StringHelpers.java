/*
 * Thin String helpers. None checks for null, so a null s throws NullPointerException.
 */
package text;

public final class StringHelpers {
  private StringHelpers() {}

  /** True for an empty string or one of white space only. */
  public static boolean isBlank(String s) {
    return s.trim().isEmpty();
  }

  /** The first n characters of s, or all of a shorter s. */
  public static String takeFirst(String s, int n) {
    // A negative n makes substring throw.
    return s.length() <= n ? s : s.substring(0, n);
  }

  public static int lastIndexOf(String s, char ch) {
    return s.lastIndexOf(ch);
  }
}
