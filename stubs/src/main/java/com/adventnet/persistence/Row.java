/* Small stand-in for the persistence framework's class Row. */
package com.adventnet.persistence;

import java.util.Map;

public class Row {
  private final Map<String, Object> values;

  public Row(Map<String, Object> values) {
    this.values = values;
  }

  public Object get(String column) {
    return values.get(column);
  }
}
