package com.selvonia.masking.sdkTools.algorithm.cli.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.sdkTools.algorithm.cli.helper.InputReader;
import com.selvonia.masking.sdkTools.algorithm.cli.helper.ShellHelper;
import com.selvonia.masking.testplugin.PluginJars;
import com.selvonia.masking.testplugin.ReverseAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.Terminal;
import org.jline.terminal.impl.DumbTerminal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaskCommandTest {
    @TempDir
    Path dir;

    /** Runs maskApp's mask command on scripted input and returns what it printed. */
    private String mask(String input, boolean batch, String framework, String instance) throws Exception {
        String jar = PluginJars.write(dir.resolve("p.jar"), "acme", MaskingComponent.class, ReverseAlgorithm.class).toString();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Terminal terminal = new DumbTerminal(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), output);
        MaskCommand command = new MaskCommand();
        command.inputReader = new InputReader(LineReaderBuilder.builder().terminal(terminal).build());
        command.shellHelper = new ShellHelper(terminal);
        command.mask(batch, framework, null, instance, "MASK", null, jar, null, null, null, false);
        return output.toString(StandardCharsets.UTF_8);
    }

    @Test
    void masksValuesOneAtATimeFromTheMenus() throws Exception {
        String output = mask("0\n7\n\nhello\nnull\ndoneMasking\n", false, null, null);
        assertTrue(output.contains("[0] acme:Reverse"), output);
        assertTrue(output.contains("Please enter one of [0, 1]"), output);
        assertTrue(output.contains("Masked value: olleh"), output);
        assertTrue(output.contains("Masked value: null"), output);
    }

    @Test
    void masksABatchOnceInputEnds() throws Exception {
        String output = mask("abc\nnull\n", true, "Reverse", "Reverse");
        assertTrue(output.matches("(?s).*Result \\[       1\\]: \\S*cba.*Result \\[       2\\]: \\S*null.*"), output);
    }
}
