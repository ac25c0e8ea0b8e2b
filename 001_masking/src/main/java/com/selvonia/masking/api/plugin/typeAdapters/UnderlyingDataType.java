/*
 * Lists the stored value types that masking supports. Each type is tied to its Java class and to
 * the masking type an algorithm uses for it by default. Several types share a masking type: LONG
 * and DOUBLE mask as BIG_DECIMAL, and DATE as LOCAL_DATE_TIME. TypeAdapterFactory relies on this
 * mapping to resolve ADVANCED_OBJECT.
 */
package com.selvonia.masking.api.plugin.typeAdapters;

import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.Date;

public enum UnderlyingDataType {
  STRING(String.class, MaskingType.STRING),
  LOCAL_DATE_TIME(LocalDateTime.class, MaskingType.LOCAL_DATE_TIME),
  BIG_DECIMAL(BigDecimal.class, MaskingType.BIG_DECIMAL),
  BYTE_BUFFER(ByteBuffer.class, MaskingType.BYTE_BUFFER),
  DATE(Date.class, MaskingType.LOCAL_DATE_TIME),
  LONG(Long.class, MaskingType.BIG_DECIMAL),
  DOUBLE(Double.class, MaskingType.BIG_DECIMAL),
  /**
   * BINARY's class is Object, so getByClass(Object.class) returns BINARY.
   */
  BINARY(Object.class, MaskingType.BYTE_BUFFER);

  public static final ImmutableSet<UnderlyingDataType> TYPES = ImmutableSet.copyOf(values());

  private final Class<?> clazz;
  private final MaskingType maskingType;

  UnderlyingDataType(Class<?> classIn, MaskingType naturalTypeIn) {
    this.clazz = classIn;
    this.maskingType = naturalTypeIn;
  }

  public Class<?> getTypeClass() {
    return clazz;
  }

  public MaskingType getAlgorithmMaskingType() {
    return maskingType;
  }

  public static UnderlyingDataType getByClass(Class<?> value) {
    // Matches by exact class equality, so a subclass such as java.sql.Timestamp does not match
    // DATE and the call throws IllegalArgumentException. A null argument matches nothing and then
    // fails while building the message.
    return TYPES.stream().filter(type -> type.clazz.equals(value)).findAny()
        .orElseThrow(() -> new IllegalArgumentException(
            String.format("%s is not a valid class for UnderlyingDateType", value.getName())));
  }
}
