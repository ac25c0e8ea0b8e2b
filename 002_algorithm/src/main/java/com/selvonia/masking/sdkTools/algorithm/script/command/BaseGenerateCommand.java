/*
 * Shared base for the generate subcommands. The constructor registers the package, class, source
 * and interactive options; the constants name the parser attributes and the Velocity context keys
 * that subclasses and templates share. Subclasses call validateArgs first in run. It either
 * prompts for missing values in interactive mode, or prints usage and exits with status 1 when any
 * is blank, and it checks package and class names before the subclass reads the namespace. Console
 * answers for every prompt come from one shared Scanner.
 */
package com.selvonia.masking.sdkTools.algorithm.script.command;

import java.util.Scanner;

import javax.lang.model.SourceVersion;

import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public abstract class BaseGenerateCommand implements ScriptCommand {

    // Velocity keys for context
    protected static final String KEY_CLASS_NAME = "className";
    protected static final String KEY_IMPORT_PACKAGE_LIST = "importPackages";
    protected static final String KEY_PACKAGE_NAME = "packageName";
    protected static final String KEY_VALUE_TYPE = "valueType";

    // Parser arguments
    protected static final String ARG_CLASS = "class";
    protected static final String ARG_INTERACTIVE = "interactive";
    protected static final String ARG_PACKAGE = "package";
    protected static final String ARG_SOURCE = "source";
    protected static final String ARG_NO_SERVICE_DISCOVERY = "no_service_discovery";

    /**
     * Placed under the source directory; the package directories are created below it.
     */
    protected static final String FILE_DIRECTORY = "src/main/java";

    protected static final String NEW_LINE = "\n";

    /**
     * Each subclass constructor must assign this before run, since validateArgs calls formatUsage
     * on it.
     */
    protected Subparser parser = null;

    /**
     * One Scanner reads every prompt's answer, since a Scanner buffers ahead of the line it returns.
     */
    protected static final Scanner STDIN = new Scanner(System.in);

    /**
     * Subclasses override this; reaching it means a subclass did not.
     */
    @Override
    public void run(Namespace parseArgs) throws MaskingScriptException {
        throw new RuntimeException("run for generate command must be implemented in child class.");
    }

    /**
     * argparse4j derives each attribute name from the long option, e.g. --package becomes
     * "package", which is how the ARG_ constants find these values.
     */
    public BaseGenerateCommand(Subparser subparser) {
        subparser.addArgument("-p", "--package")
                .help("Specify the package name for the class.");
        subparser.addArgument("-c", "--class")
                .help("Specify the name of the class")
                .metavar("CLASSNAME");
        subparser.addArgument("-s", "--source")
                .help("Specify the location where the package and class will be created.");
        subparser.addArgument("-i", "--interactive")
                .help("Run in interactive mode.")
                .metavar("")
                .action(Arguments.storeTrue());
    }

    protected static VelocityEngine initializeVelocityEngine() {
        final VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("resource.loader", "classpath");
        velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocityEngine.init();

        return velocityEngine;
    }

    /**
     * isIdentifier accepts reserved words, e.g. "class", so the keyword check is what rejects
     * them.
     */
    protected boolean isValidClassName(String className) {
        return SourceVersion.isIdentifier(className) && !SourceVersion.isKeyword(className);
    }

    protected boolean isValidPackageName(String packageName) {
        // The first segment may start with a digit, later ones must start with a lowercase letter:
        // "a.b2" and "1a.b" pass; "a.2b", "A.b", "a..b" and "" fail.
        final String pattern = "^[a-z0-9]+(\\.[a-z][a-z0-9]*)*$";
        return packageName.matches(pattern);
    }

    protected void validatePackageName(String packageName) {
        if (!isValidPackageName(packageName)) {
            exitWithMessage(String.format("%s is not a qualified package name. Please try again!", packageName));
        }
    }

    protected void validateClassName(String className) {
        if (!isValidClassName(className)) {
            exitWithMessage(String.format("%s is not a qualified class name. Please try again!", className));
        }
    }

    // Validate CLI arguments
    protected Namespace validateArgs(Namespace ns) {
        if (ns.getBoolean(ARG_INTERACTIVE) != null && ns.getBoolean(ARG_INTERACTIVE)) {
            // Interactive mode prompts only for attributes that are null; values given on the
            // command line are not name-checked on this branch.
            if (ns.getAttrs().get(ARG_PACKAGE) == null) {
                final String packageNameInput = getInput("Enter the name of the package: ");
                // Emptiness is checked before the format so the user gets the more specific
                // message.
                if (packageNameInput.isEmpty()) {
                    exitWithMessage("Package name can't be empty. Please try again!");
                }
                validatePackageName(packageNameInput);
                ns.getAttrs().put(ARG_PACKAGE, packageNameInput);
            }
            if (ns.getAttrs().get(ARG_CLASS) == null) {
                final String classNameInput = getInput("Enter the name of the algorithm class: ");
                if (classNameInput.isEmpty()) {
                    exitWithMessage("Class name can't be empty. Please try again!");
                }
                validateClassName(classNameInput);
                ns.getAttrs().put(ARG_CLASS, classNameInput);
            }
            if (ns.getAttrs().get(ARG_SOURCE) == null) {
                // The directory is checked only for emptiness; generate creates it and reports an
                // unusable one.
                final String sourceInput = getInput("Enter the name of the directory: ");
                if (sourceInput.isEmpty()) {
                    exitWithMessage("Source directory can't be empty. Please try again!");
                }
                ns.getAttrs().put(ARG_SOURCE, sourceInput);
            }
        } else {
            // Any blank required argument prints usage and exits with status 1 before the name
            // checks run.
            if (StringUtils.isBlank(ns.getString(ARG_PACKAGE)) || StringUtils.isBlank(ns.getString(ARG_CLASS))
                    || StringUtils.isBlank(ns.getString(ARG_SOURCE))) {
                System.out.println(this.parser.formatUsage());
                System.exit(1);
            }
            validatePackageName(ns.getString(ARG_PACKAGE));
            validateClassName(ns.getString(ARG_CLASS));
        }

        return ns;
    }

    /**
     * Returns the line untrimmed. At end of input nextLine throws NoSuchElementException instead
     * of returning null.
     */
    protected String getInput(String message) {
        System.out.println(message);

        String readString = null;
        while (readString == null) {
            readString = STDIN.nextLine();
        }

        return readString;
    }
}
