/*
 * Read-only description of the value being masked: its storage type, length limits, date
 * formatter, string charset and encoding flag, numeric precision and masking type, each exposed
 * through a getter that algorithms can consult.
 */
package com.selvonia.masking.api.provider;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.typeAdapters.UnderlyingDataType;

import java.time.format.DateTimeFormatter;

public interface MaskValueMetadata {
  /**
   * The values 0 and -1 are reserved as sentinels for length results, so neither can be read as an
   * ordinary length.
   */
  public final static long UNKNOWN_LENGTH_SENTINEL = 0L;
  public final static long UNLIMITED_LENGTH_SENTINEL = -1L;

  public abstract UnderlyingDataType getStorageType();

  public abstract long getMaxLength();

  public abstract DateTimeFormatter getDateTimeFormatter();

  public abstract int getStringMaxLength();

  public abstract boolean isStringMaxLengthEncoded();

  public abstract String getStringCharsetName();

  public abstract int getNumericPrecision();

  public abstract MaskingAlgorithm.MaskingType getMaskingType();
}
