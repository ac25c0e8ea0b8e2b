/*
 * Unchecked exception for a bad value in a plugin JAR manifest. The keyed constructors pass the
 * field key and text through getMessage, which names the manifest attribute. For the API version,
 * getMessage also wraps the text as an invalid semantic version. The no-argument and cause-only
 * constructors skip this formatting.
 */
package com.selvonia.masking.api.plugin.exception;

public class InvalidPluginMetadataException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public enum PluginMetadataFieldKey {
    /**
     * Each constant holds the literal manifest attribute name, which getMessage quotes in the
     * message.
     */
    API_VERSION("Selvonia-Extensibility-API-Version"), PLUGIN_NAME("Selvonia-Plugin-Name");

    private final String fieldKey;

    PluginMetadataFieldKey(String fieldKey) {
      this.fieldKey = fieldKey;
    }
  }

  public InvalidPluginMetadataException() {
  }

  public InvalidPluginMetadataException(PluginMetadataFieldKey fieldKey, String message) {
    super(getMessage(fieldKey, message));
  }

  public InvalidPluginMetadataException(PluginMetadataFieldKey fieldKey, String message, Throwable cause) {
    super(getMessage(fieldKey, message), cause);
  }

  public InvalidPluginMetadataException(Throwable cause) {
    super(cause);
  }

  /**
   * Lets subclasses control suppression and stack trace capture while keeping the same message
   * format.
   */
  protected InvalidPluginMetadataException(PluginMetadataFieldKey fieldKey, String message, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(getMessage(fieldKey, message), cause, enableSuppression, writableStackTrace);
  }

  /**
   * For API_VERSION, message is the offending version string and is wrapped in a fixed sentence.
   * For example, "1.x" gives "...'Selvonia-Extensibility-API-Version' : Version '1.x' is not a
   * valid Semantic Version." Any other key appends message unchanged.
   */
  private static String getMessage(PluginMetadataFieldKey fieldKey, String message) {
    // fieldKey must be non-null, because its fieldKey is read before the switch; a null key fails
    // with a NullPointerException.
    StringBuilder messageBuilder =
        new StringBuilder("Invalid value of the JAR manifest field '" + fieldKey.fieldKey + "' : ");
    switch (fieldKey) {
      case API_VERSION:
        messageBuilder.append("Version '" + message + "' is not a valid Semantic Version.");
        break;
      default:
        messageBuilder.append(message);
        break;
    }
    return messageBuilder.toString();
  }
}
