/*
 * Wraps a single value of one of four kinds (string, decimal, date-time, byte buffer) with a fixed
 * kind tag and a read-only flag. Each public constructor picks the tag from its argument type.
 * Every typed getter and setter first checks that tag and throws
 * InconsistentGenericDataTypeException on a mismatch, rather than failing on a cast. Setters
 * replace the value in place unless the wrapper was built read-only.
 */
package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.exception.InconsistentGenericDataTypeException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;

public final class GenericData {
  /**
   * This is the only mutable field; it may hold null, which getters return unchanged after their
   * type check.
   */
  private Object value;
  private final MaskingAlgorithm.MaskingType type;
  private final boolean readOnly;

  public GenericData(final String strValue, final boolean readOnly) {
    this(strValue, MaskingAlgorithm.MaskingType.STRING, readOnly);
  }

  public GenericData(final BigDecimal numValue, final boolean readOnly) {
    this(numValue, MaskingAlgorithm.MaskingType.BIG_DECIMAL, readOnly);
  }

  public GenericData(final LocalDateTime dateValue, final boolean readOnly) {
    this(dateValue, MaskingAlgorithm.MaskingType.LOCAL_DATE_TIME, readOnly);
  }

  public GenericData(final ByteBuffer byteValue, final boolean readOnly) {
    this(byteValue, MaskingAlgorithm.MaskingType.BYTE_BUFFER, readOnly);
  }

  private GenericData(
      final Object value, final MaskingAlgorithm.MaskingType type, final boolean readOnly) {
    this.value = value;
    this.type = type;
    this.readOnly = readOnly;
  }

  /**
   * The type check runs before the read-only check, so a wrong-kind write to a read-only wrapper
   * reports the kind mismatch.
   */
  private void setObjValue(final Object val, final MaskingAlgorithm.MaskingType maskingType) {
    validateType(maskingType);
    if (readOnly) {
      throw new RuntimeException("Modifying a readonly data.");
    }
    this.value = val;
  }

  public void setValue(final String strValue) {
    setObjValue(strValue, MaskingAlgorithm.MaskingType.STRING);
  }

  public void setValue(final BigDecimal numValue) {
    setObjValue(numValue, MaskingAlgorithm.MaskingType.BIG_DECIMAL);
  }

  public void setValue(final LocalDateTime dateVal) {
    setObjValue(dateVal, MaskingAlgorithm.MaskingType.LOCAL_DATE_TIME);
  }

  public void setValue(final ByteBuffer byteVal) {
    setObjValue(byteVal, MaskingAlgorithm.MaskingType.BYTE_BUFFER);
  }

  private void validateType(final MaskingAlgorithm.MaskingType maskingType) {
    if (!maskingType.equals(type)) {
      throw new InconsistentGenericDataTypeException(type, maskingType);
    }
  }

  public String getStringValue() {
    validateType(MaskingAlgorithm.MaskingType.STRING);
    return (String) value;
  }

  public BigDecimal getBigDecmialValue() {
    validateType(MaskingAlgorithm.MaskingType.BIG_DECIMAL);
    return (BigDecimal) value;
  }

  public LocalDateTime getLocalDateTimeValue() {
    validateType(MaskingAlgorithm.MaskingType.LOCAL_DATE_TIME);
    return (LocalDateTime) value;
  }

  public ByteBuffer getByteBufferValue() {
    validateType(MaskingAlgorithm.MaskingType.BYTE_BUFFER);
    return (ByteBuffer) value;
  }

  /**
   * A null value still carries its kind, so getStringValue on a null STRING wrapper returns null
   * rather than throwing.
   */
  public boolean isNull() {
    return value == null;
  }
}
