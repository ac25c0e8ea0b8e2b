/*
 * Lets a string masking algorithm work on a double column. Before masking, values become plain
 * decimal strings with no exponent. After masking, the result is parsed back with Double.valueOf.
 * Null passes through unchanged both ways.
 */
package com.selvonia.masking.api.plugin.typeAdapters;

import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType;
import com.selvonia.masking.api.plugin.exception.PostMaskTypeConversionException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringToDouble implements TypeAdapter<String, Double> {
  @Override
  public MaskingType getAlgorithmType() {
    return MaskingType.STRING;
  }

  @Override
  public UnderlyingDataType getUnderlyingType() {
    return UnderlyingDataType.DOUBLE;
  }

  @Override
  public Double algorithmToUnderlying(String algorithmValue)
      throws PostMaskTypeConversionException {
    if (algorithmValue == null) {
      return null;
    }
    try {
      return Double.valueOf(algorithmValue);
    } catch (NumberFormatException e) {
      // Any masked string Double.valueOf rejects ends here, for example "abc" or an empty string.
      throw new PostMaskTypeConversionException("String", "Double");
    }
  }

  @Override
  public String underlyingToAlgorithm(Double underValue) {
    if (underValue == null) {
      return null;
    }
    // Pattern "#" with every fraction digit a double can have avoids scientific notation, so 1.0E7
    // becomes "10000000" and 0.5 becomes ".5", with a "." whatever the default locale.
    DecimalFormat df = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.ROOT));
    df.setMaximumFractionDigits(340);
    return df.format(underValue);
  }
}
