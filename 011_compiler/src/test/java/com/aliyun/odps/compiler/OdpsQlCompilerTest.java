package com.aliyun.odps.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alsario.odps.TypeInfoProtos;
import alsario.odps.pot.Pot;
import com.aliyun.odps.compiler.compiler.CodeGenerator;
import com.aliyun.odps.compiler.compiler.CodeOutput;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.type.DecimalType;

import java.io.File;
import java.lang.reflect.Proxy;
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
  private final OdpsQlCompiler compiler = new OdpsQlCompiler();
  private boolean scratchDir = true;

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
        .setVerificationRequired(true).setProperty("odps.sql.timezone", "UTC");
    if (scratchDir) {
      cmd.setScratchDir(new SimpleScratchDir(tmp.getRoot().getPath()));
    }
    for (String format : formats) {
      cmd.addFormat(format);
    }
    return compiler.compile(cmd, new Logger() {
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
          + "Task M2:\n  data_source\n  filter\n  streamline_read\n  hash_join\n"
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

  /** The calls the compiler writes for IF, || and an IN list resolve as built-ins into the plan. */
  @Test
  public void ifConcatAndInListResolveAsBuiltIns() throws Exception {
    assertEquals(0, compile(T1, "select if(a > 1, 'y', b), b || 'x', a in (1, 2) from t1"
        + " where ds = '1';", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String pot = pot();
    for (String name : new String[] {"IF", "CONCAT", "IN"}) {
      assertTrue(pot, pot.contains("name: \"" + name + "\""));
    }
  }

  /**
   * A table variable is read by the query after it: a temporary table in sql, one plan in pot;
   * its columns are read under its name as under a table's.
   */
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

    // its columns are read under its name, also where a block declares it again
    output = new SimpleCompilerOutput();
    assertEquals(errors.toString(), 0, compile(T1, "@v := select a, b from t1 where ds = '1';\n"
        + "select @v.a, @v.b from @v where @v.a > 1;\n"
        + "BEGIN @v := select a, b from t1 where ds = '1'; select @v.b from @v; END;",
        "sql", "pot"));
    sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains(
        "SELECT `_tmp_v`.a, `_tmp_v`.b FROM p1._tmp_v WHERE `_tmp_v`.a > 1;")
        && sql.contains("SELECT `_tmp_v1`.b FROM p1._tmp_v1;"));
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
    // a column list names the view's columns: its query's a and b are read as x and y
    assertEquals(errors.toString(), 0, compile(T1, "create view v3 (x, y) as select a, b from t1;\n"
        + "select x from v3 where y = 'x';", "sql", "pot"));
  }

  private static final String T = "create table t (id bigint, a bigint, b string,"
      + " ar array<bigint>, m map<string,bigint>);\n"
      + "create table t2 (id bigint, b string);\n";

  /**
   * A loop repeats its body for each value of its variable, from the lower bound to the upper
   * one; the body reads the variable as that value.
   */
  @Test
  public void aLoopRepeatsItsBodyForEachValueOfItsVariable() throws Exception {
    assertEquals(errors.toString(), 0, compile(T, "loop @i from 1 to 2 do begin insert into table t2"
        + " select id, b from t; end\nselect * from t2;", "sql", "pot"));
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    String insert = "--   input t TABLE (id BIGINT, a BIGINT, b STRING, ar ARRAY<BIGINT>,"
        + " m MAP<STRING,BIGINT>)\n--   output t2\nINSERT INTO TABLE t2 SELECT id, b FROM t;\n";
    assertEquals("-- 1; inputs t; outputs t2\n" + insert
        + "-- 2 depends 1; inputs t; outputs t2\n" + insert
        + "-- 3 depends 1,2; inputs t2\n--   input t2 TABLE (id BIGINT, b STRING)\n"
        + "SELECT t2.id, t2.b FROM t2;\n", sql.replace(System.lineSeparator(), "\n"));
    // the select runs after both inserts, each a plan of its own
    DataJob job = ((DataJobCodeOutput) output.getCodeOutput("pot")).getCode();
    assertEquals(1, job.getRoot().getDependencies().size());
    assertEquals(1, job.getRoot().getDependencies().get(0).getDependencies().size());

    output = new SimpleCompilerOutput();
    assertEquals(errors.toString(), 0, compile(T, "loop @i from 1 to 2 do begin insert into table t2"
        + " select id + @i, b from t; end", "sql", "pot"));
    sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains("INSERT INTO TABLE t2 SELECT id + 1, b FROM t;")
        && sql.contains("INSERT INTO TABLE t2 SELECT id + 2, b FROM t;"));
  }

  /** A loop whose body is one statement, not a block, repeats that statement. */
  @Test
  public void aLoopOfOneStatementRepeatsIt() throws Exception {
    assertEquals(errors.toString(), 0, compile(T, "loop @i from 1 to 2 do insert into table t2"
        + " select id + @i, b from t;", "sql"));
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains("INSERT INTO TABLE t2 SELECT id + 1, b FROM t;")
        && sql.contains("INSERT INTO TABLE t2 SELECT id + 2, b FROM t;"));
  }

  /**
   * A function the script defines, with an expression or a block for its body, and a SQL function
   * it creates or the metadata holds are called by its queries: in sql the call stays and the
   * script's functions follow its statements as written; in pot the call is the function's body
   * over its arguments. A script defines a function once.
   */
  @Test
  public void aFunctionOfTheScriptIsCalledByItsQueries() throws Exception {
    String tables = T + "create sql function sf3(@x bigint) as @x * 3;\n";
    assertEquals(errors.toString(), 0, compile(tables,
        "function f(@x bigint) as @x + 1;\nselect f(a) from t;", "sql", "pot"));
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertEquals("-- 1; inputs t\n--   input t TABLE (id BIGINT, a BIGINT, b STRING,"
        + " ar ARRAY<BIGINT>, m MAP<STRING,BIGINT>)\nSELECT f(a) FROM t;\n"
        + "function f(@x bigint) as @x + 1;\n", sql.replace(System.lineSeparator(), "\n"));
    String pot = pot();
    assertTrue(pot, pot.contains("name: \"PLUS\"") && !pot.contains("name: \"f\""));

    output = new SimpleCompilerOutput();
    assertEquals(errors.toString(), 0, compile(tables, "function g(@x bigint) returns @r bigint"
        + " as begin @r := @x + 10; end;\nselect g(a) from t;", "sql", "pot"));
    sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode()
        .replace(System.lineSeparator(), "\n");
    assertTrue(sql, sql.contains("SELECT g(a) FROM t;\n"
        + "function g(@x bigint) returns @r bigint as begin @r := @x + 10; end"));
    pot = pot();
    assertTrue(pot, pot.contains("name: \"PLUS\"") && !pot.contains("name: \"g\""));

    // a created SQL function is a view, stored as the function it defines
    output = new SimpleCompilerOutput();
    assertEquals(errors.toString(), 0, compile(tables,
        "create sql function sf(@x bigint) as @x * 2;\nselect sf(a) from t;", "sql", "pot"));
    sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode()
        .replace(System.lineSeparator(), "\n");
    assertTrue(sql, sql.contains("create sql function sf(@x bigint) as @x * 2;\n")
        && sql.contains("SELECT sf(a) FROM t;"));
    pot = pot();
    assertTrue(pot, pot.contains("name: \"MPL\"")
        && pot.contains("expanded_text: \"function sf(@x bigint) as @x * 2\""));

    output = new SimpleCompilerOutput();
    assertEquals(errors.toString(), 0, compile(tables, "select sf3(a) from t;", "sql", "pot"));
    assertTrue(pot(), pot().contains("name: \"MPL\""));

    // a script defines a function once
    assertEquals(2, compile(T, "function f(@x bigint) as @x + 1;\n"
        + "function f(@x bigint) as @x + 2;\nselect f(a) from t;", "sql"));
    assertEquals("TypeError.function.already.defined 2:1", errors.get(0).getMessageKey() + " "
        + errors.get(0).getPos().getLine() + ":" + errors.get(0).getPos().getCol());
  }

  /**
   * A star stands for each column of its source, or of the table it names, in sql and pot; a
   * grouped subquery's unnamed aggregate is its column _c1 there, and a semi join's source has
   * only its left side's columns.
   */
  @Test
  public void aStarStandsForEachColumnOfItsSource() throws Exception {
    assertEquals(0, compile(T1 + "create table t2 (a bigint, c double);\n",
        "select * from t1 where ds = '1';\n"
        + "select e.*, c from t1 e join t2 on e.a = t2.a where e.ds = '1';\n"
        + "select *, x._c1 + 1 from (select a, count(*) from t1 where ds = '1' group by a) x;\n"
        + "select * from t1 left semi join t2 on t1.a = t2.a where t1.ds = '1';",
        "sql", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains("SELECT t1.a, t1.b, t1.ds FROM t1 WHERE ds = '1';")
        && sql.contains("SELECT e.a, e.b, e.ds, c FROM t1 e JOIN t2 ON e.a = t2.a")
        && sql.contains("SELECT x.a, x._c1, x._c1 + 1 FROM (SELECT a, count(*) FROM t1")
        && sql.contains("SELECT t1.a, t1.b, t1.ds FROM t1 LEFT SEMI JOIN t2 ON t1.a = t2.a"));
    String plan = ((DataJobCodeOutput) output.getCodeOutput("pot")).getCode().explain(false, false);
    // the partition filter is pruned into the scan
    assertTrue(plan, plan.contains("  data_source\n  select\n  data_sink\n")
        && plan.contains("  hash_join\n  select\n  data_sink\n")
        && plan.contains("  streamed_aggregate\n  select\n  data_sink\n"));
  }

  /**
   * A scalar subquery in a select list gives each row its value in sql and pot: an uncorrelated
   * one is broadcast to every row (a map join), a correlated one is joined on its correlation.
   */
  @Test
  public void aScalarSubqueryInASelectListIsJoinedToEachRow() throws Exception {
    assertEquals(0, compile(T1 + "create table t2 (a bigint, c double);\n",
        "select a, (select max(c) from t2) from t1 where ds = '1';\n"
        + "select a, (select max(c) from t2 where t2.a = t1.a) from t1 where ds = '1';",
        "sql", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String plan = ((DataJobCodeOutput) output.getCodeOutput("pot")).getCode().explain(false, false);
    assertTrue(plan,
        plan.contains("  data_source\n  streamline_read\n  hash_join\n  select\n  data_sink\n"));
  }

  /** A correlated NOT IN is planned as outer joins to the subquery's values and their null check. */
  @Test
  public void aCorrelatedNotInGetsItsPlan() throws Exception {
    assertEquals(0, compile(T1 + "create table t2 (a bigint, b string);\n", "select a from t1"
        + " where ds = '1' and a not in (select t2.a from t2 where t2.b = t1.b);", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
  }

  /**
   * With conservative semi joins, a correlated IN and EXISTS whose correlation is no equality
   * still get their plans.
   */
  @Test
  public void aNonEqualityCorrelationGetsItsPlanWithConservativeSemiJoins() throws Exception {
    assertEquals(0, compile(T1 + "create table t2 (a bigint, b string);\n",
        "set odps.sql.semijoin.conservative=true;\n"
        + "select a from t1 where ds = '1' and a in (select t2.a from t2 where t2.b > t1.b);\n"
        + "select a from t1 where ds = '1' and exists (select t2.a from t2 where t2.b > t1.b);",
        "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
  }

  /**
   * A WITH clause's names are read, as views, by its later queries and by the query after it,
   * in sql and pot, and are not known to the statements after it.
   */
  @Test
  public void aWithQueryIsReadByTheQueryAfterIt() throws Exception {
    assertEquals(0, compile(T1 + "create table t2 (a bigint, c double);\n",
        "with x as (select a, b from t1 where ds = '1'), y as (select a from x where a > 0)\n"
        + "select y.a, t2.c from y join t2 on y.a = t2.a;", "sql", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains("WITH x AS (SELECT a, b FROM t1 WHERE ds = '1'),"
        + " y AS (SELECT a FROM x WHERE a > 0) SELECT y.a, t2.c FROM y JOIN t2 ON y.a = t2.a;"));
    String pot = pot();
    assertTrue(pot, pot.contains("  filter\n  streamline_read\n  hash_join\n  data_sink\n")
        && pot.contains("table: \"t1\"") && pot.contains("name: \"GT\""));

    output = new SimpleCompilerOutput();
    assertEquals(2, compile(T1, "with x as (select a from t1) select a from x;\n"
        + "select a from x;", "sql"));
    assertEquals(1, errors.size());
    assertEquals("TypeError.table.resolve 2:15", errors.get(0).getMessageKey() + " "
        + errors.get(0).getPos().getLine() + ":" + errors.get(0).getPos().getCol());
  }

  /**
   * The sql of each kind of statement and clause compiles again to the same sql: ORDER BY,
   * windows with and without ORDER BY and a named one with a frame, VALUES, a lateral view, a
   * transform, a WITH join, a table sample, EXTRACT, intervals, SET, DROP VIEW, functions, tables with
   * buckets, format, shards, storage handler and lifecycle, ALTER ... SET LIFECYCLE, a partition
   * rename, DESC, EXPLAIN, LIST, statistics, UNDO, the authorization, label, package and
   * instance statements, a negated negation, a set operation on the right of another, calls
   * taking ANY, an IF of single statements and a column's default.
   */
  @Test
  public void eachKindOfStatementPrintsSqlThatCompilesAgain() throws Exception {
    assertEquals(0, compile(T1 + "create table t4 (k string, v bigint, arr array<bigint>);\n"
        + "create view v0 as select k from t4;\n",
        "set odps.sql.x=1;\n"
        + "select a from t1 where ds = '1' order by a desc limit 3;\n"
        + "select interval '1' day, interval '1-3' year to month from t1 where ds = '1';\n"
        + "select k, row_number() over (partition by k order by v desc) as r,"
        + " sum(v) over (partition by k) as s, avg(v) over w as m from t4"
        + " window w as (order by v rows between 2 preceding and current row);\n"
        + "insert into table t4 (k, v) values ('a', 1), ('b', 2);\n"
        + "select x, y from (values (1, 'a'), (2, 'b')) t (x, y);\n"
        + "select k, p, e from t4 lateral view posexplode(arr) tt as p, e;\n"
        + "select transform(k, v) using 'cat' as (c, d) from t4;\n"
        + "with x as (select k from t4), y as (select k from t4 where v > 1)"
        + " select x.k from x join y on x.k = y.k;\n"
        + "select k from t4 tablesample (bucket 1 out of 2 on k) s;\n"
        + "select extract(year from getdate()), extract(hour from datetime '2024-05-01 10:20:30')"
        + " from t4;\n"
        + "drop view if exists v0;\n"
        + "create function f1 as 'a.B' using 'r.jar';\n"
        + "create function p2.f2 as 'a.B' using 'r.jar';\n"
        + "drop function f1;\n"
        + "create table t9 (a bigint) clustered by (a) sorted by (a) into 4 buckets stored as orc"
        + " lifecycle 10;\n"
        + "create table t8 (a bigint) into 4 shards lifecycle 10;\n"
        + "create external table t7 (a bigint) stored by 'a.Handler'"
        + " with serdeproperties ('k'='v') location 'oss://x/y';\n"
        + "alter table t4 set lifecycle 5;\n"
        + "insert into table t4 (v, k) select 3, 'c';\n"
        + "select /*+ mapjoin(b) */ a.k from t4 a join t4 b on a.k = b.k;\n"
        + "alter table t1 partition (ds='a') rename to partition (ds='b');\n"
        + "desc t4;\n"
        + "explain select k from t4;\n"
        + "list resources;\n"
        + "add statistic t4 table_count;\n"
        + "analyze table t4 delete statistics;\n"
        + "undo table t4 to 3;\n"
        + "grant select on table t4 to user bob;\n"
        + "grant super write to user bob;\n"
        + "show grants for user bob;\n"
        + "alter role r1 set ('k'='v');\n"
        + "set label 2 to table t4 (k);\n"
        + "revoke label on table t4 from user bob;\n"
        + "add table t4 to package pk1 privilegeproperties ('a');\n"
        + "drop offlinemodel m1;\n"
        + "kill 20240101abc;\n"
        + "whoami;\n"
        + "select - -v from t4;\n"
        + "select k from t4 union all (select k from t4 union select k from t4);\n"
        + "select count(k), named_struct('a', v) from t4;\n"
        + "if (1 > 2) select k from t4; else select v from t4;\n"
        + "create table t10 (a bigint not null default 10 comment 'x');", "sql"));
    assertTrue(errors.toString(), errors.isEmpty());
    // the WITH names are no inputs; the SET value, the WINDOW clause, DESC and a function's
    // project are kept
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode()
        .replace(System.lineSeparator(), "\n");
    assertTrue(sql, sql.contains("-- 9 depends 5; inputs t4\n--   input t4 TABLE")
        && sql.contains("\nSET odps.sql.x=1;\n")
        && sql.contains(" WINDOW w AS (ORDER BY v ROWS BETWEEN 2 PRECEDING AND CURRENT ROW);")
        && sql.contains("\nDESC t4;\n") && sql.contains("\nCREATE FUNCTION p2.f2 AS")
        && sql.contains("\nALTER TABLE t1 PARTITION (ds='a') RENAME TO PARTITION (ds='b');\n")
        && sql.contains("\nINSERT INTO TABLE t4 (v, k) SELECT 3 AS v, 'c' AS k;\n")
        && sql.contains("\nSELECT /*+ MAPJOIN(b) */ a.k FROM t4 a JOIN t4 b ON a.k = b.k;\n")
        && sql.contains("\nSELECT year(getdate()), hour(DATETIME '2024-05-01 10:20:30') FROM t4;\n")
        && sql.contains("\nSELECT k FROM t4 tablesample (bucket 1 out of 2 on k) s;\n")
        && sql.contains("\nSELECT -(-v) FROM t4;\n")
        && sql.contains("\nSELECT k FROM t4 UNION ALL (SELECT k FROM t4 UNION SELECT k FROM t4);\n")
        && sql.contains("\nSELECT v FROM t4;\n")
        && sql.contains("\nCREATE TABLE t10(a BIGINT NOT NULL DEFAULT 10 COMMENT 'x');\n"));
  }

  private static final String EMP =
      "create table emp (id bigint, name string, salary decimal(10,2));\n";

  /** A name that needs back quotes (a space, a keyword) keeps them. */
  @Test
  public void aNameThatNeedsBackQuotesKeepsThem() throws Exception {
    assertEquals(0, compile(EMP, "select id as `my id`, name as `from` from emp;\n"
        + "create table nt8 (`a b` bigint, `order` string);", "sql"));
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains("SELECT id AS `my id`, name AS `from` FROM emp;")
        && sql.contains("CREATE TABLE nt8(`a b` BIGINT,`order` STRING);"));
  }

  /** A view's column list prints its names and comments (no type); its comment is kept. */
  @Test
  public void aViewKeepsItsColumnListAndComment() throws Exception {
    assertEquals(0, compile(EMP,
        "create view nv2 (i comment 'id', n) as select id, name from emp;\n"
        + "create view if not exists nv1 comment 'a view' as select id from emp;", "sql"));
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains("CREATE VIEW nv2 (i COMMENT 'id', n) AS select id, name from emp;")
        && sql.contains("CREATE VIEW IF NOT EXISTS nv1 COMMENT 'a view' AS select id from emp;"));
  }

  /**
   * DDL prints each of its clauses, in text that compiles again: a struct field's comment, and a
   * merge of partitions with IF EXISTS, its sources and the partition it overwrites.
   */
  @Test
  public void printedDdlKeepsEachClauseAndCompilesAgain() throws Exception {
    assertEquals(0, compile(
        "create table pt (id bigint, b string) partitioned by (p string, q string);\n",
        "create table n13 (s struct<f1:bigint comment 'c', f2:string>);\n"
        + "alter table pt merge if exists partition (p='1', q='x'), partition (p='2', q='x')"
        + " overwrite partition (p='3', q='x');", "sql"));
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains("CREATE TABLE n13(s STRUCT<f1:BIGINT COMMENT 'c', f2:STRING>);")
        && sql.contains("ALTER TABLE pt MERGE IF EXISTS PARTITION (p='1', q='x'),"
            + " PARTITION (p='2', q='x') OVERWRITE PARTITION (p='3', q='x');"));
  }

  /** A DECIMAL column compared with a fractional literal prints text that compiles to itself. */
  @Test
  public void aDecimalComparedWithAFractionalLiteralCompilesBackToItself() throws Exception {
    assertEquals(0, compile(EMP, "select id from emp where salary > 100.5;", "sql"));
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql,
        sql.contains("SELECT id FROM emp WHERE CAST(salary AS DECIMAL) > CAST(100.5BD AS DECIMAL);"));
  }

  /** GRANT, REVOKE and ADD USER print each principal as written. */
  @Test
  public void grantRevokeAndAddUserPrintEachPrincipalAsWritten() throws Exception {
    assertEquals(0, compile(EMP, "grant select on table emp to user p2.bob;\n"
        + "grant select on table emp to user RAM:bob;\n"
        + "grant select on table emp to user 'bob';\n"
        + "revoke select on table emp from user 'bob';\n"
        + "add user 'bob';", "sql"));
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode()
        .replace(System.lineSeparator(), "\n");
    assertTrue(sql, sql.contains("\nGRANT SELECT ON TABLE emp TO USER p2.bob;\n")
        && sql.contains("\nGRANT SELECT ON TABLE emp TO USER RAM:bob;\n")
        && sql.contains("\nGRANT SELECT ON TABLE emp TO USER 'bob';\n")
        && sql.contains("\nREVOKE SELECT ON TABLE emp FROM USER 'bob';\n")
        && sql.contains("\nADD USER 'bob';\n"));
  }

  /** A struct column's field is read without the table name, as with it. */
  @Test
  public void aStructFieldIsReadWithoutTheTableName() throws Exception {
    assertEquals(0, compile("create table cpx (id bigint, s struct<f:string, g:bigint>);\n",
        "select s.f from cpx;", "sql"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains("SELECT s.f FROM cpx;"));
  }

  /** The aliases (UPPER for TOUPPER, NVL for COALESCE ...) resolve as the functions they name. */
  @Test
  public void functionAliasesResolveAsTheFunctionsTheyName() throws Exception {
    assertEquals(0, compile(EMP, "select random(), substring(name, 2), upper(name), lower(name),"
        + " negative(id), power(2.0, 3.0), nvl(name, 'x') from emp;", "sql"));
    assertTrue(errors.toString(), errors.isEmpty());
  }

  /**
   * MAP(k1, v1, ...), named by a keyword as ARRAY and STRUCT are, is the built-in of a
   * MAP&lt;K,V&gt; of its keys' and its values' types: printed as written, planned as MAP.
   */
  @Test
  public void aMapOfPairsIsABuiltInOfItsKeysAndValuesTypes() throws Exception {
    assertEquals(0, compile(EMP, "select id, size(map('a', id, 'b', id + 1)), map('a', id)['a']"
        + " from emp;", "sql", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains("SELECT id, size(map('a', id, 'b', id + 1)), map('a', id)['a']"
        + " FROM emp;"));
    String pot = pot().replaceAll("\\s+", " ");
    assertTrue(pot, pot.contains("name: \"MAP\"") && pot.contains("category: MAP map_type_info {"
        + " key_type { category: STRING } value_type { category: BIGINT } }"));
  }

  /** Each branch of a multi-insert (the form 001's OdpsUtil sends) reads the statement's FROM. */
  @Test
  public void eachBranchOfAMultiInsertReadsItsFrom() throws Exception {
    assertEquals(0, compile(T1 + "create table big (b string) partitioned by (pt string);\n",
        "from t1 insert overwrite table big partition (pt='1') select b where a = 1 and ds = '1'\n"
        + "insert overwrite table big partition (pt='2') select b where a = 2 and ds = '1';",
        "sql", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.replace(System.lineSeparator(), "\n").contains("FROM t1\n"
        + "INSERT OVERWRITE TABLE big PARTITION (pt='1') SELECT b WHERE a = 1 AND ds = '1'\n"
        + "INSERT OVERWRITE TABLE big PARTITION (pt='2') SELECT b WHERE a = 2 AND ds = '1'\n"));
    String pot = pot();
    assertEquals(pot, 2, pot.split("table: \"big\"", -1).length - 1);
  }

  /**
   * A table-valued function in a select list gives a column per alias, typed by its rows; in pot
   * it is applied to each row read.
   */
  @Test
  public void aTableValuedFunctionInASelectListGivesAColumnPerAlias() throws Exception {
    String t4 = "create table t4 (k string, arr array<bigint>);\n";
    assertEquals(0, compile(t4, "create table t5 (p bigint, v bigint);\n"
        + "insert overwrite table t5 select posexplode(arr) as (p, v) from t4;", "sql", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains("INSERT OVERWRITE TABLE t5 SELECT posexplode(arr)AS (p,v) FROM t4;"));
    String plan = ((DataJobCodeOutput) output.getCodeOutput("pot")).getCode().explain(false, false);
    assertTrue(plan, plan.contains("  data_source\n  apply\n  data_sink\n"));

    output = new SimpleCompilerOutput();
    assertEquals(2, compile(t4, "select posexplode(arr) as (p, v, w) from t4;", "sql"));
    assertEquals(1, errors.size());
    assertEquals("TypeError.udtf.alias.count 1:8", errors.get(0).getMessageKey() + " "
        + errors.get(0).getPos().getLine() + ":" + errors.get(0).getPos().getCol());
  }

  /** Syntax errors stop the compiler after parsing: its parse code, and no pass after it reports. */
  @Test
  public void syntaxErrorsAloneEndTheCompileWithTheParseCode() throws Exception {
    assertEquals(1, compile("select a,\n  from t1 where;"));
    assertEquals(2, errors.size());
    for (LogItem e : errors) {
      assertEquals(e.toString(), "ParseError.syntax.error", e.getMessageKey());
    }
    assertEquals("2:3", errors.get(0).getPos().getLine() + ":" + errors.get(0).getPos().getCol());
  }

  /** A code generator that fails logs FATAL (as PotGenerator does); the compile then fails. */
  @Test
  public void aFailedCodeGenerationEndsWithItsCode() throws Exception {
    compiler.codeGenerators.put("pot", new CodeGenerator() {
      private CompilerContext context;

      @Override
      public void initialize(CompilerContext context) {
        this.context = context;
      }

      @Override
      public String getFormat() {
        return "pot";
      }

      @Override
      public CodeOutput generate(Script script) {
        context.getLogger().log(new CompilerLogItem(LogLevel.FATAL, Token.EOF.pos(), "PotGen",
            "pot.gen.failed", "failed"));
        return null;
      }
    });
    assertEquals(10, compile(T1, "select a from t1 where ds = '1';", "pot"));
    assertEquals("[PotGen.pot.gen.failed]", errors.stream().map(LogItem::getMessageKey)
        .collect(Collectors.toList()).toString());
  }

  /** A Python UDF of a .py resource is typed by its annotate signature. */
  @Test
  public void anAnnotatedPythonUdfResolvesWithItsSignature() throws Exception {
    File py = new File(tmp.getRoot(), "p1/resources/myudf.py");
    py.getParentFile().mkdirs();
    Files.write(py.toPath(), ("from odps.udf import annotate\n\n@annotate(\"bigint,bigint->bigint\")\n"
        + "class Plus(object):\n    def evaluate(self, a, b):\n        return a + b\n")
        .getBytes(StandardCharsets.UTF_8));
    assertEquals(0, compile(T1 + "create function plus as 'myudf.Plus' using 'myudf.py';\n",
        "select plus(a, a) + 1 from t1 where ds = '1';", "sql"));
    assertTrue(errors.toString(), errors.isEmpty());
  }

  /** A Java UDTF without @Resolve is typed in a select list by its resolve, run in the sandbox. */
  @Test
  public void aJavaUdtfInASelectListCompilesWithTheSignatureItsResolveGives() throws Exception {
    File src = new File(tmp.newFolder("udfs"), "Pairs.java");
    Files.write(src.toPath(), ("package udfs; public class Pairs extends com.aliyun.odps.udf.UDTF {"
        + " public void process(Object[] args) {}"
        + " public com.aliyun.odps.udf.OdpsType[] resolve(com.aliyun.odps.udf.OdpsType[] in) {"
        + " return new com.aliyun.odps.udf.OdpsType[] {in[0], com.aliyun.odps.udf.OdpsType.BIGINT}; } }")
        .getBytes(StandardCharsets.UTF_8));
    File classes = tmp.newFolder("classes");
    assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        classes.getPath(), "-cp", System.getProperty("java.class.path"), src.getPath()));
    File jar = new File(tmp.getRoot(), "p1/resources/pairs.jar");
    jar.getParentFile().mkdirs();
    try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar))) {
      out.putNextEntry(new java.util.jar.JarEntry("udfs/Pairs.class"));
      out.write(Files.readAllBytes(new File(classes, "udfs/Pairs.class").toPath()));
    }
    assertEquals(0, compile(T1 + "create function pairs as 'udfs.Pairs' using 'pairs.jar';\n",
        "create table t6 (x string, y bigint);\n"
        + "insert overwrite table t6 select pairs(b) as (x, y) from t1 where ds = '1';", "sql",
        "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
  }

  /**
   * GROUPING SETS, CUBE and ROLLUP plan an aggregate over each of their sets of keys; GROUPING,
   * GROUPING_ID and grouping__id compile with them, in sql and pot.
   */
  @Test
  public void groupingSetsCubeAndRollupGetTheirPlans() throws Exception {
    for (String groups : new String[] {"grouping sets ((b), (a, b), ())", "with cube",
        "with rollup"}) {
      output = new SimpleCompilerOutput();
      assertEquals(groups, 0, compile(T1, "select b, a, grouping(b), grouping_id(b, a),"
          + " grouping__id, count(*) from t1 where ds = '1' group by b, a " + groups + ";", "sql",
          "pot"));
      assertTrue(errors.toString(), errors.isEmpty());
    }
    String pot = pot();
    // ROLLUP's sets (b, a), (b) and () are each aggregated on their own, none left to the runtime
    assertEquals(pot, 4, pot.split("streamed_aggregate \\{").length);
    assertTrue(pot, !pot.contains("grouping_sets"));
  }

  /**
   * The grammar gives the compiler the shapes it reads: GROUP BY ROLLUP(keys) and CUBE(keys) are
   * their WITH forms; a lambda is a function argument with typed parameters, which no function
   * here takes, nor a function name (FUNCTION abs); ENABLE HUBTABLE names its shards and its hub
   * lifecycle. None drops its clause.
   */
  @Test
  public void rollupAndCubeOfKeysLambdasAndEnableHubTableParseAsTheCompilerReadsThem()
      throws Exception {
    String t = "create table t (id bigint, a bigint, b string, ar array<bigint>);\n";
    // the form, its sql text, the aggregates of its sets in pot
    String[][] cases = {{"rollup(b)", "b WITH ROLLUP", "2"}, {"rollup((b))", "b WITH ROLLUP", "2"},
        {"cube(a, b)", "a, b WITH CUBE", "4"}};
    for (String[] c : cases) {
      output = new SimpleCompilerOutput();
      assertEquals(c[0], 0, compile(t, "select b, count(*) from t group by " + c[0] + ";", "sql",
          "pot"));
      assertTrue(errors.toString(), errors.isEmpty());
      String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
      assertTrue(sql, sql.contains("SELECT b, count(*) FROM t GROUP BY " + c[1] + " ;"));
      String pot = pot();
      assertEquals(pot, Integer.parseInt(c[2]), pot.split("streamed_aggregate \\{").length - 1);
    }

    String[][] errorCases = {
        {"select id from t where size(filter(ar, @x -> @x > 1)) > 0;",
            "1 ParseError.syntax.error 1:43"},
        {"select id, transform(ar, (@x bigint) -> @x + 1) as y from t;",
            "2 TypeError.function.resolve 1:12"},
        {"select id from t where size(filter(ar, function(@x bigint) as @x > 1)) > 0;",
            "2 TypeError.function.resolve 1:29"},
        {"select id from t where size(filter(ar, function abs)) > 5;",
            "2 TypeError.function.resolve 1:29"},
        {"select id, transform(ar, function abs) as y from t;",
            "2 TypeError.function.resolve 1:12"},
        {"alter table t enable hubtable with 2 shards;", "1 ParseError.syntax.error 1:44"}};
    for (String[] c : errorCases) {
      errors.clear();
      int code = compile(t, c[0], "sql", "pot");
      LogItem e = errors.get(0);
      assertEquals(c[0], c[1], code + " " + e.getMessageKey() + " " + e.getPos().getLine() + ":"
          + e.getPos().getCol());
    }

    errors.clear();
    output = new SimpleCompilerOutput();
    assertEquals(0, compile(t, "alter table t enable hubtable with 2 shards hublifecycle 7;",
        "sql"));
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertTrue(sql, sql.contains("ALTER TABLE t ENABLE HUBTABLE WITH 2 SHARDS HUBLIFECYCLE 7;"));
  }

  /** Two windows ordered differently run one after the other, the rows shuffled between. */
  @Test
  public void windowsOrderedDifferentlyGetAWindowOperatorEach() throws Exception {
    assertEquals(0, compile(T1, "select a, row_number() over (partition by b order by a) as r1,"
        + " rank() over (partition by b order by a desc) as r2 from t1 where ds = '1';", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String pot = pot();
    assertTrue(pot, pot.contains("  streamline_read\n  window\n  streamline_write\n"
        + "Task R3:\n  streamline_read\n  window\n"));
  }

  /** A plain LIMIT over a table reads the first rows in one task. */
  @Test
  public void aLimitOverATableReadsTheFirstRows() throws Exception {
    assertEquals(0, compile("create table t1 (a bigint, b string);\n", "select a from t1 limit 2;",
        "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String pot = pot();
    assertTrue(pot, pot.contains("Task M1:\n  data_source\n  limit\n  data_sink\n")
        && pot.contains("count: 2\n"));
  }

  /** DATETIME constants folded into the plan keep their dates, in the compile's time zone (UTC). */
  @Test
  public void datetimeConstantsFoldIntoThePlanWithTheirDates() throws Exception {
    assertEquals(0, compile("create table t5 (ts datetime);\n",
        "select to_date('2024-05-06', 'yyyy-mm-dd'), cast('2024-01-02 03:04:05' as datetime),"
            + " dateadd(datetime '2024-01-31 00:00:00', 1, 'mm') from t5;", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String pot = pot();
    for (long millis : new long[] {1714953600000L, 1704164645000L, 1709164800000L}) {
      assertTrue(pot, pot.contains("datetime: " + millis + "\n"));
    }
  }

  /** A filter on the partition column reads only the declared partitions it matches. */
  @Test
  public void aPartitionFilterPrunesTheScanToTheMatchingPartitions() throws Exception {
    String orders = "create table orders (id bigint) partitioned by (ds string);\n"
        + "alter table orders add partition (ds='20240101');\n"
        + "alter table orders add partition (ds='20240102');\n"
        + "alter table orders add partition (ds='20240103');\n";
    String[][] cases = {{"ds = '20240102'", "[20240102]"},
        {"ds >= '20240102'", "[20240102, 20240103]"}, {"ds = '20990101'", "[]"}};
    for (String[] c : cases) {
      output = new SimpleCompilerOutput();
      assertEquals(0, compile(orders, "select id from orders where " + c[0] + ";", "pot"));
      assertTrue(errors.toString(), errors.isEmpty());
      List<String> read = new ArrayList<>();
      Matcher m = Pattern.compile("string: \"(\\d+)\"\n\\s*}\n\\s*key: \"ds\"").matcher(pot());
      while (m.find()) {
        read.add(m.group(1));
      }
      assertEquals(c[0], c[1], read.toString());
    }
  }

  /** Without a scratch folder a query compiles in the temp folder. */
  @Test
  public void withoutAScratchFolderAQueryCompilesToItsPlan() throws Exception {
    scratchDir = false;
    assertEquals(0, compile(T1, "select a from t1 where ds = '1';", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    assertTrue(pot(), pot().contains("table: \"t1\""));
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
    // the partition filter is pruned into the scan
    assertTrue(pot, pot.contains("  data_source\n  data_sink\n") && pot.contains("table: \"t2\"")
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

  /** COUNT of a partition is a plan that reads the partition's rows (pruned into the scan) and counts them. */
  @Test
  public void countOfATableIsAPlanThatCountsItsRows() throws Exception {
    assertEquals(0, compile(T1, "count t1 partition (ds='1');", "pot"));
    assertTrue(errors.toString(), errors.isEmpty());
    String pot = pot();
    assertTrue(pot, pot.contains("  streamed_aggregate\n") && pot.contains("name: \"__count_count\"")
        && pot.contains("key: \"internal.odps.sql.count.level\"\n  value: \"partition\""));

    errors.clear();
    assertEquals(2, compile(T1, "count t1 partition (dt='1');", "pot"));
    assertEquals("[TypeError.column.not.found]", errors.stream().map(LogItem::getMessageKey)
        .collect(Collectors.toList()).toString());
  }

  /** A context that asks for legacy decimals gets the legacy decimal's type info for a decimal. */
  @Test
  public void aLegacyDecimalContextTurnsADecimalIntoTheLegacyDecimal() {
    AbstractLotExpressionBuilder<Void, Void> builder = new AbstractLotExpressionBuilder<>();
    builder.initialize((FunctionExecutionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {FunctionExecutionContext.class}, (p, m, a) -> "usingLegacyDecimal".equals(m.getName())));
    TypeInfoProtos.TypeInfo.DecimalTypeInfo d = builder.typeInfo(DecimalType.create(10, 2)).getDecimalTypeInfo();
    assertEquals("54,18", d.getPrecision() + "," + d.getScale());
  }
}
