package com.selvonia.masking.api.provider;

import com.selvonia.masking.api.plugin.referenceType.FileReference;

import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Discovery Classifier may be given access to exactly one DiscoveryClassifierService object.
 */
public interface DiscoveryClassifierService {

  /**
   * Name of the classifier instance this service was handed to.
   */
  public String getInstanceName();

  public String getDomain();

  /**
   * Caller owns the returned stream and must close it.
   */
  public InputStream openInputFile(@Nonnull FileReference fref);
}
