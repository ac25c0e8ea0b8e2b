/*
 * A string masking algorithm that resolves another algorithm from a reference during setup, then
 * wraps that algorithm's result in angle brackets. setup must run before mask.
 */
package com.selvonia.masking.testplugin;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.exception.MaskingException;
import com.selvonia.masking.api.plugin.referenceType.AlgorithmInstanceReference;
import com.selvonia.masking.api.provider.ComponentService;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Wraps in angle brackets what the referenced string algorithm makes of the input. */
public class ChainAlgorithm implements MaskingAlgorithm<String> {
  @JsonProperty("target")
  public AlgorithmInstanceReference target = new AlgorithmInstanceReference(":Reverse");

  @JsonProperty("type")
  public MaskingType type = MaskingType.STRING;

  private MaskingAlgorithm<String> delegate;

  @Override
  public String getName() {
    return "Chain";
  }

  @Override
  public void setup(ComponentService serviceProvider) {
    // The reference is resolved with the configured type. Without this call, mask has no delegate
    // to call.
    delegate = serviceProvider.getAlgorithmByName(target, type);
  }

  @Override
  public String mask(String input) throws MaskingException {
    return "<" + delegate.mask(input) + ">";
  }
}
