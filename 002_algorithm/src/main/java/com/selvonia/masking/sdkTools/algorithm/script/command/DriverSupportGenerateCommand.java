/*
 * Generates a driver-support class from the driver-support.vm template and registers it in the
 * DriverSupport service-provider file. run lets validateArgs fill in or check package, class and
 * source, then calls the static generate. generate creates the package directory under
 * src/main/java and renders the template with the package, the class name and an empty import
 * list. It appends the fully qualified name to the service file and only then writes
 * ClassName.java. Registration always happens here; there is no option to skip it.
 */
package com.selvonia.masking.sdkTools.algorithm.script.command;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class DriverSupportGenerateCommand extends BaseGenerateCommand {

    /**
     * Relative to the source directory; one implementation class name per line.
     */
    static final String DRIVER_SUPPORT_SERVICE_PROVIDER_FILE = "src/main/resources/META-INF/services/com.selvonia.masking.api.driverSupport.DriverSupport";
    private static final String DRIVER_SUPPORT_TEMPLATE = "driver-support.vm";

    public DriverSupportGenerateCommand(Subparser subparser) {
        super(subparser);
        // validateArgs prints this parser's usage when required arguments are blank.
        this.parser = subparser;
    }

    @Override
    public void run(Namespace parseArgs) throws MaskingScriptException {
        this.validateArgs(parseArgs);
        final Path sourcePath = Paths.get(parseArgs.getString(ARG_SOURCE));
        final String packageName = parseArgs.getString(ARG_PACKAGE);
        final String className = parseArgs.getString(ARG_CLASS);
        // Relies on validateArgs having filled in package, class and source or having stopped the
        // run.
        generate(sourcePath, packageName, className);
    }

    public static void generate(final Path sourcePath, final String packageName, final String className)
            throws MaskingScriptException {
        final VelocityEngine velocityEngine = initializeVelocityEngine();
        Template template = velocityEngine.getTemplate(DRIVER_SUPPORT_TEMPLATE);
        final VelocityContext context = new VelocityContext();
        // Stays empty, and no value type is put into the context, but the template still receives
        // the import list.
        List<String> importPackages = new ArrayList<>();
        String baseExternalDir = sourcePath.toString();
        // E.g. source /work and package a.b give /work/src/main/java/a/b.
        Path path = Paths.get(baseExternalDir, FILE_DIRECTORY);
        path = path.resolve(packageName.replace('.', '/'));
        // The result of mkdirs is not checked; the isDirectory test catches a failed creation or a
        // plain file at that path.
        path.toFile().mkdirs();
        if (!path.toFile().isDirectory()) {
            throw new RuntimeException(String.format("Unable to access path %s", path.toAbsolutePath().toString()));
        }

        context.put(KEY_PACKAGE_NAME, packageName);
        context.put(KEY_IMPORT_PACKAGE_LIST, importPackages);
        context.put(KEY_CLASS_NAME, className);

        final StringWriter writer = new StringWriter();
        template.merge(context, writer);
        // E.g. /work/src/main/java/a/b/MyDriver.java.
        final String classPath = path.resolve(String.format("%s.java", className)).toString();
        // The class is registered before its file is written, so a rejected registration leaves
        // the existing source file as it was.
        try {
            final File serviceProviderFile = new File(
                    new StringBuilder().append(baseExternalDir).append('/').append(DRIVER_SUPPORT_SERVICE_PROVIDER_FILE).toString());
            // Parent directories are made so the append can create the service file if it is
            // missing.
            serviceProviderFile.getParentFile().mkdirs();
            addDriverSupportToServiceProvider(serviceProviderFile, packageName + '.' + className);
            // FileWriter replaces any existing file of that name, using the platform default
            // charset.
            try (FileWriter fileWriter = new FileWriter(classPath)) {
                fileWriter.write(writer.toString());
            }
        } catch (IOException e) {
            throw new MaskingScriptException(e);
        }
    }

    /**
     * A line matches when its text before the first '#', trimmed, equals the name exactly. A match
     * throws before anything is appended or the class file is written.
     */
    private static void addDriverSupportToServiceProvider(File serviceProviderFile, String driverSupportClassName)
            throws IOException, MaskingScriptException {
        if (serviceProviderFile.exists()) {
            List<String> lines = FileUtils.readLines(serviceProviderFile, StandardCharsets.UTF_8.name());
            boolean algorithmExists = lines.stream()
                    .anyMatch(str -> str.split("#", -1)[0].trim().equals(driverSupportClassName));

            if (algorithmExists) {
                throw new MaskingScriptException(
                    "Driver Support named " + driverSupportClassName + " has already being configured for this plugin." +
                                " Please choose a different name.");
            }
        }

        // Opens in append mode and creates the file if absent; each name ends with its own
        // newline.
        FileUtils.writeStringToFile(serviceProviderFile, driverSupportClassName + '\n', Charset.forName("utf-8"),
                true);
    }
}
