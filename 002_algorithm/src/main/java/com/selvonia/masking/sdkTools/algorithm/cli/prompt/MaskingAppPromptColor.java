package com.selvonia.masking.sdkTools.algorithm.cli.prompt;

import org.jline.utils.AttributedStyle;

/**
 * The colours the masking app prints in, as JLine colours.
 */
public enum MaskingAppPromptColor {
    RED(AttributedStyle.RED),
    YELLOW(AttributedStyle.YELLOW),
    CYAN(AttributedStyle.CYAN),
    WHITE(AttributedStyle.WHITE);

    /**
     * Holds the JLine colour constant that AttributedStyle.foreground takes.
     */
    private final int jlineColor;

    MaskingAppPromptColor(int jlineColor) {
        this.jlineColor = jlineColor;
    }

    public int toJlineColor() {
        return jlineColor;
    }
}
