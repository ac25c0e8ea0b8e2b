/*
 * Calls MaskCommand directly in the test JVM, handing it a DumbTerminal over scripted input, so
 * its menus and prompts read from a string and print into a buffer. The tests walk the interactive
 * menus, a batch run and the menu shown for an unknown framework. The last test checks that a
 * plugin jar used by a later command in the same JVM is still sandboxed, and it queries the
 * installed Policy directly.
 */
package com.selvonia.masking.sdkTools.algorithm.cli.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.InsufficientJvmPermissionException;
import com.selvonia.masking.sdkTools.algorithm.cli.helper.InputReader;
import com.selvonia.masking.sdkTools.algorithm.cli.helper.ShellHelper;
import com.selvonia.masking.testplugin.PluginJars;
import com.selvonia.masking.testplugin.ReverseAlgorithm;
import com.selvonia.masking.testplugin.WriterAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.Terminal;
import org.jline.terminal.impl.DumbTerminal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaskCommandTest {
    @TempDir
    Path dir;

    /** Runs maskApp's mask command on scripted input and returns what it printed. */
    private String mask(Class<?> algorithm, String input, boolean batch, String framework, String instance) throws Exception {
        // Each algorithm gets its own jar named after its class, and the policy check at the end
        // rebuilds that file name as a code source.
        String jar = PluginJars.write(dir.resolve(algorithm.getSimpleName() + ".jar"), "acme", MaskingComponent.class, algorithm).toString();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Terminal terminal = new DumbTerminal(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), output);
        MaskCommand command = new MaskCommand();
        command.inputReader = new InputReader(LineReaderBuilder.builder().terminal(terminal).build());
        command.shellHelper = new ShellHelper(terminal);
        // Only batch mode, framework, instance, the string MASK and the jar are set; the remaining
        // arguments are null or false.
        command.mask(batch, framework, null, instance, "MASK", null, jar, null, null, null, false);
        return output.toString(StandardCharsets.UTF_8);
    }

    @Test
    void masksValuesOneAtATimeFromTheMenus() throws Exception {
        // The first 0 picks acme:Reverse, and 7 is out of range, so the prompt lists the valid
        // choices. The literal null masks to null, and doneMasking ends the loop.
        String output = mask(ReverseAlgorithm.class, "0\n7\n\nhello\nnull\ndoneMasking\n", false, null, null);
        assertTrue(output.contains("[0] acme:Reverse"), output);
        assertTrue(output.contains("Please enter one of [0, 1]"), output);
        assertTrue(output.contains("Masked value: olleh"), output);
        assertTrue(output.contains("Masked value: null"), output);
    }

    @Test
    void masksABatchOnceInputEnds() throws Exception {
        // In batch mode, values are masked once input ends and each result is numbered in
        // right-aligned brackets, and \S* allows any non-space characters before the value.
        String output = mask(ReverseAlgorithm.class, "abc\nnull\n", true, "Reverse", "Reverse");
        assertTrue(output.matches("(?s).*Result \\[       1\\]: \\S*cba.*Result \\[       2\\]: \\S*null.*"), output);
    }

    @Test
    void offersTheFrameworkMenuForAnUnknownFramework() throws Exception {
        // The unknown framework leads to the framework menu, where 0 is chosen, then 0 in the next
        // menu, and abc is masked to cba.
        String output = mask(ReverseAlgorithm.class, "0\n0\nabc\ndoneMasking\n", false, "NoSuch", null);
        assertTrue(output.contains("Invalid algorithm framework name NoSuch. Please select from these available frameworks."), output);
        assertTrue(output.contains("Masked value: cba"), output);
    }

    @Test
    void sandboxesThePluginOfEachLaterCommand() throws Exception {
        // This first run brings Reverse's jar under the sandbox, and the second run adds a
        // different jar that must still be enforced.
        mask(ReverseAlgorithm.class, "abc\n", true, "Reverse", "Reverse");
        Path written = dir.resolve("written");
        // The Writer algorithm is given the path as its input, and the denied write surfaces from
        // the command as InsufficientJvmPermissionException.
        assertThrows(InsufficientJvmPermissionException.class,
            () -> mask(WriterAlgorithm.class, written + "\n", false, "Writer", "Writer"));
        assertFalse(Files.exists(written));

        // The protection domain uses the Writer jar's location as its code source, as the classes
        // loaded from that jar would have.
        ProtectionDomain plugin = new ProtectionDomain(new CodeSource(dir.resolve("WriterAlgorithm.jar").toUri().toURL(), (Certificate[]) null), null);
        // The policy denies sun.* package access to code from the plugin jar.
        assertFalse(Policy.getPolicy().implies(plugin, new RuntimePermission("accessClassInPackage.sun.misc")));
        // A domain with no code source matches no plugin jar and is still granted that access, so
        // the denial applies to plugin code only.
        assertTrue(Policy.getPolicy().implies(new ProtectionDomain(null, null), new RuntimePermission("accessClassInPackage.sun.misc")));
    }
}
