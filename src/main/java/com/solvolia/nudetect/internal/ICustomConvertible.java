package com.solvolia.nudetect.internal;

/** A value that is written to JSON as another value. */
public interface ICustomConvertible {

  /** @return The value written to JSON in place of this object. */
  Object getValueForSerialization();
}
