/* Small stand-in for the persistence framework's class SchemaBrowserUtil. */
package com.adventnet.persistence;

/** The stand-in has no schema browser to tell, so this does nothing. */
public class SchemaBrowserUtil {
  public static void setReady(boolean ready) {
  }
}
