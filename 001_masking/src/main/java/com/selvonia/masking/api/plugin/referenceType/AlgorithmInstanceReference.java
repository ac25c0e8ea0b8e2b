/*
 * Names an algorithm instance, read and written as the required JSON property "name". checkValid
 * adds a pattern check after the base check.
 */
package com.selvonia.masking.api.plugin.referenceType;

import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.annotation.Nonnull;

public final class AlgorithmInstanceReference extends GenericReference {

  public AlgorithmInstanceReference() {
  }

  public AlgorithmInstanceReference(@Nonnull String name) {
    super(name);
  }

  @Override
  @JsonProperty(value = "name", required = true)
  @JsonPropertyDescription(value = "The algorithm instance name, starting with \":\" for instances provided by this "
      + "plugin")
  public String getValue() {
    return super.getValue();
  }

  @Override
  public void checkValid() throws ComponentConfigurationException {
    super.checkValid();
    // Allowed characters are letters, digits, '-', '_' and inner spaces, with at most one colon.
    // The part before the colon may be empty but must not end in a space, and the name after it
    // must not start with one. The trim comparison also rejects trailing spaces. So ":Mask 1" and
    // "my plugin:Mask" pass, while "a:b:c" and "Mask " fail.
    if (!this.getValue()
        .matches("^(([-0-9a-zA-Z_ ]*[-0-9a-zA-Z_])?:)?[-0-9a-zA-Z_][-0-9a-zA-Z_ ]*$")
        || !this.getValue()
            .trim()
            .equals(this.getValue())) {
      throw new ComponentConfigurationException("Invalid value for algorithm instance reference: \"" + this.getValue()
          + "\"");
    }
  }
}
