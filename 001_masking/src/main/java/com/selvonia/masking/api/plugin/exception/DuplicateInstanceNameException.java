package com.selvonia.masking.api.plugin.exception;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Unchecked exception for instance names used by several frameworks; the map holds each name with
 * the framework classes that use it.
 */
public class DuplicateInstanceNameException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public DuplicateInstanceNameException(Map<String, Set<String>> duplicates) {
    // Copied into a TreeMap so the names print sorted, in the form {Reverse=[...]}.
    super("Duplicate instance names: " + new TreeMap<>(duplicates));
  }
}
