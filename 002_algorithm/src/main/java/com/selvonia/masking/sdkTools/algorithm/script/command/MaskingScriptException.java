/*
 * Checked exception for script command failures; MaskingPluginInstallCommand wraps every error
 * from its run method in it.
 */
package com.selvonia.masking.sdkTools.algorithm.script.command;

public class MaskingScriptException extends Exception {

    public MaskingScriptException() {
    }

    public MaskingScriptException(Throwable t) {
        super(t);
    }

    public MaskingScriptException(String message, Throwable t) {
        super(message, t);
    }

    public MaskingScriptException(String message) {
        super(message);
    }
}
