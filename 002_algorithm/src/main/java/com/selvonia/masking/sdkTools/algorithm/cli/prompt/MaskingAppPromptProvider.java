/*
 * Supplies the Spring Shell prompt: the fixed text MASKING-APP:> in blue, registered as a Spring
 * component so the shell can find it.
 */
package com.selvonia.masking.sdkTools.algorithm.cli.prompt;

import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStyle;
import org.springframework.shell.jline.PromptProvider;
import org.springframework.stereotype.Component;

@Component
public class MaskingAppPromptProvider implements PromptProvider {

    @Override
    public AttributedString getPrompt() {
        return new AttributedString("MASKING-APP:> ", AttributedStyle.DEFAULT.foreground(AttributedStyle.BLUE));
    }
}
