package com.selvonia.masking.api.plugin.exception;

/**
 * Unchecked exception for a dependency that is declared or resolved in a way that is not allowed.
 */
public class InvalidDependencyException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InvalidDependencyException(String message) {
    super(message);
  }

  public InvalidDependencyException(Throwable cause) {
    // Reuses the cause's message, which may be null.
    super(cause.getMessage(), cause);
  }
}
