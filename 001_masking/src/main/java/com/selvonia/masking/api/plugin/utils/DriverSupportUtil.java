package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.driverSupport.DriverSupport;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * Loads the driver support of a plugin jar.
 */
public final class DriverSupportUtil {

  private DriverSupportUtil() {
  }

  /**
   * The path may be relative to the working directory. Throws NoSuchElementException when the jar
   * registers no driver support.
   */
  public static DriverSupport loadDriverSupport(String pluginJarPath) throws IOException {
    // Made absolute before the loader sees it, so a relative path resolves against the current
    // working directory.
    return new PluginLoader(Paths.get(pluginJarPath).toAbsolutePath().toString(), false).discoverDriverSupport();
  }
}
