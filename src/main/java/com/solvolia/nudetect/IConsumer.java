package com.solvolia.nudetect;

/**
 * Receives one value.
 *
 * @param <T> The type of the value.
 */
public interface IConsumer<T> {

    /**
     * @param value The value, may be null.
     */
    void accept(T value);
}
