/*
 * Runs the packaged maskScript mask command against a plugin jar that is rebuilt before each test.
 * The tests check plain, chained, instance-file and configured masking, multi-column rows and
 * their column mapping, and the messages printed for bad input. The last test checks that plugin
 * code trying to write a file is stopped by the sandbox.
 */
package com.selvonia.masking.sdkTools.algorithm;

import static com.selvonia.masking.sdkTools.algorithm.Programs.maskScript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.testplugin.ChainAlgorithm;
import com.selvonia.masking.testplugin.FullNameAlgorithm;
import com.selvonia.masking.testplugin.PluginJars;
import com.selvonia.masking.testplugin.ReverseAlgorithm;
import com.selvonia.masking.testplugin.WriterAlgorithm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaskScriptIT {
    @TempDir
    Path dir;

    private String mainJar;

    /**
     * The jar is written into each test's fresh temporary folder, with three algorithms under the
     * plugin name acme.
     */
    @BeforeEach
    void buildPlugin() throws Exception {
        mainJar = PluginJars.write(dir.resolve("main.jar"), "acme", MaskingComponent.class,
                ReverseAlgorithm.class, ChainAlgorithm.class, FullNameAlgorithm.class).toString();
    }

    /**
     * Joining with the platform line separator checks that the lines appear consecutively, not
     * merely somewhere each.
     */
    private static void assertLines(String output, String... lines) {
        assertTrue(output.contains(String.join(System.lineSeparator(), lines)), output);
    }

    @Test
    void masksWithInstancesConfigurationsAndChaining() throws Exception {
        assertLines(maskScript("mask", "-j", mainJar, "-n", "Reverse", "abc", "def"), "cba", "fed");
        // With no values given as arguments, values piped on standard input are masked one per
        // line, and Chain wraps the reversed value in angle brackets.
        assertLines(maskScript("abc\nxy\n", Map.of(), "mask", "-j", mainJar, "-n", "acme:Chain"), "<cba>", "<yx>");
        // The -f option names the framework and -c gives its JSON configuration, here a prefix put
        // before the masked value.
        assertLines(maskScript("mask", "-j", mainJar, "-f", "Reverse", "-c", "{\"prefix\": \"x-\"}", "abc"), "x-cba");

        Path instances = Files.writeString(dir.resolve("instances.json"), "[{\"instanceName\": \"tagged\", "
                + "\"className\": \"" + ReverseAlgorithm.class.getName() + "\", \"configuration\": {\"prefix\": \"t-\"}}]");
        // The -i option reads instance definitions from a file, and the instance named tagged is
        // ReverseAlgorithm with the prefix t-.
        assertLines(maskScript("mask", "-j", mainJar, "-i", instances.toString(), "-n", "tagged", "abc"), "t-cba");

        // Relative to the working folder, as a user in it writes the path.
        String other = PluginJars.write(Paths.get("target", "other.jar"), "other", MaskingComponent.class,
                ReverseAlgorithm.class).toString();
        // The -d option adds a second plugin jar, and Chain's target configuration reaches that
        // jar's Reverse algorithm by the plugin-qualified name other:Reverse.
        assertLines(maskScript("mask", "-j", mainJar, "-d", other, "-f", "Chain",
                "-c", "{\"target\": {\"name\": \"other:Reverse\"}}", "abc"), "<cba>");
    }

    @Test
    void masksRowsOfMultiColumnAlgorithms() throws Exception {
        // FullName takes one CSV row of first, last and title, and the output prefixes each
        // initial with the title, which itself comes back as "Dr ".
        assertLines(maskScript("mask", "-j", mainJar, "-n", "FullName", "Ann,Lee,Dr "), "Dr A.,Dr L.,Dr ");
        // The -M option maps the input columns to fields in the given order, with spaces after the
        // commas ignored, so Lee,Ann is read as last then first.
        assertLines(maskScript("mask", "-j", mainJar, "-n", "FullName", "-M", "last, first", "Lee,Ann"), "L.,A.");
        // A mapping that never names last leaves that field unassigned, and the message names it.
        assertTrue(maskScript("mask", "-j", mainJar, "-n", "FullName", "-M", "first,nick", "Ann,x")
                .contains("were not assigned: last"));
    }

    @Test
    void reportsBadInput() throws Exception {
        assertTrue(maskScript("mask", "-j", mainJar, "-n", "nope", "abc")
                .contains("No algorithm name nope found. The available algorithms are: [acme:Chain, acme:FullName, acme:Reverse]."));
        // A prefix longer than 5 characters fails configuration, and the exception class and its
        // message are printed.
        assertTrue(maskScript("mask", "-j", mainJar, "-f", "Reverse", "-c", "{\"prefix\": \"toolong\"}", "abc")
                .contains("ComponentConfigurationException: prefix is longer than 5 characters"));
        // The status is checked here because the next run replaces exitStatus.
        assertEquals(1, Programs.exitStatus);
        // Without -M, all three fields are expected in order, so a single value is reported as a
        // count mismatch.
        assertTrue(maskScript("mask", "-j", mainJar, "-n", "FullName", "Ann")
                .contains("Expected 3 CSV values for [first, last, title] but got 1"));
    }

    @Test
    void sandboxesPluginCodeFromARelativeJarPath() throws Exception {
        // The jar path is relative and starts with ./, so this checks that enforcement holds for a
        // path written in that form.
        String writer = "./" + PluginJars.write(Paths.get("target", "writer.jar"), "writer", MaskingComponent.class,
                WriterAlgorithm.class);
        Path written = dir.resolve("written");
        assertTrue(maskScript("mask", "-j", writer, "-n", "Writer", written.toString())
                .contains("Following permission required"));
        // The denied write must leave no file behind.
        assertFalse(Files.exists(written));
    }
}
