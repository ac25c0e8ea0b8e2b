package com.selvonia.masking.api.plugin.exception;

/**
 * Exception for underlying data that cannot be converted to the algorithm's type before masking.
 */
public class PreMaskTypeConversionException extends Exception {

  private static final long serialVersionUID = 1L;

  public PreMaskTypeConversionException(String fromType, String toType) {
    // For example, ("Integer", "String") gives "Cannot convert value of type Integer to type
    // String for masking".
    super("Cannot convert value of type " + fromType + " to type " + toType + " for masking");
  }
}
