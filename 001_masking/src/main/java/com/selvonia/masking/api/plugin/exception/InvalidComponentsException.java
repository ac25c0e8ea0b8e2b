/*
 * Unchecked exception that reports several failed components at once. The constructor keeps only
 * each failure's message, keyed by component, and getMessage renders one tab-indented line per
 * component with its name, class and message.
 */
package com.selvonia.masking.api.plugin.exception;

import com.selvonia.masking.api.plugin.MaskingComponent;

import java.util.HashMap;
import java.util.Map;

public class InvalidComponentsException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final Map<MaskingComponent, String> errorMap;

  public InvalidComponentsException(Map<MaskingComponent, Throwable> badComponents) {
    errorMap = new HashMap<>();
    badComponents.forEach((k, v) -> errorMap.put(k, v.getMessage()));
  }

  @Override
  public String getMessage() {
    StringBuilder messageBuilder = new StringBuilder();
    messageBuilder.append("\nInvalid components:\n");
    // The map is a HashMap, so the lines come out in no fixed order.
    errorMap.forEach((k, v) -> messageBuilder.append("\t ")
        .append(k.getName())
        .append(" (")
        .append(k.getClass()
            .getCanonicalName())
        .append("): ")
        .append(v)
        .append("\n"));

    return messageBuilder.toString();
  }
}
