package com.zoho.dbanalyzer.exception;

/**
 * A user input (option, params file or input file) that cannot be used.
 */
public class InputInvalidException extends RuntimeException {

  public InputInvalidException(String message) {
    super(message);
  }
}
