/*
 * Generates a masking algorithm class from a Velocity template and registers it in the plugin's
 * service-provider file. The constructor adds the value-type and no-service-discovery options to
 * the subcommand parser. run first fills in or checks package, class, source, value type and the
 * discovery choice, prompting on the console in interactive mode, and then calls the static
 * generate. generate picks the single-column or GenericDataRow template, turns the type key into a
 * Java class whose simple name and import feed the template, and creates the package directory
 * under src/main/java. It then appends the fully qualified class name to the service file unless
 * suppressed, and only after that writes ClassName.java.
 */
package com.selvonia.masking.sdkTools.algorithm.script.command;

import com.selvonia.masking.api.plugin.utils.GenericDataRow;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class AlgorithmGenerateCommand extends BaseGenerateCommand {

    // Parser arguments
    private static final String ARG_VALUE = "value";
    /**
     * Set by run from the parsed or prompted value; generate receives the type as an argument and
     * does not read this field.
     */
    private String valueType;

    // Value Types
    private static final String VALUE_TYPE_BYTES = "Bytes";
    private static final String VALUE_TYPE_DATE = "Date";
    private static final String VALUE_TYPE_NUMERIC = "Numeric";
    private static final String VALUE_TYPE_STRING = "String";
    private static final String VALUE_TYPE_GENERIC_DATA_ROW = "GenericDataRow";

    // Templates file
    private static final String MASKING_ALGORITHM_TEMPLATE = "masking-algorithm.vm";
    private static final String MULTI_COLUMN_MASKING_ALGORITHM_TEMPLATE = "mc-masking-algorithm.vm";

    /**
     * Order fixes the menu numbers that getInput prints, starting at 1, and index 0 (String) is
     * the default when no value type is given.
     */
    private static final String[] supportedTypes = { VALUE_TYPE_STRING, VALUE_TYPE_DATE, VALUE_TYPE_NUMERIC,
            VALUE_TYPE_BYTES, VALUE_TYPE_GENERIC_DATA_ROW };

    /**
     * Maps each accepted key to the Java class the generated code works on, e.g. Numeric to
     * BigDecimal; generate rejects any key missing here with a RuntimeException.
     */
    private static final Map<String, Class<?>> valueTypeJavaClassMap = ImmutableMap.of(VALUE_TYPE_BYTES, ByteBuffer.class,
            VALUE_TYPE_DATE,
            LocalDateTime.class, VALUE_TYPE_NUMERIC, BigDecimal.class, VALUE_TYPE_STRING, String.class,
            VALUE_TYPE_GENERIC_DATA_ROW, GenericDataRow.class);


    /**
     * Relative to the source directory; each line names one implementation class, and generate
     * appends to this file.
     */
    static final String SERVICE_PROVIDER_FILE = "src/main/resources/META-INF/services/com.selvonia.masking.api.plugin.MaskingComponent";
    /**
     * Fallbacks applied when an argument is blank; only the value type has one.
     */
    private Map<String, Object> defaultArgs;

    public AlgorithmGenerateCommand(Subparser subparser) {
        super(subparser);

        // choices restricts -v on the command line only; an interactive answer is checked
        // separately in validateValue.
        subparser.addArgument("-v", "--value")
                .metavar("VALUE_TYPE")
                .choices(supportedTypes)
                .help("Specify the type of the value it will mask. Choices: " + String.join(
                        ", ", supportedTypes));
        // storeTrue with a default of false keeps the value a non-null Boolean, so run and
        // validateServiceDiscovery can unbox it.
        subparser.addArgument("-n", "--no_service_discovery")
                .help("Suppress creation/update of Service Provider META-INF/services/<"
                        + " file>.")
                .metavar("")
                .setDefault(false)
                .action(Arguments.storeTrue());

        // validateArgs prints this parser's usage when required arguments are blank.
        this.parser = subparser;
        this.defaultArgs = new HashMap<String, Object>();
        this.defaultArgs.put(ARG_VALUE, supportedTypes[0]);
    }

    @Override
    public void run(Namespace parseArgs) throws MaskingScriptException {
        // Parser Arguments
        this.validateArgs(parseArgs);
        // These run after validateArgs, so package, class and source are settled first.
        // validateValue puts a value type into the namespace whenever the argument is blank, so
        // the prompts below act only as fallbacks.
        this.validateValue(parseArgs);
        this.validateServiceDiscovery(parseArgs);
        final Path sourcePath = Paths.get(parseArgs.getString(ARG_SOURCE));
        final String packageName = parseArgs.getString(ARG_PACKAGE);
        String className = parseArgs.getString(ARG_CLASS);
        this.valueType = parseArgs.getString(ARG_VALUE);

        // Fetching information interactively if mandatory arguments are not provided
        if (StringUtils.isBlank(this.valueType)) {
            this.valueType = getInput("Select the type of the value for masking: ", supportedTypes);
        }

        if (StringUtils.isBlank(className)) {
            className = getInput("Enter the name of the class: ");
        }

        // False unless -n was passed or validateServiceDiscovery put true into the namespace.
        final boolean noServiceDiscovery = parseArgs.getBoolean(ARG_NO_SERVICE_DISCOVERY);

        generate(sourcePath, packageName, className, this.valueType, noServiceDiscovery);
    }

    /**
     * Throws RuntimeException for an unknown type key or an unusable directory; an IOException
     * from the service file or the class file is wrapped in MaskingScriptException.
     */
    public static void generate(final Path sourcePath, final String packageName, final String className,
            String valueType,
            final boolean noServiceDiscovery)
            throws MaskingScriptException {

        // Configured the same way as initializeVelocityEngine, so templates are looked up by name
        // on the classpath.
        final VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("resource.loader", "classpath");
        velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocityEngine.init();
        // The single-column template is loaded first and replaced only for GenericDataRow, which
        // uses the multi-column one.
        Template template = velocityEngine.getTemplate(MASKING_ALGORITHM_TEMPLATE);

        if (valueType.equals(VALUE_TYPE_GENERIC_DATA_ROW)) {
            template = velocityEngine.getTemplate(MULTI_COLUMN_MASKING_ALGORITHM_TEMPLATE);
        }
        final VelocityContext context = new VelocityContext();
        List<String> importPackages = new ArrayList<>();
        String baseExternalDir = sourcePath.toString();
        // E.g. source /work and package a.b give /work/src/main/java/a/b.
        Path path = Paths.get(baseExternalDir, FILE_DIRECTORY);
        path = path.resolve(packageName.replace('.', '/'));
        // The result of mkdirs is not checked; the isDirectory test catches both a failed creation
        // and an existing plain file at that path.
        path.toFile().mkdirs();
        if (!path.toFile().isDirectory()) {
            throw new RuntimeException(String.format("Unable to access path %s", path.toAbsolutePath().toString()));
        }

        // valueType must still be a key such as Numeric here, not a class name; an unknown key
        // stops generation before any file is written.
        if (!valueTypeJavaClassMap.containsKey(valueType)) {
            throw new RuntimeException("Unsupported type " + valueType);
        }

        final Class<?> valueTypeJavaClass = valueTypeJavaClassMap.get(valueType);
        // Reassigned from the key to the simple class name, e.g. Date becomes LocalDateTime, while
        // the canonical name java.time.LocalDateTime goes into the import list.
        valueType = valueTypeJavaClass.getSimpleName();
        importPackages.add(valueTypeJavaClass.getCanonicalName());
        // These context keys come from the base class and are the names the templates read.
        context.put(KEY_PACKAGE_NAME, packageName);
        context.put(KEY_IMPORT_PACKAGE_LIST, importPackages);
        context.put(KEY_CLASS_NAME, className);
        context.put(KEY_VALUE_TYPE, valueType);

        final StringWriter writer = new StringWriter();
        // Rendering goes to memory, so a template error leaves the disk untouched apart from the
        // directories already made.
        template.merge(context, writer);
        final String classPath = path.resolve(String.format("%s.java", className)).toString();
        // The class is registered before its file is written, so a duplicate registration leaves
        // the existing source file as it was.
        try {
            // null stands for suppressed discovery; otherwise the path is the source directory
            // joined with '/' to the service file path.
            final File serviceProviderFile = noServiceDiscovery ? null
                    : new File(new StringBuilder().append(baseExternalDir).append('/').append(SERVICE_PROVIDER_FILE)
                            .toString());
            if (serviceProviderFile != null) {
                // Parent directories are made so the append below can create the file if it is
                // missing.
                serviceProviderFile.getParentFile().mkdirs();
                addAlgorithmToServiceProvider(serviceProviderFile, packageName + '.' + className);
            }
            // FileWriter replaces any existing file of that name and encodes with the platform
            // default charset.
            try (FileWriter fileWriter = new FileWriter(classPath)) {
                fileWriter.write(writer.toString());
            }
        } catch (IOException e) {
            throw new MaskingScriptException(e);
        }
    }

    /**
     * Matches a line by the text before its first '#', trimmed, compared exactly, so "a.b.MyAlg  #
     * note" matches a.b.MyAlg. split with -1 keeps element 0 even for an empty line. A match
     * throws before anything is appended.
     */
    private static void addAlgorithmToServiceProvider(File serviceProviderFile, String algClassName)
            throws IOException, MaskingScriptException {

        if (serviceProviderFile.exists()) {
            List<String> lines = FileUtils.readLines(serviceProviderFile, StandardCharsets.UTF_8.name());
            boolean algorithmExists = lines.stream()
                    .anyMatch(str -> str.split("#", -1)[0].trim().equals(algClassName));

            if (algorithmExists) {
                throw new MaskingScriptException(
                    "Algorithm named " + algClassName + " has already being configured for this plugin. Please choose a different name.");
            }
        }

        // Opens in append mode and creates the file if it does not exist; each name gets its own
        // trailing newline.
        FileUtils.writeStringToFile(serviceProviderFile, algClassName + '\n', Charset.forName("utf-8"), true);
    }

    /**
     * Prints options numbered from 1 and repeats until a number in range is entered; any other
     * answer, such as a type's name or an empty line, is returned as typed.
     */
    private String getInput(String message, String[] options) {
        System.out.println(message);
        int i = 1;
        for (String opt : options) {
            System.out.println(String.format("\t [%d] %s", i, opt));
            i++;
        }
        // isDigits is false for an empty line, a sign or spaces inside, so "" or "-1" is returned
        // as typed. With five options "0" or "7" asks again, and so does a digit string too long
        // for an int, because toInt returns 0 on failure.
        int inputIndex = 0;
        do {
            System.out.print("Select: ");
            final String selection = STDIN.nextLine().trim();
            if (!NumberUtils.isDigits(selection)) {
                return selection;
            }
            inputIndex = NumberUtils.toInt(selection);
        } while (inputIndex < 1 || inputIndex > options.length);

        // Select the option they want
        return options[inputIndex - 1];
    }

    /**
     * Asks only in interactive mode and only when -n was not already given. An empty line keeps
     * discovery on; exactly "-n" stores true in the namespace for run to read. Because the
     * one-argument getInput does not trim, " -n" counts as an unsupported value.
     */
    private void validateServiceDiscovery(Namespace ns) {
        // The null check guards the unboxing when the interactive attribute is absent.
        if (ns.getBoolean(ARG_INTERACTIVE) != null && ns.getBoolean(ARG_INTERACTIVE)) {
            if (!ns.getBoolean(ARG_NO_SERVICE_DISCOVERY)) {
                final String noServiceDiscoveryInput = getInput(
                        "Enter `-n` to suppress the Service Discovery or press enter: ");
                if (!noServiceDiscoveryInput.isEmpty()) {
                    if (noServiceDiscoveryInput.equals("-n")) {
                        ns.getAttrs().put(ARG_NO_SERVICE_DISCOVERY, true);
                    } else {
                        exitWithMessage(String
                                .format("%s is not a supported value for Service Discovery suppress flag. Please try " +
                                        "again!", noServiceDiscoveryInput));
                    }
                }
            }
        }
    }

    /**
     * With a blank value type, interactive mode shows the numbered menu: an empty answer takes the
     * default String, a number picks from the menu, and typed text must equal a supported name
     * exactly, so "string" is rejected. Outside interactive mode the default is applied silently.
     */
    private void validateValue(Namespace ns) {
        if (ns.getBoolean(ARG_INTERACTIVE) != null && ns.getBoolean(ARG_INTERACTIVE)) {
            if (StringUtils.isBlank(ns.getString(ARG_VALUE))) {
                final String valueTypeInput = getInput(
                        "Enter the name of the value type for masking (press enter for default `String`): ",
                        supportedTypes);
                if (valueTypeInput.isEmpty()) {
                    ns.getAttrs().put(ARG_VALUE, this.defaultArgs.get(ARG_VALUE));
                } else {
                    if (!Arrays.asList(supportedTypes).contains(valueTypeInput)) {
                        exitWithMessage(
                        String.format("%s is not a supported value type. It should be one of %s. Please try again!",
                                        valueTypeInput,
                                        valueTypeJavaClassMap.keySet().toString()));
                    }
                    ns.getAttrs().put(ARG_VALUE, valueTypeInput);
                }
            }
        } else {
            if (StringUtils.isBlank(ns.getString(ARG_VALUE))) {
                ns.getAttrs().put(ARG_VALUE, this.defaultArgs.get(ARG_VALUE));
            }
        }
    }
}
