/*
 * Command-line tool that compiles one SQL file against tables defined in a DDL file and saves the
 * resulting physical plan. main checks for three arguments and passes them to run. run builds a
 * DDL-backed metadata provider, sets up a local, verified compile that asks for the "pot" output
 * format, and fails on any logged error. The plan is written as binary protobuf and also as its
 * toString text in a sibling ".json" file, and run's return value becomes the process exit code.
 */
package com.aliyun.odps.compiler.util;

import alsario.odps.pot.Pot;

import com.aliyun.odps.compiler.ConsoleLogger;
import com.aliyun.odps.compiler.CounterLogger;
import com.aliyun.odps.compiler.DataJob;
import com.aliyun.odps.compiler.DataJobCodeOutput;
import com.aliyun.odps.compiler.OdpsQlCompiler;
import com.aliyun.odps.compiler.PotExecutionPlan;
import com.aliyun.odps.compiler.SimpleCompilerOutput;
import com.aliyun.odps.compiler.SimpleScratchDir;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerOutput;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.WrapperLogger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsFactory;
import com.aliyun.odps.optimizer.OptimizerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.calcite.rel.RelNode;

public class Replay {

  /**
   * Writes the given DDL text to a fixed file in the working directory and returns that path; an
   * IOException is rethrown unchecked.
   */
  private static String writeDdlFile(String ddl) {
    String name = "./replay.ddl.sql";
    File file = new File(name);
    try {
      IOUtil.writeFullText(file, ddl);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return name;
  }

  private static void showHelp() {
    System.err.println("java com.aliyun.odps.optimizer.replay.Replay ddl-file sql-file pb-file");
  }

  private static int run(String ddlFileName, String sqlFileName, String outputFile) throws IOException {
    // The same project name feeds both the metadata provider and the compiler's default project,
    // so unqualified table names in the SQL resolve to the tables from the DDL.
    final String project = "ls_project";
    // 初始化 Odps
    Properties odpsProps = new Properties();
    // Metadata comes from parsing the DDL files, and resources are looked up under the current
    // directory.
    odpsProps.setProperty("odps_meta_provider", "odpsql-ddl");
    odpsProps.setProperty("ddl_files", ddlFileName);
    odpsProps.setProperty("resource_base_dir", "./");
    odpsProps.setProperty("project_name", project);

    Odps odps = OdpsFactory.create(odpsProps);

    // 初始化 Compiler
    Properties settings = new Properties();
    settings.put("DefaultProject", project);
    settings.put("odps.sql.timezone", "Asia/Shanghai");

    // 读取 SQL
    String sql = IOUtil.readFullText(sqlFileName);

    // 初始化 Compiler 的 Command
    String runMode = "Local";
    CompilerOutput output = new SimpleCompilerOutput();
    // Both hooks do nothing; the listener only satisfies addOptimizeListener.
    OptimizerListener listener = new OptimizerListener() {
      @Override
      public void onPreProcess(RelNode plan) {

      }

      @Override
      public void onOptimize(RelNode plan) {

      }
    };
    // Requesting the "pot" format here is what lets output.getCodeOutput("pot") return the plan
    // after compiling.
    CompileCommand cmd = new CompileCommand()
            .setDefaultProject(project)
            .setInput("optimizer_sql_ut", sql)
            .setVerificationRequired(true)
            .setOdps(odps)
            .setProperties(settings)
            .setProperty("odps.compiler.verify", "true")
            .setProperty("odps.compiler.runmode", runMode)
            .setScratchDir(new SimpleScratchDir("."))
            .setOutput(output)
            .addOptimizeListener(listener)
            .addFormat("pot");

    OdpsQlCompiler compiler = new OdpsQlCompiler();
    // CounterLogger tallies messages by level so the error check after compile can count them;
    // WrapperLogger gathers the errors and warnings quoted in the exception.
    CounterLogger logger = new CounterLogger(new ConsoleLogger());
    WrapperLogger wrapperLogger = new WrapperLogger(logger, cmd.isReportMessageKey(), true, false);
    compiler.compile(cmd, wrapperLogger);

    // 编译出错时抛出异常
    if (logger.getItemCount(LogLevel.ERROR) > 0 || logger.getItemCount(LogLevel.FATAL) > 0) {
      throw new UnsupportedOperationException("There are one or more compile errors on replay err:" + wrapperLogger.getErrors() + wrapperLogger.getWarnings());
    }

    DataJobCodeOutput dataJobCodeOutput = (DataJobCodeOutput) output.getCodeOutput("pot");
    DataJob dataJob = dataJobCodeOutput.getCode();
    // If the compile produced no physical plan, run reports this on stderr and returns -1, which
    // main passes on as the exit status.
    PotExecutionPlan potPlan = (PotExecutionPlan) dataJob.getRoot().getPhysicalPlan();
    if (potPlan == null) {
      System.err.println("potPlan is empty");
      return -1;
    }
    Pot.ExecutionPlan pot = potPlan.getData();
    // Overwrites outputFile with the serialized plan.
    OutputStream os = new FileOutputStream(outputFile);
    pot.writeTo(os);
    IOUtil.writeFullText(new File(outputFile + ".json"), pot.toString());
    System.out.println("PB write to <" + outputFile + ">");
    System.out.println("PB detail in <" + outputFile + ".json>");
    return 0;
  }

  public static void main(String args[]) {
    int ret = 0;
    // With fewer than three arguments, main prints usage and exits with -1; any extra arguments
    // are ignored.
    if (args.length < 3) {
      showHelp();
      ret = -1;
    } else {
      try {
        // Only IOException is caught; runtime exceptions, such as the one run throws on compile
        // errors, propagate out of main.
        ret = run(args[0], args[1], args[2]);
      } catch (IOException e) {
        e.printStackTrace();
        ret = -1;
      }
    }
    System.exit(ret);
  }
}
