/*
 * Holds metadata about values being masked. Fluent setters each return this, so a chain can fill
 * several fields and then end with markReadOnly. Once frozen, every setter goes through
 * checkWritable first and throws before changing anything. The copy constructor reads each value
 * through the interface getters, which lets any MaskValueMetadata implementation be copied. It is
 * also the only path shown here that sets the date-time formatter.
 */
package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.typeAdapters.UnderlyingDataType;
import com.selvonia.masking.api.provider.MaskValueMetadata;

import java.time.format.DateTimeFormatter;

/**
 * Metadata of the values being masked, set through fluent setters. Once marked read-only, every
 * setter refuses with IllegalStateException.
 */
public class MaskValueMetadataImpl implements MaskValueMetadata {
  private UnderlyingDataType storageType;
  /**
   * Starts at the interface's unknown-length sentinel, not zero, so a length that was never set
   * reads back as that sentinel.
   */
  private long maxLength = UNKNOWN_LENGTH_SENTINEL;
  private DateTimeFormatter dateTimeFormatter;
  private int stringMaxLength;
  private boolean stringMaxLengthEncoded;
  private String stringCharsetName;
  private int numericPrecision;
  private MaskingAlgorithm.MaskingType maskingType;
  private boolean readOnly;

  public MaskValueMetadataImpl() {
  }

  /**
   * A writable copy of the given metadata.
   */
  public MaskValueMetadataImpl(MaskValueMetadata other) {
    this.storageType = other.getStorageType();
    this.maxLength = other.getMaxLength();
    this.dateTimeFormatter = other.getDateTimeFormatter();
    this.stringMaxLength = other.getStringMaxLength();
    this.stringMaxLengthEncoded = other.isStringMaxLengthEncoded();
    this.stringCharsetName = other.getStringCharsetName();
    this.numericPrecision = other.getNumericPrecision();
    // The readOnly flag is not copied. A copy of a frozen instance therefore starts writable and
    // can be changed without touching the source.
    this.maskingType = other.getMaskingType();
  }

  /**
   * Only ever sets the flag to true, so a frozen instance can never be unfrozen. Returning this
   * lets it close a setter chain, for example new
   * MaskValueMetadataImpl().maxLength(10).markReadOnly().
   */
  public MaskValueMetadataImpl markReadOnly() {
    readOnly = true;
    return this;
  }

  /**
   * Must come before the assignment in each setter; otherwise a frozen instance would change its
   * field first and only then throw.
   */
  private void checkWritable() {
    if (readOnly) {
      throw new IllegalStateException("Mask value metadata is read-only");
    }
  }

  public MaskValueMetadataImpl storageType(UnderlyingDataType value) {
    checkWritable();
    storageType = value;
    return this;
  }

  public MaskValueMetadataImpl maxLength(long value) {
    checkWritable();
    maxLength = value;
    return this;
  }

  public MaskValueMetadataImpl stringMaxLength(int value) {
    checkWritable();
    stringMaxLength = value;
    return this;
  }

  public MaskValueMetadataImpl stringMaxLengthEncoded(boolean value) {
    checkWritable();
    stringMaxLengthEncoded = value;
    return this;
  }

  public MaskValueMetadataImpl stringCharset(String value) {
    checkWritable();
    stringCharsetName = value;
    return this;
  }

  public MaskValueMetadataImpl numericPrecision(int value) {
    checkWritable();
    numericPrecision = value;
    return this;
  }

  public MaskValueMetadataImpl maskingType(MaskingAlgorithm.MaskingType value) {
    checkWritable();
    maskingType = value;
    return this;
  }

  @Override
  public UnderlyingDataType getStorageType() {
    return storageType;
  }

  @Override
  public long getMaxLength() {
    return maxLength;
  }

  @Override
  public DateTimeFormatter getDateTimeFormatter() {
    return dateTimeFormatter;
  }

  @Override
  public int getStringMaxLength() {
    return stringMaxLength;
  }

  @Override
  public boolean isStringMaxLengthEncoded() {
    return stringMaxLengthEncoded;
  }

  @Override
  public String getStringCharsetName() {
    return stringCharsetName;
  }

  @Override
  public int getNumericPrecision() {
    return numericPrecision;
  }

  @Override
  public MaskingAlgorithm.MaskingType getMaskingType() {
    return maskingType;
  }
}
