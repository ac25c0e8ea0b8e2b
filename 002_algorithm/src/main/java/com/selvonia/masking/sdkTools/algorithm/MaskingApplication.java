/*
 * Boots a Spring Boot application, using this class as the configuration and component-scan root.
 */
package com.selvonia.masking.sdkTools.algorithm;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MaskingApplication {
    public static void main(String[] args) {
        SpringApplication.run(MaskingApplication.class, args);
    }
}
