package com.selvonia.masking.sdkTools.algorithm.utils;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.sql.Driver;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

/**
 * Finds the engine's core algorithm plugin and puts library jars on the class path. The SDK jar is
 * also its own launcher agent: started with java -jar, or with -javaagent naming it, the JVM hands
 * it the Instrumentation that adds library jars to the system class loader.
 */
public final class SDKUtils {

    /**
     * The environment variable naming the core algorithm plugin jar of an installed engine.
     */
    public static final String CORE_PLUGIN_ENV = "MASKING_CORE_PLUGIN";

    /**
     * Set by the JVM before main through one of the agent entry points. It stays null when the jar
     * was started neither way.
     */
    private static Instrumentation instrumentation;

    private SDKUtils() {
    }

    /**
     * Used when the jar is started with java -jar and acts as its own launcher agent.
     */
    public static void agentmain(String args, Instrumentation inst) {
        instrumentation = inst;
    }

    /**
     * Used when the jar is named by -javaagent.
     */
    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
    }

    /**
     * The path of the core algorithm plugin jar, or null when no engine's core plugin is installed.
     */
    public static String findCoreAlgorithmPlugin() {
        String path = System.getenv(CORE_PLUGIN_ENV);
        // A path that is set but does not name a regular file is treated like no path at all.
        return path != null && new File(path).isFile() ? path : null;
    }

    /**
     * Adds the jars to the system class loader, so that plugin code and DriverManager see them, and
     * registers the JDBC drivers they provide.
     */
    public static void addLibrariesToClassLoader(String[] jarPaths) throws IOException {
        if (instrumentation == null) {
            throw new IllegalStateException("Library jars can only be added when the SDK jar is started with "
                    + "java -jar or named by -javaagent");
        }
        for (String jarPath : jarPaths) {
            // Paths are trimmed, so a list split on commas may keep spaces after them. A path that
            // fails to open throws IOException, and jars added before it stay on the class path
            // because appending cannot be undone.
            instrumentation.appendToSystemClassLoaderSearch(new JarFile(jarPath.trim()));
        }
        // Loading a driver class registers it with DriverManager.
        ServiceLoader.load(Driver.class, ClassLoader.getSystemClassLoader()).forEach(driver -> { });
    }
}
