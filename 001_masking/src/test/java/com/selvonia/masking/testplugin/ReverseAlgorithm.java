/*
 * A string masking algorithm whose prefix is validated to be at most five characters and is placed
 * before the reversed input.
 */
package com.selvonia.masking.testplugin;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.selvonia.masking.api.provider.ComponentService;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Reverses a string after a configured prefix of at most five characters. */
public class ReverseAlgorithm implements MaskingAlgorithm<String> {
  @JsonProperty("prefix")
  public String prefix = "";

  @Override
  public String getName() {
    return "Reverse";
  }

  @Override
  public void setup(ComponentService serviceProvider) {
  }

  @Override
  public void validate() throws ComponentConfigurationException {
    if (prefix.length() > 5) {
      throw new ComponentConfigurationException("prefix is longer than 5 characters");
    }
  }

  @Override
  public String mask(String input) {
    // Null input stays null. With prefix x, abc masks to xcba, and the prefix itself is not
    // reversed.
    return input == null ? null : prefix + new StringBuilder(input).reverse();
  }
}
