/*
 * Reads lookup files through ComponentService, rejects any that do not decode fully as UTF-8, and
 * logs their SHA-256 hash. The bytes are then parsed in one of two ways: into a list of cleaned
 * lines cached under the component instance name, or, from bytes already read, into a
 * value-to-replacement map split on a literal delimiter. Both paths strip a byte-order mark from
 * the first line only.
 */
package com.selvonia.masking.helpers;

import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.selvonia.masking.api.plugin.referenceType.FileReference;
import com.selvonia.masking.api.provider.ComponentService;
import com.selvonia.masking.api.provider.LogService;
import com.google.common.cache.Cache;
import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

public final class LookupFileVerifier {

  /**
   * Decoding a stream as UTF-8 with readLine keeps the byte-order mark as the first character of
   * the first line, so it has to be removed explicitly.
   */
  public static final String UTF8_BOM = "\uFEFF";
  private LookupFileVerifier() {
  }

  /**
   * Prepare string by trimming space symbols. Also in case when string
   * is first in the list it removes UTF8 BOM header
   *
   * @param input       The string from the replacement list.
   * @param isFirst boolean for identify if a row is first in the list
   * @return the string after it has been formatted.
   */
  public static String cleanString(String input, Boolean isFirst) {
    // Null and whitespace-only input is returned untrimmed, so a blank line stays blank and the
    // caller's emptiness checks decide its fate.
    if (input == null || input.trim().isEmpty()) {
      return input;
    }
    String result = input.trim();

    // isFirst must not be null, because unboxing a null Boolean throws.
    if (isFirst) {
      return treatBOM(result);
    }
    return result;
  }

  public static void verifyEncoding(byte[] bytes) throws ComponentConfigurationException {
    try {
      // A decoder made by newDecoder reports malformed input instead of replacing it, so invalid
      // bytes throw CharacterCodingException; the decoded text is discarded, since the call only
      // serves as a check.
      Charset charset = Charset.availableCharsets().get("UTF-8");
      CharsetDecoder cd = charset.newDecoder();
      cd.decode(ByteBuffer.wrap(bytes));
    } catch (CharacterCodingException ex) {
      throw new ComponentConfigurationException("The Lookup File is not fully UTF-8 encoded!");
    }
  }

  private static String treatBOM(String input) {

    if (input.startsWith(UTF8_BOM)) {
      input = input.substring(1);
    }

    return input;
  }

  public static String getBytesHash(byte[] bytes) {
    return DigestUtils.sha256Hex(bytes);
  }

  /**
   * The stream is closed by try-with-resources, and both verification and read failures are turned
   * into unchecked exceptions that carry the file's value.
   */
  public static byte[] getLookupFileBytes(@Nonnull ComponentService serviceProvider, FileReference lookupFile) {
    try (InputStream is = serviceProvider.openInputFile(lookupFile)) {
      byte[] bytes = ByteStreams.toByteArray(is);
      verifyEncoding(bytes);
      return bytes;
    } catch (ComponentConfigurationException e) {
      throw new RuntimeException("Failed to verify lookup file " +
          lookupFile.getValue() +
          ": " + e.getMessage());
    } catch (IOException e) {
      throw new RuntimeException("Failed to read bytes from lookup file " +
          lookupFile.getValue() +
          ": " + e.getMessage());
    }
  }

  public static Collection<String> setupFile(@Nonnull ComponentService serviceProvider, FileReference lookupFile,
      LogService logger, Cache<String, List<String>> lookupLists) {
    return setupFile(serviceProvider, lookupFile, logger, lookupLists, false);
  }

  public static Collection<String> setupFile(@Nonnull ComponentService serviceProvider, FileReference lookupFile,
      LogService logger, Cache<String, List<String>> lookupLists,
      Boolean allowSingleSpacesLine) {
    try {
      byte[] bytes = getLookupFileBytes(serviceProvider, lookupFile);
      // The hash is computed and logged on every call, even when the cached list is reused.
      logger.info("{0} extensible algorithm uses fileName = {1}, fileHash = {2}",
          serviceProvider.getInstanceName(), lookupFile.getValue(), getBytesHash(bytes));
      // The cache is keyed by instance name, not by file, so the loader runs only on a miss; a
      // later call under the same instance name returns the cached list even if it passes another
      // file.
      return lookupLists.get(serviceProvider.getInstanceName(), () -> {
        try (InputStream is = new ByteArrayInputStream(bytes)) {
          try (BufferedReader reader = new BufferedReader(
              new InputStreamReader(is, StandardCharsets.UTF_8))) {
            List<String> newReplacementList;
            String verifiedLine;
            newReplacementList = new ArrayList<>();

            {
              boolean isFirstLine = true;
              String line;
              while ((line = reader.readLine()) != null) {

                verifiedLine = cleanString(line, isFirstLine);
                // The first line is kept even when blank, because cleanString returns it
                // unchanged; any later blank line is dropped.
                if (isFirstLine && verifiedLine != null) {
                  newReplacementList.add(verifiedLine);
                  isFirstLine = false;
                } else if (verifiedLine != null && !verifiedLine.trim().isEmpty()) {
                  newReplacementList.add(verifiedLine);
                }
              }

              //remove a blank first line, unless it is the only line and single space lines are allowed
              if (!newReplacementList.isEmpty()
                  && newReplacementList.get(0).trim().isEmpty()
                  && ((newReplacementList.size() == 1 && !allowSingleSpacesLine)
                  || newReplacementList.size() > 1)) {
                // Example: the lines "  ", "a", "", "b" build ["  ", "a", "b"], and the blank head
                // is removed, giving ["a", "b"]. A single " " line is kept only when
                // allowSingleSpacesLine is true; otherwise the list is left empty and the next
                // check throws.
                newReplacementList.remove(0);
              }

              // Throwing inside the loader means Guava caches nothing, so the next call retries
              // the load.
              if (newReplacementList.isEmpty()) {
                throw new RuntimeException("Provided lookup file " + lookupFile.getValue() + " was empty.");
              }
              return newReplacementList;
            }
          }
        } catch (IOException e) {
          throw new RuntimeException("Failed to read bytes from lookup file " +
              lookupFile.getValue() +
              ": " + e.getMessage());
        }
      });
    } catch (Exception e) {
      // This also catches loader failures, which Guava wraps before rethrowing, so the final
      // message nests the inner message.
      throw new RuntimeException("Failed to load replacement from file " +
          lookupFile.getValue() +
          ": " + e.getMessage());
    }
  }

  public static Map<String, String> createReplacementMap(byte[] lookupFileBytes, String lookupFileUri, String delimiter,
      boolean caseSensitive) {
    try (InputStream is = new ByteArrayInputStream(lookupFileBytes)) {
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(is, StandardCharsets.UTF_8))) {
        final Map<String, String> map;

        if (caseSensitive) {
          map = new HashMap<>();
        } else {
          // CaseInsensitiveMap lets keys differing only in case collide, so "A" and "a" share one
          // entry and the later line wins.
          map = new CaseInsensitiveMap<>();
        }
        // Quoting makes regex metacharacters literal: an unquoted "|" would be an empty
        // alternation and split between every character.
        String literalDelimiter = Pattern.quote(delimiter);

        String line;

        // Only the first line gets BOM removal, and lines here are not trimmed, so surrounding
        // spaces stay part of keys and replacements.
        if ((line = reader.readLine()) != null) {
          line = treatBOM(line);
          addValueReplacementToMap(map, line, literalDelimiter);
        }

        while ((line = reader.readLine()) != null) {
          addValueReplacementToMap(map, line, literalDelimiter);
        }
        // A blank line still adds the key "" mapped to "", so the map is empty only when the file
        // has no lines at all.
        if (map.isEmpty()) {
          throw new RuntimeException(
              "Provided lookup file " + lookupFileUri + " does not contain any value/replacement pairs.");
        }
        return map;
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to read bytes from lookup file " +
          lookupFileUri +
          ": " + e.getMessage());
    } catch (Exception e) {
      // This also catches the empty-map exception above, so its message reaches the caller behind
      // this prefix.
      throw new RuntimeException("Failed to load replacement from file " +
          lookupFileUri +
          ": " + e.getMessage());
    }
  }

  private static void addValueReplacementToMap(Map<String, String> map, String line, String delimiter) {
    // split drops trailing empty fields and ignores any after the second: "a|b|c" maps a to b,
    // "a|" maps a to "", and "|b" maps "" to b. A repeated key is overwritten by the later line.
    String[] valueReplacement = line.split(delimiter);
    if (valueReplacement.length > 1) {
      map.put(valueReplacement[0], valueReplacement[1]);
    } else if (valueReplacement.length == 1) {
      map.put(valueReplacement[0], "");
    }
  }
}
