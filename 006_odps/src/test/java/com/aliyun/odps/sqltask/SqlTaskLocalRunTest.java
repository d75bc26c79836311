package com.aliyun.odps.sqltask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alsario.odps.pot.Pot;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DisruptorSplitInfoGenerator;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line run of a script file with the mock dependencies. */
public class SqlTaskLocalRunTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs the script as instance id of project p1 over table t1 (a, b), returns what it prints. */
  private String runScript(String sql, String id) throws Exception {
    File ddl = tmp.newFile(id + ".ddl");
    Files.write(ddl.toPath(), "create table t1 (a bigint, b string);".getBytes(StandardCharsets.UTF_8));
    File script = tmp.newFile(id + ".sql");
    Files.write(script.toPath(), sql.getBytes(StandardCharsets.UTF_8));

    // System.out is swapped to capture what the run prints.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      SqlTaskLocalRun.innerRun(new String[] {"--project", "p1", "-f", script.getPath(),
          "--instance_id", id, "--ddl4localtest", ddl.getPath()});
    } finally {
      // Restored in finally, so a failing run does not leave later tests printing into this
      // buffer.
      System.setOut(out);
    }
    return printed.toString("UTF-8");
  }

  @Test
  public void aScriptRunsThroughToTheReportedResult() throws Exception {
    String text = runScript("set odps.sql.timezone=UTC;\n"
        + "create table t2 (k string, n bigint);\n"
        + "insert into t1 values (1, 'x'), (2, 'y');\n"
        + "insert into t2 select b, a from t1 where a > 1;\n"
        + "select t2.k, count(*) as c from t2 join t1 on t2.k = t1.b where t2.n > 0 group by t2.k;\n",
        "script1");
    // the DDL, both inserts and the query reach the mock services; the query's result is reported
    assertTrue(text, text.contains("create_table {\n    project: \"p1\"\n    table: \"t2\""));
    // The insert into t2 asks for permission on t2's resource.
    assertTrue(text, text.contains("\"Resource\": \"acs:odps:*:projects/p1/tables/t2\""));
    assertTrue(text, text.contains("\"queryStatus\": \"QUERY_SELECT\""));
    // The schema is JSON escaped inside the printed result string, hence the doubled backslashes.
    assertTrue(text, text.contains("[\\n      \\\"c\\\",\\n      \\\"bigint\\\"\\n    ]"));

    // the script's plan (Task_1, as the DDL took Task_0) is copied to pot.pb
    File plan = new File("scratchdir/p1_script1_SQL_0_0/odps-compiler-task-Task_1.pot");
    // Scratch dirs are created under scratchdir in the working directory, named
    // project_instance_SQL_0_0.
    assertTrue(text, text.contains("p1_script1_SQL_0_0/pot.pb"));
    assertArrayEquals(Files.readAllBytes(plan.toPath()),
        Files.readAllBytes(new File(plan.getParentFile(), "pot.pb").toPath()));

    // split generation lists the tables' files through the planner's native library, absent here
    try {
      // The plan must parse as an ExecutionPlan, so the failure can only come from the missing
      // native library.
      new DisruptorSplitInfoGenerator().generate(
          Pot.ExecutionPlan.parseFrom(Files.readAllBytes(plan.toPath())), tmp.newFolder().getPath());
      fail();
    } catch (RuntimeException e) {
      // The cause is checked, not the wrapper, so that a different runtime error does not pass.
      assertTrue(e.getCause().toString(), e.getCause() instanceof UnsatisfiedLinkError
          && e.getCause().getMessage().contains("planner_pangu_file_system"));
    }
  }

  @Test
  public void commentsEndAtTheLineBreakAndASettingKeepsItsEquals() throws Exception {
    // The script has a whole-line comment and a trailing one. The setting's value is everything
    // after the first '='.
    String text = runScript("set k=a=b;\n-- note\nselect b, a -- both columns\nfrom t1 where a > 1;\n", "script2");
    assertTrue(text, text.contains("\"queryStatus\": \"QUERY_SELECT\""));
    // the compiler ran with the setting, as its playback record shows
    File playback = new File("scratchdir/p1_script2_SQL_0_0/playback.json");
    // The playback record keeps the settings the compiler ran with, as JSON.
    assertEquals("a=b", JsonParser.parseString(new String(Files.readAllBytes(playback.toPath()),
        StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("settings").get("k").getAsString());
  }
}
