/*
 * Tests PluginLoader.discoverAlgorithms on jars written during the test. It checks that every
 * registered component is found and loaded through PluginFirstClassLoader, that a relative path
 * works, and that discovery falls back to scanning classes when there is no service file. It also
 * checks that jars with duplicate component names, duplicate instance names or an invalid
 * component are refused.
 */
package com.selvonia.masking.api.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.DuplicateComponentNameException;
import com.selvonia.masking.api.plugin.exception.DuplicateInstanceNameException;
import com.selvonia.masking.api.plugin.exception.InvalidComponentsException;
import com.selvonia.masking.testplugin.BadRowAlgorithm;
import com.selvonia.masking.testplugin.ChainAlgorithm;
import com.selvonia.masking.testplugin.DuplicateReverse;
import com.selvonia.masking.testplugin.FullNameAlgorithm;
import com.selvonia.masking.testplugin.PluginJars;
import com.selvonia.masking.testplugin.ReverseAlgorithm;
import com.selvonia.masking.testplugin.ReverseAlias;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLoaderTest {
  @TempDir
  Path dir;

  /**
   * Collects the component names into a TreeSet so failure output is sorted. Comparing it with
   * Set.of uses set equality, so order never decides the result.
   */
  private Set<String> names(Set<MaskingComponent> components) {
    return components.stream().map(MaskingComponent::getName).collect(Collectors.toCollection(TreeSet::new));
  }

  @Test
  void discoversComponentsOfTheJarInItsOwnClassLoader() throws Exception {
    Path jar = PluginJars.write(dir.resolve("p.jar"), "p", MaskingComponent.class,
        ReverseAlgorithm.class, ChainAlgorithm.class, FullNameAlgorithm.class);
    Set<MaskingComponent> found = new PluginLoader(jar.toString(), false).discoverAlgorithms();
    assertEquals(Set.of("Chain", "FullName", "Reverse"), names(found));
    MaskingComponent reverse = found.stream().filter(c -> c.getName().equals("Reverse")).findAny().get();
    // The test classes are also on the test's own class path, yet Reverse must be defined by
    // PluginFirstClassLoader. This shows the component was loaded from the jar.
    assertTrue(reverse.getClass().getClassLoader() instanceof com.selvonia.masking.api.plugin.utils.external.PluginFirstClassLoader);

    // The jar goes to target, relative to the working directory, so the loader must resolve a path
    // that is not absolute.
    Path relative = PluginJars.write(Paths.get("target", "relative.jar"), "r", MaskingComponent.class, ReverseAlgorithm.class);
    assertEquals(Set.of("Reverse"), names(new PluginLoader(relative.toString(), false).discoverAlgorithms()));
  }

  @Test
  void scansTheClassesWhenTheServiceFileIsMissing() throws Exception {
    // With null in place of the service interface, the jar has no service file, so both algorithms
    // must be found by scanning the jar's classes.
    Path jar = PluginJars.write(dir.resolve("p.jar"), "p", null, ReverseAlgorithm.class, ChainAlgorithm.class);
    assertEquals(Set.of("Chain", "Reverse"), names(new PluginLoader(jar.toString(), false).discoverAlgorithms()));
  }

  @Test
  void refusesBadPlugins() throws Exception {
    Path duplicates = PluginJars.write(dir.resolve("d.jar"), "d", MaskingComponent.class,
        ReverseAlgorithm.class, DuplicateReverse.class);
    // Two classes that both claim the name Reverse make the whole discovery fail; neither one is
    // chosen over the other.
    DuplicateComponentNameException duplicate = assertThrows(DuplicateComponentNameException.class,
        () -> new PluginLoader(duplicates.toString(), false).discoverAlgorithms());
    assertTrue(duplicate.getMessage().contains("Reverse"));

    Path sharedInstance = PluginJars.write(dir.resolve("s.jar"), "s", MaskingComponent.class,
        ReverseAlgorithm.class, ReverseAlias.class);
    DuplicateInstanceNameException instance = assertThrows(DuplicateInstanceNameException.class,
        () -> new PluginLoader(sharedInstance.toString(), false).discoverAlgorithms());
    // The message shows the shared instance name as a sorted map entry, "Reverse=", followed by
    // the classes that use it.
    assertTrue(instance.getMessage().contains("Reverse="), instance.getMessage());

    Path badRow = PluginJars.write(dir.resolve("b.jar"), "b", MaskingComponent.class, BadRowAlgorithm.class);
    InvalidComponentsException invalid = assertThrows(InvalidComponentsException.class,
        () -> new PluginLoader(badRow.toString(), false).discoverAlgorithms());
    // A component that fails its checks, here BadRow, is named in the InvalidComponentsException
    // message.
    assertTrue(invalid.getMessage().contains("BadRow"), invalid.getMessage());
  }
}
