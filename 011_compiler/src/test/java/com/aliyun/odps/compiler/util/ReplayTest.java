/*
 * Runs Replay's main in a child JVM with a DDL file, a SQL file and an output path. It then reads
 * the written plan and its .json sibling, checking that the two match and that the plan names both
 * tables.
 */
package com.aliyun.odps.compiler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alsario.odps.pot.Pot;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The replay job: a query compiled against DDL files into the plan protobuf and its text copy.
 */
public class ReplayTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void replayWritesThePlanOfAQueryAndItsJsonCopy() throws Exception {
    File ddl = tmp.newFile("tables.ddl");
    Files.write(ddl.toPath(), ("create table src (key string, value bigint);\n"
        + "create table dst (key string, total bigint);\n").getBytes(StandardCharsets.UTF_8));
    File sql = tmp.newFile("query.sql");
    Files.write(sql.toPath(), "insert overwrite table dst select key, sum(value) from src group by key;"
        .getBytes(StandardCharsets.UTF_8));
    // The plan is written here, and its text copy is expected beside it with .json appended.
    File pb = new File(tmp.getRoot(), "plan.pb");
    // main ends the JVM, so it runs in a JVM of its own.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), Replay.class.getName(), ddl.getPath(),
        sql.getPath(), pb.getPath()).redirectErrorStream(true)
        .redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
    // The child must exit with 0; its merged output and errors stay in out.txt in the temp folder.
    assertEquals(0, p.waitFor());
    // The .json file must equal plan.toString() exactly, which is the protobuf text form.
    Pot.ExecutionPlan plan = Pot.ExecutionPlan.parseFrom(Files.readAllBytes(pb.toPath()));
    assertEquals(plan.toString(),
        new String(Files.readAllBytes(new File(pb.getPath() + ".json").toPath()),
            StandardCharsets.UTF_8));
    // The test expects both table names in the plan and two tasks for this group-by insert.
    assertTrue(plan.toString(), plan.toString().contains("table: \"src\"")
        && plan.toString().contains("table: \"dst\"") && plan.getPot().getTasksCount() == 2);
  }
}
