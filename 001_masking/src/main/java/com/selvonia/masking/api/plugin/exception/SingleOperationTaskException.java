/*
 * Checked exception with only the four standard constructors and no fields or message formatting
 * of its own, so callers must catch or declare it.
 */
package com.selvonia.masking.api.plugin.exception;

public class SingleOperationTaskException extends Exception {

  private static final long serialVersionUID = 1L;

  public SingleOperationTaskException() {
    super();
  }

  public SingleOperationTaskException(String message) {
    super(message);
  }

  public SingleOperationTaskException(String message, Throwable cause) {
    super(message, cause);
  }

  public SingleOperationTaskException(Throwable cause) {
    super(cause);
  }

}
