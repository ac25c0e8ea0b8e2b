/*
 * Tests three helpers: reading plugin metadata from a jar manifest, mapping SQL column type names
 * to mask value metadata, and rendering a security policy grant as text. Each manifest case builds
 * an empty jar in a JUnit temporary directory and reads it back through
 * PluginMetadata.readManifest.
 */
package com.selvonia.masking.api.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonia.masking.api.plugin.exception.InvalidPluginMetadataException;
import com.selvonia.masking.api.plugin.typeAdapters.UnderlyingDataType;
import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType;
import com.selvonia.masking.api.plugin.utils.security.PolicyEntry;
import com.selvonia.masking.api.provider.MaskValueMetadata;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginMetadataTest {
  @TempDir
  Path dir;

  /**
   * Writes a jar with a manifest and no entries; the manifest sets only the manifest version,
   * plugin name and extensibility API version, with no implementation version.
   */
  private Path jar(String name, String pluginName, String apiVersion) throws Exception {
    Path jar = dir.resolve(name);
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue(PluginMetadata.PLUGIN_NAME_KEY, pluginName);
    manifest.getMainAttributes().putValue(PluginMetadata.EXTENSIBILITY_API_VERSION_KEY, apiVersion);
    // Closing the jar stream on leaving the try block writes the manifest out, so the returned
    // path names a complete jar even though the return sits inside the block.
    try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
      return jar;
    }
  }

  @Test
  void manifestNeedsAValidNameAndSemanticApiVersion() throws Exception {
    PluginMetadata metadata = PluginMetadata.readManifest(jar("ok.jar", "good", "1.2.0"));
    assertEquals("good", metadata.getPluginName());
    // No implementation version was written, so the plugin version is reported as unknown.
    assertEquals("unknown", metadata.getPluginVersion());
    // An API version of 1.x is refused, and the message ends by naming the bad value.
    InvalidPluginMetadataException version = assertThrows(InvalidPluginMetadataException.class,
        () -> PluginMetadata.readManifest(jar("v.jar", "good", "1.x")));
    assertTrue(version.getMessage().endsWith("Version '1.x' is not a valid Semantic Version."));
    // A plugin name holding a colon is refused as well.
    assertThrows(InvalidPluginMetadataException.class, () -> PluginMetadata.readManifest(jar("n.jar", "a:b", "1.0.0")));
  }

  @Test
  void shippedSqlMappingsCoverCommonTypes() {
    // The mapper holds a Unicode charset as state: varchar maps to UTF-8 before any is set, and
    // the setter below changes what NVARCHAR maps to.
    SqlTypeMapper mapper = new SqlTypeMapper();
    MaskValueMetadata varchar = mapper.mapTypeToMetadata("varchar", 100);
    assertEquals(UnderlyingDataType.STRING, varchar.getStorageType());
    assertEquals(MaskingType.STRING, varchar.getMaskingType());
    assertEquals(100, varchar.getMaxLength());
    assertEquals("UTF-8", varchar.getStringCharsetName());
    mapper.setUnicodeCharset("UTF-16");
    MaskValueMetadata nvarchar = mapper.mapTypeToMetadata("NVARCHAR", 20);
    assertEquals("UTF-16", nvarchar.getStringCharsetName());
    assertEquals(20, nvarchar.getMaxLength());
    // INTEGER is stored as a long with numeric precision 9 when length 0 is passed.
    MaskValueMetadata integer = mapper.mapTypeToMetadata("INTEGER", 0);
    assertEquals(UnderlyingDataType.LONG, integer.getStorageType());
    assertEquals(9, integer.getNumericPrecision());
    // NUMBER with length 10 reports a maximum length of 12, so the maximum length is not simply
    // the length passed in.
    MaskValueMetadata number = mapper.mapTypeToMetadata("NUMBER", 10);
    assertEquals(MaskingType.BIG_DECIMAL, number.getMaskingType());
    assertEquals(12, number.getMaxLength());
    assertEquals(MaskingType.LOCAL_DATE_TIME, mapper.mapTypeToMetadata("TIMESTAMP WITH TIME ZONE", 0).getMaskingType());
    // Types with no mapping, such as TIME and GEOMETRY, give null rather than an exception.
    assertNull(mapper.mapTypeToMetadata("TIME", 0));
    assertNull(mapper.mapTypeToMetadata("GEOMETRY", 0));
  }

  @Test
  void policyEntryGrantsEachPermissionToTheCodeBase() {
    // The entry is checked as text: a grant for the code base directory with /- appended, then one
    // line per permission, with actions after the name when present.
    String entry = new PolicyEntry("/opt/plugins", List.of(new RuntimePermission("exitVM"),
        new java.io.FilePermission("/tmp/x", "read"))).toString();
    assertTrue(entry.startsWith("grant codeBase \"file:/opt/plugins/-\" {"), entry);
    assertTrue(entry.contains("permission java.lang.RuntimePermission \"exitVM\";"), entry);
    assertTrue(entry.contains("permission java.io.FilePermission \"/tmp/x\", \"read\";"), entry);
  }
}
