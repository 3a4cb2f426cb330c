package com.solvolia.nudetect.internal.validator.library;

import com.solvolia.nudetect.internal.IFunction;
import com.solvolia.nudetect.internal.IMetadataProvider;
import com.solvolia.nudetect.internal.Init;

import java.util.List;
import java.util.Map;

/**
 * Describes one JSON field of a provider: how its value is read, written and converted, and where
 * it is serialised.
 *
 * @param <T> The provider type.
 */
public class FieldMetadata<T> {

  /** The outcome of {@link #setValue(Object, Object)}. */
  public enum SetterResult {
    SUCCESS,
    FAILURE
  }

  /**
   * Writes a field of a provider.
   *
   * @param <P> The provider type.
   * @param <V> The value type.
   */
  public interface Setter<P, V> {

    void set(P provider, V value);
  }

  private final Init.Type fieldType;
  private final Class<?> valueClass;
  private final IFunction<Object, Object> getter;
  private final Setter<Object, Object> setter;
  private final IFunction<Object, Object> initializer;
  private final String serializationTarget;

  @SuppressWarnings("unchecked")
  private FieldMetadata(
      Init.Type fieldType,
      Class<?> valueClass,
      IFunction<?, ?> getter,
      Setter<?, ?> setter,
      IFunction<Object, Object> initializer,
      String serializationTarget) {
    this.fieldType = fieldType;
    this.valueClass = valueClass;
    this.getter = (IFunction<Object, Object>) getter;
    this.setter = (Setter<Object, Object>) setter;
    this.initializer = initializer;
    this.serializationTarget = serializationTarget;
  }

  /**
   * Creates the metadata of a field.
   *
   * @param fieldType The JSON type of the value (of each element for a list or map field).
   * @param valueClass The Java class of the value (of each element for a list or map field).
   * @param getter Reads the field. A list or map field holds its own container, filled in place.
   * @param setter Writes the field; null for list and map fields.
   * @param initializer Converts a raw JSON value to the value class, and with null gives a default
   *     (a new nested object); null keeps raw values.
   * @param serializationTarget A dotted path from the document root, or null for the registry key.
   * @return The metadata.
   */
  public static <P extends IMetadataProvider, V> FieldMetadata<IMetadataProvider> of(
      Init.Type fieldType,
      Class<V> valueClass,
      IFunction<P, ?> getter,
      Setter<P, V> setter,
      IFunction<Object, Object> initializer,
      String serializationTarget) {
    return new FieldMetadata<>(
        fieldType, valueClass, getter, setter, initializer, serializationTarget);
  }

  /** @return true: every registered field takes part in the JSON. */
  public boolean isSerializationEnabled() {
    return true;
  }

  /** @return The dotted path from the document root, or null for the registry key. */
  public String getSerializationTarget() {
    return serializationTarget;
  }

  /** @return true if the value is a nested provider read from its own JSON object. */
  public boolean isDcoSyncEnabled() {
    return IMetadataProvider.class.isAssignableFrom(valueClass);
  }

  /** @return The JSON type of the value. */
  public Init.Type getFieldType() {
    return fieldType;
  }

  /**
   * @param provider The provider.
   * @return The value of the field.
   */
  public Object getValue(T provider) {
    return getter.apply(provider);
  }

  /**
   * Converts a raw JSON value to the field's type.
   *
   * @param value The raw value, or null for a default.
   * @return The converted value, or the raw value if it has no conversion.
   */
  public Object initValue(Object value) {
    return (initializer == null) ? value : initializer.apply(value);
  }

  /**
   * Assigns the value; a list field appends it, a map field puts it as a {@link Map.Entry}.
   *
   * @param provider The provider.
   * @param value The value.
   * @return {@link SetterResult#FAILURE} if the value is not of the field's type.
   */
  @SuppressWarnings("unchecked")
  public SetterResult setValue(T provider, Object value) {
    Object current = getter.apply(provider);
    Map.Entry<Object, Object> entry =
        (current instanceof Map && value instanceof Map.Entry) ? (Map.Entry<Object, Object>) value : null;
    Object item = (entry == null) ? value : entry.getValue();
    if ((item != null && !valueClass.isInstance(item)) || (current instanceof Map && entry == null)) {
      return SetterResult.FAILURE;
    }
    if (entry != null) {
      ((Map<Object, Object>) current).put(entry.getKey(), item);
    } else if (current instanceof List) {
      ((List<Object>) current).add(item);
    } else {
      setter.set(provider, item);
    }
    return SetterResult.SUCCESS;
  }
}
