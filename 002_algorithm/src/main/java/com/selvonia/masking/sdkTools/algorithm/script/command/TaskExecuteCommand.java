/*
 * Runs one task from a driver support plugin jar against a JSON connection configuration. The
 * constructor registers four required options with explicit destinations. run adds any extra
 * library jars to the class loader and sets up security for the plugin jar. It then loads the
 * plugin, reads the configuration and drives every task whose name matches through setup,
 * preJobExecute and postJobExecute, in that order. Each failure prints a message and exits with
 * status 1.
 */
package com.selvonia.masking.sdkTools.algorithm.script.command;

import com.selvonia.masking.api.driverSupport.DriverSupport;
import com.selvonia.masking.api.driverSupport.Task;
import com.selvonia.masking.api.plugin.exception.InvalidNameException;
import com.selvonia.masking.api.plugin.exception.InvalidPluginMetadataException;
import com.selvonia.masking.api.plugin.utils.DriverComponentService;
import com.selvonia.masking.api.plugin.utils.DriverSupportUtil;
import com.selvonia.masking.sdkTools.algorithm.utils.SDKUtils;
import com.selvonia.masking.sdkTools.algorithm.utils.SecurityUtils;
import com.selvonia.masking.sdkTools.algorithm.utils.TaskConfigurationReader;
import com.selvonia.masking.sdkTools.algorithm.utils.TaskSetup;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;

import org.apache.commons.lang.StringUtils;

public class TaskExecuteCommand implements ScriptCommand {
    private static final String ARG_JAR_PATH = "driverSupportJar";
    private static final String ARG_CONFIG = "connectionConfig";
    private static final String ARG_INSTANCE_NAME = "taskInstanceName";
    private static final String ARG_EXTRA_LIB_JARS = "extraLibJars";

    /**
     * Explicit dest values bind each option to an ARG_ key, so run reads them by those keys rather
     * than by the option names.
     */
    public TaskExecuteCommand(Subparser subparser) {
        subparser.addArgument("-n", "--name").required(true).dest(ARG_INSTANCE_NAME)
            .metavar("DRIVER_SUPPORT_TASK")
            .help("Specify the name of the task to execute.");
        subparser.addArgument("-j", "--jar").required(true).dest(ARG_JAR_PATH)
            .metavar("DRIVER_SUPPORT_JAR")
            .help("Specify the filepath of the jar file that contains the driver support and task classes.");
        subparser.addArgument("-c", "--connection-config").required(true).metavar("CONFIG").dest(ARG_CONFIG)
            .help("Specify the filepath of the json file that contains the configuration for the JDBC connection and "
                + "the masking ruleset.");
        subparser.addArgument("-l", "--extra-lib").required(true).dest(ARG_EXTRA_LIB_JARS)
            .metavar("EXTRA_LIB_JARS")
            .help("Comma separated list of filepaths of the library jars that should be in the classpath (e.g., jdbc "
                + "driver jar).");
    }

    @Override
    public void run(Namespace ns) {
        String instanceName = ns.getString(ARG_INSTANCE_NAME);
        try {
            String driverSupportPluginPath = ns.getString(ARG_JAR_PATH);
            List<Path> pluginJarPaths = new ArrayList<>();
            // Only the plugin jar is placed in the list given to initSecurity, as an absolute
            // path. Extra library jars are not included, and loadDriverSupport receives the
            // original string.
            pluginJarPaths.add(Paths.get(driverSupportPluginPath).toAbsolutePath());

            // A blank value, for example an empty string, skips this step. Otherwise the value is
            // split on commas without trimming, and the jars are added before the plugin is
            // loaded.
            if (StringUtils.isNotBlank(ns.getString(ARG_EXTRA_LIB_JARS))) {
                String[] libJars = ns.getString(ARG_EXTRA_LIB_JARS).split(",");
                SDKUtils.addLibrariesToClassLoader(libJars);
            }
            SecurityUtils.initSecurity(pluginJarPaths);
            DriverSupport driverSupport = DriverSupportUtil.loadDriverSupport(driverSupportPluginPath);
            TaskSetup taskSetup = TaskConfigurationReader.deserialize(ns.getString(ARG_CONFIG));
            // A null configuration is reported and ends the process before any task is touched.
            if (taskSetup == null) {
                System.out.println("Failed to deserialize task configs");
                System.exit(1);
            }

            // The service provider is looked up by the requested task name and shared by every
            // matching task.
            DriverComponentService serviceProvider = taskSetup.getDriverComponentService(instanceName);
            for (Task task : driverSupport.getTasks()) {
                // Names are compared exactly. If no task matches, nothing runs and nothing is
                // printed; if several match, each runs the full sequence.
                if (task.getTaskName().equals(instanceName)) {
                    task.setup(serviceProvider);
                    System.out.println("Running preJobExecute");
                    task.preJobExecute();
                    System.out.println("Finished running preJobExecute. Running postJobExecute.");
                    task.postJobExecute();
                    System.out.println("Finished running postJobExecute");
                }
            }
        } catch (InvalidPluginMetadataException | InvalidNameException e) {
            System.out.println("ERROR: " + e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
