package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.exception.InvalidNameException;

/**
 * Framework for validating various string object names.
 * A valid name must not begin or end with whitespace, must contain no
 * whitespace control characters, and no known illegal characters.
 *
 * Note!! These checks are somewhat loose and will allow invalid names to be
 * valid by this class.
 *
 */
public final class ObjectNameValidator {
  // Known illegal characters for framework component names.
  // NOTE: be sure to update the Unscoped equivalent
  // if this is updated.
  public static final char[] ILLEGAL_SCOPED = {
          '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '"', '?',
    ';', ',', '/', '\\', '`', '+', '=', '[', ']', '{', '}', '|', '<', '>', '\''
  };

  // Known illegal characters for framework unscoped component names.
  // NOTE: be sure to update the regular version if this is updated.
  public static final char[] ILLEGAL_UNSCOPED;
  static {
    // ':' goes first, then every scoped character, so the unscoped set is always the scoped set
    // plus the colon.
    ILLEGAL_UNSCOPED = new char[ILLEGAL_SCOPED.length + 1];
    ILLEGAL_UNSCOPED[0] = ':';
    System.arraycopy(ILLEGAL_SCOPED, 0, ILLEGAL_UNSCOPED, 1, ILLEGAL_SCOPED.length);
  }

  // This class represents what types of masking objects their names are being checked
  // and may be used to produce clearer error messages.
  public enum ObjectType {
    FRAMEWORK("framework"),
    INSTANCE("instance"),
    ALGORITHM_LOGICAL_FIELD("algorithm logical field");

    private final String type;

    private ObjectType(String typeIn) {
      this.type = typeIn;
    }

    @Override
    public String toString() {
      return type;
    }
  }

  // Limit the name length to a sane and reasonable length
  // for the UI.
  public static final int MAX_UNSCOPED_NAME_LENGTH = 100;
  /**
   * Scoped names are "scope:name": 100 for the scope, 1 for ':' and 100 for the name, 201 in
   * total.
   */
  public static final int MAX_SCOPED_NAME_LENGTH = MAX_UNSCOPED_NAME_LENGTH + 1 + MAX_UNSCOPED_NAME_LENGTH;

  // Disallow control characters below 32 but also the DEL character set.
  private static final int IDENTIFIER_MIN_CHAR_VALUE = 32;
  /**
   * Characters above 127 are never looked up and always pass; only ASCII is restricted.
   */
  private static final int IDENTIFIER_MAX_CHAR_CHECK = 127;
  private static final boolean[] VALIDITY_MAP_UNSCOPED = new boolean[IDENTIFIER_MAX_CHAR_CHECK+1];
  private static final boolean[] VALIDITY_MAP_SCOPED = new boolean[IDENTIFIER_MAX_CHAR_CHECK+1];
  static {
    for (int i = 0; i <= IDENTIFIER_MAX_CHAR_CHECK;i++)  {
      if (i < IDENTIFIER_MIN_CHAR_VALUE || i == IDENTIFIER_MAX_CHAR_CHECK) {
        VALIDITY_MAP_SCOPED[i] = false;
        VALIDITY_MAP_UNSCOPED[i] = false;
      } else {
        VALIDITY_MAP_SCOPED[i] = true;
        VALIDITY_MAP_UNSCOPED[i] = true;
      }
    }
    for (char c : ILLEGAL_SCOPED) {
      // Only ASCII characters may appear in these lists, since they index a 128-entry table.
      VALIDITY_MAP_SCOPED[c] = false;
    }
    for (char c : ILLEGAL_UNSCOPED) {
      VALIDITY_MAP_UNSCOPED[c] = false;
    }
  }

  // Utility class just containing static methods, prevent instantiation
  private ObjectNameValidator() {
    throw new RuntimeException("Suppress default constructor for non-instantiability");
  }

  // common name validation code
  private static void validateCommon(String name, final boolean[] validMap, final int maxLength) {
    if (name == null) {
      throw new InvalidNameException("name is null");
    }

    char[] nameChars = name.toCharArray();

    if (nameChars.length == 0) {
      throw new InvalidNameException("name is empty");
    }

    // Only the first and last characters are checked; whitespace inside the name passes unless it
    // is a control character.
    if (Character.isWhitespace(nameChars[0])
            || Character.isWhitespace(nameChars[nameChars.length - 1])) {
      throw new InvalidNameException("name has leading and/or trailing whitespace");
    }

    // Limit the name length to a sane and reasonable length
    // for the UI.
    if  (nameChars.length > maxLength) {
      throw new InvalidNameException(
              "name length exceeds the "
                      + maxLength + " character maximum");
    }

    for (char c : nameChars) {
      // Tab, newline, other values below 32 and DEL (127) are rejected by the table.
      if (c <= IDENTIFIER_MAX_CHAR_CHECK ) {
        // it's an illegal name if it's less than 32 (space) or is a character explicitly looked for.
        if (!validMap[c]) {
          throw new InvalidNameException("name \""
                  + name
                  + "\" contains illegal character '"
                  + c
                  + "'");
        }
      }
    }
  }


  /**
   * Validates the input name, throwing an exception if the name is not valid.
   *
   * This verification merely checks for a limited set of illegal characters.
   *
   * The input string is checked for null and empty string.
   * The input string if first and last letters are white space
   * The input string should be non-empty and not blank, and have no
   * whitespace control characters.
   * No whitespace below a space is allowed.
   */
  public static void validateScopedName(String name) {
    validateCommon(name, VALIDITY_MAP_SCOPED, MAX_SCOPED_NAME_LENGTH);
  }

  // validator for unscoped objects; colons are not allowed.
  public static void validateUnscopedName(String name) {
    validateCommon(name, VALIDITY_MAP_UNSCOPED, MAX_UNSCOPED_NAME_LENGTH);
  }

  public static void validateUnscopedName(String name, int maxLength) {
    validateCommon(name, VALIDITY_MAP_UNSCOPED, maxLength);
  }

  public static void validateUnscopedName(String name, String className, ObjectType type) {
      try {
        validateUnscopedName(name);
      } catch (InvalidNameException e) {
        // Rewraps the failure so the message names the object type and class; the original
        // exception is not kept as a cause.
        throw new InvalidNameException(String.format("Invalid %s name in class %s: %s",
                type, className, e.getMessage()));
      }
  }
}
