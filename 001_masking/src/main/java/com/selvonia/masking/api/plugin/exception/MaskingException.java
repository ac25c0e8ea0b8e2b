package com.selvonia.masking.api.plugin.exception;

/**
 * Checked exception for a value that an algorithm cannot mask.
 */
public class MaskingException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Failure of a single value; maskBatch records it at that value's index and carries on.
   */
  public MaskingException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public MaskingException(String message, Throwable cause) {
    super(message, cause);
  }
}
