package com.selvonia.masking.api.plugin.exception;

import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType;

/**
 * Unchecked exception for a GenericData value read or written as another type than it holds.
 */
public class InconsistentGenericDataTypeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InconsistentGenericDataTypeException(MaskingType storedType, MaskingType requestedType) {
    // For example: "Generic data of type STRING used as BIG_DECIMAL".
    super("Generic data of type " + storedType + " used as " + requestedType);
  }
}
