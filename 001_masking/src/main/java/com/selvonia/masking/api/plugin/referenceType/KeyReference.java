/*
 * Names the key a component uses, and the only accepted value is the empty string, meaning the
 * component's built-in key. The no-arg constructor starts from that empty value.
 */
package com.selvonia.masking.api.plugin.referenceType;

import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.annotation.Nonnull;

public final class KeyReference extends GenericReference {
  public KeyReference() {
    super();
    super.setValue("");
  }

  public KeyReference(@Nonnull final String value) {
    super(value);
  }

  @JsonProperty(value = "value", defaultValue = "")
  @JsonPropertyDescription("The key identifier - only \"\" is supported indicating the component's built-in key")
  @Override
  public String getValue() {
    return super.getValue();
  }

  /**
   * Replaces the base check instead of calling it, because the base rejects blank values and would
   * refuse the one value accepted here.
   */
  @Override
  public void checkValid() throws ComponentConfigurationException {
    if (getValue() == null) {
      throw new ComponentConfigurationException("Missing value for key reference");
    } else if (!getValue().equals("")) {
      throw new ComponentConfigurationException("Invalid value for key reference: " + getValue());
    }
  }
}
