/*
 * Builds a plugin jar on disk from classes on the test class path. The manifest carries the plugin
 * name, implementation version 1.0 and API version 1.0.0. Each listed class is copied in with its
 * nested classes, and a service file names the listed classes.
 */
package com.selvonia.masking.testplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Writes plugin jars from test classes: manifest, service file and class files. */
public final class PluginJars {

  private PluginJars() {
  }

  /**
   * A plugin named pluginName whose service file (under the service interface's name, or none when
   * that is null) lists the given classes.
   */
  public static Path write(Path jar, String pluginName, Class<?> service, Class<?>... classes) throws IOException {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.putValue("Selvonia-Plugin-Name", pluginName);
    attributes.putValue("Implementation-Version", "1.0");
    attributes.putValue("Selvonia-Extensibility-API-Version", "1.0.0");
    try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
      StringBuilder services = new StringBuilder();
      for (Class<?> clazz : classes) {
        services.append(clazz.getName()).append('\n');
        // Directly declared nested classes are copied too, so FlagDriverSupport brings its
        // FlagTask. Anonymous and deeper nested classes are not copied.
        for (Class<?> nested : clazz.getDeclaredClasses()) {
          addClass(jarOut, nested);
        }
        addClass(jarOut, clazz);
      }
      if (service != null) {
        jarOut.putNextEntry(new JarEntry("META-INF/services/" + service.getName()));
        jarOut.write(services.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    return jar;
  }

  private static void addClass(JarOutputStream jarOut, Class<?> clazz) throws IOException {
    // The class file is read as a resource from the class's own loader, under its name with dots
    // turned into slashes.
    String name = clazz.getName().replace('.', '/') + ".class";
    jarOut.putNextEntry(new JarEntry(name));
    try (InputStream in = clazz.getClassLoader().getResourceAsStream(name)) {
      in.transferTo(jarOut);
    }
  }
}
