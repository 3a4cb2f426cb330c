package com.solvolia.nudetect.internal;

/**
 * A function of one value.
 *
 * @param <T> The type of the value.
 * @param <R> The type of the result.
 */
public interface IFunction<T, R> {

  /**
   * @param value The value.
   * @return The result.
   */
  R apply(T value);
}
