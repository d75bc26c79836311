package com.aliyun.odps.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alsario.odps.pot.Pot;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The compile job: a script compiled against DDL metadata to normalized SQL, verified by
 * compiling that SQL again.
 */
public class OdpsQlCompilerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final List<LogItem> errors = new ArrayList<>();
  private SimpleCompilerOutput output = new SimpleCompilerOutput();

  private int compile(String sql) throws Exception {
    return compile("create table t1 (a bigint, b string) partitioned by (ds string);\n", sql,
        "sql");
  }

  private int compile(String tables, String sql, String... formats) throws Exception {
    File ddl = tmp.newFile();
    Files.write(ddl.toPath(), tables.getBytes(StandardCharsets.UTF_8));
    Map<String, String> settings = new HashMap<>();
    settings.put("ddl_files", ddl.getPath());
    settings.put("project_name", "p1");
    CompileCommand cmd = new CompileCommand().setOdps("odpsql-ddl", settings)
        .setDefaultProject("p1").setInput("q.sql", sql).setOutput(output)
        .setVerificationRequired(true).setProperty("odps.sql.timezone", "UTC")
        .setScratchDir(new SimpleScratchDir(tmp.getRoot().getPath()));
    for (String format : formats) {
      cmd.addFormat(format);
    }
    return new OdpsQlCompiler().compile(cmd, new Logger() {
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
    });
  }

  @Test
  public void aScriptCompilesToVerifiedNormalizedSqlAndAnUnknownColumnToItsError()
      throws Exception {
    assertEquals(0, compile("create table t3 (k string, n bigint) partitioned by (ds string);\n"
        + "insert overwrite table t3 partition (ds='1') select b as k, count(*) from t1"
        + " where ds = 'x' group by b;\n"
        + "select k, case when n > 1 then 'big' else 'small' end from t3 where ds = '1';"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertEquals("-- 1; outputs t3\n"
        + "--   output t3\n"
        + "CREATE TABLE t3(k STRING,n BIGINT) PARTITIONED BY (ds STRING);\n"
        + "-- 2 depends 1; inputs t1; outputs t3\n"
        + "--   input t1 TABLE (a BIGINT, b STRING) PARTITIONED BY (ds STRING)\n"
        + "--   output t3\n"
        + "INSERT OVERWRITE TABLE t3 PARTITION (ds='1') SELECT b AS k, count(*) FROM t1"
        + " WHERE ds = 'x' GROUP BY b;\n"
        + "-- 3 depends 1,2; inputs t3\n"
        + "--   input t3 TABLE (k STRING, n BIGINT) PARTITIONED BY (ds STRING)\n"
        + "SELECT k, CASE WHEN n > 1 THEN 'big' ELSE 'small' END FROM t3 WHERE ds = '1';\n",
        sql.replace(System.lineSeparator(), "\n"));

    output = new SimpleCompilerOutput();
    assertEquals(2, compile("select a,\n  zz from t1;"));
    assertEquals(1, errors.size());
    assertEquals("TypeError.column.not.found 2:3", errors.get(0).getMessageKey() + " "
        + errors.get(0).getPos().getLine() + ":" + errors.get(0).getPos().getCol());
  }

  /**
   * DDL and an insert with filter, join, group by, order by and limit become a DDL task and the
   * optimized operator plan it precedes, alike in both plan formats.
   */
  @Test
  public void aScriptCompilesToAnOptimizedPlanInPotAndMidlot() throws Exception {
    assertEquals(0, compile(
        "create table src (key string, value bigint) partitioned by (ds string);\n"
            + "alter table src add partition (ds='20240101');\n"
            + "create table dim (key string, label string);\n",
        "create table dst (key string, total bigint) partitioned by (ds string);\n"
            + "insert overwrite table dst partition (ds='1')\n"
            + "select s.key, sum(s.value) as total from src s join dim d on s.key = d.key\n"
            + "where s.ds = '20240101' and s.value > 10 group by s.key order by total limit 10;",
        "pot", "midlot"));
    assertTrue(errors.toString(), errors.isEmpty());
    for (String format : new String[] {"pot", "midlot"}) {
      DataJob job = ((DataJobCodeOutput) output.getCodeOutput(format)).getCode();
      String plan = job.explain(false, false);
      assertTrue(plan, plan.contains("Task M1:\n  data_source\n  streamline_write\n"
          + "Task M2:\n  data_source\n  filter\n  streamline_read\n  hash_join\n  hash_aggregate\n"
          + "  streamline_write\nTask R3:\n  streamline_read\n  streamed_aggregate\n  select\n"
          + "  streamline_write\nTask R4:\n  streamline_read\n  data_sink\n"));
      String pot = ((PotExecutionPlan) job.getRoot().getPhysicalPlan()).getData().toString();
      List<String> tables = new ArrayList<>();
      Matcher m = Pattern.compile("\n *table: \"(\\w+)\"").matcher(pot);
      while (m.find()) {
        tables.add(m.group(1));
      }
      assertEquals(Arrays.asList("dim", "src", "dst"), tables);
      assertTrue(pot, pot.contains("limit: 10"));
      String ddl = ((DdlExecutionPlan) job.getRoot().getDependencies().get(0).getPhysicalPlan())
          .getData().toString();
      assertTrue(ddl, ddl.contains("create_table {\n    project: \"p1\"\n    table: \"dst\""));
    }
  }

  /** A query (no insert) through the optimizer to its execution plan, ending in a result sink. */
  @Test
  public void aJoinedFilteredGroupedSortedQueryGetsItsExecutionPlan() throws Exception {
    assertEquals(0, compile("create table t1 (a bigint, b string, d bigint);\n"
        + "create table t2 (a bigint, c double);\n",
        "select t1.b as k, count(*) as n, sum(t2.c) as s from t1 join t2"
            + " on t1.a = t2.a where t1.d < 5 and t1.b <> 'x' group by t1.b"
            + " order by n desc limit 10;", "pot"));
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

  private static final String T1 = "create table t1 (a bigint, b string) partitioned by (ds string);\n"
      + "alter table t1 add partition (ds='1');\n";

  /** The pot plan's tasks and operators, then the data plan and the plans it depends on. */
  private String pot() {
    DataJob job = ((DataJobCodeOutput) output.getCodeOutput("pot")).getCode();
    StringBuilder buf = new StringBuilder(job.explain(false, false))
        .append(((PotExecutionPlan) job.getRoot().getPhysicalPlan()).getData());
    for (DataTask dependency : job.getRoot().getDependencies()) {
      buf.append(((DdlExecutionPlan) dependency.getPhysicalPlan()).getData());
    }
    return buf.toString();
  }

  /** A table variable is read by the query after it: a temporary table in sql, one plan in pot. */
  @Test
  public void aTableVariableIsReadByALaterQuery() throws Exception {
    assertEquals(0, compile(T1, "@v := select a, b from t1 where ds = '1' and a > 1;\n"
        + "select b, count(*) from @v group by b;", "sql", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.replace(System.lineSeparator(), "\n").endsWith(
        "INSERT OVERWRITE TABLE p1._tmp_v SELECT a, b FROM t1 WHERE ds = '1' AND a > 1;\n"
        + "-- 4 depends 1,2,3; inputs p1._tmp_v\n"
        + "--   input p1._tmp_v TABLE (a BIGINT, b STRING)\n"
        + "SELECT b, count(*) FROM p1._tmp_v GROUP BY b;\n"));
    String pot = pot();
    assertTrue(pot, pot.contains("  filter\n  hash_aggregate\n") && pot.contains("table: \"t1\""));
  }

  /** A view the script creates is typed by its query; the query after it reads it. */
  @Test
  public void aViewIsReadByALaterQuery() throws Exception {
    assertEquals(0, compile(T1, "create view v1 as select a, b from t1 where ds = '1';\n"
        + "select b from v1 where a > 2;", "sql", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.replace(System.lineSeparator(), "\n").contains(
        "CREATE VIEW v1 AS select a, b from t1 where ds = '1';\n"
        + "-- 2 depends 1; inputs v1\n"
        + "--   input v1 VIEW (a BIGINT, b STRING) AS SELECT a, b FROM t1 WHERE ds = '1'\n"
        + "SELECT b FROM v1 WHERE a > 2;\n"));
    String pot = pot();
    assertTrue(pot, pot.contains("table: \"t1\"") && pot.contains("name: \"GT\"")
        && pot.contains("view_name: \"v1\""));
  }

  /** The DDL tasks of the pot plan, the first statement's first. */
  private List<String> ddlTasks() {
    List<String> ddl = new ArrayList<>();
    for (DataTask task = ((DataJobCodeOutput) output.getCodeOutput("pot")).getCode().getRoot();
        task != null; task = task.getDependencies().isEmpty() ? null : task.getDependencies().get(0)) {
      if (task.getPhysicalPlan() instanceof DdlExecutionPlan) {
        ddl.add(0, ((DdlExecutionPlan) task.getPhysicalPlan()).getData().toString());
      }
    }
    return ddl;
  }

  /** A dropped table and view are dropped by their DDL tasks; the table can be created anew. */
  @Test
  public void aDropNamesWhatItDropsAndTheScriptCanCreateItAgain() throws Exception {
    assertEquals(0, compile(T1 + "create view v1 as select a from t1;\n",
        "drop view v1;\ndrop table t1;\ncreate table t1 (x bigint);\nselect x from t1;",
        "sql", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertEquals("-- 1\nDROP VIEW v1;\n"
        + "-- 2; outputs t1\n--   output t1\nDROP TABLE t1;\n"
        + "-- 3 depends 2; outputs t1\n--   output t1\nCREATE TABLE t1(x BIGINT);\n"
        + "-- 4 depends 2,3; inputs t1\n--   input t1 TABLE (x BIGINT)\nSELECT x FROM t1;\n",
        sql.replace(System.lineSeparator(), "\n"));
    List<String> ddl = ddlTasks();
    assertEquals(3, ddl.size());
    assertTrue(ddl.get(0), ddl.get(0).contains("drop_view {\n    project: \"p1\"\n    view_name: \"v1\""));
    assertTrue(ddl.get(1), ddl.get(1).contains("drop_table {\n    project: \"p1\"\n    table_name: \"t1\""));
    assertTrue(ddl.get(2), ddl.get(2).contains("create_table {\n    project: \"p1\"\n    table: \"t1\""));
  }

  /** Creating a table that exists or dropping one that does not is an error, unless IF [NOT] EXISTS. */
  @Test
  public void createOverAnExistingTableAndDropOfAMissingOneFailUnlessTheyCheck() throws Exception {
    assertEquals(2, compile(T1, "create table t1 (x bigint);", "pot"));
    assertEquals("[TypeError.table.exists]", errors.stream().map(LogItem::getMessageKey)
        .collect(Collectors.toList()).toString());
    errors.clear();
    assertEquals(2, compile(T1, "drop table t2;", "pot"));
    assertEquals("[TypeError.table.resolve]", errors.stream().map(LogItem::getMessageKey)
        .collect(Collectors.toList()).toString());
    errors.clear();
    // a checked create of an existing table and a checked drop of a missing one do nothing
    assertEquals(0, compile(T1, "create table if not exists t1 (x bigint);\n"
        + "drop table if exists t2;", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    assertEquals(Arrays.asList("", ""), ddlTasks());
  }

  /** A table created like another has its columns and partitions; the script writes it. */
  @Test
  public void aTableLikeAnotherHasItsColumnsAndPartitions() throws Exception {
    assertEquals(0, compile(T1, "create table t2 like t1;\n"
        + "insert overwrite table t2 partition (ds='2') select a, b from t1 where ds = '1';",
        "sql", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertEquals("-- 1; inputs t1; outputs t2\n"
        + "--   input t1 TABLE (a BIGINT, b STRING) PARTITIONED BY (ds STRING)\n"
        + "--   output t2\n"
        + "CREATE TABLE t2 LIKE t1;\n"
        + "-- 2 depends 1; inputs t1; outputs t2\n"
        + "--   input t1 TABLE (a BIGINT, b STRING) PARTITIONED BY (ds STRING)\n"
        + "--   output t2\n"
        + "INSERT OVERWRITE TABLE t2 PARTITION (ds='2') SELECT a, b FROM t1 WHERE ds = '1';\n",
        sql.replace(System.lineSeparator(), "\n"));
    String pot = pot();
    assertTrue(pot, pot.contains("  filter\n  data_sink\n") && pot.contains("table: \"t2\"")
        && pot.contains("create_table_like {\n    project: \"p1\"\n    table: \"t2\"\n"
        + "    source_project: \"p1\"\n    source_table: \"t1\""));
  }

  /** The columns a table is altered to add are typed as declared. */
  @Test
  public void aTableGetsTheColumnsItIsAlteredToAdd() throws Exception {
    assertEquals(0, compile(T1, "alter table t1 add columns (c string, d decimal(10,2));", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String ddl = ddlTasks().get(0);
    assertTrue(ddl, ddl.contains("table_name: \"t1\"\n    add_columns {\n      name: \"c\"\n"
        + "      type_info {\n        category: STRING\n")
        && ddl.contains("category: DECIMAL\n        decimal_type_info {\n          precision: 10\n"
        + "          scale: 2\n")
        && ddl.contains("type: ALTER_TABLE_ADD_COLUMNS"));

    errors.clear();
    assertEquals(2, compile(T1, "alter table t2 add columns (c string);", "pot"));
    assertEquals("[TypeError.table.resolve]", errors.stream().map(LogItem::getMessageKey)
        .collect(Collectors.toList()).toString());
  }

  /** COUNT of a partition is a plan that keeps the partition's rows and counts them. */
  @Test
  public void countOfATableIsAPlanThatCountsItsRows() throws Exception {
    assertEquals(0, compile(T1, "count t1 partition (ds='1');", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String pot = pot();
    assertTrue(pot, pot.contains("  data_source\n  filter\n  hash_aggregate\n")
        && pot.contains("name: \"EQ\"") && pot.contains("name: \"__count_count\"")
        && pot.contains("key: \"internal.odps.sql.count.level\"\n  value: \"partition\""));

    errors.clear();
    assertEquals(2, compile(T1, "count t1 partition (dt='1');", "pot"));
    assertEquals("[TypeError.column.not.found]", errors.stream().map(LogItem::getMessageKey)
        .collect(Collectors.toList()).toString());
  }
}
