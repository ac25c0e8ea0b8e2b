package com.selvonia.masking.testplugin;

import com.selvonia.masking.api.plugin.MaskingComponent;

import java.util.Collection;
import java.util.List;

/** A framework whose one instance takes the name of ReverseAlgorithm's. */
public class ReverseAlias extends ReverseAlgorithm {

  @Override
  public String getName() {
    return "ReverseAlias";
  }

  @Override
  public Collection<MaskingComponent> getDefaultInstances() {
    // The default instance is a plain ReverseAlgorithm, so its name is "Reverse", not
    // "ReverseAlias".
    return List.of(new ReverseAlgorithm());
  }
}
