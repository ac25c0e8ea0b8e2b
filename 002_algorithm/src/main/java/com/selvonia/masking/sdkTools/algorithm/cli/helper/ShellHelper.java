/*
 * Writes lines to the terminal, either as given or wrapped in ANSI colour codes built from a
 * MaskingAppPromptColor, with errors shown in red.
 */
package com.selvonia.masking.sdkTools.algorithm.cli.helper;

import com.selvonia.masking.sdkTools.algorithm.cli.prompt.MaskingAppPromptColor;

import org.jline.terminal.Terminal;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Prints lines to the shell's terminal, plain or in a colour.
 */
@Component
public class ShellHelper {

    private final Terminal terminal;

    /**
     * The terminal is injected lazily, so this bean can be built before the terminal is resolved
     * on first use.
     */
    public ShellHelper(@Lazy Terminal terminal) {
        this.terminal = terminal;
    }

    public String getColored(String message, MaskingAppPromptColor color) {
        return new AttributedStringBuilder()
                .append(message, AttributedStyle.DEFAULT.foreground(color.toJlineColor())).toAnsi();
    }

    public void print(String message) {
        terminal.writer().println(message);
        // Flushing after every line makes the output appear at once.
        terminal.flush();
    }

    public void print(String message, MaskingAppPromptColor color) {
        print(getColored(message, color));
    }

    public void printError(String message) {
        print(message, MaskingAppPromptColor.RED);
    }
}
