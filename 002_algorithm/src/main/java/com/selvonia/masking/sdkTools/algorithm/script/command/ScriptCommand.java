/*
 * Contract for subcommands: run gets parsed arguments, and exitWithMessage prints a message and
 * then exits the JVM with status 1.
 */
package com.selvonia.masking.sdkTools.algorithm.script.command;

import net.sourceforge.argparse4j.inf.Namespace;

public interface ScriptCommand {
    void run(Namespace ns) throws MaskingScriptException;

    default void exitWithMessage(String msg) {
        System.out.println(msg);
        System.exit(1);
    }
}
