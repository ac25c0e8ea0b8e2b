/*
 * Builds the message for a dependency that cannot be found or opened. It uses either free text or
 * a reference; a reference is described by its class's simple name and its value in quotes.
 */
package com.selvonia.masking.api.plugin.exception;

import com.selvonia.masking.api.plugin.referenceType.GenericReference;

/**
 * Unchecked exception for a dependency that cannot be found or opened.
 */
public class MissingDependencyException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MissingDependencyException(String message) {
    super(message);
  }

  public MissingDependencyException(GenericReference reference) {
    super(describe(reference));
  }

  public MissingDependencyException(GenericReference reference, Throwable cause) {
    // The cause's message goes after a colon at the end of the reference description, and the
    // cause itself is kept as this exception's cause.
    super(describe(reference) + ": " + cause.getMessage(), cause);
  }

  private static String describe(GenericReference reference) {
    return "Missing dependency " + reference.getClass().getSimpleName() + " \"" + reference.getValue() + "\"";
  }
}
