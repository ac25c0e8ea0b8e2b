/*
 * Unchecked exception for a bad assignment of logical fields to a multi-column algorithm. Both
 * constructors start the message with the same prefix naming the algorithm. One appends free text,
 * and the other lists the missing and the unexpected fields.
 */
package com.selvonia.masking.api.plugin.exception;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InvalidMaskingAssignmentException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InvalidMaskingAssignmentException(String algorithmName, String errorMsg) {
    super(buildErrorPrefix(algorithmName) + " " + errorMsg);
  }

  public InvalidMaskingAssignmentException(String algorithmName, Collection<String> missingRequiredFields,
      Collection<String> extraFields) {
    super(formatMultiColumnErrorMessage(algorithmName, missingRequiredFields, extraFields));
  }

  private static String buildErrorPrefix(String algorithmName) {
    return "Invalid multi-column assignment for algorithm '" + algorithmName + "':";
  }

  private static String formatMultiColumnErrorMessage(String algorithmName, Collection<String> missingRequiredFields,
      Collection<String> extraFields) {
    StringBuilder msg = new StringBuilder(buildErrorPrefix(algorithmName));
    // Each collection is copied and sorted, so the message is the same whatever the input order.
    // An empty collection adds nothing, so when both are empty only the prefix remains. For
    // algorithm "addr" with missing {zip, city}, the result ends: The following required logical
    // fields were not assigned: city, zip
    if (!missingRequiredFields.isEmpty()) {
      List<String> sortedList = new ArrayList<>(missingRequiredFields);
      sortedList.sort(String::compareTo);
      msg.append(" The following required logical fields were not assigned: ")
          .append(Joiner.on(", ")
              .join(sortedList));
    }
    if (!extraFields.isEmpty()) {
      List<String> sortedList = new ArrayList<>(extraFields);
      sortedList.sort(String::compareTo);
      msg.append(" The following assigned logical fields were not expected by the algorithm: ")
          .append(Joiner.on(", ")
              .join(sortedList));
    }
    return msg.toString();
  }
}
