package com.solvolia.nudetect.internal;

/** Holds the JSON value types of fields. */
public final class Init {

  /** Private constructor. */
  private Init() {}

  /** The JSON type of a field's value (of each element for list and map fields). */
  public enum Type {
    STRING,
    INTEGER,
    DOUBLE,
    OBJECT
  }
}
