package com.aliyun.odps.sqltask.dependency.localrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.sqltask.ContextCreator;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.udf.UDF;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Local run: tables, data, resources and functions under a local root, queries run in Java. */
public class LocalRunSqlTaskDriverTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private int runs;
  private boolean codegen;

  private String run(String sql) {
    String instanceId = "lr" + (runs++);
    JsonObject env = new JsonObject();
    env.addProperty("scratchDir", new File(tmp.getRoot(), "scratch/" + instanceId).getPath());
    env.addProperty("taskId", "p1_" + instanceId + "_SQL_0_0");
    env.addProperty("tmpDirPrefix", "tmpDirPrefix");
    env.addProperty("odps.compiler.verify", "true");
    env.addProperty("num_splits", "1");
    env.addProperty("localrun.codegen", String.valueOf(codegen));
    LocalRunUtils.initLocalRunContext();
    LocalRunSqlTaskDriver driver = new LocalRunSqlTaskDriver(
        ContextCreator.getTaskInfo(sql, "p1", instanceId), env.toString());
    driver.run();
    driver.close();
    Object result = new LocalRunConfigs(instanceId).getInstanceFinalResult();
    return result == null ? driver.getResult() : result.toString();
  }

  /**
   * A jar holding u.Twice, a UDF that repeats its string, u.Len, a BIGINT UDF of its length,
   * u.Chars, a UDTF of each character of its string and its position, and u.Total, an aggregator
   * summing its BIGINT argument but NULLs.
   */
  private File udfJar() throws Exception {
    File src = new File(tmp.newFolder("u"), "Twice.java");
    Files.write(src.toPath(), ("package u; public class Twice extends com.aliyun.odps.udf.UDF {"
        + " public String evaluate(String s) { return s + s; } }").getBytes(StandardCharsets.UTF_8));
    File len = new File(src.getParentFile(), "Len.java");
    Files.write(len.toPath(), ("package u; public class Len extends com.aliyun.odps.udf.UDF {"
        + " public Long evaluate(String s) { return (long) s.length(); } }").getBytes(StandardCharsets.UTF_8));
    File chars = new File(src.getParentFile(), "Chars.java");
    Files.write(chars.toPath(), ("package u; @com.aliyun.odps.udf.annotation.Resolve(\"string->string,bigint\")"
        + " public class Chars extends com.aliyun.odps.udf.UDTF {"
        + " public void process(Object[] a) throws com.aliyun.odps.udf.UDFException { String s = (String) a[0];"
        + " for (int i = 0; i < s.length(); i++) { forward(s.substring(i, i + 1), (long) i); } } }")
        .getBytes(StandardCharsets.UTF_8));
    File total = new File(src.getParentFile(), "Total.java");
    Files.write(total.toPath(), ("package u; import com.aliyun.odps.io.*;"
        + " @com.aliyun.odps.udf.annotation.Resolve(\"bigint->bigint\")"
        + " public class Total extends com.aliyun.odps.udf.Aggregator {"
        + " public Writable newBuffer() { return new LongWritable(0); }"
        + " public void iterate(Writable b, Writable[] a) { if (a[0] != null) { merge(b, a[0]); } }"
        + " public void merge(Writable b, Writable p) {"
        + " ((LongWritable) b).set(((LongWritable) b).get() + ((LongWritable) p).get()); }"
        + " public Writable terminate(Writable b) { return b; } }").getBytes(StandardCharsets.UTF_8));
    File classes = tmp.newFolder("classes");
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp",
        new File(UDF.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
        src.getPath(), len.getPath(), chars.getPath(), total.getPath());
    File jar = new File(tmp.getRoot(), "twice.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      for (String name : new String[] {"u/Twice.class", "u/Len.class", "u/Chars.class", "u/Total.class"}) {
        out.putNextEntry(new JarEntry(name));
        out.write(Files.readAllBytes(new File(classes, name).toPath()));
      }
    }
    return jar;
  }

  @Test
  public void aBigintUdfKeepsItsTypeInWhereArithmeticAndSum() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t1 (a bigint, b string);");
    run("insert into t1 values (1, 'x'), (2, 'yyy'), (3, 'zz');");
    run("add jar " + udfJar().getPath() + ";");
    run("create function len as 'u.Len' using 'twice.jar';");
    assertEquals("s,m\n\"5\",\"7\"\n", run("select sum(len(b)) as s, sum(len(b) + a) - 3 as m from t1 where len(b) > 1;"));
    // a UDF over another UDF
    run("create function twice as 'u.Twice' using 'twice.jar';");
    assertEquals("s\n\"12\"\n", run("select sum(len(twice(b))) as s from t1;"));
  }

  /** An aggregator of an added jar is handed a NULL argument as null. */
  @Test
  public void anAggregatorOfAJarIsHandedANullAsNull() throws Exception {
    queryTables();
    run("add jar " + udfJar().getPath() + ";");
    run("create function total as 'u.Total' using 'twice.jar';");
    assertEquals("s\n\"10\"\n", run("select total(a) as s from t1;"));
  }

  /** t1 (name, sal, age) with four rows, under a new local root. */
  private void salaries() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t1 (name string, sal bigint, age bigint);");
    run("insert into t1 values ('a', 100, 30), ('b', 200, 40), ('c', 150, 50), ('d', 120, 20);");
  }

  @Test
  public void limitKeepsTheFirstRowsOfTheMergedSortedParts() throws Exception {
    salaries();
    assertEquals("name,age\n\"d\",\"20\"\n\"a\",\"30\"\n",
        run("select name, age from t1 order by age limit 2;"));
  }

  /**
   * ORDER BY a column the select does not give, an expression over it or an aggregate, sorts by
   * it, ascending with NULL first; so do DISTRIBUTE BY and SORT BY.
   */
  @Test
  public void orderByAColumnTheSelectDoesNotGive() throws Exception {
    queryTables();
    assertEquals("a\n\"3\"\n\"1\"\n", run("select a from t1 where a is not null order by c limit 2;"));
    assertEquals("a\n\"3\"\n\"1\"\n", run("select a from t1 where a is not null order by c + 1 limit 2;"));
    assertEquals("a\n\"3\"\n\"1\"\n\"2\"\n\"4\"\n",
        run("select a from t1 where a is not null distribute by b sort by c;"));
    assertEquals("b\n\"z\"\nnull\n\"y\"\n\"x\"\n",
        run("select b from t1 group by b order by count(*), max(c) desc limit 9;"));
  }

  @Test
  public void insertSelectWithWhereWritesTheSelectedColumnsNotTheFilteredOne() throws Exception {
    salaries();
    run("create table t2 (name string, age bigint);");
    run("create table t3 (name string, age bigint) partitioned by (ds string);");
    run("insert overwrite table t2 select name, age from t1 where sal < 160;");
    run("insert overwrite table t3 partition (ds='x') select name, age from t1 where sal < 160;");
    assertEquals("name,age\n\"a\",\"30\"\n\"c\",\"50\"\n\"d\",\"20\"\n", run("select name, age from t2;"));
    assertEquals("name,age,ds\n\"a\",\"30\",\"x\"\n\"c\",\"50\",\"x\"\n\"d\",\"20\",\"x\"\n",
        run("select name, age, ds from t3;"));
    // a join gives every column of both its sides, of which the selected ones are written
    String join = " select a.name, b.age from t1 a join t1 b on a.name = b.name where a.sal < 160;";
    run("insert overwrite table t2" + join);
    run("insert overwrite table t3 partition (ds='x')" + join);
    assertEquals(Arrays.asList("name,age", "\"a\",\"30\"", "\"c\",\"50\"", "\"d\",\"20\""),
        sortedRows(run("select name, age from t2;")));
    assertEquals(Arrays.asList("name,age,ds", "\"a\",\"30\",\"x\"", "\"c\",\"50\",\"x\"",
        "\"d\",\"20\",\"x\""), sortedRows(run("select name, age, ds from t3;")));
  }

  @Test
  public void theGeneratingEngineWritesTheInsertedValues() throws Exception {
    codegen = true;
    salaries();
    assertEquals("name,age\n\"a\",\"30\"\n\"b\",\"40\"\n\"c\",\"50\"\n\"d\",\"20\"\n",
        run("select name, age from t1;"));
  }

  /** A job the generating engine fails reports the cause, as the default engine does. */
  @Test
  public void theGeneratingEngineReportsWhyAJobFailed() throws Exception {
    codegen = true;
    salaries();
    String failed = run("select cast(name as bigint) from t1;");
    assertTrue(failed, failed.contains("value 'a' cannot be casted from String to Bigint"));
  }

  /** The generating engine, as the default one, creates the partition an insert writes first. */
  @Test
  public void theGeneratingEngineCreatesThePartitionItInsertsInto() throws Exception {
    codegen = true;
    salaries();
    run("create table t3 (name string, age bigint) partitioned by (ds string);");
    run("insert overwrite table t3 partition (ds='x') select name, age from t1 where sal < 160;");
    assertEquals("name,age,ds\n\"a\",\"30\",\"x\"\n\"c\",\"50\",\"x\"\n\"d\",\"20\",\"x\"\n",
        run("select name, age, ds from t3;"));
  }

  /**
   * A dynamic partition, alone or after a static one, is the one each row's value names; an
   * overwrite replaces the partitions it writes, with the select's columns in their order.
   */
  @Test
  public void aDynamicPartitionIsTheOneEachRowNames() throws Exception {
    queryTables();
    run("create table pt (a bigint, b string) partitioned by (ds string);");
    run("insert overwrite table pt partition (ds) select a, b, b as ds from t1 where a between 2 and 3;");
    String rows = "select a, b, ds from pt order by a limit 9;";
    assertEquals("a,b,ds\n\"2\",\"y\",\"y\"\n\"3\",\"x\",\"x\"\n", run(rows));
    run("insert overwrite table pt partition (ds) select a + 10, b, b from t1 where a = 1;");
    assertEquals("a,b,ds\n\"2\",\"y\",\"y\"\n\"11\",\"x\",\"x\"\n", run(rows));
    run("create table pt2 (k bigint) partitioned by (ds string, hr string);");
    run("insert into table pt2 partition (ds='d1', hr) select k, v from t3 where k <= 2;");
    assertEquals("k,ds,hr\n\"1\",\"d1\",\"one\"\n\"2\",\"d1\",\"two\"\n",
        run("select k, ds, hr from pt2 order by k limit 9;"));
  }

  @Test
  public void queriesOverLocalTablesRunBuiltInWindowAggregateAndJarFunctions() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t1 (a bigint, b string);");
    run("insert into t1 values (1, 'x'), (2, 'y'), (3, 'x');");
    run("add jar " + udfJar().getPath() + ";");
    run("create function twice as 'u.Twice' using 'twice.jar';");

    assertEquals("a,t,l,s\n\"1\",\"xx\",\"1\",\"1\"\n\"3\",\"xx\",\"1\",\"4\"\n\"2\",\"yy\",\"1\",\"2\"\n",
        run("select a, twice(b) as t, length(b) as l, sum(a) over (partition by b order by a) as s from t1;"));
    String aggregate = "select b, count(*) as n, sum(a) as s from t1 where a > 0 group by b;";
    assertEquals("b,n,s\n\"x\",\"2\",\"4\"\n\"y\",\"1\",\"2\"\n", run(aggregate));
    // the engine that generates, compiles and runs Java source for the plan gives the same
    codegen = true;
    assertEquals("b,n,s\n\"x\",\"2\",\"4\"\n\"y\",\"1\",\"2\"\n", run(aggregate));
  }

  /** IN, EXISTS and an explicit semi join keep each left row that has a match, once. */
  @Test
  public void inAndExistsSubqueriesAndSemiJoinsKeepTheMatchingRows() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t1 (a bigint, b string);");
    run("create table t2 (b string, c bigint);");
    run("insert into t1 values (1, 'x'), (2, 'y'), (3, 'z');");
    run("insert into t2 values ('x', 1), ('x', 2), ('z', 5);");
    String rows = "a\n\"1\"\n\"3\"\n";
    assertEquals(rows, run("select a from t1 where b in (select b from t2);"));
    assertEquals(rows, run("select t1.a from t1 left semi join t2 on t1.b = t2.b;"));
    // a star over a semi join reads its left side's columns
    assertEquals("a,b\n\"1\",\"x\"\n\"3\",\"z\"\n",
        run("select * from t1 left semi join t2 on t1.b = t2.b;"));
    assertEquals(rows, run("select a from t1 where exists (select c from t2 where t2.b = t1.b);"));
    assertEquals("a\n\"2\"\n",
        run("select a from t1 where not exists (select c from t2 where t2.b = t1.b);"));
    assertEquals("a\n\"1\"\n", run("select a from t1 where exists"
        + " (select c from t2 where t2.b = t1.b and t2.c < t1.a + 1);"));
  }

  /**
   * t1 (a, b, c), t2 (b, d) and t3 (k, v) under a new local root, with NULLs in each column of t1.
   */
  private void queryTables() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t1 (a bigint, b string, c double);");
    run("create table t2 (b string, d bigint);");
    run("create table t3 (k bigint, v string);");
    run("insert into t1 values (1, 'x', 1.5), (2, 'y', 2.5), (3, 'x', NULL), (4, NULL, 4.0),"
        + " (NULL, 'z', 5.0);");
    run("insert into t2 values ('x', 10), ('y', 20), ('w', 30), ('x', 11);");
    run("insert into t3 values (1, 'one'), (2, 'two'), (5, 'five');");
  }

  /** The header of a result, then its rows in sorted order, which the engine does not fix. */
  private static List<String> sortedRows(String result) {
    List<String> lines = new ArrayList<>(Arrays.asList(result.split("\n")));
    Collections.sort(lines.subList(1, lines.size()));
    return lines;
  }

  @Test
  public void selectDistinctGivesEachRowOnce() throws Exception {
    queryTables();
    assertEquals(Arrays.asList("b", "\"w\"", "\"x\"", "\"y\""),
        sortedRows(run("select distinct b from t2;")));
  }

  /** An expression a select groups by is read back as its group key, one row per value. */
  @Test
  public void groupByAnExpressionGivesOneRowPerValue() throws Exception {
    queryTables();
    assertEquals(Arrays.asList("m,_c1", "\"0\",\"6.5\"", "\"1\",\"1.5\"", "null,\"5.0\""),
        sortedRows(run("select a % 2 as m, sum(c) from t1 group by a % 2;")));
    assertEquals(Arrays.asList("_c0,_c1", "\"big\",\"4.0\"", "\"small\",\"9.0\""),
        sortedRows(run("select if(a > 2, 'big', 'small'), sum(c) from t1"
            + " group by if(a > 2, 'big', 'small');")));
    assertEquals(Arrays.asList("n,_c1", "\"-1\",\"1\"", "\"-2\",\"1\"", "\"-3\",\"1\"", "\"-4\",\"1\"",
        "null,\"1\""), sortedRows(run("select -a as n, count(*) from t1 group by -a;")));
    String size = "case when a is null then 'none' when cast(a as string) in ('1', '2') then 'small'"
        + " else 'big' end";
    assertEquals(Arrays.asList("s,_c1", "\"big\",\"2\"", "\"none\",\"1\"", "\"small\",\"2\""),
        sortedRows(run("select " + size + " as s, count(*) from t1 group by " + size + ";")));
  }

  /**
   * A ROLLUP of two keys gives the rows of each key pair, of each first key, and the total, which
   * GROUPING and grouping__id tell apart; GROUP BY ROLLUP(b, a) is the same.
   */
  @Test
  public void aRollupOfTwoKeysGivesTheSubtotalsAndTheTotal() throws Exception {
    queryTables();
    List<String> rows = Arrays.asList("b,a,n", "\"x\",\"1\",\"1\"", "\"x\",\"3\",\"1\"",
        "\"x\",null,\"2\"", "\"y\",\"2\",\"1\"", "\"y\",null,\"1\"", "\"z\",null,\"1\"",
        "\"z\",null,\"1\"", "null,\"4\",\"1\"", "null,null,\"1\"", "null,null,\"5\"");
    assertEquals(rows,
        sortedRows(run("select b, a, count(*) as n from t1 group by b, a with rollup;")));
    assertEquals(rows,
        sortedRows(run("select b, a, count(*) as n from t1 group by rollup(b, a);")));
    // GROUPING(b) is 1 only in the total; grouping__id sets a bit for each key left out, b's the
    // higher, so a NULL key tells from a subtotal
    assertEquals(Arrays.asList("b,a,gb,g,n", "\"x\",\"1\",\"0\",\"0\",\"1\"",
        "\"x\",\"3\",\"0\",\"0\",\"1\"", "\"x\",null,\"0\",\"1\",\"2\"",
        "\"y\",\"2\",\"0\",\"0\",\"1\"", "\"y\",null,\"0\",\"1\",\"1\"",
        "\"z\",null,\"0\",\"0\",\"1\"", "\"z\",null,\"0\",\"1\",\"1\"",
        "null,\"4\",\"0\",\"0\",\"1\"", "null,null,\"0\",\"1\",\"1\"",
        "null,null,\"1\",\"3\",\"5\""),
        sortedRows(run("select b, a, grouping(b) as gb, grouping__id as g, count(*) as n from t1"
            + " group by b, a with rollup;")));
  }

  /**
   * A rollup over a join joins twice in one task, both joins reading the broadcast side; the local
   * run's plan has no buffer between them, and both engines give the subtotals and the total.
   */
  @Test
  public void aRollupOverAJoinRunsInBothEngines() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table ge (id bigint, dept string, active boolean);");
    run("insert into ge values (1,'d1',true),(2,'d1',false),(3,'d2',true),(4,'d2',NULL);");
    run("create table gd (dname string, dloc string);");
    run("insert into gd values ('d1','hz'),('d2','bj');");
    String sql = "select d.dname, e.active, count(*) as c from ge e join gd d on e.dept = d.dname"
        + " group by d.dname, e.active with rollup;";
    List<String> rows = Arrays.asList("dname,active,c", "\"d1\",\"false\",\"1\"",
        "\"d1\",\"true\",\"1\"", "\"d1\",null,\"2\"", "\"d2\",\"true\",\"1\"",
        "\"d2\",null,\"1\"", "\"d2\",null,\"2\"", "null,null,\"4\"");
    assertEquals(rows, sortedRows(run(sql)));
    codegen = true;
    assertEquals(rows, sortedRows(run(sql)));
  }

  @Test
  public void aNamedWindowPartitionsAsItsDefinition() throws Exception {
    queryTables();
    assertEquals(Arrays.asList("b,a,s", "\"x\",\"1\",\"1.5\"", "\"x\",\"3\",\"1.5\"",
        "\"y\",\"2\",\"2.5\"", "\"z\",null,\"5.0\"", "null,\"4\",\"4.0\""),
        sortedRows(run("select b, a, sum(c) over w as s from t1 window w as (partition by b);")));
    // the same call over another order is another window
    assertEquals(Arrays.asList("a,s,d", "\"1\",\"1\",\"10\"", "\"2\",\"3\",\"9\"", "\"3\",\"6\",\"7\"",
        "\"4\",\"10\",\"4\""), sortedRows(run("select a, sum(a) over (order by a) as s,"
            + " sum(a) over (order by a desc) as d from t1 where a is not null;")));
  }

  /** NOT EXISTS keeps a row whose key is NULL, and every row when the subquery has none. */
  @Test
  public void notExistsKeepsTheRowsWithoutAMatch() throws Exception {
    queryTables();
    assertEquals(Arrays.asList("a", "\"4\"", "null"), sortedRows(
        run("select a from t1 where not exists (select 1 from t2 where t2.b = t1.b);")));
    assertEquals(Arrays.asList("k", "\"1\"", "\"2\"", "\"5\""), sortedRows(
        run("select k from t3 where not exists (select 1 from t1 where a > 100);")));
    // the generating engine's merge anti join (without the broadcast hash join rule) as well
    codegen = true;
    assertEquals(Arrays.asList("a", "\"4\"", "null"), sortedRows(run(
        "set odps.optimizer.cbo.rule.filter.black=hj;"
        + " select a from t1 where not exists (select 1 from t2 where t2.b = t1.b);")));
  }

  /**
   * NOT IN keeps the rows whose value the subquery does not give, where the optimizer turns the
   * subquery's key into a filter of the join, also after an IN.
   */
  @Test
  public void notInKeepsTheRowsWhoseValueTheSubqueryDoesNotGive() throws Exception {
    queryTables();
    assertEquals(Arrays.asList("a", "\"1\"", "\"2\"", "\"4\""),
        sortedRows(run("select a from t1 where a not in (select a from t1 where a = 3);")));
    assertEquals("a\n\"1\"\n", run("select a from t1 where a in (select k from t3)"
        + " and a not in (select a from t1 where a = 2);"));
  }

  /**
   * A NULL join key matches no key, not even a NULL one, in a hash or a merge join; an outer join
   * keeps its row with NULLs.
   */
  @Test
  public void aNullJoinKeyMatchesNoKey() throws Exception {
    queryTables();
    run("insert into t2 values (NULL, 40);");
    assertEquals(Arrays.asList("a,d", "\"1\",\"10\"", "\"1\",\"11\"", "\"2\",\"20\"", "\"3\",\"10\"",
        "\"3\",\"11\""), sortedRows(run("select t1.a, t2.d from t1 join t2 on t1.b = t2.b;")));
    assertEquals(Arrays.asList("a", "\"1\"", "\"2\"", "\"3\""),
        sortedRows(run("select a from t1 where b in (select b from t2);")));
    String full = "select t1.a, t2.d from t1 full outer join t2 on t1.b = t2.b;";
    List<String> fullRows = Arrays.asList("a,d", "\"1\",\"10\"", "\"1\",\"11\"", "\"2\",\"20\"",
        "\"3\",\"10\"", "\"3\",\"11\"", "\"4\",null", "null,\"30\"", "null,\"40\"", "null,null");
    assertEquals(fullRows, sortedRows(run(full)));
    // without the broadcast hash join rule the optimizer plans a merge join
    assertEquals(fullRows, sortedRows(run("set odps.optimizer.cbo.rule.filter.black=hj; " + full)));
    // a merge left join pairs no row that fails the ON condition on its left side
    assertEquals(Arrays.asList("a,d", "\"1\",null", "\"2\",\"20\"", "\"3\",\"10\"", "\"3\",\"11\"",
        "\"4\",null", "null,null"), sortedRows(run("set odps.optimizer.cbo.rule.filter.black=hj;"
            + " select t1.a, t2.d from t1 left join t2 on t1.b = t2.b and t1.a > 1;")));
    // a chain of left joins in one hash join keeps the left rows without a match
    assertEquals(Arrays.asList("a,v,d", "\"1\",\"one\",null", "\"2\",\"two\",null", "\"3\",null,null",
        "\"4\",null,null", "null,null,null"), sortedRows(run("select t1.a, t3.v, t2.d from t1"
            + " left join t3 on t1.a = t3.k left join t2 on t1.a = t2.d;")));
    // in a merge join of three tables, a right join gives the columns of both its sides to the next
    assertEquals(Arrays.asList("a,v,c", "\"1\",\"one\",\"1.5\"", "\"2\",\"two\",\"2.5\"", "\"3\",null,null",
        "\"4\",null,null", "null,null,null"), sortedRows(run("set odps.optimizer.cbo.rule.filter.black=hj;"
            + " select x.a, t3.v, y.c from t3 right join t1 x on x.a = t3.k left join t1 y on y.a = t3.k;")));
    // and the ON condition of either join is evaluated
    assertEquals(Arrays.asList("a,v,d", "\"1\",null,null", "\"2\",\"two\",null", "\"3\",null,null",
        "\"4\",null,null", "null,null,null"), sortedRows(run("set odps.optimizer.cbo.rule.filter.black=hj;"
            + " select t1.a, t3.v, t2.d from t1 left join t3 on t1.a = t3.k and t1.c > 2"
            + " left join t2 on t2.d = t1.a;")));
    // a chain of left joins in one hash join pairs no row that fails an ON condition of one side
    assertEquals(Arrays.asList("a,v,c", "\"1\",null,null", "\"2\",\"two\",\"2.5\"", "\"3\",null,null",
        "\"4\",null,null", "null,null,null"), sortedRows(run("select x.a, t3.v, y.c from t1 x"
            + " left join t3 on x.a = t3.k and x.c > 2 left join t1 y on x.a = y.a and x.b <> 'x';")));
  }

  /**
   * A join on an expression of its left side pairs the rows where the expression's value matches;
   * a selected key of the right side keeps its name, and a key of a union's branch the union's.
   */
  @Test
  public void aJoinOnAnExpressionOfItsLeftSide() throws Exception {
    queryTables();
    assertEquals(Arrays.asList("a,v", "\"1\",\"two\"", "\"4\",\"five\""),
        sortedRows(run("select t1.a, t3.v from t1 join t3 on t1.a + 1 = t3.k;")));
    assertEquals(Arrays.asList("a,a1", "\"2\",\"1\"", "\"3\",\"2\"", "\"4\",\"3\""),
        sortedRows(run("select x.a, y.a from t1 x join t1 y on x.a = y.a + 1;")));
    assertEquals(Arrays.asList("k,c", "\"1\",\"1.5\"", "\"2\",\"2.5\""),
        sortedRows(run("select t3.k, t1.c from t1 join t3 on t1.a = t3.k;")));
    String union = "select u.a, t3.v from (select a from t1 union all select k from t3) u"
        + " join t3 on u.a = t3.k;";
    List<String> unionRows = Arrays.asList("a,v", "\"1\",\"one\"", "\"1\",\"one\"", "\"2\",\"two\"",
        "\"2\",\"two\"", "\"5\",\"five\"");
    assertEquals(unionRows, sortedRows(run(union)));
    codegen = true;
    assertEquals(unionRows, sortedRows(run(union)));
  }

  /** A comparison with a scalar subquery filters the rows, alone or with another condition. */
  @Test
  public void aComparisonWithAScalarSubqueryFiltersTheRows() throws Exception {
    queryTables();
    assertEquals(Arrays.asList("a", "\"4\"", "null"),
        sortedRows(run("select a from t1 where c > (select avg(c) from t1);")));
    assertEquals(Arrays.asList("a", "\"1\""),
        sortedRows(run("select a from t1 where c < (select avg(c) from t1) and b = 'x';")));
  }

  /** The IS NOT NULL the optimizer writes, of a conjunction or of a join key, runs locally. */
  @Test
  public void isNotNullAsTheOptimizerWritesIt() throws Exception {
    queryTables();
    assertEquals(Arrays.asList("a", "\"1\"", "\"2\"", "\"4\""),
        sortedRows(run("select a from t1 where c is not null and a is not null;")));
    assertEquals("b,d\n\"y\",\"20\"\n",
        run("select * from t2 where exists (select 1 from t1 where t1.b = t2.b and t1.c > 2.0);"));
  }

  /** A negated comparison, as the optimizer writes it (a <= 2, a < 2 or a > 3), runs in both engines. */
  @Test
  public void negatedComparisonsRunLocally() throws Exception {
    queryTables();
    for (boolean generating : new boolean[] {false, true}) {
      codegen = generating;
      assertEquals(Arrays.asList("a", "\"1\"", "\"2\""),
          sortedRows(run("select a from t1 where not (a > 2);")));
      assertEquals(Arrays.asList("a", "\"1\"", "\"4\""),
          sortedRows(run("select a from t1 where a not between 2 and 3;")));
    }
  }

  /**
   * UNION ALL of branches whose columns have other names gives the rows of both, named by the first
   * branch in both engines, of the types both branches take; INTERSECT the rows in both.
   */
  @Test
  public void unionAllOfBranchesWhoseColumnsHaveOtherNames() throws Exception {
    queryTables();
    assertEquals(Arrays.asList("a", "\"1\"", "\"1\"", "\"2\"", "\"2\"", "\"5\""),
        sortedRows(run("select a from t1 where a < 3 union all select k from t3;")));
    assertEquals(Arrays.asList("k", "\"1\"", "\"1\"", "\"2\"", "\"2\"", "\"5\""),
        sortedRows(run("select k from t3 union all select a from t1 where a < 3;")));
    // INTERSECT merges the counts of a value that each branch's partial aggregate gives
    assertEquals(Arrays.asList("a", "\"1\"", "\"2\""),
        sortedRows(run("select a from t1 where a < 3 intersect select k as a from t3;")));
    // a BIGINT column under a DOUBLE one is cast to DOUBLE
    assertEquals(Arrays.asList("c", "\"1.0\"", "\"1.5\"", "\"2.0\"", "\"2.5\"", "\"5.0\""),
        sortedRows(run("select c from t1 where a < 3 union all select k from t3;")));
    codegen = true;
    assertEquals(Arrays.asList("b", "\"five\"", "\"one\"", "\"two\"", "\"x\"", "\"y\""),
        sortedRows(run("select b from t1 where a < 3 union all select v from t3;")));
  }

  /**
   * INTERSECT ALL gives a row as many times as the branch that has it least, EXCEPT ALL and MINUS
   * ALL as many times as the left has it more than the right.
   */
  @Test
  public void intersectAllAndExceptAllGiveARowAsOftenAsItsCounts() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table sa (k bigint);");
    run("insert into sa values (1),(1),(2),(3);");
    run("create table sb (k bigint);");
    run("insert into sb values (1),(1),(1),(3),(4);");
    assertEquals(Arrays.asList("k", "\"1\"", "\"1\"", "\"3\""),
        sortedRows(run("select k from sa intersect all select k from sb;")));
    // the same in Hive-compatible mode, where INTERSECT (distinct) gives each row once
    assertEquals(Arrays.asList("k", "\"1\"", "\"1\"", "\"3\""), sortedRows(run(
        "set odps.sql.hive.compatible=true;\nselect k from sa intersect all select k from sb;")));
    assertEquals(Arrays.asList("k", "\"1\"", "\"3\""), sortedRows(run(
        "set odps.sql.hive.compatible=true;\nselect k from sa intersect select k from sb;")));
    run("insert into sa values (3);");
    run("insert overwrite table sb values (1),(3),(4);");
    assertEquals(Arrays.asList("k", "\"1\"", "\"2\"", "\"3\""),
        sortedRows(run("select k from sa except all select k from sb;")));
    assertEquals(Arrays.asList("k", "\"1\"", "\"2\"", "\"3\""),
        sortedRows(run("select k from sa minus all select k from sb;")));
  }

  /** A star reads each column of a table, and of a grouped subquery with its unnamed _c1. */
  @Test
  public void aStarReadsEachColumnOfItsSource() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t1 (a bigint, b string);");
    run("insert into t1 values (1, 'x'), (2, 'y'), (3, 'x');");
    assertEquals("a,b\n\"2\",\"y\"\n", run("select * from t1 where a = 2;"));
    assertEquals("b,_c1\n\"x\",\"2\"\n\"y\",\"1\"\n",
        run("select * from (select b, count(*) from t1 group by b) x;"));
  }

  /** A table variable is read by the query after it, its columns under its name. */
  @Test
  public void aTableVariableIsReadUnderItsName() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t (id bigint, a bigint, b string);");
    run("insert into t values (1, 10, 'x'), (2, 20, 'y'), (3, 30, 'z');");
    assertEquals("id,b\n\"2\",\"y\"\n\"3\",\"z\"\n", run("set odps.sql.submit.mode=script;\n"
        + "@v := select id, b from t;\nselect @v.id, @v.b from @v where @v.id > 1;"));
  }

  /**
   * A function the script defines is called by its query, its body over each row's argument; a
   * created SQL function is called by the script that creates it and by the later ones.
   */
  @Test
  public void aFunctionOfTheScriptIsCalledByItsQuery() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table tf (a bigint);");
    run("insert into tf values (1), (2), (3);");
    assertEquals("_c0\n\"2\"\n\"3\"\n\"4\"\n", run("set odps.sql.submit.mode=script;\n"
        + "function f(@x bigint) as @x + 1; select f(a) from tf;"));
    assertEquals("_c0\n\"11\"\n\"12\"\n\"13\"\n", run("set odps.sql.submit.mode=script;\n"
        + "function g(@x bigint) returns @r bigint as begin @r := @x + 10; end; select g(a) from tf;"));
    assertEquals("_c0\n\"2\"\n\"4\"\n\"6\"\n", run("set odps.sql.submit.mode=script;\n"
        + "create sql function sf(@x bigint) as @x * 2; select sf(a) from tf;"));
    assertEquals("_c0\n\"2\"\n\"4\"\n\"6\"\n", run("select sf(a) from tf;"));
  }

  /** A scalar subquery in a select list gives each row its value, or that of its correlation. */
  @Test
  public void aScalarSubqueryInASelectListGivesEachRowItsValue() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t1 (a bigint, b string);");
    run("create table t2 (a bigint, c double);");
    run("insert into t1 values (1, 'x'), (2, 'y'), (3, 'z');");
    run("insert into t2 values (1, 1.5), (1, 2.5), (3, 4.0);");
    assertEquals("a,m\n\"1\",\"4.0\"\n\"2\",\"4.0\"\n\"3\",\"4.0\"\n",
        run("select a, (select max(c) from t2) as m from t1;"));
    assertEquals("a,m\n\"1\",\"2.5\"\n\"2\",null\n\"3\",\"4.0\"\n",
        run("select a, (select max(c) from t2 where t2.a = t1.a) as m from t1;"));
  }

  /**
   * A table-valued function in a select list, built in or a Java UDTF, gives its rows, also with a
   * single alias.
   */
  @Test
  public void aTableValuedFunctionInASelectListGivesItsRows() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t1 (a bigint, b string);");
    run("insert into t1 values (1, 'x,y'), (2, 'zw');");
    run("add jar " + udfJar().getPath() + ";");
    run("create function chars as 'u.Chars' using 'twice.jar';");
    assertEquals("p,v\n\"0\",\"x\"\n\"1\",\"y\"\n\"0\",\"zw\"\n",
        run("select posexplode(split(b, ',')) as (p, v) from t1;"));
    assertEquals("e\n\"x\"\n\"y\"\n\"zw\"\n", run("select explode(split(b, ',')) as e from t1;"));
    assertEquals("c,i\n\"z\",\"0\"\n\"w\",\"1\"\n",
        run("select chars(b) as (c, i) from t1 where a = 2;"));
  }

  /** A lateral view of EXPLODE gives a row for each element. */
  @Test
  public void aLateralViewOfExplodeGivesARowForEachElement() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t5 (id bigint, tags string);");
    run("insert into t5 values (1, 'a,b'), (2, 'c');");
    assertEquals("id,tag\n\"1\",\"a\"\n\"1\",\"b\"\n\"2\",\"c\"\n",
        run("select id, tag from t5 lateral view explode(split(tags, ',')) e as tag;"));
  }

  /**
   * EXPLODE of a map gives a row of the key and the value of each entry, in a select list and in a
   * lateral view; TRANS_ARRAY a row per piece of its columns split by the separator, its keys in
   * each.
   */
  @Test
  public void explodeOfAMapAndTransArrayGiveTheirRows() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table src (s string);");
    run("insert into src values ('a=1,b=2'),('c=3');");
    assertEquals(Arrays.asList("k,v", "\"a\",\"1\"", "\"b\",\"2\"", "\"c\",\"3\""),
        sortedRows(run("select explode(str_to_map(s)) as (k, v) from src;")));
    assertEquals(Arrays.asList("s,k,v", "\"a=1,b=2\",\"a\",\"1\"", "\"a=1,b=2\",\"b\",\"2\"",
        "\"c=3\",\"c\",\"3\""),
        sortedRows(run("select s, k, v from src lateral view explode(str_to_map(s)) x as k, v;")));
    run("create table ta (k string, v string);");
    run("insert into ta values ('x','1,2'),('y','3');");
    assertEquals(Arrays.asList("k,v", "\"x\",\"1\"", "\"x\",\"2\"", "\"y\",\"3\""),
        sortedRows(run("select trans_array(1, ',', k, v) as (k, v) from ta;")));
  }

  /** A window aggregate without ORDER BY gives each row the aggregate of its whole partition. */
  @Test
  public void aWindowWithoutOrderAggregatesTheWholePartition() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t1 (a bigint, b string);");
    run("insert into t1 values (1, 'x'), (2, 'y'), (3, 'x');");
    assertEquals("a,s\n\"1\",\"4\"\n\"3\",\"4\"\n\"2\",\"2\"\n",
        run("select a, sum(a) over (partition by b) as s from t1;"));
  }

  /** A row frame ending UNBOUNDED FOLLOWING reaches the last row of the partition from each row. */
  @Test
  public void aFrameEndingUnboundedFollowingReachesTheLastRow() throws Exception {
    queryTables();
    assertEquals(Arrays.asList("a,s,n", "\"1\",\"13.0\",\"5\"", "\"2\",\"13.0\",\"4\"",
        "\"3\",\"13.0\",\"3\"", "\"4\",\"13.0\",\"2\"", "null,\"13.0\",\"5\""),
        sortedRows(run("select a, sum(c) over (order by a rows between unbounded preceding and"
            + " unbounded following) as s, count(*) over (order by a rows between 1 preceding and"
            + " unbounded following) as n from t1;")));
  }

  /**
   * Each row gets its own window value: NTILE's second larger bucket ends in its place, a MEDIAN
   * of a partition of NULLs is NULL, COUNT(DISTINCT) counts strings, and a DISTINCT count over a
   * frame counts the values of that frame.
   */
  @Test
  public void windowFunctionsGiveEachRowItsOwnValue() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table w (k bigint, g string, v double, s string);");
    run("insert into w values (1, 'a', 1.0, 'p'), (2, 'a', 3.0, 'q'), (3, 'a', NULL, 'p'),"
        + " (4, 'b', NULL, 'r'), (5, 'b', NULL, 'r');");
    assertEquals(Arrays.asList("k,n,m,d,f", "\"1\",\"1\",\"1.0\",\"2\",\"1\"",
        "\"2\",\"1\",\"2.0\",\"2\",\"2\"", "\"3\",\"2\",\"2.0\",\"2\",\"2\"",
        "\"4\",\"2\",null,\"1\",\"2\"", "\"5\",\"3\",null,\"1\",\"1\""),
        sortedRows(run("select k, ntile(3) over (order by k) as n,"
            + " median(v) over (partition by g order by k) as m,"
            + " count(distinct s) over (partition by g) as d,"
            + " count(distinct s) over (order by k rows between 1 preceding and current row) as f"
            + " from w;")));
  }

  /** Built-in scalar functions of each kind are typed by the compiler and run by the local run. */
  @Test
  public void builtInScalarFunctionsCompileAndRunLocally() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t2 (name string, a string, b string, x bigint, d string, v double);");
    run("insert into t2 values ('ann', 'p', 'q', 1, '2024-01-03 10:20:30', 2.5),"
        + " ('bob', 'r', null, 2, '2024-02-29 00:00:00', -1.25);");
    assertEquals("u,s,c,w,n,i,l,ab,p,dd,r,j\n"
        + "\"ANN\",\"nn\",\"pq\",\"p-q\",\"q\",\"n\",\"true\",\"2.5\",\"1.0\",\"2\",\"01\",\"1\"\n"
        + "\"BOB\",\"ob\",null,\"r\",\"z\",\"y\",\"false\",\"1.25\",\"4.0\",\"59\",\"02\",\"2\"\n",
        run("select toupper(name) as u, substr(name, 2) as s, a || b as c, concat_ws('-', a, b) as w,"
            + " nvl(b, 'z') as n, if(x > 1, 'y', 'n') as i, x in (1, 3) as l, abs(v) as ab,"
            + " pow(x, 2) as p, datediff(to_date(d, 'yyyy-mm-dd hh:mi:ss'),"
            + " to_date('2024-01-01', 'yyyy-mm-dd'), 'dd') as dd,"
            + " regexp_substr(d, '[[:digit:]]+', 6) as r,"
            + " get_json_object(concat('{\"k\":', x, '}'), '$.k') as j from t2;"));
    // CEIL and FLOOR take a decimal, to which the local run converts the double; REGEXP_EXTRACT
    // takes the first match anywhere in the string
    assertEquals("c,f,l,s,e\n\"3\",\"2\",\"2\",\"2\",\"n\"\n\"-1\",\"-2\",\"0\",\"1\",null\n",
        run("select ceil(v) as c, floor(v) as f, locate('n', name) as l,"
            + " find_in_set(a, 'r,p') as s, regexp_extract(name, 'n(n)', 1) as e from t2;"));
    // INSTR from a start position and of the nth appearance
    assertEquals("i,j\n\"3\",\"0\"\n\"0\",\"3\"\n",
        run("select instr(name, 'n', 3) as i, instr(name, 'b', 1, 2) as j from t2;"));
    // the aliases run as the functions they name (UPPER as TOUPPER, NVL as COALESCE ...)
    assertEquals("u,l,s,n,p,v\n\"AB\",\"ann\",\"nn\",\"-1\",\"1.0\",\"q\"\n"
        + "\"AB\",\"bob\",\"ob\",\"-2\",\"4.0\",\"z\"\n",
        run("select upper('ab') as u, lower(toupper(name)) as l, substring(name, 2) as s,"
            + " negative(x) as n, power(x, 2) as p, nvl(b, 'z') as v from t2;"));
    // [] takes an array's element by its BIGINT position from 0, CONCAT_WS joins an array's
    // elements, and a cast converts a decimal to a double and a boolean and a bigint to each other,
    // in both engines
    for (boolean generating : new boolean[] {false, true}) {
      codegen = generating;
      assertEquals("t,e,j,c,b,n\n\"10:20:30\",\"1\",\"2024+01+03 10:20:30\",\"2.5\",\"0\",\"false\"\n"
          + "\"00:00:00\",\"7\",\"2024+02+29 00:00:00\",\"-1.25\",\"1\",\"true\"\n",
          run("select split(d, ' ')[1] as t, array(x, 7)[x - 1] as e,"
              + " concat_ws('+', split(d, '-')) as j, cast(cast(v as decimal) as double) as c,"
              + " cast(x > 1 as bigint) as b, cast(x - 1 as boolean) as n from t2;"));
      // [] takes a map's value by its key; a cast converts to TINYINT, SMALLINT and FLOAT
      assertEquals("m,t,f\n\"ann\",\"2\",\"0.25\"\n\"bob\",\"3\",\"0.5\"\n",
          run("select str_to_map(concat('k=', name))['k'] as m,"
              + " cast(x as tinyint) + cast(1 as smallint) as t, cast(x as float) / 4 as f from t2;"));
      // MAP(k1, v1, ...) builds a map of its pairs, which SIZE counts and [] reads by its key
      assertEquals("x,s,m\n\"1\",\"2\",\"1\"\n\"2\",\"2\",\"2\"\n",
          run("select x, size(map('a', x, 'b', x + 1)) as s, map('a', x)['a'] as m from t2;"));
      // a NULL value of a map, folded or computed, and a NULL field of a struct print as null, as a
      // NULL element of an array does
      assertEquals("c,m,s\n\"{a:\"\"1\"\", b:null}\",\"{k:\"\"q\"\"}\",\"{c0:\"\"1\"\", c1:\"\"q\"\"}\"\n"
          + "\"{a:\"\"1\"\", b:null}\",\"{k:null}\",\"{c0:\"\"2\"\", c1:null}\"\n",
          run("select map('a', 1, 'b', null) as c, map('k', b) as m, struct(x, b) as s from t2;"));
      // DECODE, NAMED_STRUCT and STRUCT, which the compiler also writes itself: the result of the
      // search equal to x, a struct of fields named by the constants, of fields named c0, c1 ...;
      // a field of its type (s.f), and <=>, for which two NULLs are equal
      assertEquals("o,n,s,f,e\n"
          + "\"one\",\"{k:\"\"ann\"\", x:\"\"1\"\"}\",\"{c0:\"\"1\"\", c1:\"\"p\"\"}\",\"2\",\"false\"\n"
          + "\"other\",\"{k:\"\"bob\"\", x:\"\"2\"\"}\",\"{c0:\"\"2\"\", c1:\"\"r\"\"}\",\"3\",\"true\"\n",
          run("select decode(x, 1, 'one', 'other') as o, named_struct('k', name, 'x', x) as n,"
              + " struct(x, a) as s, named_struct('k', name, 'x', x).x + 1 as f, b <=> null as e"
              + " from t2;"));
    }
  }

  /** The bitwise operators and NOT LIKE run in both engines. */
  @Test
  public void bitwiseOperatorsAndLikeRunLocally() throws Exception {
    queryTables();
    for (boolean generating : new boolean[] {false, true}) {
      codegen = generating;
      assertEquals(Arrays.asList("a,n,x,o,e", "\"2\",\"-3\",\"2\",\"10\",\"3\"",
          "null,null,null,null,null"),
          sortedRows(run("select a, ~a as n, a & 3 as x, a | 8 as o, a ^ 1 as e from t1"
              + " where b not like 'x%';")));
    }
  }

  /**
   * A NULL is null, tested by IS NULL or by ISNULL; as a CASE or WHERE condition it is false; it
   * equals nothing, not even itself.
   */
  @Test
  public void aNullIsNull() throws Exception {
    queryTables();
    assertEquals("_c0\n\"true\"\n", run("select null is null from t1 where a = 4;"));
    assertEquals("_c0\n\"true\"\n", run("select isnull(null) from t1 where a = 4;"));
    assertEquals("_c0\n\"n\"\n",
        run("select case when null then 'y' else 'n' end from t1 where a = 4;"));
    assertEquals(Arrays.asList("a", "\"4\""), sortedRows(run("select a from t1 where a > 3 or null;")));
    assertEquals("_c0\nnull\n", run("select c = c from t1 where a = 3;"));
  }

  /** A cast that fails on a constant fails as it does on a column, not folded to a value. */
  @Test
  public void aCastThatFailsOnAConstantFailsAsOnAColumn() throws Exception {
    queryTables();
    for (String sql : new String[] {"select cast('x' as bigint) from t1 where a = 1;",
        "select cast(b as bigint) from t1 where a = 1;"}) {
      String failed = run(sql);
      assertTrue(failed, failed.contains("JobMaster error ODPS-0123091:Illegal type cast -"
          + " In function cast, value 'x' cannot be casted from String to Bigint"));
    }
  }

  /**
   * DATETIME values, of columns and of constants, reach the date functions as dates in both engines,
   * which compute and print them in the task's time zone (by default Asia/Shanghai) as written.
   */
  @Test
  public void datetimeColumnsAndConstantsAreDatesInBothEngines() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t (name string, a string, b string, x bigint, s string, d1 datetime, d2 datetime);");
    run("insert into t values ('ann', 'p', 'q', 1, 'hello', datetime '2024-01-03 12:00:00',"
        + " datetime '2024-01-01 12:00:00'), ('bob', 'r', null, 2, 'abc', datetime '2024-03-01 12:00:00',"
        + " datetime '2024-02-28 12:00:00');");
    String query = "select toupper(name), concat(a, b), a || b, coalesce(x, 0), if(x > 1, 'y', 'n'),"
        + " x in (1, 2), substr(s, 1, 2), datediff(d1, d2, 'dd'),"
        + " datediff(d1, datetime '2024-01-01 12:00:00', 'dd') as c, d1, datepart(d1, 'hh') as h from t;";
    String rows = "_c0,_c1,_c2,_c3,_c4,_c5,_c6,_c7,c,d1,h\n"
        + "\"ANN\",\"pq\",\"pq\",\"1\",\"n\",\"true\",\"he\",\"2\",\"2\",2024-01-03 12:00:00,\"12\"\n"
        + "\"BOB\",null,null,\"2\",\"y\",\"true\",\"ab\",\"2\",\"60\",2024-03-01 12:00:00,\"12\"\n";
    // a range with two bounds compares the dates, not the times of day
    String range = "select name from t where d1 > datetime '2024-01-01 00:00:00'"
        + " and d1 < datetime '2024-02-01 00:00:00';";
    // a string cast to a datetime is read in the task's time zone, as the datetime literal is
    String cast = "select cast(concat('2024-01-02 0', x, ':04:05') as datetime) as c from t;";
    String casts = "c\n2024-01-02 01:04:05\n2024-01-02 02:04:05\n";
    assertEquals(rows, run(query));
    assertEquals("name\n\"ann\"\n", run(range));
    assertEquals(casts, run(cast));
    codegen = true;
    assertEquals(rows, run(query));
    assertEquals("name\n\"ann\"\n", run(range));
    assertEquals(casts, run(cast));
  }

  /**
   * SUBSTR and REGEXP_REPLACE at their edges, as the local run computes them over rows and as the
   * compiler folds them in the filter.
   */
  @Test
  public void substrAndRegexpReplaceAtTheirEdges() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t3 (s string);");
    run("insert into t3 values ('hello'), ('abc');");
    assertEquals("a,b,c,d\n\"ello\",\"llo\",\"\",\"helLo\"\n\"bc\",\"abc\",\"\",\"abc\"\n",
        run("select substr(s, 2, 10) as a, substr(s, -3) as b, substr(s, 9) as c,"
            + " regexp_replace(s, 'l', 'L', 2) as d from t3"
            + " where substr('hello', -3) = 'llo' and regexp_replace('abc', 'b', 'X', 2) = 'abc';"));
  }

  /** REGEXP_REPLACE of every match reads a POSIX class, as the other regex functions do. */
  @Test
  public void regexpReplaceOfEveryMatchReadsAPosixClass() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t3 (s string);");
    run("insert into t3 values ('ab12');");
    assertEquals("r\n\"abX\"\n", run("select regexp_replace(s, '[[:digit:]]+', 'X') as r from t3;"));
  }

  /** A SUM over no value but NULLs is NULL, as a SUM over no rows. */
  @Test
  public void aSumOverOnlyNullsIsNull() throws Exception {
    queryTables();
    assertEquals("b,n,s\nnull,\"1\",\"4\"\n\"x\",\"2\",\"4\"\n\"y\",\"1\",\"2\"\n\"z\",\"1\",null\n",
        run("select b, count(*) as n, sum(a) as s from t1 group by b;"));
  }

  /** The sample deviation and variance of a single value are 0. */
  @Test
  public void theSampleDeviationOfOneValueIsZero() throws Exception {
    queryTables();
    assertEquals("s,v\n\"0.0\",\"0.0\"\n",
        run("select stddev_samp(c) as s, var_samp(c) as v from t1 where a = 1;"));
  }

  /**
   * An aggregate over a UNION ALL merges the partial aggregates of each branch, SUMs of only NULLs
   * (z's in two branches) as well; over a branch that is a join, one aggregate takes both branches,
   * with or without a GROUP BY.
   */
  @Test
  public void anAggregateOverAUnionAllMergesThePartialsOfEachBranch() throws Exception {
    queryTables();
    assertEquals(Arrays.asList("b,n,s", "\"w\",\"1\",\"30\"", "\"x\",\"4\",\"25\"", "\"y\",\"2\",\"22\"",
        "\"z\",\"2\",null", "null,\"1\",\"4\""),
        sortedRows(run("select b, count(*) as n, sum(a) as s from (select b, a from t1"
            + " union all select b, d as a from t2 union all select b, a from t1 where b = 'z') u"
            + " group by b;")));
    assertEquals(Arrays.asList("a,n", "\"1\",\"2\"", "\"2\",\"2\"", "\"5\",\"1\""),
        sortedRows(run("select a, count(*) as n from (select t1.a from t1 join t3 on t1.a = t3.k"
            + " union all select k from t3) u group by a;")));
    assertEquals("n,s\n\"5\",\"11\"\n", run("select count(*) as n, sum(a) as s from"
        + " (select t1.a from t1 join t3 on t1.a = t3.k union all select k from t3) u;"));
  }

  /** COLLECT_SET over a UNION ALL takes the values of every branch, each once. */
  @Test
  public void collectSetOverAUnionAllTakesEveryBranch() throws Exception {
    queryTables();
    assertEquals("n\n\"4\"\n", run("select size(collect_set(b)) as n from"
        + " (select b from t1 union all select b from t2) u;"));
  }

  /** COALESCE and NVL give a value of their arguments' type, which arithmetic takes. */
  @Test
  public void coalesceAndNvlAreTypedInArithmetic() throws Exception {
    queryTables();
    assertEquals("x,y\n\"5\",\"5.0\"\n\"1\",\"6.0\"\n",
        run("select coalesce(a, 0) + 1 as x, nvl(c, 0) + 1 as y from t1 where a = 4 or b = 'z';"));
  }

  /**
   * a DIV b of columns divides as the folded constant does, in both engines: the compiler casts a
   * DOUBLE operand to BIGINT, so 100.0 div 7 is 14.
   */
  @Test
  public void divOfColumnsGivesTheBigintQuotientInBothEngines() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table dv (id bigint, sal double);");
    run("insert into dv values (5, 100.0),(7, 50.0);");
    for (boolean generating : new boolean[] {false, true}) {
      codegen = generating;
      assertEquals("a,b\n\"2\",\"14\"\n\"3\",\"7\"\n",
          run("select id div 2 as a, sal div 7 as b from dv;"));
    }
  }

  /** d2 (id, v decimal(10,2)) with two rows, under a new local root. */
  private void decimals() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table d2 (id bigint, v decimal(10,2));");
    run("insert into d2 values (1, 1.25BD), (2, 10.50BD);");
  }

  /**
   * DECIMAL(p,s) arithmetic is computed, in both engines, at the type the compiler gives the result:
   * the legacy decimal (scale 18) in the default decimal mode; with decimal2, DECIMAL(30,2) for
   * v * 2, DECIMAL(22,2) for v + 1 and v - 1, scale 18 for v / 2 and scale 2 for v % 2. A cast to
   * DECIMAL(10,2) gives that type in both modes. A decimal prints its digits, a zero too.
   */
  @Test
  public void decimalArithmeticRunsInBothEngines() throws Exception {
    decimals();
    String query = "select id, v * 2 as m, v + 1 as p, v - 1 as s, v / 2 as d, v % 2 as r,"
        + " cast(id as decimal(10,2)) as c from d2;";
    String legacyRows = "id,m,p,s,d,r,c\n\"1\",\"2.500000000000000000\",\"2.250000000000000000\","
        + "\"0.250000000000000000\",\"0.625000000000000000\",\"1.250000000000000000\",\"1.00\"\n"
        + "\"2\",\"21.000000000000000000\",\"11.500000000000000000\",\"9.500000000000000000\","
        + "\"5.250000000000000000\",\"0.500000000000000000\",\"2.00\"\n";
    String rows = "id,m,p,s,d,r,c\n\"1\",\"2.50\",\"2.25\",\"0.25\",\"0.625000000000000000\",\"1.25\","
        + "\"1.00\"\n\"2\",\"21.00\",\"11.50\",\"9.50\",\"5.250000000000000000\",\"0.50\",\"2.00\"\n";
    assertEquals(legacyRows, run(query));
    assertEquals(rows, run("set odps.sql.decimal.odps2=true; " + query));
    assertEquals("_c0\n\"0.000000000000000000\"\n", run("select v - v from d2 where id = 1;"));
    codegen = true;
    assertEquals(legacyRows, run(query));
    assertEquals(rows, run("set odps.sql.decimal.odps2=true; " + query));
  }

  /**
   * SUM, AVG and MEDIAN of a DECIMAL(p,s) column: its values' sum, mean and median, and AVG over a
   * window.
   */
  @Test
  public void sumOfADecimalColumnWithPrecisionAndScale() throws Exception {
    decimals();
    assertEquals("s,a,md\n\"11.75\",\"5.875\",\"5.875\"\n",
        run("select sum(v) as s, avg(v) as a, median(v) as md from d2;"));
    // grouped, AVG merges its partial counts and sums of the DECIMAL
    assertEquals("id,a\n\"1\",\"1.25\"\n\"2\",\"10.50\"\n",
        run("select id, avg(v) as a from d2 group by id;"));
    // over a window too, a mean with no exact decimal is rounded to 34 digits as the aggregate's
    run("insert into d2 values (3, 0BD);");
    String mean = "\"3.916666666666666666666666666666667\"";
    assertEquals(Arrays.asList("id,a", "\"1\"," + mean, "\"2\"," + mean, "\"3\"," + mean),
        sortedRows(run("select id, avg(v) over () as a from d2;")));
  }

  /**
   * A table with a DECIMAL(p,s) column is written and read; its values equal a literal of another
   * scale.
   */
  @Test
  public void aDecimalColumnWithPrecisionAndScaleIsReadAndWritten() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t4 (name string, v decimal(10,2));");
    run("insert into t4 values ('a', 1.25BD), ('b', 10.5BD);");
    assertEquals("name,v\n\"b\",\"10.50\"\n", run("select name, v from t4 where v > 2;"));
    assertEquals("name\n\"b\"\n", run("select name from t4 where v = 10.5 and v <> 1.25;"));
  }

  /**
   * The generating engine reads the selected columns of a partition by the table's columns, a BIGINT
   * partition value as the plan types it, and no rows of a partitioned table without partitions.
   */
  @Test
  public void theGeneratingEngineReadsSelectedColumnsOfAPartition() throws Exception {
    codegen = true;
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table p3 (id bigint, item string, amount double) partitioned by (ds string);");
    run("insert into p3 partition (ds='d1') values (1, 'a', 3.5), (2, 'b', 2.0);");
    assertEquals("amount\n\"3.5\"\n\"2.0\"\n", run("select amount from p3 where ds='d1';"));
    // a partitioned table without partitions has no rows
    run("create table p4 (id bigint) partitioned by (ds string);");
    assertEquals("n\n\"0\"\n", run("select count(*) as n from p4;"));
    // the value of a BIGINT partition column is of the type the plan gives it
    run("create table p5 (id bigint) partitioned by (p bigint);");
    run("insert into p5 partition (p=2) values (20);");
    assertEquals("id\n\"20\"\n", run("select id from p5 where p = 2;"));
  }

  /**
   * A partition column's value is of the type the plan gives it: a BIGINT partition is a STRING
   * under the legacy type system, so p + 1 is a DOUBLE, and a BIGINT under the ODPS 2.0 types.
   */
  @Test
  public void aPartitionColumnHasTheTypeThePlanGivesIt() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table pb (v string, n bigint) partitioned by (p bigint);");
    run("insert into table pb partition (p=2) values ('y',20),('z',30);");
    String query = "select p + 1, v from pb where p = 2;";
    assertEquals("_c0,v\n\"3.0\",\"y\"\n\"3.0\",\"z\"\n", run(query));
    assertEquals("_c0,v\n\"3\",\"y\"\n\"3\",\"z\"\n",
        run("set odps.sql.type.system.odps2=true; " + query));
    codegen = true;
    assertEquals("_c0,v\n\"3.0\",\"y\"\n\"3.0\",\"z\"\n", run(query));
  }

  /** The generating engine counts distinct values beside a SUM, whose partial sums it merges. */
  @Test
  public void theGeneratingEngineCountsDistinctValuesBesideASum() throws Exception {
    codegen = true;
    queryTables();
    assertEquals("n,s\n\"3\",\"13.0\"\n", run("select count(distinct b) as n, sum(c) as s from t1;"));
  }

  /** The generating engine groups by a partition column, whose values the aggregates keep. */
  @Test
  public void theGeneratingEngineGroupsByAPartitionColumn() throws Exception {
    codegen = true;
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table p3 (id bigint, item string) partitioned by (ds string);");
    run("insert into p3 partition (ds='d1') values (1, 'a'), (2, 'b');");
    run("insert into p3 partition (ds='d2') values (3, 'a');");
    assertEquals(Arrays.asList("ds,n", "\"d1\",\"2\"", "\"d2\",\"1\""),
        sortedRows(run("select ds, count(*) as n from p3 group by ds;")));
    assertEquals(Arrays.asList("ds,n,s", "\"d1\",\"2\",\"3\"", "\"d2\",\"1\",\"3\""),
        sortedRows(run("select ds, count(distinct item) as n, sum(id) as s from p3 group by ds;")));
  }

  /** The generating engine writes each row to the partition its static and dynamic values name. */
  @Test
  public void theGeneratingEngineWritesADynamicPartition() throws Exception {
    queryTables();
    codegen = true;
    run("create table pt2 (k bigint) partitioned by (ds string, hr string);");
    run("insert overwrite table pt2 partition (ds='d1', hr) select k, v from t3 where k <= 2;");
    assertEquals("k,ds,hr\n\"1\",\"d1\",\"one\"\n\"2\",\"d1\",\"two\"\n",
        run("select k, ds, hr from pt2 order by k limit 9;"));
  }

  /** The generating engine stops before generating code for a join it has no generator for. */
  @Test
  public void theGeneratingEngineStopsAtAJoinItCannotGenerate() throws Exception {
    queryTables();
    codegen = true;
    String result = run("select a from t1 left semi join t2 on t1.b = t2.b;");
    assertTrue(result, result.contains("Failed to generate code for local instance"));
  }

  /**
   * A decimal constant, a cast string or a literal, keeps the digits a double would lose, in both
   * decimal modes, and so does a decimal partition's value.
   */
  @Test
  public void aDecimalKeepsTheDigitsADoubleWouldLose() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table pd (k string) partitioned by (p decimal);");
    run("insert into pd partition (p=12345678901234567.89BD) values ('a');");
    assertEquals("k,p\n\"a\",\"12345678901234567.89\"\n", run("select k, p from pd;"));
    String query = "select cast('12345678901234567.89' as decimal(20,2)) as c,"
        + " 12345678901234567.89BD as l from pd;";
    String rows = "c,l\n\"12345678901234567.89\",\"12345678901234567.89\"\n";
    assertEquals(rows, run(query));
    assertEquals(rows, run("set odps.sql.decimal.odps2=true; " + query));
    assertEquals("c\n\"1234567890123456789012345.123000000000000000\"\n",
        run("select cast('1234567890123456789012345.123' as decimal) as c from pd;"));
  }

  /**
   * A plain DECIMAL column is written as the legacy DECIMAL(54,18), which the later statements of the
   * project read, and decimal arithmetic computes with it.
   */
  @Test
  public void aPlainDecimalColumnIsReadAndComputed() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table dm (k string, v decimal);");
    run("insert into dm select 'a', cast('2.5' as decimal);");
    assertEquals("k,_c1\n\"a\",\"5.000000000000000000\"\n", run("select k, v * 2 from dm;"));
  }

  /** An insert's column list names the column each value goes to; a column left out is NULL. */
  @Test
  public void anInsertWritesTheColumnsItLists() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table kv (k string, v bigint);");
    run("insert into kv (v, k) select 3, 'c';");
    run("insert into kv (k) select 'd';");
    run("insert into kv (v, k) values (4, 'e');");
    assertEquals(Arrays.asList("k,v", "\"c\",\"3\"", "\"d\",null", "\"e\",\"4\""),
        sortedRows(run("select k, v from kv;")));
  }

  /** A dropped table is gone from the local root; a table that exists is not created again. */
  @Test
  public void dropTableRemovesTheTableAndCreateDoesNotReplaceOne() throws Exception {
    salaries();
    String exists = run("create table t1 (x bigint);");
    assertTrue(exists, exists.contains("table t1 already exists"));
    run("drop table t1;");
    String dropped = run("select name from t1;");
    assertTrue(dropped, dropped.contains("table t1 cannot be resolved"));
    run("create table t1 (x bigint);");
    assertEquals("x\n", run("select x from t1;"));
  }

  /** A table created like another has its columns and none of its rows. */
  @Test
  public void aTableCreatedLikeAnotherTakesItsColumns() throws Exception {
    salaries();
    run("create table t2 like t1;");
    assertEquals("name,sal,age\n", run("select name, sal, age from t2;"));
    run("insert into t2 select name, sal, age from t1 where age > 40;");
    assertEquals("name,sal,age\n\"c\",\"150\",\"50\"\n", run("select name, sal, age from t2;"));
    // a table like one whose name is a part of other words of its definition
    run("create table t like t1;");
    run("create table t4 like t;");
    assertEquals("name,sal,age\n", run("select name, sal, age from t4;"));
  }

  /**
   * A table created as a select takes the select's columns and rows; IF NOT EXISTS leaves a table
   * that exists as it is. A script of a SET alone runs no job and succeeds.
   */
  @Test
  public void aTableCreatedAsASelectTakesItsColumnsAndRows() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table t (k string, a bigint);");
    run("insert into t values ('a', 1), ('b', 2), ('c', 3);");
    run("create table cs as select k, a from t where a > 1;");
    String rows = "k,a\n\"b\",\"2\"\n\"c\",\"3\"\n";
    assertEquals(rows, run("select k, a from cs;"));
    run("create table if not exists cs as select k, a from t where a > 2;");
    assertEquals(rows, run("select k, a from cs;"));
    String set = run("set odps.sql.type.system.odps2=true;");
    assertTrue(set, set.contains("\"QUERY_DDL\""));
  }

  /** Added columns follow the table's columns, empty in the rows it had, written in new rows. */
  @Test
  public void columnsAddedToATableAreReadAndWritten() throws Exception {
    salaries();
    run("alter table t1 add columns (dept string);");
    run("insert into t1 values ('e', 90, 60, 'x');");
    assertEquals("name,dept\n\"a\",null\n\"e\",\"x\"\n",
        run("select name, dept from t1 where age > 50 or name = 'a';"));
  }

  /** A renamed column is read under its new name. */
  @Test
  public void aRenamedColumnIsReadUnderItsNewName() throws Exception {
    salaries();
    run("alter table t1 change column name rename to nm;");
    assertEquals("nm,age\n\"d\",\"20\"\n", run("select nm, age from t1 where age < 30;"));
  }

  /** A truncated table keeps its columns and partitions and none of its rows. */
  @Test
  public void truncateEmptiesATableAndEachOfItsPartitions() throws Exception {
    salaries();
    run("truncate table t1;");
    assertEquals("name\n", run("select name from t1;"));
    run("create table pt (k string) partitioned by (ds string);");
    run("insert into pt partition (ds='a') values ('r');");
    run("truncate table pt;");
    run("insert into pt partition (ds='b') values ('s');");
    assertEquals("k,ds\n\"s\",\"b\"\n", run("select k, ds from pt;"));
  }

  /** A renamed partition holds its rows under its new name. */
  @Test
  public void aRenamedPartitionKeepsItsRowsUnderItsNewName() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table pt (k string) partitioned by (ds string);");
    run("insert into pt partition (ds='a') values ('r');");
    run("alter table pt partition (ds='a') rename to partition (ds='b');");
    assertEquals("k,ds\n\"r\",\"b\"\n", run("select k, ds from pt;"));
  }

  /**
   * Partitions whose keys and values run together alike, a=xb/b=c and a=x/b=bc, are each shown and
   * each truncated.
   */
  @Test
  public void partitionsWhoseKeysAndValuesRunTogetherAlikeAreEachKept() throws Exception {
    LocalRunConfigs.setRootPath(tmp.newFolder("root").getPath());
    run("create table pc (k string) partitioned by (a string, b string);");
    run("insert into pc partition (a='xb', b='c') values ('r');");
    run("insert into pc partition (a='x', b='bc') values ('s');");
    List<String> shown = Arrays.asList(JsonParser.parseString(run("show partitions pc;"))
        .getAsJsonObject().get("queryResult").getAsString().split("\n"));
    Collections.sort(shown);
    assertEquals(Arrays.asList("a=x/b=bc", "a=xb/b=c"), shown);
    run("truncate table pc;");
    assertEquals("k\n", run("select k from pc;"));
  }

  /** The row count a COUNT statement gives. */
  private String count(String sql) {
    return JsonParser.parseString(run(sql)).getAsJsonObject().get("queryResult").getAsString();
  }

  /** COUNT gives the number of rows of a table, of all its partitions if it has any. */
  @Test
  public void countGivesTheRowsOfATable() throws Exception {
    salaries();
    assertEquals("4", count("count t1;"));
    run("create table t3 (name string) partitioned by (ds string);");
    run("insert into t3 partition (ds='x') values ('a'), ('b');");
    run("insert into t3 partition (ds='y') values ('c');");
    assertEquals("3", count("count t3;"));
  }
}
