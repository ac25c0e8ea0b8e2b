package com.selvonia.masking.api.plugin.utils.external;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * A class loader over plugin jars that can look in the jars before its parent. Classes of the JDK
 * and of the plugin API always come from the parent, so a plugin's MaskingComponent is the
 * host's.
 */
public class PluginFirstClassLoader extends URLClassLoader {
  /**
   * Matched by prefix on the class name; the trailing dot keeps "java." from also matching
   * "javax." names.
   */
  private static final String[] PARENT_ONLY_PREFIXES = {"java.", "javax.", "jdk.", "sun.",
      "com.selvonia.masking.api."};

  /**
   * Kept here instead of in super, which gets null; loadClass delegates through this field, so
   * setParent can replace it.
   */
  private ClassLoader parent = getSystemClassLoader();
  /**
   * Parent-first by default. After setParentFirst(false), jar classes win except for parent-only
   * names.
   */
  private boolean parentFirst = true;

  public PluginFirstClassLoader() {
    // Super's parent is null, so the only delegation is the explicit one in loadClass.
    super(new URL[0], null);
  }

  public void setParent(ClassLoader parent) {
    this.parent = parent;
  }

  public void setParentFirst(boolean parentFirst) {
    this.parentFirst = parentFirst;
  }

  public void addPathFiles(List<File> files) throws IOException {
    // Jars added later are searched after the earlier ones.
    for (File file : files) {
      addURL(file.toURI().toURL());
    }
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // Held while checking and defining, so two threads cannot define the same class twice.
    synchronized (getClassLoadingLock(name)) {
      Class<?> loaded = findLoadedClass(name);
      if (loaded == null) {
        if (parentFirst || isParentOnly(name)) {
          try {
            loaded = parent.loadClass(name);
          } catch (ClassNotFoundException e) {
            // Parent-only names still fall back to the jars when the parent lacks them.
            loaded = findClass(name);
          }
        } else {
          try {
            loaded = findClass(name);
          } catch (ClassNotFoundException e) {
            // A class missing from the jars comes from the parent, and the parent's
            // ClassNotFoundException propagates.
            loaded = parent.loadClass(name);
          }
        }
      }
      if (resolve) {
        resolveClass(loaded);
      }
      return loaded;
    }
  }

  private static boolean isParentOnly(String name) {
    for (String prefix : PARENT_ONLY_PREFIXES) {
      if (name.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }
}
