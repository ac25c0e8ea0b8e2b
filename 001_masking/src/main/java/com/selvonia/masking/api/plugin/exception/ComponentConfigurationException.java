/*
 * Checked exception for invalid component configuration. Besides the usual constructors, one takes
 * an IOException from Jackson deserialization and replaces its text with a shorter message.
 * generateIOExceptionMessage picks a formatter by exception subtype, and each formatter reads the
 * failing field from the exception's reference path. When the path is empty or no target type is
 * known, Jackson's original message is used unchanged.
 */
package com.selvonia.masking.api.plugin.exception;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class ComponentConfigurationException extends Exception {

  private static final long serialVersionUID = 1L;

  public ComponentConfigurationException() {
  }

  public ComponentConfigurationException(String message) {
    super(message);
  }

  public ComponentConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }

  public ComponentConfigurationException(Throwable cause) {
    super(cause);
  }

  /**
   * Only the rebuilt text is kept. The IOException is not set as the cause, so its stack trace is
   * not carried along.
   */
  public ComponentConfigurationException(IOException e) {
    super(generateIOExceptionMessage(e));
  }

  private static String generateIOExceptionMessage(IOException e) {
    String errorMessage;
    // In Jackson, InvalidFormatException and UnrecognizedPropertyException are both subtypes of
    // MismatchedInputException, so they must be tested first; otherwise the general mismatch
    // branch would catch them.
    if (e instanceof InvalidFormatException) {
      errorMessage = invalidFormatExceptionMessage((InvalidFormatException) e);
    } else if (e instanceof UnrecognizedPropertyException) {
      errorMessage = unrecognizedPropertyExceptionMessage((UnrecognizedPropertyException) e);
    } else if (e instanceof MismatchedInputException) {
      errorMessage = mismatchedInputExceptionMessage((MismatchedInputException) e);
    } else {
      errorMessage = e.getMessage();
    }
    return errorMessage;
  }

  private static String invalidFormatExceptionMessage(InvalidFormatException e) {
    // A value at the top level has no field path, and may have no target type.
    if (e.getPath().isEmpty() || e.getTargetType() == null) {
      return e.getOriginalMessage();
    }
    String value = String.valueOf(e.getValue());

    List<JsonMappingException.Reference> fieldList = e.getPath();
    // The last path element names the field that failed. When that element is an array index its
    // field name is null, so the first element's name is used: a bad item at "columns"[2] reports
    // "columns".
    String field = ObjectUtils.defaultIfNull(fieldList.get(fieldList.size() - 1)
        .getFieldName(), fieldList.get(0)
        .getFieldName());
    Class<?> targetType = e.getTargetType();
    String type = targetType.getTypeName();
    // getEnumConstants is non-null only for enum types, which selects the enum-list branch. For
    // example, value "abc" for an int field "size" gives: Cannot set value "abc" for field "size".
    // Must be of type 'int'.
    Object[] enumValues = targetType.getEnumConstants();

    String generalMessage = "Cannot set value \"" + value + "\" for field \"" + field + "\". ";
    String details;

    if (enumValues != null) {
      String enums = Arrays.toString(enumValues);
      details = "Must be one of the following enum values: " + enums + ".";
    } else {
      details = "Must be of type '" + type + "'.";
    }

    return generalMessage + details;
  }

  private static String unrecognizedPropertyExceptionMessage(UnrecognizedPropertyException e) {
    List<JsonMappingException.Reference> fieldList = e.getPath();
    // The last path element is the property Jackson could not map.
    String field = fieldList.get(fieldList.size() - 1)
        .getFieldName();
    String objectName = e.getReferringClass()
        .getSimpleName();
    Object[] properties = e.getKnownPropertyIds()
        .toArray();
    String props = Arrays.toString(properties);

    return "Unrecognized field \"" + field + "\" for object " + objectName + ". Known fields are: " + props + ".";
  }

  private static String mismatchedInputExceptionMessage(MismatchedInputException e) {
    // A mismatch at the top level has no field path, and may have no target type.
    if (e.getPath().isEmpty() || e.getTargetType() == null) {
      return e.getOriginalMessage();
    }
    String objectType = e.getTargetType()
        .getSimpleName();
    List<JsonMappingException.Reference> fieldList = e.getPath();
    String field = ObjectUtils.defaultIfNull(fieldList.get(fieldList.size() - 1)
        .getFieldName(), fieldList.get(0)
        .getFieldName());

    return "Cannot construct instance of type " + objectType + " for field \"" + field + "\".";
  }
}
