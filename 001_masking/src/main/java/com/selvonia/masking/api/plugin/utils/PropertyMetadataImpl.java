package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.PropertyConfigurable;

import java.util.List;

/**
 * Object describing a single configurable property.
 */
public class PropertyMetadataImpl implements PropertyConfigurable.PropertyMetadata {
  /*-------------------- Instance Fields --------------------*/

  /**
   * Property name.
   */
  private final String name;
  /**
   * The value type. This is used to determine which getter to call for the property.
   */
  private final PropertyConfigurable.PropertyType type;
  /**
   * Whether the property is required.
   */
  private final boolean required;
  /**
   * Default value for the property.
   */
  private String defaultValue;
  /**
   * List of valid values for enum types.
   */
  private List<String> enumValues;
  /**
   * Minimum numeric value.
   */
  private Double minNumeric;
  /**
   * Maximum numeric value.
   */
  private Double maxNumeric;

  /*-------------------- Constructors --------------------*/

  /**
   * Create a new property metadata object.
   */
  public PropertyMetadataImpl(String nameIn, PropertyConfigurable.PropertyType typeIn, boolean isRequired) {
    this.name =  nameIn;
    this.type = typeIn;
    this.required = isRequired;
  }

  /*-------------------- Instance Methods --------------------*/

  @Override
  public String getName() {
    return name;
  }

  @Override
  public PropertyConfigurable.PropertyType getType() {
    return type;
  }

  @Override
  public boolean isRequired() {
    return required;
  }

  @Override
  public String getDefaultValue() {
    return defaultValue;
  }

  /**
   * Optional attributes are set through these chained setters. Name, type and required are fixed
   * by the constructor.
   */
  public PropertyMetadataImpl defaultValue(String defaultValueIn) {
    this.defaultValue = defaultValueIn;
    return this;
  }

  @Override
  public List<String> getEnumValues() {
    return enumValues;
  }

  /**
   * The list is stored as passed. An ENUM property needs it set, because validation calls contains
   * on it for every non-empty value.
   */
  public PropertyMetadataImpl enumValues(List<String> enumValuesIn) {
    this.enumValues = enumValuesIn;
    return this;
  }

  @Override
  public Double getMinNumericValue() {
    return minNumeric;
  }

  /**
   * Validation treats both bounds as inclusive. A null bound leaves that side open.
   */
  public PropertyMetadataImpl minNumericValue(Double minNumericIn) {
    this.minNumeric = minNumericIn;
    return this;
  }

  @Override
  public Double getMaxNumericValue() {
    return maxNumeric;
  }

  public PropertyMetadataImpl maxNumericValue(Double maxNumericIn) {
    this.maxNumeric = maxNumericIn;
    return this;
  }
}
