package com.solvolia.nudetect.internal;

import com.solvolia.nudetect.internal.validator.library.FieldMetadata;

/** Provides utility methods for metadata management. */
public class MetadataUtils {

  /** Private constructor. */
  private MetadataUtils() {}

  /**
   * Calculates the path for the specified field metadata object.
   *
   * @param metadata The {@link FieldMetadata} object representing the field.
   * @param parentName The name of the parent scope.
   * @param fieldName The name of the field.
   * @return The path from this object to the field.
   */
  public static String getFieldPath(
      FieldMetadata<IMetadataProvider> metadata, String parentName, String fieldName) {
    String name = metadata.isSerializationEnabled() ? TextUtils.concat(".", parentName, fieldName) : parentName;
    String target = metadata.getSerializationTarget();
    return TextUtils.isEmpty(target) ? name : target;
  }
}
