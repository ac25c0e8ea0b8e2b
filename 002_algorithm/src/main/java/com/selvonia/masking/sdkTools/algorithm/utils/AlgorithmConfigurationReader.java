package com.selvonia.masking.sdkTools.algorithm.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads an algorithm configuration given as JSON text, or as "@path" for a file holding it.
 */
public final class AlgorithmConfigurationReader {

    private AlgorithmConfigurationReader() {
    }

    /**
     * Null when no configuration is given. Prints why and returns null when the file cannot be read
     * or the text does not parse.
     */
    public static JsonNode read(String config) {
        if (config == null) {
            return null;
        }
        try {
            // Text starting with "@" is a path read as UTF-8, so "@conf.json" reads conf.json.
            // JSON that itself starts with "@" cannot be passed inline.
            String json = config.startsWith("@")
                    ? new String(Files.readAllBytes(Paths.get(config.substring(1))), StandardCharsets.UTF_8)
                    : config;
            return new ObjectMapper().readTree(json);
        } catch (IOException e) {
            System.out.println("Failed to read configuration: " + e.getMessage());
            return null;
        }
    }
}
