package com.solvolia.nudetect.internal;

import com.solvolia.nudetect.internal.validator.library.FieldMetadata;

import java.util.Map;

/** An object whose fields are described by {@link FieldMetadata} for JSON. */
public interface IMetadataProvider {

  /** @return The field metadata keyed by the JSON names of the fields. */
  Map<String, FieldMetadata<IMetadataProvider>> getFieldMetadata();

  /**
   * Records that the JSON value of a field could not be read.
   *
   * @param field The field.
   */
  void markAsMalformed(FieldMetadata<IMetadataProvider> field);

  /**
   * @param parentName The path of this object in the document, or null at its root.
   * @return The malformed fields of this object and of its nested objects, keyed by their paths.
   */
  Map<String, FieldMetadata<IMetadataProvider>> getMalformedFields(String parentName);

  /** @return true if no field holds a value. */
  boolean isEmpty();

  /** @return The JSON node map of this object. */
  Map<String, Object> viewArray();
}
