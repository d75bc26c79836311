/*
 * Command-line entry point that reads a procedural-language script file, parses it into an ANTLR
 * tree, walks that tree into a node tree and runs it. main fills the static ClientOption from the
 * parsed arguments before calling run. run hands that shared option to the tree walker, so any
 * other caller must set it through setClientOption before a non-dry run. run can also capture
 * everything printed to standard output and error into the static out and err strings, which
 * getOutput returns joined.
 */
package com.aliyun.odps.pl;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.Utils;
import com.aliyun.odps.pl.parser.DEPLTreeWalker;
import com.aliyun.odps.pl.parser.ParseDriver;
import com.aliyun.odps.pl.tree.DEPLNode;
import com.aliyun.odps.pl.wrapper.ClientOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class CliDriver {
  static Log LOG = LogFactory.getLog("CliDriver");
  /**
   * Shared by every run call and read when the walker is built, so it must be set before a run
   * that is not a dry run.
   */
  static ClientOption option;

  // output and error streams
  static String out = "";
  /**
   * Filled only by a run with holdOutput; each such run overwrites both, and other runs leave the
   * previous capture in place.
   */
  static String err = "";

  // load logger config
  static {
    // Configures log4j at class load, before any logging call: the root logger writes DEBUG and
    // above to a daily rolling file at /tmp/<user.name>/depl.log, with the ${...} placeholders
    // resolved by log4j. The console appender is defined but not attached to the root logger, so
    // nothing from here goes to the terminal.
    Properties properties = new Properties();
    properties.setProperty("depl.root.logger", "DEBUG,DRFA");
    properties.setProperty("depl.log.dir", "/tmp/${user.name}");
    properties.setProperty("depl.log.file", "depl.log");
    properties.setProperty("log4j.rootLogger", "${depl.root.logger}");
    properties.setProperty("log4j.threshhold", "WARN");
    properties.setProperty("log4j.appender.DRFA",
        "org.apache.log4j.DailyRollingFileAppender");
    properties.setProperty("log4j.appender.DRFA.File",
        "${depl.log.dir}/${depl.log.file}");
    properties.setProperty("log4j.appender.DRFA.layout",
        "org.apache.log4j.PatternLayout");
    properties.setProperty("log4j.appender.DRFA.layout.ConversionPattern",
        "%d{ISO8601} %-5p %c{2} (%F:%M(%L)) - %m%n");
    properties.setProperty("log4j.appender.console",
        "org.apache.log4j.ConsoleAppender");
    properties.setProperty("log4j.appender.console.target", "System.err");
    properties.setProperty("log4j.appender.console.layout",
        "org.apache.log4j.PatternLayout");
    properties.setProperty("log4j.appender.console.layout.ConversionPattern",
        "%d{yy/MM/dd HH:mm:ss} %p %c{2}: %m%n");
    PropertyConfigurator.configure(properties);
  }

  public static void main(String[] args) throws Exception {
    OptionsProcessor oproc = new OptionsProcessor();

    // process returns false on an argument error, on help, or when -x is missing, and it has
    // already printed the reason, so only the exit status 1 remains.
    if(!oproc.process(args)) {
      System.exit(1);
    }

    File file = new File(oproc.fileName);
    LOG.info("SQL FILE:\n" + "  " + file.getAbsolutePath());

    String cmd = Utils.readFile(oproc.fileName, "UTF8");
    option = new ClientOption(oproc.userName, oproc.password, oproc.clientPath,
        oproc.serviceName, oproc.columnDelimiter, oproc.nullIndicator,
        oproc.project, oproc.endPoint);

    // holdOutput is false here, so script output goes straight to the console and run's result
    // becomes the process exit status.
    int ret = run(cmd, oproc.isDryRun, false);
    System.exit(ret);
  }

  /**
   * Returns 0 on success or dry run, and 1 when any exception is caught. With holdOutput,
   * System.out and System.err are redirected into buffers and restored before return.
   */
  public static int run(String cmd, boolean isDryRun, boolean holdOutput) throws Exception {
    int ret = 0;
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    ByteArrayOutputStream errStream = new ByteArrayOutputStream();
    PrintStream origOut = System.out;
    PrintStream origErr = System.err;
    // Replacing System.out and System.err affects the whole JVM, so the originals are kept and
    // restored both on the dry-run return and at the normal end.
    if (holdOutput) {
      System.setOut(new PrintStream(outStream, true, "UTF8"));
      System.setErr(new PrintStream(errStream, true, "UTF8"));
    }

    try {
      // parser
      CommonTree tree = ParseDriver.parse(cmd);
      LOG.info("ABSTRACT SYNTAX TREE:\n  " + tree.toStringTree());

      // A dry run stops once parsing succeeds; nothing is walked or executed.
      if (isDryRun) {
        if (holdOutput) {
          System.setOut(origOut);
          System.setErr(origErr);
        }
        return 0;
      }

      // walker
      CommonTreeNodeStream nodes = new CommonTreeNodeStream(tree);
      DEPLTreeWalker walker = new DEPLTreeWalker(nodes);
      walker.option = option;

      DEPLNode rootNode;
      try {
        rootNode = walker.depl();
      } catch (RecognitionException e) {
        // Combines the walker's position header with its readable message so the reported error
        // points at the failing tree node.
        String message = walker.getErrorHeader(e) + " " + walker.getErrorMessage(e, walker.getTokenNames());
        throw new DEPLException("ODPS-0210041: Recognition exception from tree walker - " + message);
      } catch (Exception e) {
        // Any other walker failure is wrapped with its cause kept, so the outer handler treats it
        // like any script error.
        throw new DEPLException("ODPS-0210059: Unkown exception from tree walker", e);
      }

      // action
      rootNode.process();
    } catch (DEPLException e) {
      // Both handlers print only the message to System.err, which under holdOutput is the capture
      // buffer, so the error text ends up in err.
      LOG.error("DEPLException caught in main", e);
      System.err.println(e.getMessage());
      ret = 1;
    } catch (Exception e) {
      LOG.error("Unkown Exception caught in main", e);
      System.err.println(e.getMessage());
      ret = 1;
    }

    if (holdOutput) {
      LOG.info("holdOutput: " + holdOutput);
      // Flush before reading the buffers so nothing still held by the print streams is missing
      // from the capture.
      System.out.flush();
      System.err.flush();
      out = outStream.toString("UTF8");
      err = errStream.toString("UTF8");
      System.setOut(origOut);
      System.setErr(origErr);
      LOG.info("out: " + out + ", err: " + err);
    }

    return ret;
  }

  /**
   * Returns the last captured output followed by its error text; both are empty until a run with
   * holdOutput has finished.
   */
  static String getOutput() {
    return out + err;
  }

  static void setClientOption(ClientOption opt) {
    option = opt;
  }
}
