package com.aliyun.odps.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alsario.odps.pot.Pot;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.QueryContext;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The compile job in the default format: a query through the optimizer to its execution plan. */
public class PotPlanTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aJoinedFilteredGroupedSortedQueryGetsItsExecutionPlan() throws Exception {
    File ddl = tmp.newFile();
    Files.write(ddl.toPath(), ("create table t1 (a bigint, b string, d bigint);\n"
        + "create table t2 (a bigint, c double);\n").getBytes(StandardCharsets.UTF_8));
    Map<String, String> settings = new HashMap<>();
    settings.put("ddl_files", ddl.getPath());
    settings.put("project_name", "p1");
    SimpleCompilerOutput output = new SimpleCompilerOutput();
    CompileCommand cmd = new CompileCommand(QueryContext.createDefault())
        .setOdps("odpsql-ddl", settings).setDefaultProject("p1")
        .setInput("q.sql", "select t1.b as k, count(*) as n, sum(t2.c) as s from t1 join t2"
            + " on t1.a = t2.a where t1.d < 5 and t1.b <> 'x' group by t1.b"
            + " order by n desc limit 10;")
        .setFormat("pot").setOutput(output).setProperty("odps.sql.timezone", "UTC")
        .setScratchDir(new SimpleScratchDir(tmp.newFolder().getPath()));
    List<LogItem> errors = new ArrayList<>();
    assertEquals(0, new OdpsQlCompiler().compile(cmd, new Logger() {
      @Override
      public void log(LogItem item) {
        if (item.getLevel().getSeverity() <= LogLevel.ERROR.getSeverity()) {
          errors.add(item);
        }
      }

      @Override
      public void log(LogItemGroup group) {
        for (LogItem item : group.getItems()) {
          log(item);
        }
      }
    }));
    assertTrue(errors.toString(), errors.isEmpty());

    DataJob job = ((DataJobCodeOutput) output.getCodeOutput("pot")).getCode();
    Pot.ExecutionPlan plan = ((PotExecutionPlan) job.getRoot().getPhysicalPlan()).getData();
    // the small side broadcast to the join, partial aggregate, shuffle, final aggregate, top 10
    List<String> ops = plan.getPot().getTasksList().stream()
        .flatMap(t -> t.getOperatorTreeList().stream())
        .map(o -> o.getAllFields().keySet().iterator().next().getName())
        .collect(Collectors.toList());
    assertEquals("[data_source, streamline_write, data_source, filter, streamline_read,"
        + " hash_join, hash_aggregate, streamline_write, streamline_read, streamed_aggregate,"
        + " select, streamline_write, streamline_read, select, data_sink]", ops.toString());
  }
}
