/*
 * Lets a string masking algorithm work on a long column. Values are handed over as their decimal
 * toString form and read back with Long.valueOf. Null stays null in both directions.
 */
package com.selvonia.masking.api.plugin.typeAdapters;

import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType;
import com.selvonia.masking.api.plugin.exception.PostMaskTypeConversionException;

public class StringToLong implements TypeAdapter<String, Long> {
  @Override
  public MaskingType getAlgorithmType() {
    return MaskingType.STRING;
  }

  @Override
  public UnderlyingDataType getUnderlyingType() {
    return UnderlyingDataType.LONG;
  }

  @Override
  public Long algorithmToUnderlying(String algorithmValue) throws PostMaskTypeConversionException {
    if (algorithmValue == null) {
      return null;
    }
    try {
      return Long.valueOf(algorithmValue);
    } catch (NumberFormatException e) {
      // Reached for a masked result that is not a whole decimal within long range, for example
      // "12.5" or "9223372036854775808".
      throw new PostMaskTypeConversionException("String", "Long");
    }
  }

  @Override
  public String underlyingToAlgorithm(Long underValue) {
    if (underValue == null) {
      return null;
    }
    return underValue.toString();
  }
}
