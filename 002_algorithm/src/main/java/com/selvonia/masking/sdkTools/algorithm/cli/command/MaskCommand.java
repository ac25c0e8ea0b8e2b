/*
 * Runs a Spring Shell command that loads an algorithm plugin jar, the built-in core plugin and any
 * dependency jars, lets the user pick or configure an algorithm instance, and then masks values
 * typed at the prompt. `mask` collects the jar paths, sets up security and a plugin loader for
 * each jar, and records which plugin supplies each framework. It then calls `selectFramework`,
 * `selectInstance` and, when needed, `readConfig`, in that order, because each step reads the
 * `selected*` fields set by the step before. The ready component then goes to `maskSingleLoop` or
 * `maskBatchLoop`, and the component cache is cleaned up afterwards.
 */
package com.selvonia.masking.sdkTools.algorithm.cli.command;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingMode;
import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType;
import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.selvonia.masking.api.plugin.exception.InvalidMaskingAssignmentException;
import com.selvonia.masking.api.plugin.exception.InvalidNameException;
import com.selvonia.masking.api.plugin.exception.MaskingException;
import com.selvonia.masking.api.plugin.exception.MissingDependencyException;
import com.selvonia.masking.api.plugin.utils.ComponentCache;
import com.selvonia.masking.api.plugin.utils.ComponentChecker;
import com.selvonia.masking.api.plugin.utils.ComponentConfigurator;
import com.selvonia.masking.api.plugin.utils.ComponentWrapper;
import com.selvonia.masking.api.plugin.utils.ComponentWrapper.ComponentInstanceDetails;
import com.selvonia.masking.api.plugin.utils.GenericDataRow;
import com.selvonia.masking.api.plugin.utils.ObjectNameValidator;
import com.selvonia.masking.api.plugin.utils.PluginMetadata;
import com.selvonia.masking.sdkTools.algorithm.cli.helper.InputReader;
import com.selvonia.masking.sdkTools.algorithm.cli.helper.ShellHelper;
import com.selvonia.masking.sdkTools.algorithm.cli.prompt.MaskingAppPromptColor;
import com.selvonia.masking.sdkTools.algorithm.utils.AlgorithmConfigurationReader;
import com.selvonia.masking.sdkTools.algorithm.utils.MaskByTypeHelper;
import com.selvonia.masking.sdkTools.algorithm.utils.SDKUtils;
import com.selvonia.masking.sdkTools.algorithm.utils.SdkRunnableBatch;
import com.selvonia.masking.sdkTools.algorithm.utils.SecurityUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jline.reader.EndOfFileException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.standard.ShellComponent;
import org.springframework.shell.standard.ShellMethod;
import org.springframework.shell.standard.ShellOption;

/**
 * Utility to mask string values.
 */
@ShellComponent
public class MaskCommand {

	@Autowired
	InputReader inputReader;
	
	@Autowired
	ShellHelper shellHelper;

	/**
	 * Holds plugin loaders, discovered and registered instances, and created components for the
	 * whole command run; `mask` cleans it up in its `finally` block.
	 */
	private ComponentCache componentCache = new ComponentCache();
	/**
	 * Maps each framework name to the plugin that supplied it first, in the order built-in plugin,
	 * main plugin, then dependency jars.
	 */
	private Map<String, String> pluginsFrameworks = new HashMap<>();
	/**
	 * Framework objects keyed by name, filled with the same first-wins rule; `selectFramework` may
	 * overwrite an entry with a newly discovered object.
	 */
	private Map<String, MaskingComponent> frameworksByName = new Hashtable<>();
	private Set<String> plugins = new HashSet<>();
	
	/**
	 * Plugin name to absolute jar path; `readConfig` uses it to build test components and instance
	 * details for the selected framework's plugin.
	 */
	private Map<String, String> pluginPaths = new HashMap<>();

	/**
	 * Read from the main jar's manifest; used as the owning plugin when an instance file is
	 * loaded.
	 */
	private String mainPluginName;
	private String mainPluginPath;
	/**
	 * Stays null when no core plugin is found, and that jar is then left out of loading.
	 */
	private String engineBuiltinPluginPath; // Core algorithm plugin
	/**
	 * Set by `selectFramework` and read by `selectInstance` and `readConfig`, so the framework
	 * must be chosen first.
	 */
	private String selectedFrameworkName;
	private MaskingComponent selectedFramework;
	/**
	 * Set by `selectInstance` and replaced by `readConfig` when a new instance is created; `mask`
	 * creates the component from this name.
	 */
	private String selectedInstanceName;

	/**
	 * Typing this exact text ends either masking loop.
	 */
	private static final String END_OF_INPUT_SENTINEL = "doneMasking";
	/**
	 * An option value in the instance list; choosing it makes `mask` call `readConfig` to define a
	 * new instance.
	 */
	private static final String CONFIGURE_INSTANCE_SENTINEL = "::Create New Instance::";
	/**
	 * `getValueToMask` turns this text into a Java null, so the literal string "null" can't be
	 * masked as text.
	 */
	private static final String NULL_INPUT_SENTINEL = "null";

	/**
	 * Command to mask strings using the given plugin algorithm.
	 */
	@ShellMethod("Mask a string literal.")
	public String mask(
		@ShellOption(
			arity = 0,
			value = { "-b", "--batch-mode" },
			help = "Mask in batch mode. Multiple inputs may be provided and masking occurs once input is ended with \"" + END_OF_INPUT_SENTINEL + "\".",
			defaultValue = "false") boolean batchMode,	
		@ShellOption(
			value = { "-f", "--framework" },
			help = "Name of the algorithm framework.",
			defaultValue = ShellOption.NULL) String frameworkName,
		@ShellOption(
			value = { "-c", "--config" },
			help = "Configuration of the algorithm.",
			defaultValue = ShellOption.NULL) String algoConfig,
		@ShellOption(
			value = { "-n", "--name" },
			help = "Name of the instance of the algorithm.",
			defaultValue = ShellOption.NULL) String algoInstanceName,
		@ShellOption(
			value = { "-m", "--mode" },
			help = "Mode of operation for masking, one of MASK, TOKENIZE, OR REIDENTIFY",
			defaultValue = "MASK") String maskingMode,
		@ShellOption(
			value = { "-i", "--instance" },
			help = "Path of the file containing instance definitions",
			defaultValue = ShellOption.NULL) String algoInstanceFile,
		@ShellOption(
			value = { "-j", "--algojar" },
			help = "The jar path containing this algorithm.") String algoJarLocation,
		@ShellOption(
			value = { "-d", "--dependency-jar" },
			help = "Comma separated list of locations of the jars from which algorithms are required "
					+ "to be loaded. This is to facilitate algorithm chaining.",
			defaultValue = ShellOption.NULL) String algoJarDependencies,
		@ShellOption(
	    		value = {"-l", "--extra-lib"},
	    		help = "Comma separated list of locations of the library jars that should be in the classpath. E.g. jdbc driver",
	    		defaultValue = ShellOption.NULL) String extraLibJars,
		@ShellOption(
			value = { "-M", "--multi-column-fields" },
			help = "Comma separated list of logical fields for use with multi-column algorithms",
			defaultValue = ShellOption.NULL) String multiColumnFields,
		@ShellOption(
			arity = 0,
			value = { "-R", "--randomize-keys" },
			help = "Randomize algorithm keys each time an algorithm instance is created.",
			defaultValue = "false") boolean randomizeKeys)
	throws MaskingException, IOException, ComponentConfigurationException, URISyntaxException  {
		// Set before any instance is created, so every instance made during this run, including
		// those in `verifyPlugin`, follows the setting.
		componentCache.setRandomKey(randomizeKeys);
	
		List<String> pluginJarPaths = new ArrayList<>();
		
		// Find the built-in algorithm plugin.
		if ((engineBuiltinPluginPath = SDKUtils.findCoreAlgorithmPlugin()) == null) {
			// Only a message is printed here; the run continues with the main and dependency jars
			// only.
			shellHelper.print("Failed to load core algorithm plugin", MaskingAppPromptColor.RED);
		} else {
			engineBuiltinPluginPath = Paths.get(engineBuiltinPluginPath).toAbsolutePath().toString();
			// The core plugin goes first in the list, so its frameworks win any name clash with
			// later jars.
			pluginJarPaths.add(engineBuiltinPluginPath);
		}
		
		// Load the plugin
		mainPluginPath = algoJarLocation;

		// `algoJarLocation` has no default value, so the shell requires it; it is made absolute
		// like the other jar paths.
		mainPluginPath = Paths.get(mainPluginPath).toAbsolutePath().toString();
		pluginJarPaths.add(mainPluginPath);

		shellHelper.print(mainPluginPath);
		// The main jar's manifest is read here once for its name, and again in the loading loop
		// below.
		mainPluginName = PluginMetadata.readManifest(Paths.get(mainPluginPath)).getPluginName();

		if (StringUtils.isNotBlank(algoJarDependencies)) {
			// Entries are split on commas without trimming, so "a.jar, b.jar" yields a second path
			// that starts with a space.
			Arrays.stream(algoJarDependencies.split(","))
				.forEach(j -> pluginJarPaths.add(Paths.get(j).toAbsolutePath().toString()));
		}

		// Load the extra library jars for the plugin.
		if (StringUtils.isNotBlank(extraLibJars)) {
			// The library jars are only added to the class loader; they are not treated as
			// plugins, so no manifest is read and no security setup is done for them.
			String[] libJars = extraLibJars.split(",");
			SDKUtils.addLibrariesToClassLoader(libJars);
		}

		// Init security for the plugin jars being loaded.
		SecurityUtils.initSecurity(pluginJarPaths.stream()
			.map(j -> Paths.get(j)).collect(Collectors.toList()));

		// Load the plugin metadata for each plugin file from the manifest file. this is used to initialize
		// the plugin loader for each plugin.
		for (String jarPath : pluginJarPaths) {
			PluginMetadata pluginMeta = PluginMetadata.readManifest(Paths.get(jarPath));
			shellHelper.print("Loaded plugin " + pluginMeta.getPluginName() + " version "
				+ pluginMeta.getPluginVersion() + " (API version: " + pluginMeta.getApiVersion()
				+ ") from " + jarPath);
			String pluginName = pluginMeta.getPluginName();
			plugins.add(pluginName);
			// A loader must exist for the plugin name before its frameworks and instances can be
			// discovered.
			componentCache.getOrCreatePluginLoader(pluginName, jarPath, false); // get or create plugin loader for each plugin
			Set<MaskingComponent> discoveredFrameworks = componentCache.discoverFrameworks(pluginName);

			// Runs before the plugin's frameworks are registered; a missing dependency throws a
			// RuntimeException that ends the command.
			verifyPlugin(pluginName);
			pluginPaths.put(pluginName, jarPath);
		
			discoveredFrameworks.forEach(f -> {
				// First-wins rule: if the core plugin and the main plugin both define framework
				// "X", "X" stays mapped to the core plugin because its jar was loaded first.
				if (pluginsFrameworks.get(f.getName()) == null) {
					pluginsFrameworks.put(f.getName(), pluginName);
					frameworksByName.put(f.getName(), f);
				}
			});
		}

		// External instance file provided, load all provided instances.
		if (StringUtils.isNotBlank(algoInstanceFile)) {
			// Instances from the file are registered under the main plugin's name before any
			// selection takes place.
			componentCache.loadInstances(mainPluginName, algoInstanceFile);
		}

		// The framework is chosen before the instance because `selectInstance` lists only
		// instances of `selectedFrameworkName`.
		selectFramework(frameworkName);
		selectInstance(algoInstanceName, algoConfig);

		// A new instance is defined when a config was given with `-c` or the user picked the
		// create option; otherwise an existing instance is used as is.
		if ((algoConfig != null) || selectedInstanceName.equals(CONFIGURE_INSTANCE_SENTINEL)) {
			readConfig(algoInstanceName, algoConfig);
		}

		// At this point either selecting instance or consuming config or both happened.
		// Move into main loop and mask continuously until sentinel is input.
		ComponentWrapper wrappedAlgorithmInstance = componentCache.createComponentInstance(selectedInstanceName);
		// The instance is validated before the mode is set and before setup produces the working
		// component.
		wrappedAlgorithmInstance.getUnreadyComponent().validate();
		// `valueOf` is case-sensitive, so "mask" instead of "MASK" throws IllegalArgumentException
		// out of the command.
		MaskingMode mode = MaskingMode.valueOf(maskingMode);
		wrappedAlgorithmInstance.setMaskingMode(mode);
		MaskingComponent maskingAlgorithm = wrappedAlgorithmInstance.setupComponentIfNeeded();
		
		MaskingType dataType = ComponentChecker.getMaskingType(maskingAlgorithm);
		// A GENERIC_DATA_ROW type means each input line is a CSV row covering several logical
		// fields instead of one value.
		boolean isMultiColumn = dataType.equals(MaskingType.GENERIC_DATA_ROW);
		shellHelper.print(String.format("Selected algorithm: %s(%s) instance: %s, data type: %s",
				selectedFramework.getClass().getCanonicalName(), selectedFramework.getName(), selectedInstanceName,
				dataType.toString()), MaskingAppPromptColor.YELLOW);

		List<String> logicalFields = null;

		if (isMultiColumn) {
			// A `-M` list is tried first; if it fails validation, `selectLogicalFields` returns
			// null, and the next pass receives null and prompts the user.
			logicalFields = MaskByTypeHelper.parseMultiColumnField(multiColumnFields);
			do {
				logicalFields = selectLogicalFields(maskingAlgorithm, logicalFields);
			} while (logicalFields == null);

			// The prompt lists the fields in the chosen order with their types; fields a and b
			// give "a(<type of a>), b(<type of b>)", and CSV input must follow that order.
			Map<String, MaskingType> fieldNameTypeMap = MaskByTypeHelper.getLogicalFields(maskingAlgorithm, true);
			String columnString = "";
			for (int i = 0; i < logicalFields.size(); i++) {
				String fieldName = logicalFields.get(i);
				if (i > 0)
					columnString += ", ";
				columnString += fieldName + "(" + fieldNameTypeMap.get(fieldName) + ")";
			}
			shellHelper.print(
					String.format(
							"Enter CSV-formatted values for the following columns in the following order: %s",
							columnString), MaskingAppPromptColor.CYAN);
		}
		// The cache is cleaned up even when a loop throws a MaskingException.
		try {
			if (batchMode) {
				maskBatchLoop(maskingAlgorithm, dataType, logicalFields);
			} else {
				maskSingleLoop(maskingAlgorithm, dataType, logicalFields);
			}
		}finally {
			componentCache.cleanup();
		}
		// All results have already been printed by the loops, so the command returns an empty
		// string.
		return "";
	}

	/**
	 * Prompts for one value at a time and prints its masked form at once, until the sentinel is
	 * typed or input reaches end of file.
	 */
	private void maskSingleLoop(MaskingComponent algorithm, MaskingType dataType, List<String> logicalFields) throws MaskingException {
		String maskedvalue = "";
		String phrase = "";
		try {
			while (true) {
				phrase = getValueToMask(String.format("Input value to be masked('%s' for null, '%s' to finish)",
						NULL_INPUT_SENTINEL, END_OF_INPUT_SENTINEL));
				// The sentinel is checked before masking; a "null" entry comes back as null, fails
				// this check and is masked as a null value.
				if (END_OF_INPUT_SENTINEL.equals(phrase)) {
					break;
				}
				// Only IllegalArgumentException is handled per value, so a bad entry is reported
				// and the loop goes on; other masking errors leave the method.
				try {
					maskedvalue = MaskByTypeHelper.mask(dataType, algorithm, logicalFields, phrase);
					shellHelper.print("Masked value: " + maskedvalue);
				} catch (IllegalArgumentException e) {
					shellHelper.print("Illegal " + dataType + " value: " + phrase, MaskingAppPromptColor.RED);
					shellHelper.print(e.getMessage(), MaskingAppPromptColor.RED); // prints the reason for the
																					// IllegalArgumentException
				}
			}
		} catch (EndOfFileException e) {
			// Just continue
		}
	}

	/**
	 * Collects all entries into one batch, masks them together after input ends, and prints the
	 * results in the order they were accepted.
	 */
	private void maskBatchLoop(MaskingComponent algorithm, MaskingType dataType, List<String> logicalFields) throws MaskingException {
		@SuppressWarnings("rawtypes")
		SdkRunnableBatch batch = MaskByTypeHelper.createBatch(algorithm, dataType, logicalFields);
		String phrase = "";
		int inputNum = 1;

		try {
			shellHelper.print(String.format("Input value(s) to be masked('%s' for null, '%s' to finish)",
					NULL_INPUT_SENTINEL, END_OF_INPUT_SENTINEL));
			while (true) {
				// The counter numbers prompts, not accepted values.
				phrase = getValueToMask(String.format("Input  [%8d]", inputNum));
				if (END_OF_INPUT_SENTINEL.equals(phrase)) {
					break;
				}
				try {
					// A rejected value is not added, but `inputNum` still goes up; if entry 2 is
					// rejected, result [2] belongs to prompt 3.
					batch.addObject(phrase);
				} catch (IllegalArgumentException e) {
					shellHelper.print("Illegal " + dataType + " value: " + phrase, MaskingAppPromptColor.RED);
					shellHelper.print(e.getMessage(), MaskingAppPromptColor.RED); // prints the reason for the
																					// IllegalArgumentException
				}
				inputNum++;
			}
		} catch (EndOfFileException e) {
			// Just continue
		}
		// Runs after the sentinel and also after end of file, so values entered before the input
		// closed are still masked.
		batch.run();
		shellHelper.print("Masked value(s): ");

		@SuppressWarnings("unchecked")
		List<String> results = batch.getMaskResults();
		// Loops over `batch.size()`, which counts only accepted values, matching the size of the
		// results list.
		for (int i = 0; i < batch.size(); i++) {
			shellHelper.print(String.format("Result [%8d]: %s", i + 1,
					shellHelper.getColored(results.get(i), MaskingAppPromptColor.WHITE)));
		}
	}

	/**
	 * Returns "" when the reader gives null, null for the null sentinel, and the input unchanged
	 * otherwise.
	 */
	private String getValueToMask(String prompt) {
		String result = inputReader.prompt(prompt);
		if (result == null) {
			return "";
		}
		if (result.equals(NULL_INPUT_SENTINEL)) {
			return null;
		}
		return result;
	}
	
	/**
	 * Verifies that every algorithm instance discovered in the plugin has its dependencies available.
	 * @param pluginName name of the plugin to verify
	 */
	private void verifyPlugin(String pluginName) {
		// Creates each discovered instance in the cache and checks its dependencies, wrapping any
		// failure in a RuntimeException that names the instance.
		Map<String, ComponentInstanceDetails> instanceDetailsMap = componentCache.discoverInstanceDetails(pluginName);
		instanceDetailsMap.entrySet().forEach(e -> {
			String instanceName = e.getKey();
			ComponentWrapper componentInstance = componentCache.createComponentInstance(instanceName);
			try {
				componentInstance.checkComponentDependencies(true);
			} catch (MissingDependencyException exc) {
				throw new RuntimeException("Invalid algorithm \"" + instanceName + "\"", exc);
			}
		});
	}

	/**
	 * Uses the named framework if it resolves; otherwise, or when no name is given, shows a
	 * numbered list of "plugin:framework" entries.
	 */
	private void selectFramework(String frameworkName) {
		if (StringUtils.isNotBlank(frameworkName)) {
			// Rediscovers the named framework's plugin, when the name is known, and overwrites its
			// entries in frameworksByName before the lookup.
			if (pluginsFrameworks.containsKey(frameworkName)) {
				// The lookup below then returns a newly discovered framework object, not the one
				// stored while loading.
				componentCache.discoverFrameworks(pluginsFrameworks.get(frameworkName)).forEach((f) -> {
					frameworksByName.put(f.getName(), f);
				});
			}
			MaskingComponent framework = frameworksByName.get(frameworkName);
			if (framework != null) {
				selectedFramework = framework;
				selectedFrameworkName = frameworkName;
				return;
			}
			// An unknown name only prints a message and falls through to the list below.
			shellHelper.print("Invalid algorithm framework name " + frameworkName + ". Please select from these available frameworks.");
		}
		Map<String, String> options = new LinkedHashMap<>();
		int i = 0;
		// Sorting the "plugin:framework" strings gives a stable numbering: "p:b" and "q:a" become
		// "0" and "1".
		Set<String> fullFrameworkNames = new HashSet<>();
		for (String availableFrameworkName : frameworksByName.keySet()) {
			String pluginName = pluginsFrameworks.get(availableFrameworkName);
			fullFrameworkNames.add(pluginName + ":" + availableFrameworkName);
		}
		for (String fullFrameworkName : fullFrameworkNames.stream().sorted().collect(Collectors.toList())) {
			options.put(String.valueOf(i++), fullFrameworkName);
		}
		// Option "0", the first sorted entry, is offered as the default choice.
		String choice = inputReader.selectFromList("Framework", "Select an algorithm framework", options, true, "0");
		// The framework name is the second colon-separated part of the entry, so "p:b" gives "b".
		selectedFrameworkName = options.get(choice).split(":")[1];
		selectedFramework = frameworksByName.get(selectedFrameworkName);
	}

	/**
	 * Gets a config that a fresh component of the selected framework accepts, asks for an unused
	 * valid instance name, and registers a new instance with that config.
	 */
	private void readConfig(String instanceName, String algoConfig) throws JsonProcessingException {
		JsonNode config = AlgorithmConfigurationReader.read(algoConfig);
		// This only warns; the instance is still created.
		if (!selectedFramework.getAllowFurtherInstances()) {
			shellHelper.print("Framework " + selectedFrameworkName + " is configured to not allow additional instances");
		}
		
		if (config == null) {
			// The schema is printed once, only when no usable config came from the command line,
			// to guide the prompts below.
			JsonSchema jsonSchema = ComponentConfigurator.generateSchema(selectedFramework);
			ObjectMapper objectMapper = new ObjectMapper();
			String schemaString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonSchema);
			shellHelper.print("The JSON schema of the selected framework is:\n" + schemaString);
		}
		String pluginName = pluginsFrameworks.get(selectedFrameworkName);
		String jarPath = pluginPaths.get(pluginName);
		// Repeats until a config both parses and passes validation; blank input is read as "{}",
		// an empty config.
		while (config == null) {
			algoConfig = inputReader.prompt("Enter config(Prefix with '@' for file location)(Blank for no config)");
			if (!StringUtils.isBlank(algoConfig)) {
				config = AlgorithmConfigurationReader.read(algoConfig);
			} else {
				config = AlgorithmConfigurationReader.read("{}");
			}
			if (config == null) {
				continue;
			}

			try {
				// A separate raw component of the same class is configured, so a rejected config
				// never touches `selectedFramework`.
				MaskingComponent testComponent = componentCache.createRawComponentInstance(pluginName, jarPath, selectedFramework.getClass().getCanonicalName(), false);
				ComponentConfigurator.applyConfiguration(testComponent, config);
				testComponent.validate();
			} catch (ComponentConfigurationException e) {
				shellHelper.print("The supplied JSON configuration failed validation: "+e.getMessage());
				// Resetting to null sends the loop back to the prompt.
				config = null;
			}

		}

		do {
			// A name from the command line is used first; the prompt offers the framework name as
			// its default.
			selectedInstanceName = instanceName == null
					? inputReader.prompt("\nEnter instance name", selectedFramework.getName()) 
					: instanceName;
			try {
				ObjectNameValidator.validateUnscopedName(selectedInstanceName);
			} catch (InvalidNameException e) {
				shellHelper.print(String.format("Instance name '%s' is invalid: %s. Try something different", selectedInstanceName, e.getMessage()));
				// Clearing both names makes the next pass prompt instead of retrying the same bad
				// name.
				selectedInstanceName = null;
				instanceName = null;
				continue;
			}
			// A name that the cache already knows is rejected the same way, so the new instance
			// cannot replace an existing one.
			if (componentCache.knowsComponentInstance(selectedInstanceName)) {
				shellHelper.print(String.format("Instance name %s already exists. Try something different", selectedInstanceName));
				selectedInstanceName = null;
				instanceName = null;
			}
		} while (selectedInstanceName == null);

		shellHelper.print("Algorithm Configuration: " + config.toString());
		ComponentInstanceDetails instanceDetails = new ComponentInstanceDetails(pluginName, jarPath, selectedFrameworkName,
				selectedFramework.getClass().getCanonicalName(), config);
		// Registering the instance here lets `mask` create it by `selectedInstanceName` next.
		componentCache.newInstance(selectedInstanceName, instanceDetails, true);

	}

	/**
	 * Uses the given instance name if it matches an instance of the selected framework, either
	 * plain or scoped; otherwise shows a numbered list of them.
	 */
	private void selectInstance(String instanceName, String algoConfig) {
		List<String> algorithmInstanceNames = new ArrayList<String>();
		String pluginName = pluginsFrameworks.get(selectedFrameworkName);
		// Only instances whose framework name equals the selected framework are offered.
		componentCache.discoverInstanceDetails(pluginName)
			.entrySet()
			.stream()
			.filter((e) -> e.getValue().getFrameworkName().equals(selectedFrameworkName))
			.forEach((e) -> algorithmInstanceNames.add(e.getKey()));

		if (StringUtils.isNotBlank(instanceName)) {
			boolean foundInstance = algorithmInstanceNames.stream().anyMatch((n) -> n.equals(instanceName));
			if (foundInstance) {
				selectedInstanceName = instanceName;
				return;
			}

			// Check for scoped instance name, i.e. <pluginName>:<instanceName>
			String scopedInstanceName = pluginName + ":" + instanceName;
			foundInstance = algorithmInstanceNames.stream().anyMatch((n) -> n.equals(scopedInstanceName));
			if (foundInstance) {
				selectedInstanceName = scopedInstanceName;
				return;
			}

			// The not-found message is shown only without `-c`, because with a config `readConfig`
			// will create the instance anyway.
			if (algoConfig == null) {
				shellHelper.print(String.format("Algorithm instance %s not found.", instanceName));
			}
		}
		Map<String, String> options = new LinkedHashMap<>();
		int i = 0;

		for (String name : algorithmInstanceNames.stream().sorted().collect(Collectors.toList())) {
			options.put(String.valueOf(i++), name);
		}
		// The create option is numbered after the existing instances: with two instances, "0" and
		// "1" are instances and "2" creates a new one.
		if (selectedFramework.getAllowFurtherInstances()) {
			options.put(String.valueOf(i), CONFIGURE_INSTANCE_SENTINEL);
		}
		String choice = inputReader.selectFromList("Instance", String.format("Select an instance of algorithm framework: %s", selectedFrameworkName), options, true, "0");
		// The chosen value is either an instance name or the create sentinel that `mask` checks
		// for.
		selectedInstanceName = options.get(choice);
	}

	/**
	 * Returns the logical fields to use after validating them against the algorithm, building the
	 * list interactively when none is given, and returns null when validation fails.
	 */
	@SuppressWarnings("unchecked")
	private List<String> selectLogicalFields(MaskingComponent component, List<String> logicalFieldsIn) {

		// `mask` calls this only when the masking type is GENERIC_DATA_ROW, which this cast
		// depends on.
		MaskingAlgorithm<GenericDataRow> algorithm = (MaskingAlgorithm<GenericDataRow>) component;

		List<String> logicalFields = logicalFieldsIn;
		// Without a given list, all required fields are used, and optional ones are added only
		// when the user lists them.
		if (logicalFields == null || logicalFieldsIn.isEmpty()) {
			List<String> requiredFields = new ArrayList<>();
			List<String> optionalFields = new ArrayList<>();
			algorithm.listMultiColumnFields().forEach(f -> {
				if (f.isOptional()) {
					optionalFields.add(f.getName());
				} else {
					requiredFields.add(f.getName());
				}
			});
			logicalFields = new ArrayList<>(requiredFields);
			if (optionalFields.size() > 0) {
				shellHelper.print("Required logical fields: " + Joiner.on(", ").join(requiredFields));
				shellHelper.print("Optional logical fields: " + Joiner.on(", ").join(optionalFields));
				String result = inputReader.prompt("Add optional fields as a comma-separated list, or return for none");
				logicalFields.addAll(MaskByTypeHelper.parseMultiColumnField(result));
			}
			// Built lists are sorted, so required "zip" plus optional "city" gives the column
			// order "city, zip"; a list from `-M` keeps its own order.
			logicalFields.sort(String::compareTo);
		}

		try {
			// A failed check prints the reason and returns null, so the caller's loop runs again
			// with null and builds a new list by prompting.
			ComponentChecker.validateMultiColumnAssignment(algorithm, logicalFields);
			return logicalFields;
		} catch (InvalidMaskingAssignmentException e) {
			shellHelper.printError(e.getMessage());
			return null;
		}
	}
}
