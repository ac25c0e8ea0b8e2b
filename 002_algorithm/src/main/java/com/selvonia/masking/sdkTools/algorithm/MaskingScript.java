/*
 * Builds an argparse4j command-line parser whose subcommands (mask, taskExecute, generate
 * algorithm, generate driverSupport, install, init) are each bound to a command object. Each
 * subparser stores its command object as the "func" default. After parsing, that object is cast to
 * ScriptCommand and run with the whole parsed namespace. Parse errors and MaskingScriptException
 * failures end the process with exit status 1.
 */
package com.selvonia.masking.sdkTools.algorithm;

import com.selvonia.masking.sdkTools.algorithm.script.command.AlgorithmGenerateCommand;
import com.selvonia.masking.sdkTools.algorithm.script.command.DriverSupportGenerateCommand;
import com.selvonia.masking.sdkTools.algorithm.script.command.MaskCommand;
import com.selvonia.masking.sdkTools.algorithm.script.command.MaskingPluginInstallCommand;
import com.selvonia.masking.sdkTools.algorithm.script.command.MaskingScriptException;
import com.selvonia.masking.sdkTools.algorithm.script.command.ProjectInitializeCommand;
import com.selvonia.masking.sdkTools.algorithm.script.command.ScriptCommand;
import com.selvonia.masking.sdkTools.algorithm.script.command.TaskExecuteCommand;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

public class MaskingScript {

    @SuppressWarnings("PMD.SystemPrintln")
    public static void main(String[] argv) {
        // defaultHelp(true) makes the help text show each argument's default value.
        ArgumentParser parser = ArgumentParsers.newFor("MaskingScript").build().defaultHelp(true)
                .description("Mask values given as input.");

        // The chosen subcommand name is stored in the namespace under "subcommand", and COMMAND is
        // how it appears in usage text.
        Subparsers subparsers = parser.addSubparsers().title("subcommands").description("valid subcommands")
                .help("additional help").dest("subcommand").metavar("COMMAND");

        try {
            Subparser mask = subparsers.addParser("mask").help("mask --help")
                    .description("Masks values using given algorithm.");
            // Each command object gets its own subparser, so its constructor can register that
            // subcommand's options. Storing it as the "func" default lets main find it after
            // parsing.
            mask.setDefault("func", new MaskCommand(mask));

            Subparser taskExecute = subparsers.addParser("taskExecute").help("taskExecute --help")
                    .description("Execute pre and post tasks.");
            taskExecute.setDefault("func", new TaskExecuteCommand(taskExecute));

            Subparser generator = subparsers.addParser("generate").help("generate --help").description(
                    "Generates blank java classes for either algorithm or driver support implementations.");

            // generate takes a nested subcommand, so a command line such as "generate algorithm"
            // reaches this subparser.
            Subparser algorithmGenerator = generator.addSubparsers().addParser("algorithm").help("algorithm --help")
                    .description("Generates blank java classes for algorithm implementation.");
            algorithmGenerator.setDefault("func", new AlgorithmGenerateCommand(algorithmGenerator));

            Subparser driverSupportGenerator = generator.addSubparsers().addParser("driverSupport")
                    .help("driverSupport --help")
                    .description("Generates blank java classes for driverSupport implementation.");
            driverSupportGenerator.setDefault("func", new DriverSupportGenerateCommand(driverSupportGenerator));

            Subparser uploader = subparsers.addParser("install").help("install --help").description(
                    "Installs a plugin jar in a masking engine. The engine masking password can be provided in env variable MASKING_ENGINE_PASSWORD");
            uploader.setDefault("func", new MaskingPluginInstallCommand(uploader));

            Subparser initializer = subparsers.addParser("init").help("init --help")
                    .description("Initializes blank directory with java project for algorithm implementation.");
            initializer.setDefault("func", new ProjectInitializeCommand(initializer));

            // Parsing must come after every subparser is registered. The namespace then holds the
            // "func" default of the subparser that matched, so "mask ..." yields the MaskCommand
            // and its run method receives all parsed options.
            Namespace ns = parser.parseArgs(argv);
            ((ScriptCommand) ns.get("func")).run(ns);

        } catch (ArgumentParserException e) {
            // handleError prints the parser's error and usage to standard error. The exit status 1
            // then tells the calling shell the arguments were rejected.
            parser.handleError(e);
            System.exit(1);
        } catch (MaskingScriptException e) {
            // Command failures are printed, then exit with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }

}
