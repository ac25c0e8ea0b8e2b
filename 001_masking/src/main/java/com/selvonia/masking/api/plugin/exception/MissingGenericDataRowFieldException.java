package com.selvonia.masking.api.plugin.exception;

import java.util.Set;
import java.util.TreeSet;

/**
 * Unchecked exception for a row whose fields differ from those a multi-column algorithm uses.
 */
public class MissingGenericDataRowFieldException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MissingGenericDataRowFieldException(String algorithmName, Set<String> requiredFields,
      Set<String> providedFields) {
    // Both sets are copied into TreeSets so the fields print sorted, e.g. [first, last]; a null
    // field name would throw here.
    super("Algorithm " + algorithmName + " requires fields " + new TreeSet<>(requiredFields)
        + " but was given " + new TreeSet<>(providedFields));
  }
}
