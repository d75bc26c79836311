/*
 * Parses the script runner's command-line arguments with commons-cli2 and exposes the results as
 * public fields that the caller reads after process. The constructor builds every option with one
 * shared DefaultOptionBuilder, groups them and installs the group in the parser, so the fields
 * hold nothing until process runs. process fills defaults for service name, column delimiter, null
 * indicator and client path. Where an option may carry several values it keeps the last one. It
 * returns false when parsing fails, when help is asked for, or when no script file is given.
 */
package com.aliyun.odps.pl;

import java.util.List;

import org.apache.commons.cli2.Argument;
import org.apache.commons.cli2.CommandLine;
import org.apache.commons.cli2.Group;
import org.apache.commons.cli2.Option;
import org.apache.commons.cli2.OptionException;
import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.commons.cli2.builder.GroupBuilder;
import org.apache.commons.cli2.commandline.Parser;
import org.apache.commons.cli2.option.PropertyOption;

public class OptionsProcessor {
  /**
   * Path of the script to run; process fails when it is absent.
   */
  public String fileName;
  public String userName;
  public String password;
  public String serviceName;
  /**
   * True only when -y or --dryrun appears; it takes no value.
   */
  public boolean isDryRun;
  /**
   * Holds the string "1" unless --columndelimiter is given.
   */
  public String columnDelimiter;
  public String nullIndicator;
  public String clientPath;
  public String project;
  public String endPoint;

  private final Parser parser;

  private final Option fileOption;
  private final Option userNameOption;
  private final Option passwordOption;
  private final Option serviceNameOption;
  private final Option isDryRunOption;
  private final Option columnDelimiterOption;
  private final Option nullIndicatorOption;
  private final Option isHelpOption;

// client path and odps options
  private final Option clientPathOption;
  private final Option projectOption;
  private final Option endPointOption;

  /**
   * Set by process; holds the parsed command line that the field values are read from.
   */
  private CommandLine cmdLine;

  // helper function to create boolean options (no argument)
  private Option createBoolOption(DefaultOptionBuilder builder, String longOpt, String shortOpt, String description) {
    // Clears what the previous option left on the shared builder, so names and descriptions do not
    // carry over from one option to the next.
    builder.reset();
    // With no long name, the option is reachable only by its short name.
    if (longOpt == null) {
      return builder.withShortName(shortOpt).withDescription(description).create();
    }
    return builder.withShortName(shortOpt).withLongName(longOpt).withDescription(description).create();
  }

  // helper function to create options with arguments
  private Option createOptionWithArg(DefaultOptionBuilder builder, String longOpt, String shortOpt, String description, Argument arg) {
    builder.reset();
    DefaultOptionBuilder dob = builder.withLongName(longOpt).withArgument(arg).withDescription(description);
    // shortOpt may be null, as for the column delimiter and the project, and such options are
    // reachable only by their long name.
    if (shortOpt != null) {
      dob = dob.withShortName(shortOpt);
    }
    return dob.create();
  }

  @SuppressWarnings("static-access")
  public OptionsProcessor() {
    parser = new Parser();
    // The short and long prefixes are both "-", and the long names below already begin with "-",
    // so "-pl_file" is typed as "--pl_file". Bursting is off, so "-yx" is not split into -y and
    // -x.
    DefaultOptionBuilder builder =
        new DefaultOptionBuilder("-", "-", false);
    // Arguments given only a minimum (user name, password, service name) accept several values,
    // which is why process keeps the last one; the others take exactly one.
    ArgumentBuilder argBuilder = new ArgumentBuilder();

    // file
    fileOption = createOptionWithArg(builder, "-pl_file", "x", "execute procedural language from the following file",
        argBuilder.withMinimum(1).withMaximum(1).create());

    // user name
    userNameOption = createOptionWithArg(builder, "-username", "u", "de user name",
        argBuilder.withMinimum(1).create());

    // password
    passwordOption = createOptionWithArg(builder, "-password", "p", "de password",
        argBuilder.withMinimum(1).create());

    // service name
    serviceNameOption = createOptionWithArg(builder, "-service_name", "S", "de service name",
        argBuilder.withMinimum(1).create());

    // column delimiter
    columnDelimiterOption = createOptionWithArg(builder, "-columndelimiter", null, "column delimiter, default value is '^A'",
        argBuilder.withMinimum(1).withMaximum(1).create());

    // null indicator
    nullIndicatorOption = createOptionWithArg(builder, "-nullindicator", null, "null indicator, default value is '\\N'",
        argBuilder.withMinimum(1).withMaximum(1).create());

    // is dry run or not
    isDryRunOption = createBoolOption(builder, "-dryrun", "y", "will not submit jobs to fuxi master");

    // client path
    clientPathOption = createOptionWithArg(builder, "-client_path", null, "client path, default value is 'odpscmd'",
        argBuilder.withMinimum(1).withMaximum(1).create());

    // project
    projectOption = createOptionWithArg(builder, "-project", null, "odps project name",
        argBuilder.withMinimum(1).withMaximum(1).create());

    // end point
    endPointOption = createOptionWithArg(builder, "-endpoint", null, "odps end point",
        argBuilder.withMinimum(1).withMaximum(1).create());

    // if help
    isHelpOption = createBoolOption(builder, "-help", "h", "help");

    new PropertyOption();

    // The parser recognises only the options in this group; parse throws OptionException for
    // anything else.
    Group allOptions = new GroupBuilder()
        .withOption(fileOption)
        .withOption(userNameOption)
        .withOption(passwordOption)
        .withOption(isDryRunOption)
        .withOption(serviceNameOption)
        .withOption(columnDelimiterOption)
        .withOption(nullIndicatorOption)
        .withOption(clientPathOption)
        .withOption(projectOption)
        .withOption(endPointOption)
        .withOption(isHelpOption)
        .create();

    parser.setGroup(allOptions);
  }

  public boolean process(String[] argv) {
    try {
      // On a malformed or unknown argument the library message goes to standard error and the
      // caller gets false.
      cmdLine = parser.parse(argv);
    } catch (OptionException oe) {
      System.err.println(oe.getMessage());
      return false;
    }

    // Null when -x is absent; the check at the end of process relies on this.
    fileName = (String)cmdLine.getValue(fileOption);

    if (cmdLine.hasOption(userNameOption)) {
      List userNameList = cmdLine.getValues(userNameOption);
      // For -u a b, the values are [a, b], so the last one, b, is used.
      userName = (String)userNameList.get(userNameList.size() - 1);
    }

    if (cmdLine.hasOption(passwordOption)) {
      List passwordList = cmdLine.getValues(passwordOption);
      password = (String)passwordList.get(passwordList.size() - 1);
    }

    // Falls back to "DataEngineServer" when no service name is given.
    serviceName = "DataEngineServer";
    if (cmdLine.hasOption(serviceNameOption)) {
      List optionList = cmdLine.getValues(serviceNameOption);
      serviceName = (String)optionList.get(optionList.size() - 1);
    }

    isDryRun = cmdLine.hasOption(isDryRunOption);

    columnDelimiter = "1"; 
    if (cmdLine.hasOption(columnDelimiterOption)) {
      columnDelimiter = (String)cmdLine.getValue(columnDelimiterOption);
    }

    // Falls back to the two characters backslash and N when no null indicator is given.
    nullIndicator = "\\N";
    if (cmdLine.hasOption(nullIndicatorOption)) {
      nullIndicator = (String)cmdLine.getValue(nullIndicatorOption);
    }

    // Falls back to "odpscmd" when no client path is given.
    clientPath = cmdLine.hasOption(clientPathOption) ? (String)cmdLine.getValue(clientPathOption) : "odpscmd";

    if (cmdLine.hasOption(projectOption)) {
      List optionList = cmdLine.getValues(projectOption);
      project = (String)optionList.get(optionList.size() - 1);
    }

    if (cmdLine.hasOption(endPointOption)) {
      List optionList = cmdLine.getValues(endPointOption);
      endPoint = (String)optionList.get(optionList.size() - 1);
    }

    // Help is checked after every field is filled and before the file check, so -h alone prints
    // usage without an error line and still returns false.
    if (cmdLine.hasOption(isHelpOption)) {
      printUsage(null);
      return false;
    }

    // The script file is the only required option.
    if (fileName == null) {
      printUsage("-x option should be specified");
      return false;
    }

    return true;
  }

  /**
   * With a null error only the usage text is printed; otherwise an "Invalid arguments" line comes
   * first. Everything goes to standard error.
   */
  public void printUsage(String error) {
    if (error != null) {
      System.err.println("Invalid arguments: " + error);
    }

    System.err.println("");
    System.err.println("Usage[pl mode]: odpscmd -x <FILENAME> [-y] [-u USERNAME] [-p PASSWORD]" +
        " [--client_path CLIENTPATH] [--project project] [--endpoint ENDPOINT]");
    System.err.println("");
    System.err.println("common options:");
    System.err.println("  -u, --username USERNAME             User name");
    System.err.println("  -p, --password PASSWORD             Password");
    System.err.println("  -x, --pl_file FILENAME              Procedural Language from files");
    System.err.println("  -y, --dryrun                        Just lexer/parser");
    System.err.println("  --client_path CLIENTPATH            client path used for sql excution");
    System.err.println("odps options:");
    System.err.println("  --project project          odps project name");
    System.err.println("  --endpoint ENDPOINT                odps apache listening point");
    System.err.println("");
    System.err.println("-x should be specified");
    System.err.println("-u, -p, -y, and --client_path are optional");
    System.err.println("for odps:");
    System.err.println("--project and --endpoint are optional");
    System.err.println("");
  }
}
