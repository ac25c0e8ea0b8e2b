package com.selvonia.masking.sdkTools.algorithm.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * Reads a taskExecute config file.
 */
public final class TaskConfigurationReader {

    private TaskConfigurationReader() {
    }

    /**
     * Prints why and returns null when the file cannot be read or parsed.
     */
    public static TaskSetup deserialize(String path) {
        try {
            return new ObjectMapper().readValue(new File(path), TaskSetup.class);
        } catch (IOException e) {
            System.out.println("Failed to read task config " + path + ": " + e.getMessage());
            return null;
        }
    }
}
