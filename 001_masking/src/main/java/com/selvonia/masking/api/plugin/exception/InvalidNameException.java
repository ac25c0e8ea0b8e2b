package com.selvonia.masking.api.plugin.exception;

/**
 * Unchecked exception for an object name that fails validation.
 */
public class InvalidNameException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * The message is used as given, with no prefix added.
   */
  public InvalidNameException(String message) {
    super(message);
  }
}
