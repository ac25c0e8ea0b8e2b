/*
 * Drives the packaged maskScript jar through its generate and init commands as a separate process
 * and checks the files they lay down. The generate test checks that an algorithm class and its
 * service entry are written once, that a second generate of the same name is refused with exit
 * status 1 and leaves the edited source alone, and that driverSupport classes behave the same way.
 * The init test lays out a project and checks that a second init into the now-populated folder is
 * refused. It then starts the Gradle wrapper, compiles the sample against libs alone, packs it
 * into a plugin jar by hand and masks a value with it.
 */
package com.selvonia.masking.sdkTools.algorithm;

import static com.selvonia.masking.sdkTools.algorithm.Programs.maskScript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateIT {
    /**
     * JUnit gives each test a fresh temporary folder, so the duplicate checks below only see files
     * written earlier in the same test.
     */
    @TempDir
    Path dir;

    @Test
    void generateWritesTheClassAndItsServiceEntryOnce() throws Exception {
        String source = dir.toString();
        // The "-v Date" option picks the value type, and the assertion below shows that it becomes
        // LocalDateTime in the generated class.
        maskScript("generate", "algorithm", "-p", "com.acme", "-c", "Dates", "-s", source, "-v", "Date");
        assertTrue(Files.readString(dir.resolve("src/main/java/com/acme/Dates.java"))
                .contains("public class Dates implements MaskingAlgorithm<LocalDateTime>"));
        Path services = dir.resolve("src/main/resources/META-INF/services/com.selvonia.masking.api.plugin.MaskingComponent");
        // The service file must hold exactly one line, the fully qualified class name, so that the
        // class is listed as a MaskingComponent.
        assertEquals(List.of("com.acme.Dates"), Files.readAllLines(services));
        // Overwriting the source with a marker lets the next assertions show that the second
        // generate does not rewrite it.
        Path dates = Files.writeString(dir.resolve("src/main/java/com/acme/Dates.java"), "// edited");
        assertTrue(maskScript("generate", "algorithm", "-p", "com.acme", "-c", "Dates", "-s", source)
                .contains("Algorithm named com.acme.Dates has already being configured for this plugin."));
        // Programs.exitStatus holds only the status of the most recent run, so it is checked right
        // after the call it belongs to.
        assertEquals(1, Programs.exitStatus);
        assertEquals("// edited", Files.readString(dates));
        // Generating a driverSupport class registers it under the DriverSupport service file
        // instead of the MaskingComponent one.
        maskScript("generate", "driverSupport", "-p", "com.acme", "-c", "Tasks", "-s", source);
        assertEquals(List.of("com.acme.Tasks"), Files.readAllLines(
                dir.resolve("src/main/resources/META-INF/services/com.selvonia.masking.api.driverSupport.DriverSupport")));
        Path tasks = Files.writeString(dir.resolve("src/main/java/com/acme/Tasks.java"), "// edited");
        // No message or status is checked for this run; only the unchanged marker shows that the
        // class was not rewritten.
        maskScript("generate", "driverSupport", "-p", "com.acme", "-c", "Tasks", "-s", source);
        assertEquals("// edited", Files.readString(tasks));

        // Answers piped in, the value type given by its name.
        maskScript("Numeric\n\n", Map.of(), "generate", "algorithm", "-i", "-p", "com.acme", "-c", "Amounts", "-s", source);
        // With -i, the answers come from standard input, and the first piped line names the value
        // type Numeric, which the generated class carries as BigDecimal.
        assertTrue(Files.readString(dir.resolve("src/main/java/com/acme/Amounts.java"))
                .contains("public class Amounts implements MaskingAlgorithm<BigDecimal>"));
    }

    @Test
    void initLaysOutAProjectWhoseSampleBuildsAndMasks() throws Exception {
        Path project = dir.resolve("project");
        // The build file checked below records the plugin name given by -n, together with an
        // extensibility API version of 1.0.0.
        maskScript("init", "-d", project.toString(), "-n", "sample", "-a", "Acme", "-v", "2.0");
        for (String file : List.of("build.gradle", "settings.gradle", "gradle.properties", "gradlew", "gradlew.bat",
                "gradle/wrapper/gradle-wrapper.jar", "gradle/wrapper/gradle-wrapper.properties",
                "src/main/java/com/sample/SampleAlgorithm.java")) {
            // The file name is passed as the assertion message, so a failure names the missing
            // file.
            assertTrue(Files.isRegularFile(project.resolve(file)), file);
        }
        String buildFile = Files.readString(project.resolve("build.gradle"));
        assertTrue(buildFile.contains("'Selvonia-Plugin-Name': 'sample'"), buildFile);
        assertTrue(buildFile.contains("'Selvonia-Extensibility-API-Version': '1.0.0'"), buildFile);
        assertTrue(maskScript("init", "-d", project.toString(), "-n", "sample", "-a", "Acme", "-v", "2.0")
                .contains("is not empty"));

        // The wrapper starts and reads its properties, down to fetching the distribution.
        Path missingDistribution = dir.resolve("gradle-bin.zip");
        // Pointing distributionUrl at a file URI with nothing behind it lets the wrapper start and
        // read its properties without network access, and the test only needs its "Downloading"
        // line.
        Files.writeString(project.resolve("gradle/wrapper/gradle-wrapper.properties"), "distributionUrl=" + missingDistribution.toUri());
        ProcessBuilder gradlew = new ProcessBuilder("sh", "gradlew", "jar").directory(project.toFile()).redirectErrorStream(true);
        // JAVA_HOME is set to the running JVM and GRADLE_USER_HOME to the temporary folder, so the
        // wrapper does not depend on the machine's own settings or Gradle home.
        gradlew.environment().putAll(Map.of("JAVA_HOME", System.getProperty("java.home"), "GRADLE_USER_HOME", dir.resolve("gradle-home").toString()));
        // Reading the stream to its end blocks until the wrapper process closes its output.
        String wrapperOutput = new String(gradlew.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(wrapperOutput.contains("Downloading file:" + missingDistribution), wrapperOutput);

        // A configured algorithm compiles against libs/ alone.
        Path sample = project.resolve("src/main/java/com/sample/SampleAlgorithm.java");
        // A Jackson-annotated field is inserted after the class header, so the compile below also
        // proves that libs supplies the Jackson annotations, and the mask run can set note through
        // -c.
        Files.writeString(sample, Files.readString(sample).replace("MaskingAlgorithm<String> {",
                "MaskingAlgorithm<String> {\n    @com.fasterxml.jackson.annotation.JsonProperty(\"note\")\n    public String note = \"\";"));
        List<Path> libs;
        try (Stream<Path> files = Files.list(project.resolve("libs"))) {
            libs = files.collect(Collectors.toList());
        }
        // Exactly four jars are expected in libs, and their listing is the failure message.
        assertEquals(4, libs.size(), libs.toString());
        Path classes = Files.createDirectory(dir.resolve("classes"));
        // The system compiler returns 0 on success, and getSystemJavaCompiler needs the test to
        // run on a JDK rather than a bare runtime.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp",
                libs.stream().map(Path::toString).collect(Collectors.joining(java.io.File.pathSeparator)),
                sample.toString()));

        // The manifest carries the same plugin name and API version attributes that the generated
        // build file was seen to write.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Selvonia-Plugin-Name", "sample");
        manifest.getMainAttributes().putValue("Selvonia-Extensibility-API-Version", "1.0.0");
        Path jar = dir.resolve("sample.jar");
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
            // Only the compiled class and the service file go into the jar, and the service entry
            // is what names SampleAlgorithm as a MaskingComponent.
            jarOut.putNextEntry(new JarEntry("com/sample/SampleAlgorithm.class"));
            jarOut.write(Files.readAllBytes(classes.resolve("com/sample/SampleAlgorithm.class")));
            jarOut.putNextEntry(new JarEntry("META-INF/services/com.selvonia.masking.api.plugin.MaskingComponent"));
            jarOut.write(Files.readAllBytes(project.resolve(
                    "src/main/resources/META-INF/services/com.selvonia.masking.api.plugin.MaskingComponent")));
        }
        // The output must contain a line starting with hello, which is the sample's masked value
        // for the input hello.
        assertTrue(maskScript("mask", "-j", jar.toString(), "-f", "SampleAlgorithm", "-c", "{\"note\": \"x\"}", "hello")
                .contains("\nhello"));
    }
}
