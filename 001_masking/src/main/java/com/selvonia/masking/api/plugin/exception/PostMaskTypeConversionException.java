package com.selvonia.masking.api.plugin.exception;

/**
 * Exception for a masked value that cannot be converted back to the type of the underlying data.
 */
public class PostMaskTypeConversionException extends Exception {

  private static final long serialVersionUID = 1L;

  public PostMaskTypeConversionException(String fromType, String toType) {
    // For example, ("String", "Integer") gives "Cannot convert masked value of type String to type
    // Integer".
    super("Cannot convert masked value of type " + fromType + " to type " + toType);
  }
}
