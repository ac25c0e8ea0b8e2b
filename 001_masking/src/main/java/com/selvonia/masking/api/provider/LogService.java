package com.selvonia.masking.api.provider;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface LogService {
    /**
     * Log a message at the INFO level.
     *
     * @param msg the string message (or a key in the message catalog)
     * @param params parameters to the message (may be none)
     */
    public default void info(Integer jobId, Integer executionId, String msg, Object...params) {
        // Adds the job/execution prefix, then delegates to the unassigned overload at the same
        // level.
        info(prefixJobAndExecutionId(jobId, executionId, msg), params);
    }

    /**
     * Log a message at the DEBUG level.
     *
     * @param msg the string message (or a key in the message catalog)
     * @param params parameters to the message (may be none)
     */
    public default void debug(Integer jobId, Integer executionId, String msg, Object...params) {
        debug(prefixJobAndExecutionId(jobId, executionId, msg), params);
    }

    /**
     * Log a message at the WARN level.
     *
     * @param msg the string message (or a key in the message catalog)
     * @param params parameters to the message (may be none)
     */
    public default void warn(Integer jobId, Integer executionId, String msg, Object...params) {
        warn(prefixJobAndExecutionId(jobId, executionId, msg), params);
    }

    /**
     * Log a message at the ERROR level.
     *
     * @param msg the string message (or a key in the message catalog)
     * @param params parameters to the message (may be none)
     */
    public default void error(Integer jobId, Integer executionId, String msg, Object... params) {
        error(prefixJobAndExecutionId(jobId, executionId, msg), params);
    }

    /**
     * Log a message at the INFO level, without assigning it to a job.
     *
     * @param msg the string message (or a key in the message catalog)
     * @param params parameters to the message (may be none)
     */
    public default void info(String msg, Object... params) {
        // With no params the message goes to the logger as is, so braces like {0} are printed
        // literally rather than formatted.
        if (params.length == 0) {
            Logger.getGlobal().log(Level.INFO, msg);
        } else {
            Logger.getGlobal().log(Level.INFO, msg, params);
        }
    }

    /**
     * Log a message at the DEBUG level, without assigning it to a job.
     *
     * @param msg the string message (or a key in the message catalog)
     * @param params parameters to the message (may be none)
     */
    public default void debug(String msg, Object...params) {
        if (params.length == 0) {
            // DEBUG maps to java.util.logging FINEST, which the default logging configuration does
            // not print.
            Logger.getGlobal().log(Level.FINEST, msg);
        } else {
            Logger.getGlobal().log(Level.FINEST, msg, params);
        }
    }

    /**
     * Log a message at the WARN level, without assigning it to a job.
     *
     * @param msg the string message (or a key in the message catalog)
     * @param params parameters to the message (may be none)
     */
    public default void warn(String msg, Object...params) {
        if (params.length == 0) {
            // WARN maps to java.util.logging WARNING.
            Logger.getGlobal().log(Level.WARNING, msg);
        } else {
            Logger.getGlobal().log(Level.WARNING, msg, params);
        }
    }

    /**
     * Log a message at the ERROR level, without assigning it to a job.
     *
     * @param msg the string message (or a key in the message catalog)
     * @param params parameters to the message (may be none)
     */
    public default void error(String msg, Object... params) {
        if (params.length == 0) {
            // ERROR maps to java.util.logging SEVERE.
            Logger.getGlobal().log(Level.SEVERE, msg);
        } else {
            Logger.getGlobal().log(Level.SEVERE, msg, params);
        }
    }

    public default String prefixJobAndExecutionId(Integer jobId, Integer executionId, String msg)  {
        // Null ids format as "null" through %d. Example: jobId 12 and executionId 3 give
        // "[JOB_ID_12_3] - " + msg.
        return String.format("[JOB_ID_%d_%d] - ", jobId, executionId) + msg;
    }
}
