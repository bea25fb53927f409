/* Small stand-in for the persistence framework's class MetaDataException. */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
  public MetaDataException(String message) {
    super(message);
  }

  public MetaDataException(String message, Throwable cause) {
    super(message, cause);
  }
}
