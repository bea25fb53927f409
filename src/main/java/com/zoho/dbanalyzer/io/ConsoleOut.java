/*
 * Prints one message line to standard output.
 */
package com.zoho.dbanalyzer.io;

public final class ConsoleOut {

  private ConsoleOut() {}

  public static void println(String message) {
    System.out.println(message);
  }
}
