/*
 * Equality, hashing and emptiness are all computed from one list built by getProperties, which
 * reads each serialization-enabled field through its field metadata and turns empty values into
 * null. A separate per-instance set records fields that JSON decoding could not store, and
 * getMalformedFields walks nested providers to report them keyed by path. JSON output and map
 * views go through JsonSerializer.
 */
package com.solvolia.nudetect.internal;

import com.solvolia.nudetect.internal.validator.library.FieldMetadata;
import com.solvolia.sdkbase.ApplicationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple implementation of the {@link IMetadataProvider} interface.
 *
 *
 */
public abstract class AbstractConvertible extends ApplicationData
    implements IMetadataProvider {

  /**
   * A map of {@link FieldMetadata} values keyed by their corresponding field names.
   */
  protected static final Map<String, FieldMetadata<IMetadataProvider>> FIELD_METADATA =
      new HashMap<>();
  /**
   * Filled only through markAsMalformed; getMalformedFields reports a field found here under its
   * own path instead of descending into its value.
   */
  private final Set<FieldMetadata<IMetadataProvider>> malformedFields = new HashSet<>();

    /** @see Object#equals(Object) */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      // With a null argument the instance counts as equal only when every property is empty, so an
      // instance with no values set equals null.
      boolean identical = true;
      List<Object> myProps = getProperties();
      if (obj == null) {
        for (Object myProp : myProps) {
          if (!ObjectUtils.isEmpty(myProp)) {
            identical = false;
            break;
          }
        }
      } else if (!(obj instanceof AbstractConvertible)) {
        identical = false;
      } else {
        AbstractConvertible other = (AbstractConvertible) obj;
        // Properties are compared pairwise in the order the metadata map yields them, so both
        // sides must produce their lists in the same field order.
        Iterator<Object> myProperties = myProps.iterator();
        List<Object> otherProps = other.getProperties();
        Iterator<Object> otherProperties = otherProps.iterator();
        while (myProperties.hasNext() && identical) {
          if ((!otherProperties.hasNext()) || (!isEquals(myProperties.next(), otherProperties.next()))) {
            identical = false;
            break;
          }
        }
        // A longer list on the other side means extra properties, so the objects differ even if
        // every shared position matched.
        if (identical && otherProperties.hasNext()) {
          identical = false;
        }
      }
      return identical;
    }
    
    /**
     * Character sequences are compared as text; other values match when each side is either empty
     * or equal to the other, so two empty values match but an empty value and 5 do not.
     */
    private boolean isEquals(Object obj1, Object obj2) {
        boolean identical = false;
        if ((obj1 instanceof CharSequence) && (obj2 instanceof CharSequence)){
            identical = TextUtils.isEqual((CharSequence)obj1, (CharSequence)obj2);
        } else if ((ObjectUtils.isEmpty(obj1) || obj1.equals(obj2))
            && (ObjectUtils.isEmpty(obj2) || obj2.equals(obj1))) {
                identical = true;
        }
        return identical;
    }

    /** @see Object#hashCode() */
    @Override
    public int hashCode() {
      // Uses the same property list as equals, with empty values already turned into null.
      return ObjectUtils.getHashCodeFor(getProperties());
    }

    /**
     * Serializes this instance to JSON.
     *
     * @return The JSON representation of this instance.
     */
    public String toJson() {
      return JsonSerializer.toJson(this);
    }

    /**
     * Helper method for getting properties.
     *
     * @return A {@link java.util.List} of Objects.
     */
    protected List<Object> getProperties() {
        List<Object> props = new ArrayList<Object>();
        for (FieldMetadata<IMetadataProvider> fmd : getFieldMetadata().values()) {
            if (fmd.isSerializationEnabled()) {
                Object value = fmd.getValue(this);
                // An empty value and an unset field both become null here, so equals and isEmpty
                // treat them the same way.
                props.add((ObjectUtils.isEmpty(value))
                    ? null
                    : value);
            }
        }
        return props;
    }

  @Override
   public void markAsMalformed(FieldMetadata<IMetadataProvider> field) {
    malformedFields.add(field);
  }

  @Override
   public Map<String, FieldMetadata<IMetadataProvider>> getMalformedFields(String parentName) {
    Map<String, FieldMetadata<IMetadataProvider>> malformed = new HashMap<>();
    IMetadataProvider provider;
    String path;
    FieldMetadata<IMetadataProvider> fmd;
    for (Map.Entry<String, FieldMetadata<IMetadataProvider>> entry : getFieldMetadata().entrySet()) {
      path = entry.getKey();
      fmd = entry.getValue();
      // The path is the field's serialization target if it has one, otherwise the parent name
      // joined with the field name by a dot, e.g. "a" and "b" give "a.b".
      path = MetadataUtils.getFieldPath(fmd, parentName, path);
      if (malformedFields.contains(fmd)) {
        malformed.put(path, fmd);
      } else {
        Object value = fmd.getValue(this);
        // Nested providers report their own malformed fields, using this field's path as their
        // parent name.
        if (value instanceof IMetadataProvider) {
          provider = (IMetadataProvider) value;
          malformed.putAll(provider.getMalformedFields(path));
        }
      }
    }
    return malformed;
  }

    /**
     * @see IMetadataProvider#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // Returns true when there are no serializable properties or all of them are empty.
        for (Object obj : getProperties()) {
            if (!ObjectUtils.isEmpty(obj)) {
                return false;
            }
        }
        return true;
    }

  /**
   * @see IMetadataProvider#viewArray()
   */
  @Override
   public Map<String, Object> viewArray() {
    return JsonSerializer.toMap(this);
  }

      /** @see ApplicationData#getComponents() */
    @Override
    public List<ApplicationData.Component> getComponents() {
      return Collections.singletonList(ApplicationData.Component.ThreeDS);
    }

    /**
     * Sets default values for the instance.
     */
    public void initDefaults() {
        // Intentionally, left empty.
    }

}
