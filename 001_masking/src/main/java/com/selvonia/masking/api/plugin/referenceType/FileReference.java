/*
 * Refers to a file by URI, read and written as the required JSON property "uri". checkValid
 * succeeds only when FileReferenceType can classify the URI. Classification matches the scheme
 * and, for some types, the authority against the enum constants in declaration order.
 * fromSafeReference does the same classification but rethrows a failure as
 * InvalidDependencyException, which needs no throws clause.
 */
package com.selvonia.masking.api.plugin.referenceType;

import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.selvonia.masking.api.plugin.exception.InvalidDependencyException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nonnull;

public final class FileReference extends GenericReference {

  public FileReference() {
  }

  public FileReference(@Nonnull String uri) {
    super(uri);
  }

  @Override
  @JsonProperty(value = "uri", required = true)
  @JsonPropertyDescription(value = "The URI of the referenced file")
  public String getValue() {
    return super.getValue();
  }

  @Override
  public void checkValid() throws ComponentConfigurationException {
    super.checkValid();
    // Called only for its side effect: the returned type is dropped, and an unparsable or
    // unsupported URI throws.
    FileReferenceType.fromReference(this);
  }

  public static enum FileReferenceType {
    SELVONIA_UPLOAD_FILE("selvonia-file", "upload"),
    SELVONIA_MOUNT_FILE("selvonia-file", "mount"),
    HTTP("http", null),
    HTTPS("https", null),
    JAR("jar", "file"),
    FILE("file", null);

    private final String scheme;
    private final String authority;

    private FileReferenceType(String scheme, String authority) {
      this.scheme = scheme;
      this.authority = authority;
    }

    public String getScheme() {
      return scheme;
    }

    public String getAuthority() {
      return authority;
    }

    public static FileReferenceType fromReference(FileReference ref) throws ComponentConfigurationException {
      URI path;
      try {
        // A syntax error is reported with the parser's message appended.
        path = new URI(ref.getValue());
      } catch (URISyntaxException e) {
        throw new ComponentConfigurationException("Invalid URI value for file reference " + e.getMessage());
      }
      for (FileReferenceType type : FileReferenceType.values()) {
        if (type.scheme.equals(path.getScheme()) && (type.authority == null || type.authority.equals(path
            .getAuthority()))) {
          return type;
        }
      }
      throw new ComponentConfigurationException("Invalid URI scheme and/or authority for file reference: "
          + ref.getValue());
    }

    public static FileReferenceType fromSafeReference(FileReference ref) {
      try {
        return fromReference(ref);
      } catch (ComponentConfigurationException e) {
        throw new InvalidDependencyException(e);
      }
    }
  }
}
