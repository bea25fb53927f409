/* Small stand-in for the persistence framework's class DataTypeManager. */
package com.adventnet.db.persistence.metadata;

/** The stand-in's type set is fixed, so there is nothing to set up. */
public class DataTypeManager {
  public static void initialize(Object config) {
  }
}
