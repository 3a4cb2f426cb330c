package com.solvolia.nudetect.internal;

import com.solvolia.nudetect.exceptions.JsonDecodeException;
import com.solvolia.nudetect.internal.validator.library.FieldMetadata;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Helper object for serializing and deserializing JSON objects. Field metadata, rather than
 * reflection, describes how each Java object maps to its JSON nodes, including fields that are
 * written to or read from a target path elsewhere in the document.
 *
 *
 */
public class JsonSerializer {

  private static class Serializable {

    private Object object;
  }

  private final IFunction<Object, Object> valueProcessor;

  /**
   * Constructs a new {@link JsonSerializer} instance.
   */
  public JsonSerializer() {
    this(null);
  }

  /**
   * Constructs a new {@link JsonSerializer} instance.
   *
   * @param valueProcessor The {@link IFunction} instance overrides.
   */
  public JsonSerializer(IFunction<Object, Object> valueProcessor) {
    this.valueProcessor = valueProcessor;
  }

  /**
   * Simply reads the payload of the properties specified by the metadata currently assigned to the
   * provider supplied and generates a block of JSON data that represents the public data elements
   * of that object.
   *
   * @param provider The {@link IMetadataProvider} containing the data that needs to be converted.
   * @return The resultant JSON payload. Result will not be NULL.
   */
  public static String toJson(IMetadataProvider provider) {
    return toJson(provider, null);
  }

  /**
   * Simply reads the payload of the properties specified by the metadata currently assigned to the
   * provider supplied and generates a block of JSON data that represents the public data elements
   * of that object.
   *
   * @param provider The {@link IMetadataProvider} containing the data that needs to be converted.
   * @param valueProcessor The {@link IFunction} used to process object values, optional.
   * @return The resultant JSON payload. Result will not be NULL.
   */
  public static String toJson(
      final IMetadataProvider provider, final IFunction<Object, Object> valueProcessor) {
    final Map<String, Object> map = new HashMap<>();
    IFunction<Object, Object> processor =
        new IFunction<Object, Object>() {
          @Override
          public Object apply(Object value) {
            value = (valueProcessor == null) ? value : valueProcessor.apply(value);
            return (value instanceof ICustomConvertible)
                ? ((ICustomConvertible) value).getValueForSerialization()
                : value;
          }
        };
    JsonSerializer helper = new JsonSerializer(processor);
    helper.toMap(provider, map, map);
    return JSONObject.toJSONString(map);
  }

  /**
   * Parses the JSON data provided and sets the property values accordingly.
   *
   * @param provider The {@link IMetadataProvider} to read into.
   * @param jsonData The JSON data to be hydrated into the instance.
   * @throws JsonDecodeException If something goes wrong during deserialization.
   */
  @SuppressWarnings("unchecked")
  public static void readJsonIntoInstance(IMetadataProvider provider, String jsonData)
      throws JsonDecodeException {
    Map<String, Object> mappedJson = null;
    try {
      Object parsed = JSONValue.parse(jsonData);
      if (parsed instanceof Map) {
        mappedJson = toTypedMap((Map<?, ?>) parsed);
      }
    } catch (Throwable t) {
      throw new JsonDecodeException(t);
    }
    if (mappedJson == null) {
      throw new JsonDecodeException("JSON decode produced a NULL result.");
    }
    JsonSerializer helper = new JsonSerializer();
    helper.readMapIntoInstance(provider, mappedJson, mappedJson);
  }

  /**
   * Maps the incoming JSON payload into property values on the metadata provider supplied.
   *
   * @param provider The {@link IMetadataProvider} that needs to be populated.
   * @param thisContext The map that represents the immediate JSON context.
   * @param rootContext The map that represents the root JSON context.
   * @throws JsonDecodeException If something goes wrong during deserialization.
   */
  @SuppressWarnings("unchecked")
  public void readMapIntoInstance(
      IMetadataProvider provider, Map<String, Object> thisContext, Map<String, Object> rootContext)
      throws JsonDecodeException {
    Object jsonValue;
    FieldMetadata<IMetadataProvider> fieldMetadata;
    String key;
    Map<String, FieldMetadata<IMetadataProvider>> metadataRegistry =
        provider.getFieldMetadata();
    Set<Map.Entry<String, Object>> entrySet = thisContext.entrySet();
    for (Map.Entry<String, Object> entry : entrySet) {
      key = entry.getKey();
      jsonValue = entry.getValue();
      fieldMetadata = metadataRegistry.get(key);
      if (fieldMetadata != null && TextUtils.isEmpty(fieldMetadata.getSerializationTarget())) {
        injectValueIntoInstance(provider, fieldMetadata, jsonValue, rootContext);
      }
    }
    // Now, inject into any declared targets.
    readMapIntoInstanceTargets(provider, metadataRegistry, thisContext, rootContext);
  }

  /**
   * Returns a {@link Map} of string to objects based on the supplied {@link Map}.
   *
   * @param map The map to check.
   * @return If the map supplied is already a {@link Map} of string to objects, the supplied map
   *     with be returned, otherwise a new map is constructed with the supplied values.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> toTypedMap(Map<?, ?> map) {
    boolean isStringifiedMap = true;
    for (Object key : map.keySet()) {
      if (!(key instanceof String)) {
        isStringifiedMap = false;
        break;
      }
    }
    if (isStringifiedMap) {
      return (Map<String, Object>) map;
    }
    HashMap<String, Object> returnValue = new HashMap<String, Object>();
    for (Object key : map.keySet()) {
      returnValue.put(TextUtils.stringify(key), map.get(key));
    }
    return returnValue;
  }

  /**
   * Recursive pull values from the incoming document and sets them in the provider's instance
   * values as specified.
   *
   * @param provider The {@link IMetadataProvider} instance.
   * @param metadataRegistry The previously extracted metadata registry.
   * @param thisContext The current JSON context map.
   * @param rootContext The root JSON context map.
   * @throws JsonDecodeException If something goes wrong during deserialization.
   */
  @SuppressWarnings("unchecked")
  private void readMapIntoInstanceTargets(
      IMetadataProvider provider,
      Map<String, FieldMetadata<IMetadataProvider>> metadataRegistry,
      Map<String, Object> thisContext,
      Map<String, Object> rootContext)
      throws JsonDecodeException {

    String target;
    FieldMetadata<IMetadataProvider> fieldMetadata;
    Object value;
    Collection<FieldMetadata<IMetadataProvider>> mdValues = metadataRegistry.values();
    for (FieldMetadata<IMetadataProvider> fmd : mdValues) {
      target = fmd.getSerializationTarget();
      value = fmd.getValue(provider);
      if (value == null) {
        value = fmd.initValue(null);
        if (value instanceof IMetadataProvider) {
          fmd.setValue(provider, value);
        }
      }
      if (value instanceof IMetadataProvider) {
        IMetadataProvider imp = (IMetadataProvider) value;
        readMapIntoInstanceTargets(imp, imp.getFieldMetadata(), thisContext, rootContext);
      }
      if (!TextUtils.isEmpty(target)) {
        value = extractValue(provider, fmd, target, rootContext);
        injectValueIntoInstance(provider, fmd, value, rootContext);
      }
    }
  }

  /**
   * Extracts a given value from the incoming root context based on the specified target.
   *
   * @param provider The {@link IMetadataProvider}.
   * @param fieldMetadata The {@link FieldMetadata} describing the field.
   * @param target The target specification to hydrate from
   * @param rootContext The root JSON context map.
   * @return The target
   */
  @SuppressWarnings("unchecked")
  private Object extractValue(
      IMetadataProvider provider,
      FieldMetadata<IMetadataProvider> fieldMetadata,
      String target,
      Map<String, Object> rootContext) {
    Map<String, Object> thisContext = rootContext;
    if (target == null || 1L > target.length()) {
      return null;
    }
    String[] path = target.split("\\.");
    Object value = null;
    int index = 0;
    while (value == null && index < path.length) {
      Object val = thisContext.get(path[index]);
      if (val != null) {
        if (index == path.length - 1) {
          value = val;
        } else if (val instanceof Map) {
          thisContext = toTypedMap(((Map<?, ?>) val));
        } else {
          // An intermediate path element is not an object.
          provider.markAsMalformed(fieldMetadata);
          break;
        }
      } else {
        break; // A path element is missing: there is no value.
      }
      index++; // Increment index.
    }
    return value;
  }

  /**
   * Injects the incoming value and sets the appropriate property in the instance provider.
   *
   * @param provider The {@link IMetadataProvider}.
   * @param fieldMetadata The {@link FieldMetadata} describing the field.
   * @param jsonValue The incoming value being injected.
   * @param rootContext The root JSON context map.
   * @throws JsonDecodeException If something goes wrong during deserialization.
   */
  @SuppressWarnings("unchecked")
  private void injectValueIntoInstance(
      IMetadataProvider provider,
      FieldMetadata<IMetadataProvider> fieldMetadata,
      Object jsonValue,
      Map<String, Object> rootContext)
      throws JsonDecodeException {

    if (checkDataType(fieldMetadata, provider, jsonValue) && !ObjectUtils.isEmpty(jsonValue)) {
      Object value;
      Object currentValue = fieldMetadata.getValue(provider);
      value = fieldMetadata.initValue(jsonValue);
      if (value == null || isContainer(currentValue) || !fieldMetadata.isSerializationEnabled()) {
        value = currentValue;
      } else {
        fieldMetadata.setValue(provider, value);
      }

      if (value instanceof IMetadataProvider
          && fieldMetadata.isDcoSyncEnabled()
          && jsonValue instanceof Map) {
        readFromMetadataProviderIntoInstance((IMetadataProvider) value, rootContext, jsonValue);
        if (FieldMetadata.SetterResult.FAILURE.equals(
            fieldMetadata.setValue(provider, prepareValue(value, fieldMetadata.getFieldType())))) {
          provider.markAsMalformed(fieldMetadata);
        }
      } else if (currentValue instanceof List) {
        if (jsonValue instanceof List) {
          readFromListIntoInstance(provider, (List<Object>) jsonValue, rootContext, fieldMetadata);
        }
      } else if (currentValue instanceof Map) {
        if (jsonValue instanceof Map) {
          readFromMapIntoInstance(
              provider, (Map<Object, Object>) jsonValue, rootContext, fieldMetadata);
        }
      } else if (FieldMetadata.SetterResult.FAILURE.equals(
          fieldMetadata.setValue(provider, prepareValue(value, fieldMetadata.getFieldType())))) {
        provider.markAsMalformed(fieldMetadata);
      }
    }
  }

  @SuppressWarnings("rawtypes")
  private boolean isContainer(Object testValue) {
    return (testValue instanceof List || testValue instanceof Map);
  }

  private boolean checkDataType(
      FieldMetadata<IMetadataProvider> fieldMetadata,
      IMetadataProvider provider,
      Object jsonValue) {

    Object currentValue = (fieldMetadata == null) ? null : fieldMetadata.getValue(provider);
    boolean valid = true;
    boolean notManaged =
        fieldMetadata == null
            || isContainer(currentValue)
            || fieldMetadata.isDcoSyncEnabled()
            || Init.Type.OBJECT.equals(fieldMetadata.getFieldType());
    if (fieldMetadata != null && fieldMetadata.isSerializationEnabled() && jsonValue != null) {
      if (currentValue instanceof List && !(jsonValue instanceof List)) {
        valid = false;
      } else if (currentValue instanceof Map && !(jsonValue instanceof Map)) {
        valid = false;
      } else {
        if (!notManaged && isContainer(jsonValue)) {
          Object testedValue = fieldMetadata.initValue(null);
          if (!(testedValue instanceof ICustomConvertible)) {
            valid = false;
          }
        }
      }
    }
    if (!valid) {
      provider.markAsMalformed(fieldMetadata);
    }
    return valid;
  }

  private Object prepareValue(Object value, Init.Type fieldType) {
    if (value instanceof Number) {
      if (Init.Type.DOUBLE.equals(fieldType)) {
        value = ((Number) value).doubleValue();
      } else if (Init.Type.INTEGER.equals(fieldType)) {
        value = ((Number) value).intValue();
      }
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private void readFromListIntoInstance(
      IMetadataProvider provider,
      List<Object> jsonValue,
      Map<String, Object> rootContext,
      FieldMetadata<IMetadataProvider> fmd)
      throws JsonDecodeException {

    Object fieldValue;
    for (Object o : jsonValue) {
      fieldValue = fmd.initValue(prepareValue(o, fmd.getFieldType()));
      if (fieldValue instanceof IMetadataProvider && fmd.isDcoSyncEnabled()) {
        readFromMetadataProviderIntoInstance((IMetadataProvider) fieldValue, rootContext, o);
      }
      if (FieldMetadata.SetterResult.FAILURE.equals(
          fmd.setValue(provider, prepareValue(fieldValue, fmd.getFieldType())))) {
        provider.markAsMalformed(fmd);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void readFromMapIntoInstance(
      IMetadataProvider provider,
      Map<Object, Object> jsonValue,
      Map<String, Object> rootContext,
      FieldMetadata<IMetadataProvider> fmd)
      throws JsonDecodeException {

    Set<Map.Entry<Object, Object>> entrySet = jsonValue.entrySet();
    Object fieldValue, value;
    for (Map.Entry<Object, Object> entry : entrySet) {
      value = entry.getValue();
      fieldValue = fmd.initValue(prepareValue(value, fmd.getFieldType()));
      if (fieldValue instanceof IMetadataProvider && fmd.isDcoSyncEnabled()) {
        readFromMetadataProviderIntoInstance((IMetadataProvider) fieldValue, rootContext, value);
      }
      if (FieldMetadata.SetterResult.FAILURE.equals(
          fmd.setValue(
              provider,
              new AbstractMap.SimpleEntry<>(
                  TextUtils.stringify(entry.getKey()),
                  prepareValue(fieldValue, fmd.getFieldType()))))) {
        provider.markAsMalformed(fmd);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void readFromMetadataProviderIntoInstance(
      IMetadataProvider provider, Map<String, Object> rootContext, Object jsonValue)
      throws JsonDecodeException {

    readMapIntoInstance(provider, toTypedMap((Map<?, ?>) jsonValue), rootContext);
  }

  /**
   * Returns a JSON node map that represents the input objects serialization metadata.
   *
   * @param provider The data object.
   * @return JSON node map that represents the data object.
   */
  public static Map<String, Object> toMap(IMetadataProvider provider) {
    HashMap<String, Object> returnValue = new HashMap<String, Object>();
    JsonSerializer helper = new JsonSerializer();
    helper.toMap(provider, returnValue, returnValue);
    return returnValue;
  }

  /**
   * Converts the given input {@link IMetadataProvider} into a JSON node map representation.
   *
   * @param thisContext The current JSON context map.
   * @param rootContext The root JSON context map.
   * @param provider The current {@link IMetadataProvider} to parse.
   */
  private void toMap(
      IMetadataProvider provider,
      Map<String, Object> thisContext,
      Map<String, Object> rootContext) {
    Map<String, FieldMetadata<IMetadataProvider>> metadataRegistry = provider.getFieldMetadata();
    Set<String> keySet = metadataRegistry.keySet();
    FieldMetadata<IMetadataProvider> metadata;
    String target;
    Object currentObject, priorObject;
    for (String key : keySet) {
      metadata = metadataRegistry.get(key);
      currentObject = metadata.getValue(provider);
      if (currentObject == null) {
        continue;
      }
      target = metadata.getSerializationTarget();
      priorObject = thisContext.get(key);
      Map<String, Object> map =
          (priorObject instanceof Map)
              ? toTypedMap((Map<?, ?>) priorObject)
              : new HashMap<String, Object>();
      Serializable serializable = toSerializable(currentObject, map, rootContext);
      if (!map.isEmpty()) {
        serializable.object = map;
      }
      if (!metadata.isSerializationEnabled() || serializable.object == null) {
      } else if (TextUtils.isEmpty(target)) {
        if (thisContext.get(key) == null || !(serializable.object instanceof Map)) {
          thisContext.put(key, serializable.object);
        } else {
          mergeObject(thisContext, key, toTypedMap((Map<?, ?>) serializable.object));
        }
      } else {
        String[] path = target.split("\\.");
        int index = 0;
        Map<String, Object> thisMap = rootContext;
        while (index < path.length) {
          if (index == path.length - 1) {
            thisMap.put(path[index], serializable.object);
          } else {
            Object obj = thisMap.get(path[index]);
            if (obj instanceof Map) {
              map = toTypedMap((Map<?, ?>) obj);
            } else {
              map = new HashMap<String, Object>();
            }
            thisMap.put(path[index], map);
            thisMap = map;
          }
          index++;
        }
      }
    }
  }

  /**
   * Merge two nodes.
   *
   * @param thisContext Target map
   * @param name Node name
   * @param sourceMap Source map to merge.
   */
  @SuppressWarnings("unchecked")
  private void mergeObject(
      Map<String, Object> thisContext, String name, Map<String, Object> sourceMap) {
    Map<String, Object> targetMap = (Map<String, Object>) thisContext.get(name);

    for (String key : sourceMap.keySet()) {
      Object target = targetMap.get(key);
      Object source = sourceMap.get(key);
      if (target != null && source instanceof Map) {
        mergeObject(targetMap, key, toTypedMap((Map<?, ?>) source));
      } else {
        targetMap.put(key, source);
      }
    }
  }

  /**
   * Converts a field into a {@link Serializable} instance.
   *
   * @param sourceObject The source object of the current instance.
   * @param thisContext The current JSON context map.
   * @param rootContext The root JSON context map.
   * @return A {@link Serializable} instance representing the object.
   */
  private Serializable toSerializable(
      Object sourceObject, Map<String, Object> thisContext, Map<String, Object> rootContext) {
    Serializable serializable = new Serializable();
    sourceObject = (valueProcessor == null) ? sourceObject : valueProcessor.apply(sourceObject);
    if (sourceObject instanceof AbstractEnumerable) {
      serializable.object = sourceObject.toString();
    } else if (sourceObject instanceof IMetadataProvider) {
      toMap((IMetadataProvider) sourceObject, thisContext, rootContext);
      serializable.object = null;
    } else if (sourceObject instanceof Map) {
      serializable.object = toSerializableMap((Map<?, ?>) sourceObject, rootContext);
    } else if (sourceObject instanceof List) {
      serializable.object = toSerializableList((List<?>) sourceObject, rootContext);
    } else if (sourceObject != null) {
      serializable.object = sourceObject;
    }
    return serializable;
  }

  /**
   * Returns a map representation of a generic list object.
   *
   * @param sourceList The source list object.
   * @param rootContext The root JSON context map.
   * @return Map representative list.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private List<Object> toSerializableList(List<?> sourceList, Map<String, Object> rootContext) {

    List<Object> returnValue = new ArrayList<Object>();
    Object obj;
    for (Object srcObj : sourceList) {
      Map map = new HashMap();
      obj = toSerializable(srcObj, map, rootContext).object;
      if (!map.isEmpty()) {
        returnValue.add(map);
      } else if (!ObjectUtils.isEmpty(obj)) {
        returnValue.add(obj);
      }
    }
    return (returnValue.isEmpty()) ? null : returnValue;
  }

  /**
   * Returns a map representation of a generic map object.
   *
   * @param sourceMap The source map of field to objects.
   * @param rootContext The root JSON context map.
   * @return Map representative map.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<String, Object> toSerializableMap(Map<?, ?> sourceMap, Map<String, Object> rootContext) {

    Map<String, Object> returnValue = new HashMap<String, Object>();
    Object obj;
    for (Object key : sourceMap.keySet()) {
      Map map = new HashMap();
      obj = toSerializable(sourceMap.get(key), map, rootContext).object;
      if (!map.isEmpty()) {
        returnValue.put(TextUtils.stringify(key), map);
      } else if (!ObjectUtils.isEmpty(obj)) {
        returnValue.put(TextUtils.stringify(key), obj);
      }
    }
    return (returnValue.isEmpty()) ? null : returnValue;
  }
}
