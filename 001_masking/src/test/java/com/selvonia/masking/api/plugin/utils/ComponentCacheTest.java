/*
 * Tests ComponentCache against a jar built from three test algorithms in plugin p. It covers
 * default instance names, instances loaded from a JSON file, refused names and unknown instances,
 * chaining through another algorithm with a type check, and the messages ComponentConfigurator
 * gives for bad configuration. Each test starts with a fresh cache in which p's loader has already
 * been created and its instance details discovered.
 */
package com.selvonia.masking.api.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.selvonia.masking.api.plugin.exception.InvalidDependencyException;
import com.selvonia.masking.api.plugin.exception.InvalidNameException;
import com.selvonia.masking.api.plugin.exception.MissingDependencyException;
import com.selvonia.masking.testplugin.ChainAlgorithm;
import com.selvonia.masking.testplugin.FullNameAlgorithm;
import com.selvonia.masking.testplugin.PluginJars;
import com.selvonia.masking.testplugin.ReverseAlgorithm;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentCacheTest {
  @TempDir
  Path dir;

  private ComponentCache cache;
  private Path jar;

  @BeforeEach
  void loadPlugin() throws Exception {
    // The jar is written into the per-test temporary directory, so each test gets its own copy
    // under the same name p.jar.
    jar = PluginJars.write(dir.resolve("p.jar"), "p", MaskingComponent.class,
        ReverseAlgorithm.class, ChainAlgorithm.class, FullNameAlgorithm.class);
    cache = new ComponentCache();
    // The loader is created first and discovery follows; both calls are keyed by the plugin name
    // p, which also becomes the prefix of the default instance names.
    cache.getOrCreatePluginLoader("p", jar.toString(), false);
    cache.discoverInstanceDetails("p");
  }

  @SuppressWarnings("unchecked")
  private String mask(String instanceName, String value) throws Exception {
    // Creates the named instance and prepares it with setupComponentIfNeeded. The cast is
    // unchecked, so an algorithm of another type would fail only inside mask, not here.
    MaskingComponent component = cache.createComponentInstance(instanceName).setupComponentIfNeeded();
    return ((MaskingAlgorithm<String>) component).mask(value);
  }

  @Test
  void namesDefaultInstancesAfterThePluginAndRegistersNewOnes() throws Exception {
    // The default instance names join the plugin and component names with a colon; Reverse in
    // plugin p becomes p:Reverse.
    assertEquals(List.of("p:Chain", "p:FullName", "p:Reverse"), cache.getInstanceNames());
    // With no configuration, Reverse turns "abc" into "cba".
    assertEquals("cba", mask("p:Reverse", "abc"));

    Path instances = Files.writeString(dir.resolve("instances.json"), "[{\"instanceName\": \"tagged\", "
        + "\"className\": \"" + ReverseAlgorithm.class.getName() + "\", \"configuration\": {\"prefix\": \"x-\"}}]");
    cache.loadInstances("p", instances.toString());
    assertEquals("x-cba", mask("tagged", "abc"));

    // A new instance may not take a name of the same form as the defaults, such as p:other; the
    // call is refused with InvalidNameException.
    assertThrows(InvalidNameException.class, () -> cache.newInstance("p:other",
        new ComponentWrapper.ComponentInstanceDetails("p", jar.toString(), "Reverse", ReverseAlgorithm.class.getName(), null), false));
    // An unknown instance name raises MissingDependencyException rather than returning null.
    assertThrows(MissingDependencyException.class, () -> cache.createComponentInstance("nothing"));
  }

  @Test
  void chainsThroughGetAlgorithmByNameAndChecksTheType() throws Exception {
    // "abc" comes back as "<cba>": reversed, then wrapped in angle brackets.
    assertEquals("<cba>", mask("p:Chain", "abc"));

    // Registering the instance with type BIG_DECIMAL does not fail. The mismatch surfaces only
    // when the instance is created and used inside mask.
    cache.newInstance("numbers", new ComponentWrapper.ComponentInstanceDetails("p", jar.toString(), "Chain",
        ChainAlgorithm.class.getName(), new ObjectMapper().readTree("{\"type\": \"BIG_DECIMAL\"}")), false);
    InvalidDependencyException mismatch = assertThrows(InvalidDependencyException.class, () -> mask("numbers", "abc"));
    assertTrue(mismatch.getMessage().contains("is not of type BIG_DECIMAL"));
  }

  @Test
  void configurationErrorsNameTheField() {
    // An unknown JSON field is reported with its name, the target's simple class name and the list
    // of known fields.
    ComponentConfigurationException unknown = assertThrows(ComponentConfigurationException.class,
        () -> ComponentConfigurator.applyConfiguration(new ReverseAlgorithm(), "{\"bogus\": 1}"));
    assertEquals("Unrecognized field \"bogus\" for object ReverseAlgorithm. Known fields are: [prefix].",
        unknown.getMessage());
    ComponentConfigurationException badEnum = assertThrows(ComponentConfigurationException.class,
        () -> ComponentConfigurator.applyConfiguration(new ChainAlgorithm(), "{\"type\": \"TEXT\"}"));
    // An unknown enum name lists the accepted values in MaskingType's declaration order, which
    // begins with STRING.
    assertTrue(badEnum.getMessage().startsWith("Cannot set value \"TEXT\" for field \"type\". Must be one of the "
        + "following enum values: [STRING,"), badEnum.getMessage());
    ComponentConfigurationException badIndex = assertThrows(ComponentConfigurationException.class,
        () -> ComponentConfigurator.applyConfiguration(new ChainAlgorithm(), "{\"type\": 99}"));
    // The number 99 is refused for the enum field as well, with a message that begins the same
    // way; MaskingType has only six values.
    assertTrue(badIndex.getMessage().startsWith("Cannot set value \"99\" for field \"type\"."), badIndex.getMessage());
    MismatchedInputException empty = assertThrows(MismatchedInputException.class,
        () -> new ObjectMapper().readValue("", ReverseAlgorithm.class));
    // Wrapping a Jackson exception keeps only Jackson's original message, without the location
    // details that getMessage would add.
    assertEquals(empty.getOriginalMessage(), new ComponentConfigurationException(empty).getMessage());
  }
}
