/*
 * Runs a masking algorithm from a plugin jar on command-line phrases, or on standard input line by
 * line, and prints each masked result. The constructor declares the options. run then gathers the
 * built-in core plugin, the main jar and any dependency jars, registers them with a fresh
 * ComponentCache, and checks the main plugin's instances. Next it optionally loads instances from
 * a file or builds one from a configuration, and finally hands off to mask. The cache and
 * mainPluginName are set in run and read by verifyPlugin and mask, so those two only work after
 * run's plugin loop has finished.
 */
package com.selvonia.masking.sdkTools.algorithm.script.command;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.PluginComponent;
import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.selvonia.masking.api.plugin.exception.InvalidNameException;
import com.selvonia.masking.api.plugin.exception.InvalidPluginMetadataException;
import com.selvonia.masking.api.plugin.exception.MaskingException;
import com.selvonia.masking.api.plugin.exception.MissingDependencyException;
import com.selvonia.masking.api.plugin.utils.ComponentCache;
import com.selvonia.masking.api.plugin.utils.ComponentChecker;
import com.selvonia.masking.api.plugin.utils.ComponentWrapper;
import com.selvonia.masking.api.plugin.utils.PluginMetadata;
import com.selvonia.masking.sdkTools.algorithm.utils.AlgorithmConfigurationReader;
import com.selvonia.masking.sdkTools.algorithm.utils.MaskByTypeHelper;
import com.selvonia.masking.sdkTools.algorithm.utils.SDKUtils;
import com.selvonia.masking.sdkTools.algorithm.utils.SecurityUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;

import org.apache.commons.lang.StringUtils;

/**
 * Run the algorithm on the given input to get the mask.
 */
public class MaskCommand implements ScriptCommand {

    protected static final String ARG_JAR_PATH = "algojar";
    protected static final String ARG_FRAMEWORK_NAME = "framework";
    protected static final String ARG_MASK_PHRASE = "phrase";
    protected static final String ARG_CONFIG = "algoConfig";
    protected static final String ARG_INSTANCES = "algoInstances";
    protected static final String ARG_INSTANCE_NAME = "algoInstanceName";
    protected static final String ARG_DEPENDENCIES = "algoDependencies";
    protected static final String ARG_EXTRA_LIB_JARS = "extraLibJars";
    /**
     * Matches the destination argparse4j derives from "--randomize-key", which is why the -R
     * option below sets no explicit dest.
     */
    protected static final String ARG_RANDOMIZE_KEY = "randomize_key";
    protected static final String ARG_MULTI_COLUMN_FIELDS = "mc_fields";

    /**
     * Created anew on each run call and released in mask's finally block once masking ends.
     */
    private ComponentCache componentCache;
    /**
     * Stays null unless one of the loaded jars is the path given with -j; the instance lookups in
     * verifyPlugin and mask are scoped by it.
     */
    private String mainPluginName = null;

    public MaskCommand(Subparser subparser) {
        subparser.addArgument("-f", "--framework")
                .metavar("FRAMEWORK_NAME")
                .dest(ARG_FRAMEWORK_NAME)
                .help("Specify algorithm framework name for masking.");
        subparser.addArgument("-n", "--name")
                .dest(ARG_INSTANCE_NAME)
                .metavar("ALGO_INSTANCE_NAME")
                .help("Specify instance name for masking. (Defaults to FRAMEWORK_NAME)");
        subparser.addArgument("-j", "--algojar")
                .required(true)
                .dest(ARG_JAR_PATH)
                .metavar("ALGO_JAR_PATH")
                .help("Specify the location of jar file that contains the algorithm class.");
        subparser.addArgument("-c", "--config")
                .metavar("ALGO_CONFIGURATION")
                .dest(ARG_CONFIG)
                .help("Specify the configuration for the algorithm. For providing path to a config file prefix it with @.");
        subparser.addArgument("-d", "--jar-dependencies")
                .dest(ARG_DEPENDENCIES)
                .metavar("ALGO_DEPENDENCIES")
                .help("Comma separated list of locations of the jars from " +
                        "which algorithms are required to be loaded. This is to facilitate algorithm chaining.");
        subparser.addArgument("-l", "--extra-lib")
                .dest(ARG_EXTRA_LIB_JARS)
                .metavar("EXTRA_LIB_JARS")
                .help("Comma separated list of locations of the library jars that should be in the classpath. " +
                        "E.g. jdbc driver");
        subparser.addArgument("-M", "--multi-column-fields")
                .dest(ARG_MULTI_COLUMN_FIELDS)
                .metavar("MULTI_COLUMN_FIELDS")
                .help("Comma separated list of logical field names to use for multi-column algorithm input");
        subparser.addArgument("-i", "--instances-file")
                .metavar("ALGO_INSTANCES_FILE")
                .dest(ARG_INSTANCES)
                .help("Specify the location of the JSON file that stores information to create algorithm instances.");
        subparser.addArgument("-R", "--randomize-key")
                .setDefault(false)
                .action(Arguments.storeTrue())
                .help("Randomize algorithm keys each time an algorithm instance is created.");
        // With nargs "*" this positional may be empty; mask then reads phrases from standard input
        // instead.
        subparser.addArgument(ARG_MASK_PHRASE)
                .nargs("*")
                .help("input to be masked");
    }

    @Override
    public void run(Namespace ns) {
        String instanceName = ns.getString(ARG_INSTANCE_NAME);
        // The instance name falls back to the framework name, so "-f foo" alone masks with an
        // instance called "foo".
        if (StringUtils.isBlank(instanceName)) {
            instanceName = ns.getString(ARG_FRAMEWORK_NAME);
        }
        validateNotBlank(instanceName, "Either specify algo or name. Both can't be blank.");
        try {
            List<String> jarPaths = new ArrayList<>();
            componentCache = new ComponentCache();
            // Must be set before any plugin is loaded or instance created below, so that every
            // instance the cache builds follows this setting.
            componentCache.setRandomKey(ns.getBoolean(ARG_RANDOMIZE_KEY));

            String engineBuiltinPluginPath;
            // A missing core plugin is only reported, not fatal; masking goes on with the jars
            // given on the command line.
            if ((engineBuiltinPluginPath = SDKUtils.findCoreAlgorithmPlugin()) == null) {
                System.out.println("Failed to load core algorithm plugin");
            } else {
                engineBuiltinPluginPath = Paths.get(engineBuiltinPluginPath).toAbsolutePath().toString();
                jarPaths.add(engineBuiltinPluginPath);
            }

            String mainPluginPath = ns.getString(ARG_JAR_PATH);
            // The main jar path is made absolute so that the equals check in the loop below
            // matches it and sets mainPluginName. Dependency paths are made absolute too, since
            // PluginLoader reads a relative path from the file system's root.
            mainPluginPath = Paths.get(mainPluginPath).toAbsolutePath().toString();
            jarPaths.add(mainPluginPath);
            if (StringUtils.isNotBlank(ns.getString(ARG_DEPENDENCIES))) {
                Arrays.stream(ns.getString(ARG_DEPENDENCIES).split(","))
                        .forEach(j -> jarPaths.add(Paths.get(j).toAbsolutePath().toString()));
            }

            // Library jars go onto the class loader only; they are left out of jarPaths, so they
            // are neither passed to initSecurity nor registered as plugins.
            if (StringUtils.isNotBlank(ns.getString(ARG_EXTRA_LIB_JARS))) {
                String[] libJars = ns.getString(ARG_EXTRA_LIB_JARS).split(",");
                SDKUtils.addLibrariesToClassLoader(libJars);
            }

            // Called with every plugin jar path, including the core plugin, before any manifest is
            // read or loader created.
            SecurityUtils.initSecurity(jarPaths.stream().map(j -> Paths.get(j)).collect(Collectors.toList()));
            for (String jarPath : jarPaths) {
                PluginMetadata pluginMeta = PluginMetadata.readManifest(Paths.get(jarPath));
                // Both sides are absolute strings here, so a relative -j value still matches its
                // own entry.
                if (jarPath.equals(mainPluginPath)) {
                    mainPluginName = pluginMeta.getPluginName();
                }
                componentCache.getOrCreatePluginLoader(pluginMeta.getPluginName(), jarPath, false);
                componentCache.discoverInstanceDetails(pluginMeta.getPluginName());
            }

            // Must follow the loop: it needs mainPluginName and the instance details that the loop
            // discovered.
            verifyPlugin();

            if (StringUtils.isNotBlank(ns.getString(ARG_INSTANCES))) {
                componentCache.loadInstances(mainPluginName, ns.getString(ARG_INSTANCES));
            }
            if (StringUtils.isNotBlank(ns.getString(ARG_CONFIG))) {
                JsonNode configObj = AlgorithmConfigurationReader.read(ns.getString(ARG_CONFIG));
                System.out.println(String.format("The configuration: %s", configObj));

                // A configuration always requires -f, even when -n was given; the new instance is
                // still stored under instanceName.
                String algoName = ns.getString(ARG_FRAMEWORK_NAME);
                validateNotBlank(algoName, "With configuration, the algo name is required");
                if (configObj != null) {
                    Collection<MaskingComponent> frameworks = componentCache.discoverFrameworks(mainPluginName);
                    Optional<MaskingComponent> framework = frameworks.stream().filter(f -> algoName.equals(f.getName())).findAny();
                    // On no match this prints the available framework names and exits with status
                    // 1, so framework.get() below cannot fail.
                    validateNotNull(framework.orElse(null), String.format("No algorithm name %s found. The available algorithms are: %s.",
                            algoName, frameworks.stream().map(PluginComponent::getName).collect(Collectors.joining(", "))));
                    ComponentWrapper.ComponentInstanceDetails instanceDetails = new ComponentWrapper.ComponentInstanceDetails(
                            mainPluginName,
                            mainPluginPath,
                            framework.get().getName(),
                            framework.get().getClass().getCanonicalName(),
                            configObj);
                    componentCache.newInstance(instanceName, instanceDetails, false);
                }
            }
            mask(instanceName, ns.getString(ARG_MULTI_COLUMN_FIELDS), ns.getList(ARG_MASK_PHRASE));
        } catch (InvalidPluginMetadataException | InvalidNameException e) {
            System.out.println("ERROR: " + e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Builds every instance the main plugin declares and checks its dependencies without setting
     * it up, so a broken chain stops the command before any masking starts.
     */
    private void verifyPlugin() {
        Map<String, ComponentWrapper.ComponentInstanceDetails> instanceDetailsMap = componentCache.discoverInstanceDetails(mainPluginName);
        instanceDetailsMap.entrySet().forEach(e -> {
            final String instanceName = e.getKey();
            final ComponentWrapper componentInstance = componentCache.createComponentInstance(instanceName);
            try {
                componentInstance.checkComponentDependencies(false);
            } catch (MissingDependencyException exc) {
                throw new RuntimeException("Invalid algorithm \"" + instanceName + "\"", exc);
            }
        });
    }

    /**
     * Resolves the instance name, prepares the algorithm once, and then masks every phrase with
     * it. Exits with status 1 if the name matches no known instance.
     */
    private void mask(String algoInstanceName, String logicalFieldsIn, List<String> phrases) throws ComponentConfigurationException {
        ComponentWrapper wrappedInstance = null;
        if (componentCache.knowsComponentInstance(algoInstanceName)) {
            wrappedInstance = componentCache.createComponentInstance(algoInstanceName);
        } else {
            // Falls back to the plugin-scoped form; with plugin "p" and name "redact" the lookup
            // becomes "p:redact".
            final String scopedInstanceName = mainPluginName + ":" + algoInstanceName;
            if (componentCache.knowsComponentInstance(scopedInstanceName)) {
                wrappedInstance = componentCache.createComponentInstance(scopedInstanceName);
            }
        }
        if (wrappedInstance == null) {
            List<String> algorithmNames = componentCache.getInstanceNames();
            System.out.println(String.format("No algorithm name %s found. The available algorithms are: %s.",
                    algoInstanceName, algorithmNames));
            System.exit(1);
        }

        // The unready component is validated before setup, so configuration errors surface as
        // ComponentConfigurationException instead of occurring mid-masking.
        wrappedInstance.getUnreadyComponent().validate();
        final MaskingComponent maskingAlgorithm = wrappedInstance.setupComponentIfNeeded();
        MaskingAlgorithm.MaskingType dataType = ComponentChecker.getMaskingType(maskingAlgorithm);

        List<String> logicalFields = null;
        if (dataType.equals(MaskingAlgorithm.MaskingType.GENERIC_DATA_ROW)) {
            logicalFields = MaskByTypeHelper.parseMultiColumnField(logicalFieldsIn);
            // Without -M, every logical field the algorithm reports is used; for example, fields
            // {"b","a"} become ["a","b"] after sorting.
            if (logicalFields.isEmpty()) {
                Set<String> fields = MaskByTypeHelper.getLogicalFields(maskingAlgorithm, true).keySet();
                logicalFields = new ArrayList<>(fields);
                // fields is an unordered set, so we make sure the list is in a determinate order
                logicalFields.sort(String::compareTo);
            }
            // Runs for row algorithms only; for other types logicalFields stays null when passed
            // to maskValue.
            ComponentChecker.validateMultiColumnAssignment((MaskingAlgorithm)maskingAlgorithm, logicalFields);
        }

        try {
            if (phrases != null && !phrases.isEmpty()) {
                for (String ph: phrases) {
                    maskValue(maskingAlgorithm, dataType, logicalFields, ph);
                }
            } else {
                String phrase;
                Scanner sc = new Scanner(System.in);
                do {
                    try {
                        phrase = sc.nextLine(); // blocks until there is one
                        maskValue(maskingAlgorithm, dataType, logicalFields, phrase);
                    } catch (NoSuchElementException e) {
                        phrase = null;
                    }
                } while (phrase != null);
            }
        } finally {
            // Cleanup runs whether masking ends normally or by an exception.
            componentCache.cleanup();
        }
    }

    /**
     * Prints one masked result per phrase. Masking and argument errors are printed as stack traces
     * and swallowed, so one bad phrase does not stop the ones after it.
     */
    private void maskValue(MaskingComponent algorithm,
                           MaskingAlgorithm.MaskingType type, List<String> logicalFields,
                           String ph) {
        try {
            System.out.println(MaskByTypeHelper.mask(type, algorithm, logicalFields, ph));
        } catch (MaskingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the message and ends the process with status 1 when the value is null, empty or
     * whitespace-only.
     */
    private void validateNotBlank(String value, String errMessage) {
        if (StringUtils.isBlank(value)) {
            System.out.println(errMessage);
            System.exit(1);
        }
    }

    private void validateNotNull(Object value, String errMessage) {
        if (value == null) {
            System.out.println(errMessage);
            System.exit(1);
        }
    }
}
