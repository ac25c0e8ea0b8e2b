package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.NotSupportedException;
import com.selvonia.masking.api.plugin.referenceType.FileReference;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Static helpers only; the constructor throws so even reflection cannot create an instance.
 */
public final class FileReferenceUtils {
  private FileReferenceUtils() {
    throw new RuntimeException("Suppress default constructor for non-instantiability");
  }

  /**
   * Opens an input stream using the given safe reference, and MaskingComponent object as a
   * context/resource loader.
   *
   * <ul>
   *   <li>Valid for {@link FileReference.FileReferenceType#JAR} reference types.
   *   <li>Valid for {@link FileReference.FileReferenceType#HTTP} reference types.
   *   <li>Valid for {@link FileReference.FileReferenceType#HTTPS} reference types.
   * </ul>
   *
   * @param ref the {@link FileReference} object to be used to get input stream.
   * @param component the {@link MaskingComponent} object to be used as a resource loader.
   * @return an input stream reading the referenced resource
   */
  public static InputStream open(final FileReference ref, final MaskingComponent component)
      throws IOException, URISyntaxException, NotSupportedException {
    final FileReference.FileReferenceType resourceType =
        FileReference.FileReferenceType.fromSafeReference(ref);

    // A malformed reference value throws URISyntaxException before any stream is opened.
    final URI uri = new URI(ref.getValue());

    switch (resourceType) {
      case HTTP:
      case HTTPS:
        // Opens a network connection; the caller owns the stream and must close it.
        return uri.toURL().openStream();
      case JAR:
        // Uses only the URI path, resolved through the component's class. A path without a leading
        // "/" is relative to that class's package, and a missing resource yields null rather than
        // an exception.
        return component.getClass().getResourceAsStream(uri.getPath());
      default:
        throw new NotSupportedException(resourceType.getScheme(), "protocol");
    }
  }
}
