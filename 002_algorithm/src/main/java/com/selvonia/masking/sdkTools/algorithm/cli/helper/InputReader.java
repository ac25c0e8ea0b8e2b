package com.selvonia.masking.sdkTools.algorithm.cli.helper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jline.reader.LineReader;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Asks the user for input through the shell's line reader.
 */
@Component
public class InputReader {

    private final LineReader lineReader;

    public InputReader(@Lazy LineReader lineReader) {
        this.lineReader = lineReader;
    }

    public String prompt(String prompt) {
        return lineReader.readLine(prompt + ": ");
    }

    /**
     * A blank answer gives the default value.
     */
    public String prompt(String prompt, String defaultValue) {
        // The default is shown in brackets, as in "Prefix [abc]: ".
        String answer = lineReader.readLine(String.format("%s [%s]: ", prompt, defaultValue));
        // A typed answer is trimmed, but a blank answer returns the default exactly as given.
        return StringUtils.isBlank(answer) ? defaultValue : answer.trim();
    }

    /**
     * Shows the numbered options under the heading and asks until the answer is one of their keys;
     * a blank answer gives the default key.
     */
    public String selectFromList(String heading, String prompt, Map<String, String> options, boolean ignoreCase,
                                 String defaultValue) {
        lineReader.getTerminal().writer().println(heading + ":");
        options.forEach((key, value) -> lineReader.getTerminal().writer().println(String.format("  [%s] %s", key, value)));
        // Only a matching answer, or an exception from the line reader, leaves this loop.
        while (true) {
            // A blank answer yields the default, which is then matched like typed text. A default
            // that is not among the keys therefore keeps the prompt repeating.
            String answer = prompt(prompt, defaultValue);
            for (String key : options.keySet()) {
                if (ignoreCase ? key.equalsIgnoreCase(answer) : key.equals(answer)) {
                    // Returns the key as stored, not as typed, so with ignoreCase "a" may come
                    // back as "A".
                    return key;
                }
            }
            lineReader.getTerminal().writer().println("Please enter one of " + options.keySet());
        }
    }
}
