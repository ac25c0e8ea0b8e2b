package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.PropertyConfigurable;
import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.selvonia.masking.api.plugin.referenceType.FileReference;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Map backed wrapper for properties.
 *
 * It has additional logic to validate the property values and cast them to
 * concrete types.
 */
public class PropertySetImpl extends HashMap<String, String> implements PropertyConfigurable.PropertySet {
  /*-------------------- Static Fields --------------------*/

  private static final ImmutableList<String> TRUE_VALUES = ImmutableList.of("t", "true");
  /**
   * Matching is case-sensitive, so "True", "TRUE" or "1" fail validation.
   */
  private static final ImmutableList<String> FALSE_VALUES = ImmutableList.of("f", "false");

  private static final long serialVersionUID = 1L;

  /*-------------------- Constructors --------------------*/

  /**
   * Constructor for the property set.
   *
   * @param propertiesIn property values
   * @param metadata the expected metadata for the properties (eg defaults)
   * @throws ComponentConfigurationException if validation fails
   */
  public PropertySetImpl(Map<String, String> propertiesIn,
                         List<PropertyConfigurable.PropertyMetadata> metadata)
      throws ComponentConfigurationException {
    super(propertiesIn);
    // Defaults go in first so that a required property with a default passes, and so the default
    // itself is type-checked.
    injectDefaults(metadata);
    validateInternal(metadata);
  }

  /*-------------------- Static Methods --------------------*/

  /**
   * Helper to validate properties when the properties set does not need to be stored afterwards.
   *
   * @param propertiesIn property values
   * @param metadata the expected metadata for the properties (eg defaults)
   * @throws ComponentConfigurationException if validation fails
   */
  public static void validate(Map<String, String> propertiesIn,
                    List<PropertyConfigurable.PropertyMetadata> metadata)
      throws ComponentConfigurationException {
    // Building the instance is the whole check. The object is discarded.
    new PropertySetImpl(propertiesIn, metadata);
  }

  /*-------------------- Instance Methods --------------------*/

  private void injectDefaults(Collection<PropertyConfigurable.PropertyMetadata> metadata) {
    for (PropertyConfigurable.PropertyMetadata expectedProperty : metadata) {
      String propValue = this.get(expectedProperty.getName());
      // Only absent keys get the default. A key mapped to "" keeps its empty value, and validation
      // then treats it as missing.
      if (expectedProperty.getDefaultValue() != null && propValue == null) {
        // This goes through the superclass, since the overridden put always throws.
        putInternal(expectedProperty.getName(), expectedProperty.getDefaultValue());
      }
    }
  }

  /**
   * Validate the component's configuration properties against the property metadata.
   *
   * @param metadata the expected metadata for the properties
   * @throws ComponentConfigurationException if one of the property does not match the property metadata
   */
  public void validateInternal(List<PropertyConfigurable.PropertyMetadata> metadata) throws ComponentConfigurationException {
    // Problems are collected so that one exception lists every bad property, one per line.
    List<String> errors = new ArrayList<>();
    for (PropertyConfigurable.PropertyMetadata expectedProperty : metadata) {
      String propValue = this.get(expectedProperty.getName());
      // An empty string counts as missing. Optional empty properties skip all type checks.
      if (propValue == null || propValue.length() == 0) {
        if (expectedProperty.isRequired()) {
          errors.add("Missing value for required property " + expectedProperty.getName());
        }
        continue;
      }

      switch (expectedProperty.getType()) {
        case BOOLEAN:
          if (!TRUE_VALUES.contains(propValue) && !FALSE_VALUES.contains(propValue)) {
            errors.add("Invalid boolean value '" + propValue + "' for property " + expectedProperty.getName());
          }
          break;
        case DOUBLE:
          try {
            // This parser accepts forms such as " 1e3 ", "NaN" and "Infinity". NaN fails both
            // comparisons below, so it passes any range.
            double value = new Double(propValue);
            // Check for min, max if defined
            if (expectedProperty.getMinNumericValue() != null && value < expectedProperty.getMinNumericValue()) {
              errors.add("Numeric value '" + propValue + "' for property " + expectedProperty.getName() + " is below minimum value of " + expectedProperty.getMinNumericValue());
            }
            if (expectedProperty.getMaxNumericValue() != null && value > expectedProperty.getMaxNumericValue()) {
              errors.add("Numeric value '" + propValue + "' for property " + expectedProperty.getName() + " is above maximum value of " + expectedProperty.getMaxNumericValue());
            }

          } catch (NumberFormatException e) {
            errors.add("Invalid numeric value '" + propValue + "' for property " + expectedProperty.getName() + ": " + e.getMessage());
          }
          break;
        case ENUM:
          if (!expectedProperty.getEnumValues().contains(propValue)) {
            errors.add("Invalid enum value '" + propValue + "' for property " + expectedProperty.getName());
          }
          break;
        case REGEX:
          try {
            Pattern.compile(propValue);
          } catch (PatternSyntaxException e) {
            errors.add("Invalid regex value '" + propValue + "' for property " + expectedProperty.getName() + ": " + e.getMessage());
          }
          break;
        case FILE:
          try {
            FileReference fileReference = new FileReference(propValue);
            FileReference.checkRequiredReference(fileReference, expectedProperty.getName());
          } catch (ComponentConfigurationException e) {
            errors.add(e.getMessage());
          }
          break;
        case STRING:
          // Nothing to check for Strings
          break;
        default:
          // Reached only for a PropertyType constant not handled above.
          throw new RuntimeException("unreachable code");
      }

    }
    if (errors.size() > 0) {
      throw new ComponentConfigurationException(String.join("\n", errors));
    }
  }

  /**
   * The PropertySet is immutable.
   */
  @Override
  public String put(String key, String value) {
    // Only put is blocked. HashMap mutators such as remove, clear and putAll are not overridden.
    throw new UnsupportedOperationException("PropertySet is immutable");
  }

  private void putInternal(String key, String value) {
    super.put(key, value);
  }

  @Override
  public Boolean getBoolean(String propertyName) {
    String stringValue = this.get(propertyName);
    if (stringValue == null) {
      return null;
    }
    // Any value not in TRUE_VALUES, including "" or an unvalidated string, returns false.
    return TRUE_VALUES.contains(stringValue);
  }

  @Override
  public Double getDouble(String propertyName) {
    String stringValue = this.get(propertyName);
    // A present but empty optional value passes validation as missing, and reads as missing.
    if (stringValue == null || stringValue.isEmpty()) {
      return null;
    }
    return new Double(stringValue);
  }

  @Override
  public Pattern getRegex(String propertyName) {
    String stringValue = this.get(propertyName);
    if (stringValue == null) {
      return null;
    }
    // Compiles a new Pattern on every call.
    return Pattern.compile(stringValue);
  }

  @Override
  public FileReference getFileReference(String propertyName) {
    String stringValue = this.get(propertyName);
    if (stringValue == null) {
      return null;
    }
    return new FileReference(stringValue);
  }
}
