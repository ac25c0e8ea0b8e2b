/*
 * Helpers for string-masking algorithms: resolving and applying an output case, choosing a length
 * limit, checking name particles, abbreviating, and splitting text into words while joining
 * hyphenated parts. classifyCase is meant to feed getConfiguredCase; it turns PRESERVE_INPUT into
 * ALL_UPPER or ALL_LOWER when the input allows, and both PRESERVE options leave the text
 * unchanged.
 */
package com.selvonia.masking.helpers;

import com.selvonia.masking.api.provider.ComponentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * string algorithm utilities
 */
public final class StringUtil {
  public static final String WORDS_DELIMITER = " ";
  public static final String HYPHEN = "-";
  public static final String DOT = ".";
  public static final String EMPTY_STRING = "";

  public enum CaseClassification {
    PRESERVE_LOOKUP_FILE,
    PRESERVE_INPUT,
    ALL_LOWER,
    ALL_UPPER
  }

  public static final String caseClassificationDescription = "Available options to choose from:\n" +
      "        PRESERVE_LOOKUP_FILE - use the unmodified replacement value\n" +
      "        PRESERVE_INPUT       - preserve case of input value. If mixed - use unmodified replacement value\n" +
      "        ALL_LOWER            - force the output to lowercase\n" +
      "        ALL_UPPER            - force the output to uppercase";

  private StringUtil() {
    throw new UnsupportedOperationException();
  }

  /**
   * Examples: "ABC-1" gives ALL_UPPER, "abc" gives ALL_LOWER, and mixed "Abc" or letterless "123"
   * stay PRESERVE_INPUT. Letters that are neither lower nor upper case clear neither flag, so they
   * yield ALL_UPPER, because upper is checked first.
   */
  public static CaseClassification classifyCase(final String input, final CaseClassification configuredCase) {
    CaseClassification result = configuredCase;
    if (configuredCase == CaseClassification.PRESERVE_INPUT) {
      boolean isAllUpper = true;
      boolean isAllLower = true;
      boolean isInputContainLetter = false;
      for (char c : input.toCharArray()) {
        if (Character.isLetter(c)) {
          isInputContainLetter = true;
          if (Character.isLowerCase(c)) {
            isAllUpper = false;
          } else if (Character.isUpperCase(c)) {
            isAllLower = false;
          }
        }
      }
      if (isInputContainLetter) {
        if (isAllUpper) {
          result = CaseClassification.ALL_UPPER;
        } else if (isAllLower) {
          result = CaseClassification.ALL_LOWER;
        }
      }
    }
    return result;
  }

  /**
   * Only the two ALL_ cases change the text; the conversions use the default locale.
   */
  public static String getConfiguredCase(String input, CaseClassification inputCase) {
    switch (inputCase) {
      case PRESERVE_INPUT:
      case PRESERVE_LOOKUP_FILE:
        // do nothing
        break;
      case ALL_LOWER:
        return input.toLowerCase();
      case ALL_UPPER:
        return input.toUpperCase();
    }

    return input;
  }

  public static String removeTrailingDot(String input) {
    if (input.endsWith(DOT)) {
      input = input.substring(0, input.length() - 1);
    }
    return input;
  }

  /**
   * A value of 0 from either source means no limit from that source. With configured 30 and field
   * 20 the result is 20; with configured 0 and field 20 it is 20; with both 0 it is 0.
   */
  public static int getSizeLimit(int configuredLengthOfDestinationColumn, @Nonnull ComponentService serviceProvider) {
    int result = 0;
    int fieldSize = (serviceProvider.getMaskValueMetadata() != null)
        ? serviceProvider.getMaskValueMetadata().getStringMaxLength() : 0;
    if (configuredLengthOfDestinationColumn == 0 && fieldSize == 0) {
      return result;
    } else {
      if (configuredLengthOfDestinationColumn == 0) {
        result = fieldSize;
      } else if (fieldSize == 0) {
        result = configuredLengthOfDestinationColumn;
      } else {
        result = Math.min(fieldSize, configuredLengthOfDestinationColumn);
      }
    }
    return result;
  }

  /**
   * One trailing dot is dropped and the word lowercased before lookup, so "Van." matches "van";
   * the sets must hold lowercase entries.
   */
  public static boolean isParticleToRemove(String word, Set<String> particlesToRemove) {
    word = StringUtil.removeTrailingDot(word);
    return particlesToRemove.contains(word.toLowerCase());
  }

  public static boolean isParticleToPreserve(String word, Set<String> particlesToPreserve,
                                             Set<String> particlesToRemove) {
    word = StringUtil.removeTrailingDot(word);
    // Membership in the removal set overrides preservation.
    return particlesToPreserve.contains(word.toLowerCase()) && !particlesToRemove.contains(word.toLowerCase());
  }

  /**
   * "John" becomes "J."; empty and one-character names are returned unchanged.
   */
  public static String abbreviateName(String name) {
    if (!name.isEmpty() && name.length() != 1) {
      return name.charAt(0) + ".";
    }
    return name;
  }

  /**
   * Example: "Smith -  Jones" collapses to "Smith - Jones", then loses the spaces beside the
   * hyphen, giving ["Smith-Jones"].
   */
  public static List<String> concatenateOnHyphen(String str) {

    // join words around '-' by removing the spaces next to it, keeping a leading "- " and a trailing " -"
    if (str.contains(HYPHEN)) {

      // trim multiple spaces to 1
      str = str.replaceAll("\\s+", " ");

      String head = "";
      String trail = "";
      // A leading "- " and a trailing " -" are set aside so a lone edge hyphen stays a separate
      // word: "- a" gives ["-", "a"].
      if (str.startsWith("- ")) {
        head = "- ";
        str = str.substring(2);
      }
      if (str.endsWith(" -")) {
        trail = " -";
        str = str.substring(0, str.length() - 2);
      }

      str = str.replaceAll("- ", HYPHEN);
      str = str.replaceAll(" -", HYPHEN);
      str = head + str + trail;
    }
    // Leading whitespace is not trimmed, so " a" splits into ["", "a"].
    String[] words = getSeparateWordsFromString(str);

    List<String> originalList = new ArrayList<>();
    Collections.addAll(originalList, words);
    return originalList;
  }

  private static String[] getSeparateWordsFromString(String input) {
    return input.split("\\s+");
  }
}
