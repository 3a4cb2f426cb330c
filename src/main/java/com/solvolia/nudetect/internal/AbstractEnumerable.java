package com.solvolia.nudetect.internal;

import java.util.Map;

/**
 * Base of the pseudo-enums: string-valued constants that also take values they do not list.
 * Two instances are equal when they are of the same class and hold the same value.
 *
 * @param <T> The pseudo-enum type.
 */
public abstract class AbstractEnumerable<T extends AbstractEnumerable<T>> {

  private final String value;

  /**
   * Constructor for the class.
   *
   * @param value The string value.
   * @param values The registry of the subclass' constants; the subclass registers itself.
   * @param append true if the subclass stores this instance in {@code values}.
   */
  protected AbstractEnumerable(String value, Map<String, T> values, boolean append) {
    this.value = value;
  }

  /** @see Object#equals(Object) */
  @Override
  public boolean equals(Object obj) {
    return this == obj
        || (obj != null
            && obj.getClass() == getClass()
            && TextUtils.isEqual(value, ((AbstractEnumerable<?>) obj).value));
  }

  /** @see Object#hashCode() */
  @Override
  public int hashCode() {
    return (value == null) ? 0 : value.hashCode();
  }

  /** @return The raw value. */
  @Override
  public String toString() {
    return value;
  }
}
