package com.selvonia.masking.api.plugin.exception;

/**
 * Exception thrown when no type conversion exists to apply an algorithm of a given type to underlying data of another
 * type.
 */
public class UnsupportedTypeConversionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Both arguments are type names used only in the message text and are not checked.
   */
  public UnsupportedTypeConversionException(String algorithmType, String underlyingType) {
    super("No type conversion exists to apply an algorithm of type " + algorithmType +
        " to underlying data of type " + underlyingType);
  }
}
