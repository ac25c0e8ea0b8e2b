/*
 * Starts the packaged jar with the running JVM's java binary as a separate process, feeds it
 * standard input and returns its output with standard error merged in. The exit status is kept in
 * a static field, which tests read right after each call.
 */
package com.selvonia.masking.sdkTools.algorithm;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs the packaged maskScript jar the way the README starts it. */
final class Programs {
    /**
     * The path is resolved against the working folder when the class loads, so tests must run
     * where target/maskScript.jar exists.
     */
    static final Path JAR = Paths.get("target", "maskScript.jar").toAbsolutePath();

    private Programs() {
    }

    /** The exit status of the last run. */
    static int exitStatus;

    /** The output, standard error included, of maskScript run with the arguments. */
    static String maskScript(String stdin, Map<String, String> env, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", JAR.toString()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env);
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            // Closing standard input after writing marks the end of input, so a command reading it
            // stops waiting for more.
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read to its end first, so this only bounds the wait for exit; a process
        // still running after 120 seconds is killed.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        // After destroyForcibly, this returns the killed process's status.
        exitStatus = process.waitFor();
        return output;
    }

    static String maskScript(String... args) throws IOException, InterruptedException {
        return maskScript("", Map.of(), args);
    }
}
