package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.driverSupport.DriverSupport;

import java.io.IOException;

/**
 * Loads the driver support of a plugin jar.
 */
public final class DriverSupportUtil {

  private DriverSupportUtil() {
  }

  /**
   * Throws NoSuchElementException when the jar registers no driver support.
   */
  public static DriverSupport loadDriverSupport(String pluginJarPath) throws IOException {
    return new PluginLoader(pluginJarPath, false).discoverDriverSupport();
  }
}
