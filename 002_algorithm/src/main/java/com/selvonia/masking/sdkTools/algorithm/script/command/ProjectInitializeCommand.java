/*
 * Creates a new plugin project from parsed command-line arguments in a directory that must be new
 * or empty. The constructor registers the options, builds a classpath-backed Velocity engine and
 * reads the API versions from a properties resource on the classpath. run then writes the Gradle
 * build files from templates, copies the Gradle wrapper, copies dependency jars into libs, and
 * unpacks API javadocs. Last, it adds one sample class that depends on the project type.
 */
package com.selvonia.masking.sdkTools.algorithm.script.command;

import com.selvonia.masking.api.plugin.MaskingComponent;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.skuzzle.semantic.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class ProjectInitializeCommand implements ScriptCommand {
    private static final String KEY_PROJECT_NAME = "pluginName";
    private static final String KEY_AUTHOR_NAME = "authorName";
    private static final String KEY_PLUGIN_VERSION = "pluginVersion";
    private static final String KEY_EXTENSIBILITY_API_VERSION = "maskingExtensibilityVer";
    private static final String KEY_SEMANTIC_API_VERSION = "semanticVer";

    private static final String ARG_PROJECT_DIRECTORY = "project_dir";
    private static final String ARG_VERSION = "version";
    private static final String ARG_AUTHOR = "auhtor";
    private static final String ARG_NAME = "name";
    private static final String ARG_PROJECT_TYPE = "project_type";

    private static final String GRADLE_BUILD_FILE_TEMPLATE = "gradle/build.gradle.vm";
    private static final String GRADLE_SETTINGS_FILE_TEMPLATE = "gradle/settings.gradle.vm";
    private static final String GRADLE_PROPERTIES_FILE_TEMPLATE = "gradle/gradle.properties.vm";

    private static final String ALGORITHM_PROJECT_TYPE = "algorithm";
    private static final String DRIVER_SUPPORT_PROJECT_TYPE = "driverSupport";

    /**
     * Read once in the constructor from application-extra.properties; either may be null if its
     * key is absent, and both are passed into the Gradle templates.
     */
    private final String EXTENSIBILITY_API_VERSION;
    private final String SEMANTIC_API_VERSION;

    private final Subparser parser;
    private VelocityEngine velocityEngine;

    /**
     * Argparse4j derives each destination from the long option with its dashes stripped (for
     * example "--project_dir" becomes "project_dir"), which is why the ARG_ constants match the
     * option names. The engine and versions are set up here, so run needs no other setup.
     */
    public ProjectInitializeCommand(Subparser subparser) {
        subparser.addArgument("-t", "--project_type")
            .metavar(ARG_PROJECT_TYPE.toUpperCase())
            .setDefault(ALGORITHM_PROJECT_TYPE)
            .help("Specify the type of project to initialize between \"algorithm\" and \"driverSupport\".");
        subparser.addArgument("-d", "--project_dir")
            .metavar(ARG_PROJECT_DIRECTORY.toUpperCase())
            .required(true)
            .help("Specify the location where the project will be initialized.");
        subparser.addArgument("-n", "--name")
            .metavar(ARG_NAME.toUpperCase())
            .required(true)
            .help("Specify the name of the project.");
        subparser.addArgument("-a", "--auhtor")
            .metavar(ARG_AUTHOR.toUpperCase())
            .required(true)
            .help("Specify the author of the project.");
        subparser.addArgument("-v", "--version")
            .metavar(ARG_VERSION.toUpperCase())
            .required(true)
            .help("Specify the version of the project.");
        this.parser = subparser;
        initializeVelocity();

        Properties applicationProperties = getApplicationProperties();
        EXTENSIBILITY_API_VERSION = applicationProperties.getProperty(KEY_EXTENSIBILITY_API_VERSION);
        SEMANTIC_API_VERSION = applicationProperties.getProperty(KEY_SEMANTIC_API_VERSION);
    }

    /**
     * A missing resource gives a null stream, so the reader constructor throws and the command
     * cannot be built; an IOException while reading is rethrown unchecked.
     */
    private Properties getApplicationProperties() {
        Properties properties = new Properties();
        try (InputStream inputStream =
                 ProjectInitializeCommand.class.getResourceAsStream("/application-extra.properties")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            properties.load(reader);

            return properties;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns early if an engine already exists, so the engine is built only once per instance.
     * The classpath loader lets template names such as "gradle/build.gradle.vm" resolve against
     * the classpath.
     */
    private void initializeVelocity() {
        if (velocityEngine != null) {
            return;
        }

        velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("resource.loader", "classpath");
        velocityEngine.setProperty("classpath.resource.loader.class",
            ClasspathResourceLoader.class.getName());
        velocityEngine.init();
    }

    @Override
    public void run(Namespace ns) throws MaskingScriptException {
        Path projectPath = Paths.get(ns.getString(ARG_PROJECT_DIRECTORY));
        // mkdirs creates any missing parents, and its result is not checked here; the isDirectory
        // test that follows decides whether creation worked. exitWithMessage ends the JVM, so the
        // later steps never run on a failed check.
        projectPath.toFile().mkdirs();
        if (!projectPath.toFile().isDirectory()) {
            exitWithMessage("The directory " + projectPath + " cannot be created.");
        }
        // A directory that already has any entry is refused, so existing files are never
        // overwritten.
        if (projectPath.toFile().list().length > 0) {
            exitWithMessage("The directory " + projectPath + " is not empty.");
        }

        initializeGradleFiles(ns, projectPath);
        copyDependencies(ns, projectPath);
        generateApiJavadoc(ns, projectPath);

        // A project type other than the two known values still gets the Gradle files, libs and
        // docs, but no sample class.
        switch (ns.getString(ARG_PROJECT_TYPE)) {
            case ALGORITHM_PROJECT_TYPE:
                generateSampleAlgorithmFile(ns, projectPath);
                break;
            case DRIVER_SUPPORT_PROJECT_TYPE:
                generateSampleDriverSupportFile(ns, projectPath);
            default:
                break;
        }
    }

    /**
     * Looks for a "<jar base name>-javadoc.jar" next to the jar that holds MaskingComponent and
     * unpacks it into docs/javadocs. When that file is absent, this step is skipped without a
     * message.
     */
    private void generateApiJavadoc(Namespace ns, Path projectPath) throws MaskingScriptException {
        try {
            Path javadocsDir = projectPath.resolve("docs").resolve("javadocs");
            javadocsDir.toFile().mkdirs();

            Path sourceJarPath = getSourcePath(MaskingComponent.class);
            File javadocFile = getJavadocFile(sourceJarPath);
            if (javadocFile.isFile()) {
                unzipFile(javadocFile, javadocsDir.toFile());
                System.out.println(
                    "Open " + javadocsDir.resolve("index.html").toUri() + " in a web browser to view the javadocs.");
            }
        } catch (URISyntaxException e) {
            throw new MaskingScriptException(e);
        }
    }

    /**
     * createDirectory makes only the last path element, so the parent of destinationDir must
     * already exist; generateApiJavadoc ensures this with mkdirs.
     */
    public static void unzipFile(File zipFile, File destinationDir) throws MaskingScriptException {
        try {
            if (!destinationDir.exists()) {
                Files.createDirectory(destinationDir.toPath());
            }
        } catch (IOException e) {
            throw new MaskingScriptException(e);
        }

        // Create input stream and read all files in this zip file
        try (FileInputStream fileInputStream = new FileInputStream(zipFile);
            ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);) {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                String fileName = zipEntry.getName();
                File newFile = new File(destinationDir, fileName);
                String destDirPath = destinationDir.getCanonicalPath();
                String newFilePath = newFile.getCanonicalPath();
                // Each entry is resolved canonically and must stay under the destination. For
                // example, with destination /p/docs/javadocs, an entry "../x" resolves to
                // /p/docs/x and is rejected. The trailing separator also stops a sibling such as
                // /p/docs/javadocs2 from passing the prefix test.
                if (!newFilePath.startsWith(destDirPath + File.separator)) {
                    throw new IOException("Zipfile entry is outsize the target directory: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    // mkdir creates only one level, and a file entry's parent directory must
                    // already exist. The code relies on directory entries coming before the files
                    // inside them; otherwise opening the output stream fails.
                    newFile.mkdir();
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }

                // Create the file; it is closed even when a read or write fails
                try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
                    final int BUFFERLEN = 65536;
                    byte[] buffer = new byte[BUFFERLEN];
                    int len;
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that file; data is moved in 64 KiB chunks.
                    while ((len = zipInputStream.read(buffer, 0, buffer.length)) > 0) {
                        fileOutputStream.write(buffer, 0, len);
                    }
                }

                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }
        } catch (IOException e) {
            throw new MaskingScriptException(
                "The uploaded zipfile is corrupted and cannot be opened: " + zipFile.getName());
        }
    }

    /**
     * Copies the jars holding the masking API, Jackson's annotations, javax.annotation and the
     * semantic version library into libs, together with a javadoc jar for each one where present.
     */
    private void copyDependencies(Namespace ns, Path projectPath) throws MaskingScriptException {
        // libs is created with mkdirs first, and any failure to locate or copy a jar stops the
        // step as a MaskingScriptException.
        try {
            Path libDir = projectPath.resolve("libs");
            libDir.toFile().mkdirs();

            copySourceJarToLibs(MaskingComponent.class, libDir);
            copySourceJarToLibs(JsonProperty.class, libDir);
            copySourceJarToLibs(Nullable.class, libDir);
            copySourceJarToLibs(Version.class, libDir);
        } catch (URISyntaxException | IOException e) {
            throw new MaskingScriptException(e);
        }
    }

    /**
     * The jar keeps its own file name in libs. Its javadoc companion is copied too, but only when
     * it exists as a regular file.
     */
    private void copySourceJarToLibs(Class<?> clazz, Path libDir) throws URISyntaxException, IOException {
        Path sourceJarPath = getSourcePath(clazz);
        FileUtils.copyFile(sourceJarPath.toFile(), libDir.resolve(sourceJarPath.getFileName()).toFile());
        File javadocJarFile = getJavadocFile(sourceJarPath);
        if (javadocJarFile.isFile()) {
            FileUtils.copyFile(javadocJarFile, libDir.resolve(javadocJarFile.getName()).toFile());
        }
    }

    /**
     * Cuts the name at the last dot and adds "-javadoc.jar" in the same directory. For example,
     * api-1.2.jar maps to api-1.2-javadoc.jar. A name with no dot makes substring throw.
     */
    private File getJavadocFile(Path sourceJarPath) {
        String fileName = sourceJarPath.getFileName().toString();
        String fileBaseName = fileName.substring(0, fileName.lastIndexOf('.'));
        String javadocFileName = fileBaseName + "-javadoc.jar";
        return sourceJarPath.getParent().resolve(javadocFileName).toFile();
    }

    /**
     * Returns the code source location of the class, meaning the jar or directory it was loaded
     * from, as a file-system path.
     */
    private Path getSourcePath(Class<?> clazz) throws URISyntaxException {
        return Paths.get(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /**
     * Generates a fixed com.sample.SampleAlgorithm with a String value type. It passes false for
     * noServiceDiscovery, and no values are taken from ns.
     */
    private void generateSampleAlgorithmFile(Namespace ns, Path projectPath) throws MaskingScriptException {
        String packageName = "com.sample";
        String className = "SampleAlgorithm";
        String valueType = "String";
        boolean noServiceDiscovery = false;
        AlgorithmGenerateCommand.generate(projectPath, packageName, className, valueType, noServiceDiscovery);
    }

    /**
     * Generates a fixed com.sample.SampleDriverSupport through DriverSupportGenerateCommand.
     */
    private void generateSampleDriverSupportFile(Namespace ns, Path projectPath) throws MaskingScriptException {
        String packageName = "com.sample";
        String className = "SampleDriverSupport";
        DriverSupportGenerateCommand.generate(projectPath, packageName, className);
    }

    /**
     * The three templated files are written before the wrapper files are copied, and any one
     * failure stops the rest.
     */
    private void initializeGradleFiles(Namespace ns, Path projectPath) throws MaskingScriptException {
        generateBuildFile(ns, projectPath);
        generateSettingsFile(ns, projectPath);
        generatePropertiesFile(ns, projectPath);

        copyGradleExecutables(ns, projectPath);
    }

    /**
     * All resources come from the classpath. A missing one yields a null URL, and the resulting
     * failure is caught by the broad catch and rethrown as a MaskingScriptException.
     */
    private void copyGradleExecutables(Namespace ns, Path projectPath) throws MaskingScriptException {
        try {
            URL gradleWrapperJarUrl = ProjectInitializeCommand.class.getResource("/gradle/wrapper/gradle-wrapper.jar");
            URL gradleWrapperPropertiesUrl =
                ProjectInitializeCommand.class.getResource("/gradle/wrapper/gradle-wrapper.properties");
            URL gradleUnixExecutable = ProjectInitializeCommand.class.getResource("/gradle/gradlew");
            URL gradleWinExecutable = ProjectInitializeCommand.class.getResource("/gradle/gradlew.bat");

            Path wrapperPath = projectPath.resolve("gradle").resolve("wrapper");
            wrapperPath.toFile().mkdirs();
            FileUtils.copyURLToFile(gradleWrapperJarUrl, wrapperPath.resolve("gradle-wrapper.jar").toFile());
            FileUtils.copyURLToFile(gradleWrapperPropertiesUrl,
                wrapperPath.resolve("gradle-wrapper.properties").toFile());

            FileUtils.copyURLToFile(gradleUnixExecutable, projectPath.resolve("gradlew").toFile());
            FileUtils.copyURLToFile(gradleWinExecutable, projectPath.resolve("gradlew.bat").toFile());

            // Only the Unix script needs the execute bit. The boolean result of setExecutable is
            // ignored.
            projectPath.resolve("gradlew").toFile().setExecutable(true);
        } catch (Exception e) {
            throw new MaskingScriptException(e);
        }
    }

    /**
     * The build template gets the project name, author and version from the arguments, plus both
     * API versions from the properties.
     */
    private void generateBuildFile(Namespace ns, Path projectPath) throws MaskingScriptException {
        Path buildFilePath = projectPath.resolve("build.gradle");

        VelocityContext context = new VelocityContext();
        context.put(KEY_PROJECT_NAME, ns.getString(ARG_NAME));
        context.put(KEY_AUTHOR_NAME, ns.getString(ARG_AUTHOR));
        context.put(KEY_PLUGIN_VERSION, ns.getString(ARG_VERSION));
        context.put(KEY_EXTENSIBILITY_API_VERSION, EXTENSIBILITY_API_VERSION);
        context.put(KEY_SEMANTIC_API_VERSION, SEMANTIC_API_VERSION);

        generateFileFromTemplate(context, GRADLE_BUILD_FILE_TEMPLATE, buildFilePath);
    }

    /**
     * The settings template receives only the project name.
     */
    private void generateSettingsFile(Namespace ns, Path projectPath) throws MaskingScriptException {
        Path settingsFilePath = projectPath.resolve("settings.gradle");
        VelocityContext context = new VelocityContext();
        context.put(KEY_PROJECT_NAME, ns.getString(ARG_NAME));

        generateFileFromTemplate(context, GRADLE_SETTINGS_FILE_TEMPLATE, settingsFilePath);
    }

    /**
     * The properties template receives only the two API versions.
     */
    private void generatePropertiesFile(Namespace ns, Path projectPath) throws MaskingScriptException {
        Path propertiesFilePath = projectPath.resolve("gradle.properties");
        VelocityContext context = new VelocityContext();
        context.put(KEY_EXTENSIBILITY_API_VERSION, EXTENSIBILITY_API_VERSION);
        context.put(KEY_SEMANTIC_API_VERSION, SEMANTIC_API_VERSION);
        generateFileFromTemplate(context, GRADLE_PROPERTIES_FILE_TEMPLATE, propertiesFilePath);
    }

    private void generateFileFromTemplate(VelocityContext context, String templateFile, Path filePath)
        throws MaskingScriptException {

        // The template is merged into memory before the target file is opened, so a template error
        // leaves no partial file. An existing file at filePath is overwritten, using the platform
        // default charset.
        Template t = velocityEngine.getTemplate(templateFile);
        StringWriter writer = new StringWriter();
        t.merge(context, writer);
        try (FileWriter fileWriter = new FileWriter(filePath.toFile());) {
            fileWriter.write(writer.toString());
        } catch (IOException e) {
            throw new MaskingScriptException(e);
        }
    }
}
