/*
 * Parses command-line arguments into two boolean flags and an input and output path. A static
 * option table defines -v/--verbose and -p/--physical, and both parse and usage read it. parse
 * must run before the getters.
 */
package com.aliyun.odps.lot.cbo;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class OptionParser {
    private static Options options = new Options();

    static {
        Option opt = Option.builder("v").argName("verbose").longOpt("verbose")
                .desc("Verbose mode, in which PB desc will be dump.").build();
        options.addOption(opt);

        opt = Option.builder("p").argName("physical").longOpt("physical")
                .desc("Physical mode, in which physical plan is generated.").build();
        options.addOption(opt);
    }

    private boolean verbose;
    private boolean physical;
    private String input;
    private String output;

    public void parse(String[] args) throws ParseException {
        // Create a parser
        CommandLineParser parser = new BasicParser();
        // With true, parsing stops at the first token that is not a defined option, and that token
        // and the rest go to getArgs. For "-v in.pot out.pot" verbose is set and the leftovers are
        // in.pot and out.pot.
        CommandLine cmd = parser.parse(options, args, true);

        // Flags are only ever set to true, so a second parse on one instance keeps flags from the
        // first.
        if (cmd.hasOption("v")) {
            verbose = true;
        }

        if (cmd.hasOption("p")) {
            physical = true;
        }

        String[] remain = cmd.getArgs();
        // Arguments past the second are ignored.
        if (remain == null || remain.length < 2) {
            throw new ParseException("Expecting input and output file name.");
        }

        input = remain[0];
        output = remain[1];
    }

    public void usage() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("optimize [<OPTIONS>] <input> <output> ", options);
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isPhysical() {
        return physical;
    }

    public String getInput() {
        return input;
    }

    public String getOutput() {
        return output;
    }
}
