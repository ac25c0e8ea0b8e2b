package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.exception.InvalidNameException;
import com.selvonia.masking.api.plugin.exception.InvalidPluginMetadataException;

import de.skuzzle.semantic.Version;

import lombok.Getter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Starts from defaults and overwrites only the fields the manifest actually supplies. readManifest
 * is the only way to build one, since the constructor is private.
 */
@Getter
public final class PluginMetadata {
  /*-------------------- Static Fields --------------------*/

  public static final String PLUGIN_NAME_KEY = "Selvonia-Plugin-Name";
  public static final String AUTHOR_NAME_KEY = "Implementation-Vendor";
  public static final String PLUGIN_VERSION_KEY = "Implementation-Version";
  public static final String ALGORITHM_API_VERSION_KEY = "Selvonia-Algorithm-API-Version";
  public static final String EXTENSIBILITY_API_VERSION_KEY = "Selvonia-Extensibility-API-Version";
  public static final String DESCRIPTION_KEY = "Description";
  private static final String DEFAULT_AUTHOR_NAME = "unknown";
  private static final String DEFAULT_PLUGIN_VERSION = "unknown";
  private static final String DEFAULT_API_VERSION = "unknown";

  private static final int MAX_PLUGIN_NAME_LEN = 100;
  private static final int MAX_AUTHOR_NAME_LEN = 255;
  private static final int MAX_VERSION_LENGTH  = 64;
  private static final int MAX_DESCRIPTION_LENGTH  = 1024;

  /*-------------------- Instance Fields --------------------*/

  private String pluginName;
  private String authorName;
  private String pluginVersion;
  private String apiVersion;
  private String description;

  /*-------------------- Constructors --------------------*/

  private PluginMetadata(Path jarFile) {
    /* Use defaults until manifest is read if it exists */
    this.pluginName = jarPathToPluginName(jarFile);
    this.authorName = DEFAULT_AUTHOR_NAME;
    this.pluginVersion = DEFAULT_PLUGIN_VERSION;
    this.apiVersion = DEFAULT_API_VERSION;
    this.description = null;
  }

  /**
   * Reads the jar manifest entries from the given jar file if the manifest file exists.
   * <p/>
   * The metadata object will be pre-populated with default values and then
   * overridden if values are found in the manifest. An uncaught exception is thrown if the jar
   * metadata contains invalid values.
   *
   * @param jarFile the path to the jar to be loaded
   * @return PluginMetadata instance holding the jar manifest as plugin metadata
   */
  public static PluginMetadata readManifest(Path jarFile) {
    final PluginMetadata pluginMetadata = new PluginMetadata(jarFile);
    try (FileInputStream fileInputStream = new FileInputStream(jarFile.toFile());
        JarInputStream jarInputStream = new JarInputStream(fileInputStream)) {
      final Manifest manifest = jarInputStream.getManifest();
      // Without a manifest the defaults are kept
      if (manifest == null) {
        return pluginMetadata;
      }
      final Attributes mainAttributes = manifest.getMainAttributes();
      pluginMetadata.pluginName = defaultAndTrim(mainAttributes.getValue(PLUGIN_NAME_KEY),
                                                 pluginMetadata.pluginName, MAX_PLUGIN_NAME_LEN);
      pluginMetadata.authorName = defaultAndTrim(mainAttributes.getValue(AUTHOR_NAME_KEY),
                                                 pluginMetadata.authorName, MAX_AUTHOR_NAME_LEN);
      pluginMetadata.pluginVersion = defaultAndTrim(mainAttributes.getValue(PLUGIN_VERSION_KEY),
                                                    pluginMetadata.pluginVersion, MAX_VERSION_LENGTH);
      // The extensibility key takes precedence over the algorithm key. If both are absent this is
      // null, and the next call replaces it with the "unknown" default.
      final String tmpExtensibilityApiVersion =
          defaultAndTrim(mainAttributes.getValue(EXTENSIBILITY_API_VERSION_KEY),
                         mainAttributes.getValue(ALGORITHM_API_VERSION_KEY),
                         MAX_VERSION_LENGTH);
      // A jar that names neither API version fails validate, because "unknown" is not a semantic
      // version.
      pluginMetadata.apiVersion = defaultAndTrim(tmpExtensibilityApiVersion,
                                                 pluginMetadata.apiVersion, MAX_VERSION_LENGTH);
      // The default description is null, so a manifest without a description leaves it null.
      pluginMetadata.description = defaultAndTrim(mainAttributes.getValue(DESCRIPTION_KEY), pluginMetadata.description, MAX_DESCRIPTION_LENGTH);
      // Only jars with a manifest reach this check. A jar without one returns earlier, keeping
      // "unknown" and the filename-derived name unchecked.
      pluginMetadata.validate();
    } catch (IOException e) {
      // Any I/O failure, including a missing file, is rethrown unchecked and names the jar path.
      throw new RuntimeException("Failed to read manifest for jar: " + jarFile.toString(), e);
    }
    return pluginMetadata;
  }

  /*-------------------- Instance Methods --------------------*/

  /**
   * Validate the plugin metadata, making sure:
   *   - The plugin name is valid
   *   - The API version is parseable in semantic versioning format.
   * An InvalidPluginMetadataException is thrown otherwise.
   */
  private void validate() {
    try {
      // Parses the value after it was cut to 64 characters, so an overlong version is judged in
      // its cut form.
      Version.parseVersion(this.apiVersion);
    } catch (Version.VersionFormatException | IllegalArgumentException e) {
      throw new InvalidPluginMetadataException(InvalidPluginMetadataException.PluginMetadataFieldKey.API_VERSION, this.apiVersion);
    }
    try {
      ObjectNameValidator.validateUnscopedName(this.pluginName);
    } catch (InvalidNameException e) {
      throw new InvalidPluginMetadataException(InvalidPluginMetadataException.PluginMetadataFieldKey.PLUGIN_NAME, this.pluginName);
    }
  }

  /**
   * Given the path to a plugin jar, return the local filename without extension and with symbols
   * replaced by underscores.
   *
   * @param jarPath the full path of the plugin
   * @return the sanitized plugin name without extension
   */
  public static String jarPathToPluginName(Path jarPath) {
    final String jarFileName = jarPath.getFileName().toString();
    final int dotIndex = jarFileName.lastIndexOf('.');
    // The dotIndex > 0 test keeps a leading-dot name whole: ".jar" becomes "_jar". Another
    // example: "my-plugin.v2.jar" becomes "my-plugin.v2" and then "my_plugin_v2".
    final String fileName = dotIndex > 0 ? jarFileName.substring(0, dotIndex) : jarFileName;
    // Replace any character other than letters, digits, underscores and spaces with an underscore.
    return fileName.replaceAll("[^a-zA-Z0-9_ ]", "_");
  }

  /**
   * Null yields the default, which is returned without a length check. Longer values are cut to
   * maxLen characters, so a 300-character vendor keeps its first 255. Whitespace is left as is.
   */
  private static String defaultAndTrim(String value, String defaultValue, int maxLen) {
    if (value == null) {
      return defaultValue;
    }
    if (value.length() <= maxLen) {
      return value;
    }
    return value.substring(0, maxLen);
  }

  @Override
  public String toString() {
    return String.format("Plugin {'embeddedName': '%s', 'version': '%s', 'author': '%s', 'apiVersion': '%s'}",
                         pluginName, pluginVersion, authorName, apiVersion);
  }
}
