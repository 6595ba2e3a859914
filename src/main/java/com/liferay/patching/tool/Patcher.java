/*
 * Command-line entry point that parses the arguments into a CommandLine and ToolSettings. It
 * raises the tool's log4j logger to DEBUG when -debug is given or the global configuration enables
 * it. It then picks a CommandFactory by command name, builds a PatchCommand from the arguments,
 * attaches the settings and runs it. Each failure type is logged in its own way and the process
 * exits with 1; success exits with 0.
 */
package com.liferay.patching.tool;

import com.liferay.patching.tool.apply.ProfileLoader;
import com.liferay.patching.tool.cli.CommandLine;
import com.liferay.patching.tool.command.factory.CommandFactory;
import com.liferay.patching.tool.command.factory.impl.AutoDiscoveryCommandFactory;
import com.liferay.patching.tool.command.factory.impl.FixedIssuesCommandFactory;
import com.liferay.patching.tool.command.factory.impl.HelpCommandFactory;
import com.liferay.patching.tool.command.factory.impl.IndexInfoCommandFactory;
import com.liferay.patching.tool.command.factory.impl.InfoCommandFactory;
import com.liferay.patching.tool.command.factory.impl.InstallCommandFactory;
import com.liferay.patching.tool.command.factory.impl.ModulesInfoCommandFactory;
import com.liferay.patching.tool.command.factory.impl.RevertCommandFactory;
import com.liferay.patching.tool.command.factory.impl.ServerStatusCommandFactory;
import com.liferay.patching.tool.command.factory.impl.SetupCommandFactory;
import com.liferay.patching.tool.command.factory.impl.VersionCommandFactory;
import com.liferay.patching.tool.exception.command.CommandFailureException;
import com.liferay.patching.tool.exception.command.InvalidCommandException;
import com.liferay.patching.tool.exception.data.DataRuntimeException;
import com.liferay.patching.tool.exception.wrapper.ConcreteWrapperException;
import com.liferay.patching.tool.exception.wrapper.DefaultWrapperException;
import com.liferay.patching.tool.settings.ToolSettings;
import com.liferay.patching.tool.task.PatchCommand;
import com.liferay.patching.tool.util.StringUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class Patcher {
  /**
   * Shared logger for all the error and debug reporting in main.
   */
  private static Logger logger = LogManager.getLogger(Patcher.class);

  /**
   * This method is the main entry point for the Patching Tool.
   */
  public static void main(String[] args) {
    // Failures handled below exit with status 1 instead of 0.
    boolean failed = false;

    try {
      CommandLine commandLine = new CommandLine(args);
      ToolSettings toolSettings = new ToolSettings(commandLine.options);

      // The flag is looked up among the arguments and is not removed, so it also reaches the
      // command factory.
      if (commandLine.arguments.contains("-debug")) {
        LoggerContext context = (LoggerContext)LogManager.getContext(
          LogManager.class.getClassLoader(), false);
        Configuration log4jConfiguration = context.getConfiguration();
        // getLoggerConfig falls back to the closest configured ancestor, so without an entry for
        // this package the level change lands on that ancestor.
        LoggerConfig loggerConfig = log4jConfiguration
          .getLoggerConfig("com.liferay.patching.tool");

        loggerConfig.setLevel(Level.DEBUG);

        // Needed so that loggers already created, including this class's static one, pick up the
        // new level.
        context.updateLoggers();
      }
      else {
        // Read the "enable.debug.logging" setting once and cache it.
        if (toolSettings.debugLogging == null) {
          // The global configuration is loaded only when the settings have not loaded properties
          // yet, and it is kept on the settings for later reuse.
          if (toolSettings.loadedProperties == null) {
            toolSettings.loadedProperties = ProfileLoader.loadGlobalConfig();
          }

          String value =
            toolSettings.loadedProperties.getProperty("enable.debug.logging");

          // A blank value means false; otherwise " TRUE " enables debug after trimming, while
          // "yes" or "1" do not.
          toolSettings.debugLogging = StringUtils.isBlank(value) ?
            false : Boolean.parseBoolean(value.trim());
        }

        // debugLogging is non-null here, since the block above fills it when it was null, so
        // unboxing cannot throw.
        if (toolSettings.debugLogging) {
          LoggerContext context = (LoggerContext)LogManager.getContext(
            LogManager.class.getClassLoader(), false);
          Configuration log4jConfiguration = context.getConfiguration();
          LoggerConfig loggerConfig = log4jConfiguration
            .getLoggerConfig("com.liferay.patching.tool");

          loggerConfig.setLevel(Level.DEBUG);

          context.updateLoggers();
        }
      }

      // Every branch below either assigns a factory or throws, so this is never null by the time
      // createCommand is called.
      CommandFactory commandFactory = null;

      // With help anywhere in the arguments, help is dropped and the command name is appended, so
      // the help factory receives the command the user asked about.
      if (commandLine.arguments.contains("help")) {
        commandLine.arguments.remove("help");
        commandLine.arguments.add(commandLine.command);

        commandFactory = new HelpCommandFactory();
      }
      else {
        // A null command would make this String switch throw NullPointerException.
        switch (commandLine.command) {
          // apply and install are aliases that share one factory.
          case "apply":
          case "install":
            commandFactory = new InstallCommandFactory();
            break;
          case "auto-discovery":
            commandFactory = new AutoDiscoveryCommandFactory();
            break;
          case "fixed-issues":
            commandFactory = new FixedIssuesCommandFactory();
            break;
          case "help":
            commandFactory = new HelpCommandFactory();
            break;
          case "index-info":
            commandFactory = new IndexInfoCommandFactory();
            break;
          case "info":
            commandFactory = new InfoCommandFactory();
            break;
          case "revert":
            commandFactory = new RevertCommandFactory();
            break;
          case "server-status":
            commandFactory = new ServerStatusCommandFactory();
            break;
          case "setup":
            commandFactory = new SetupCommandFactory();
            break;
          case "version":
            commandFactory = new VersionCommandFactory();
            break;
          case "modules-info":
            commandFactory = new ModulesInfoCommandFactory();
            break;
          default:
            // Caught below, where only its message is logged.
            throw new InvalidCommandException(commandLine.command);
        }
      }

      PatchCommand command = commandFactory.createCommand(
        commandLine.arguments);

      // The settings must be attached before execute runs, since the factory builds the command
      // without them.
      command.setToolSettings(toolSettings);
      command.execute();
    }
    catch (DataRuntimeException dataRuntimeException) {
      // The message is shown at error level, and the stack trace only when debug is on.
      logger.error(dataRuntimeException.getMessage());
      logger.debug(dataRuntimeException, dataRuntimeException);
      failed = true;
    }
    catch (CommandFailureException commandFailureException) {
      // A cause of either wrapper type is reported as a successful restore of the temporary
      // backup, yet the run still counts as failed and exits with 1.
      if ((commandFailureException.getCause()
             instanceof DefaultWrapperException) ||
            (commandFailureException.getCause()
               instanceof ConcreteWrapperException)) {

        logger.info(
          "Restoring the temporary backup was successful! Please see the " +
            "log for details!");
      }
      else {
        logger.error(
          "The command has failed. Please see the log for details.");

        // The hint is shown only without debug, because with debug the stack trace follows
        // straight after.
        if (!logger.isDebugEnabled()) {
          logger.error(
            "Consider rerunning the command with the \"-debug\" parameter " +
              "for additional details.");
        }
      }

      logger.debug(commandFailureException, commandFailureException);
      failed = true;
    }
    catch (InvalidCommandException invalidCommandException) {
      // Only the message is logged, with no stack trace at any level.
      logger.error(invalidCommandException.getMessage());
      failed = true;
    }
    catch (Exception exception) {
      // log4j logs the exception object itself, that is, its string form, at error level.
      logger.error(exception);
      logger.debug(exception, exception);
      failed = true;
    }
    catch (Error error) {
      // Errors get a generic message, and their details appear only at debug level.
      logger.error("The program has failed. Please see the log for details.");
      logger.debug(error, error);
      failed = true;
    }
    finally {
      // System.exit does not return, so after a successful run the exit below is never reached.
      if (!failed) {
        System.exit(0);
      }
    }

    // Reached only when one of the handlers above has set failed.
    System.exit(1);
  }

}
