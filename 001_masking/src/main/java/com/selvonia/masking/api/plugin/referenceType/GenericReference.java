package com.selvonia.masking.api.plugin.referenceType;

import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

/**
 * Base for string-valued references. The no-argument constructor leaves the value null until it is
 * set.
 */
public abstract class GenericReference {
  private String value;

  GenericReference() {
  }

  GenericReference(@Nonnull final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public void setValue(@Nonnull final String value) {
    this.value = value;
  }

  /**
   * Check that the reference is valid. The base check rejects a blank value.
   */
  public void checkValid() throws ComponentConfigurationException {
    // isBlank treats null, empty and whitespace-only values as missing. Subclasses that call
    // super.checkValid() therefore cannot accept an empty value.
    if (StringUtils.isBlank(value)) {
      throw new ComponentConfigurationException("Blank reference value is invalid");
    }
  }

  /**
   * Check that a required reference is present and valid
   * @param ref Object being tested
   * @param fieldName String name to use in error message
   */
  public static void checkRequiredReference(GenericReference ref, String fieldName) throws ComponentConfigurationException {
    // A null reference is reported as missing instead of failing with a NullPointerException in
    // checkValid.
    if (ref == null) {
      throw new ComponentConfigurationException("Missing required value for reference " + fieldName);
    }

    try {
      ref.checkValid();
    } catch (ComponentConfigurationException ex) {
      // Wraps the subclass's message with the reference type and field name, but drops the
      // original exception as cause.
      throw new ComponentConfigurationException("Invalid " + ref.getClass().getSimpleName() + " reference " + fieldName + ": " + ex.getMessage());
    }
  }

  /**
   * A null reference is allowed here. A non-null one must pass the same checks as a required
   * reference.
   */
  public static void checkOptionalReference(GenericReference ref, String fieldName) throws ComponentConfigurationException {
    if (ref != null) {
      checkRequiredReference(ref, fieldName);
    }
  }
}
