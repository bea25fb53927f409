/* Small stand-in for the persistence framework's class DataAccessException. */
package com.adventnet.persistence;

public class DataAccessException extends Exception {
  public DataAccessException(String message) {
    super(message);
  }
}
