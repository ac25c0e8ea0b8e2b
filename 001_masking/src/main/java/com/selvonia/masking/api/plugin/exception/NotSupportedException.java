package com.selvonia.masking.api.plugin.exception;

/**
 * Checked exception for a feature that is not supported, such as a file reference scheme.
 */
public class NotSupportedException extends Exception {

  private static final long serialVersionUID = 1L;

  public NotSupportedException(String feature, String kind) {
    // For example, ("ftp", "scheme") gives "Unsupported scheme: ftp".
    super("Unsupported " + kind + ": " + feature);
  }
}
