/*
 * Builds one unchecked exception whose message lists each component name that several components
 * share, followed by the sorted class names of those components.
 */
package com.selvonia.masking.api.plugin.exception;

import com.selvonia.masking.api.plugin.MaskingComponent;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Unchecked exception for a plugin in which several components share a name.
 */
public class DuplicateComponentNameException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public DuplicateComponentNameException(Map<String, List<MaskingComponent>> duplicates) {
    // The class names inside each entry are sorted, and then the entries are sorted as whole
    // strings, so neither map nor list order affects the message. For example, {Reverse=[B, A]}
    // gives "Duplicate component names: Reverse [A, B]".
    super("Duplicate component names: " + duplicates.entrySet().stream()
        .map(e -> e.getKey() + " " + e.getValue().stream().map(c -> c.getClass().getName())
            .sorted().collect(Collectors.toList()))
        .sorted().collect(Collectors.joining(", ")));
  }
}
