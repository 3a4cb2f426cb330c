package com.solvolia.nudetect.internal;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Provides utility methods for objects. */
public final class ObjectUtils {

  /** Private constructor. */
  private ObjectUtils() {}

  /**
   * @param object The object to check.
   * @return true for null, empty text, an empty collection or map, and an empty {@link
   *     IMetadataProvider}.
   */
  public static boolean isEmpty(Object object) {
    return object == null
        || (object instanceof CharSequence && ((CharSequence) object).length() == 0)
        || (object instanceof Collection && ((Collection<?>) object).isEmpty())
        || (object instanceof Map && ((Map<?, ?>) object).isEmpty())
        || (object instanceof IMetadataProvider && ((IMetadataProvider) object).isEmpty());
  }

  /**
   * @param values The values, nulls allowed.
   * @return A hash code of the values in their order.
   */
  public static int getHashCodeFor(List<Object> values) {
    return (values == null) ? 0 : values.hashCode();
  }
}
