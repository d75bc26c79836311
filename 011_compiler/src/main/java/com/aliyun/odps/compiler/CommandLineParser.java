/*
 * Turns the program's argument array into one of three command objects by reading the first word
 * as the subcommand and then consuming the remaining words in order through a shared cursor. parse
 * dispatches to a per-subcommand method, and each of these loops on nextArg until the array is
 * used up; an option that takes a value pulls the following word at once. Problems are printed to
 * standard output or standard error and signalled by returning null rather than by throwing. The
 * compile path also loads the connection properties file, picks a metadata provider, and fills in
 * defaults for the output name and formats.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.Command;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.DDLGenCommand;
import com.aliyun.odps.compiler.compiler.SubmitCommand;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class CommandLineParser {
    /**
     * Printed by parse when the argument array is empty or the first word is not a known
     * subcommand.
     */
    static final String usage =
            "MaxCompute Studio Command Line:\n" +
            "osqlc compile src_files -project project_name -ddl ddlfile -prop prop_file -out output_name" +
            " -format output_format -d macro_key=macro_value\n" +
            "osqlc ddlgen -table table_pattern -function function_pattern -queryfile queryfiles -outdir outputdir" +
            " -prop prop_file -nodownloadresource\n" +
            "osqlc submit sql_file -prop prop_file";

    final String[] args;

    // index of the next argument to read
    int index;

    CommandLineParser(String[] args) {
        this.args = args;
    }

    /**
     * Each call advances the cursor by one and it is never rewound; once index reaches the array
     * length the result is null, which every parsing loop uses as its stop condition.
     */
    String nextArg() {
        if (index == args.length) {
            return null;
        }

        return args[index++];
    }

    /**
     * Consumes only the first word as the subcommand and leaves the rest to the chosen parser; for
     * example, ["compile", "a.sql"] reaches parseCompileArgs with index already at 1.
     */
    Command parse() {
        Command cmdArgs = null;

        String arg = nextArg();
        if (arg == null) {
            System.out.println(usage);
            return null;
        }

        if (arg.equals("compile")) {
            cmdArgs = parseCompileArgs();
        } else if (arg.equals("ddlgen")) {
            cmdArgs = parseDDlGenArgs();
        } else if (arg.equals("submit")) {
            cmdArgs = parseSubmitArgs();
        } else {
            System.out.println("Invalid command " + arg);
            System.out.println(usage);
        }

        return cmdArgs;
    }

    /**
     * Accepts -quiet, -prop with a value, and at most one positional sql file; any other word
     * starting with a dash, a second sql file or a missing prop returns null. A missing sql file
     * only prints a message, and the command is still built with sql null.
     */
    private SubmitCommand parseSubmitArgs() {
        String prop = null;
        String arg = null;
        boolean quiet = false;
        String sql = null;
        while ((arg = nextArg()) != null) {
            if (arg.equals("-quiet")) {
                quiet = true;
            } else if (arg.equals("-prop")) {
                arg = nextArg();
                if (arg == null) {
                    System.out.println("Missing prop file name");
                    return null;
                } else {
                    prop = arg;
                }
            } else if (arg.startsWith("-")) {
                System.out.println("Invalid option " + arg);
                return null;
            } else {
                if (sql != null) {
                    System.out.println("sql file to be submitted already specified as " + sql);
                    return null;
                } else {
                    sql = arg;
                }
            }
        }

        if (prop == null) {
            System.out.println("Missing prop file for ODPS connection");
            return null;
        }

        if (sql == null) {
            System.out.println("Missing sql file to submit");
        }

        // The last argument is true unless -quiet was given.
        return new SubmitCommand(prop, sql, SubmitCommand.TaskType.SQL, !quiet);
    }

    /**
     * Unlike the other parsers, unknown options are printed without stopping the loop, and only a
     * missing -prop makes it return null; -table, -function and -queryfile may repeat, and each
     * occurrence appends one pattern.
     */
    private DDLGenCommand parseDDlGenArgs() {
        String prop = null;
        String arg = null;
        List<String> tablePatterns = new ArrayList<String>();
        List<String> functionPatterns = new ArrayList<String>();
        boolean noDownloadResource = false;
        String outputDir = null;

        List<String> filterQueryFilePatterns = new ArrayList<String>();
        //parse filter exp
        String filterFile = null;

        while ((arg = nextArg()) != null) {
            if (arg.equals("-prop")) {
                arg = nextArg();
                if (arg == null) {
                    System.out.println("Missing prop file name");
                    return null;
                } else {
                    prop = arg;
                }
            } else if (arg.equals("-table")) {
                arg = nextArg();
                tablePatterns.add(arg);
            } else if (arg.equals("-function")) {
                arg = nextArg();
                functionPatterns.add(arg);
            } else if (arg.equals("-nodownloadresource")) {
                noDownloadResource = true;
            } else if (arg.equals("-queryfile")) {
                String pattern = nextArg();
                // Strips one pair of enclosing parentheses, so "(a*.sql)" becomes "a*.sql"; a
                // value shorter than two characters, or one not wrapped in both parentheses, is
                // kept as it is.
                if (pattern.length() >= 2 && pattern.charAt(0) == '(' && pattern.charAt(pattern.length() - 1) == ')') {
                    pattern = pattern.substring(1, pattern.length() - 1);
                }
                filterQueryFilePatterns.add(pattern);
            } else if (arg.equals("-outdir")) {
                outputDir = nextArg();
            } else if (arg.equals("-filterfile")) {
                filterFile = nextArg();
            } else if (arg.startsWith("-")) {
                System.out.println("Invalid option " + arg);
            } else {
                System.out.println("Invalid option " + arg);
            }
        }

        if (prop == null) {
            System.out.println("Missing prop file for ODPS connection");
            return null;
        }

        if (outputDir == null) {
            System.out.println("Missing output directory");
        }

        //get cmd according to filterFilePatterns filterFile or tables and functions
        DDLGenCommand cmd;
        // Query-file patterns take precedence and carry the filter file along with them; next
        // comes a filter file on its own, and last come the table and function patterns, either of
        // which may be an empty array.
        if (!filterQueryFilePatterns.isEmpty()) {
            cmd = new DDLGenCommand(prop, filterQueryFilePatterns.toArray(new String[filterQueryFilePatterns.size()]), filterFile, outputDir,
                                    noDownloadResource);
        } else if (filterFile != null) {
            cmd = new DDLGenCommand(prop, filterFile, outputDir, noDownloadResource);
        } else {
            cmd = new DDLGenCommand(prop, tablePatterns.toArray(new String[tablePatterns.size()]),
                                    functionPatterns.toArray(new String[functionPatterns.size()]),
                                    outputDir, noDownloadResource);
        }
        return cmd;
    }

    /**
     * Collects options and positional input files, requires at least one input, then loads the
     * properties, resolves the project, chooses the provider and builds the CompileCommand through
     * chained setters.
     */
    private CompileCommand parseCompileArgs() {
        String outputName = null;
        String propFile = null;
        List<String> ddls = new ArrayList<String>();
        String project = null;
        List<String> files = new ArrayList<String>();
        List<String> outputFormats = new ArrayList<String>();
        StringBuilder macroBuf = new StringBuilder();
        String arg = null;
        boolean verifyResult = false;

        while ((arg = nextArg()) != null) {
            if (arg.equals("-out")) {
                arg = nextArg();
                if (arg == null) {
                    System.out.println("Missing output file name");
                    return null;
                } else {
                    outputName = arg;
                }
            } else if (arg.equals("-format")) {
                arg = nextArg();
                if (arg == null) {
                    System.out.println("Missing output format, which can be sql, lot, midlot and pot");
                    return null;
                } else {
                    outputFormats.add(arg);
                }
            } else if (arg.equals("-prop")) {
                arg = nextArg();
                if (arg == null) {
                    System.out.println("Missing prop file name");
                    return null;
                } else if (propFile != null) {
                    System.out.println("Multiple prop file name");
                } else {
                    propFile = arg;
                }
            } else if (arg.equals("-ddl")) {
                arg = nextArg();
                if (arg == null) {
                    System.out.println("Missing ddl file name");
                    return null;
                } else {
                    ddls.add(arg);
                }
            } else if (arg.equals("-project")) {
                arg = nextArg();
                if (arg == null) {
                    System.out.println("Missing project name");
                }
                project = arg;
            } else if (arg.startsWith("-d")) {
                arg = nextArg();
                // Each -d value becomes one line of properties text, so "-d k=v" appends "k=v\n",
                // which parseMacros later reads as key k with value v.
                macroBuf.append(arg).append('\n');
            } else if (arg.equals("-verify")) {
                verifyResult = true;
            } else if (arg.startsWith("-")) {
                System.out.println("Invalid option " + arg);
            } else {
                files.add(arg);
            }
        }

        // Only the absence of input files stops parsing here; other unknown options were only
        // printed.
        if (files.size() == 0) {
            System.err.println("Missing input odpsql files");
            return null;
        }

        Properties macros = parseMacros(new StringReader(macroBuf.toString()));
        CompileCommand cmd = null;
        try {
            Properties props = new Properties();

            // This replaces the empty Properties created above; an IOException lands in the catch
            // below, which leaves cmd null so the caller receives null.
            props = Command.loadProperties(propFile);

            // An explicit -project wins; otherwise project_name from the properties file is used,
            // and without either the result is null.
            if (project == null) {
                project = props.getProperty("project_name");
                if (project == null) {
                    System.err.println("Missing default project, please specify with -project");
                    return null;
                }
            }

            String odpsProvider;
            // With any -ddl file the DDL provider is chosen and the files are joined with the
            // platform path separator, so a.ddl and b.ddl become "a.ddl:b.ddl" on Unix, stored as
            // ddl_files; with none, the SDK provider is used.
            if (ddls != null && !ddls.isEmpty()) {
                odpsProvider = "odpsql-ddl";
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < ddls.size(); i++) {
                    if (i > 0) {
                        buf.append(File.pathSeparatorChar);
                    }
                    buf.append(ddls.get(i));
                }
                props.setProperty("ddl_files", buf.toString());
            } else {
                odpsProvider = "odps-sdk";
            }
            // Copies every property, including the ddl_files entry just set, into a string map for
            // the provider; the casts require every key and value to be a String.
            Map<String, String> settings = new HashMap<String, String>();
            for (Map.Entry<Object, Object> it : props.entrySet()) {
                settings.put((String) it.getKey(), (String) it.getValue());
            }

            cmd = new CompileCommand().setProperties(props).setOdps(odpsProvider, settings)
                    .setInputs(files).setDefaultProject(project).setMacros(macros)
                    .setVerificationRequired(verifyResult);
            // Without -out the first input file name serves as the output name.
            if (outputName == null) {
                outputName = files.get(0);
            }
            cmd.setOutput(new FileCompilerOutput(outputName));
            // Without any -format option both sql and pot output are produced.
            if (outputFormats.isEmpty()) {
                outputFormats.add("sql");
                outputFormats.add("pot");
            }
            for (String outputFormat:outputFormats) {
                cmd.addFormat(outputFormat);
            }
        } catch (IOException e) {
            System.err.println("Properties file not found.");
            e.printStackTrace();
        }

        return cmd;
    }

    /**
     * Reads newline-separated key=value text with Properties.load; an IOException is swallowed,
     * and whatever was loaded up to that point is returned.
     */
    Properties parseMacros(Reader macroReader) {
        Properties macroProp = new Properties();

        try {
            macroProp.load(macroReader);
        } catch (IOException e) {
            // ignore
        }

        return macroProp;
    }
}
