package com.solvolia.nudetect.internal;

/** Provides utility methods for text. */
public final class TextUtils {

  /** Private constructor. */
  private TextUtils() {}

  /**
   * @param object The object to convert.
   * @return The text of the object, or null for null.
   */
  public static String stringify(Object object) {
    return (object == null) ? null : object.toString();
  }

  /**
   * Joins the parts that are not empty.
   *
   * @param separator The text between two parts.
   * @param parts The parts, each of which may be null or empty.
   * @return The joined text.
   */
  public static String concat(String separator, String... parts) {
    StringBuilder builder = new StringBuilder();
    for (String part : parts) {
      if (!isEmpty(part)) {
        builder.append(builder.length() == 0 ? "" : separator).append(part);
      }
    }
    return builder.toString();
  }

  /**
   * @param text The text to check.
   * @return true if the text is null or has no characters.
   */
  public static boolean isEmpty(CharSequence text) {
    return text == null || text.length() == 0;
  }

  /**
   * @param first The first text, may be null.
   * @param second The second text, may be null.
   * @return true if both are null or hold the same characters.
   */
  public static boolean isEqual(CharSequence first, CharSequence second) {
    return (first == null)
        ? second == null
        : second != null && first.toString().equals(second.toString());
  }
}
