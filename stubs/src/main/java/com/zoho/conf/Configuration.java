/* Small stand-in for the framework's configuration class Configuration. */
package com.zoho.conf;

public class Configuration {
  /** The system property of that name, e.g. -Dapp.home=... */
  public static String getString(String key) {
    return System.getProperty(key);
  }
}
