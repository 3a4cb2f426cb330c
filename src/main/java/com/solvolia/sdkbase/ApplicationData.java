package com.solvolia.sdkbase;

import java.util.List;

/** Base of the data objects of the SDK components. */
public abstract class ApplicationData {

  /** The SDK components. */
  public enum Component {
    ThreeDS
  }

  /** @return The components that this data belongs to. */
  public abstract List<Component> getComponents();
}
