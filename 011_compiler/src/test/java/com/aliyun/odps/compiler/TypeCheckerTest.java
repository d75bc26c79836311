/*
 * Tests name resolution, implicit casts, subquery correlation and SQL generation by compiling
 * short queries against two tables declared in a temporary DDL file. setUp builds one compiler
 * context as a dynamic proxy and initializes the type conversion and both resolvers with it. Each
 * test then calls check(), which parses and type checks a query and returns the annotated tree.
 * Errors reach the tests only through the logger, which collects them into the shared errors list.
 * Tests read that list through error(), or read the tree's annotations through TreeExt after
 * find() has collected nodes of one class.
 */
package com.aliyun.odps.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.StringCompilerInput;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsFactory;
import com.aliyun.odps.compiler.type.PrimitiveTypes;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Name resolution and typing of queries over the tables of a DDL file.
 */
public class TypeCheckerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Holds only ERROR and FATAL items, across every query checked in one test, so tests clear it
   * between queries whose single error they assert.
   */
  private final List<LogItem> errors = new ArrayList<>();
  private CompilerContext ctx;

  @Before
  public void setUp() throws Exception {
    File ddl = tmp.newFile("tables.ddl");
    // Column a is in both tables, so an unqualified a in a join of the two is ambiguous. Column b
    // is only in t1, column c only in t2, and ds is t1's partition column.
    Files.write(ddl.toPath(), ("create table t1 (a bigint, b string) partitioned by (ds string);\n"
        + "create table t2 (a bigint, c double);\n").getBytes(StandardCharsets.UTF_8));
    Properties props = new Properties();
    props.setProperty("odps_meta_provider", "odpsql-ddl");
    props.setProperty("ddl_files", ddl.getPath());
    props.setProperty("project_name", "p1");
    Odps odps = OdpsFactory.create(props);
    CompileCommand cmd = new CompileCommand();
    // Items that arrive as a group are passed one by one to log(LogItem), so grouped errors go
    // through the same level filter.
    Logger logger = new Logger() {
      @Override
      public void log(LogItem item) {
        if (item.getLevel() == LogLevel.ERROR || item.getLevel() == LogLevel.FATAL) {
          errors.add(item);
        }
      }

      @Override
      public void log(LogItemGroup group) {
        for (LogItem item : group.getItems()) {
          log(item);
        }
      }
    };
    OdpsHiveTypeConversion conversion = new OdpsHiveTypeConversion();
    TableTypeResolver tables = new CompilerTableTypeResolver(new OdpsTableTypeResolver(odps));
    FunctionResolver functions = new OdpsBuiltInFunctionResolver();
    // The proxy answers only the methods named below. Any other method returns null, which for a
    // primitive return type ends in a NullPointerException at the caller. Both function resolver
    // getters return the same built-in resolver, and the three compatibility flags are all off.
    ctx = (CompilerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {CompilerContext.class}, (proxy, m, args) -> {
          switch (m.getName()) {
            case "getCompileCommand":
              return cmd;
            case "getProperties":
              return cmd.getProperties();
            case "getLogger":
              return logger;
            case "getTypeConversion":
              return conversion;
            case "getOdps":
              return odps;
            case "getDefaultProject":
              return "p1";
            case "getTableResolver":
              return tables;
            case "getFunctionResolver":
            case "getBuiltInFunctionResolver":
              return functions;
            case "isHiveCompatible":
            case "usingLegacyTypes":
            case "usingLegacyDecimal":
              return false;
            default:
              return null;
          }
        });
    // These run after ctx is assigned because each is passed the context. The proxy's handler
    // already returns these same objects, since the lambda captured them when the proxy was made.
    conversion.initialize(ctx);
    tables.initialize(ctx);
    functions.initialize(ctx);
  }

  /**
   * A fresh parser and checker are used for each query. The checker annotates the returned script
   * itself, with types, table types and outer-column marks that the tests read through TreeExt.
   */
  private Script check(String sql) {
    AntlrScriptParser parser = new AntlrScriptParser();
    parser.initialize(ctx);
    Script script = parser.parse(new StringCompilerInput("q.sql", sql));
    TypeChecker checker = new TypeChecker();
    checker.initialize(ctx);
    checker.check(script);
    return script;
  }

  /**
   * Collects every node of the given class, including nested ones, in the order the scanner visits
   * them. Each node is tested before super.scan descends into its children.
   */
  private static <T extends SyntaxTreeNode> List<T> find(SyntaxTreeNode tree, Class<T> type) {
    List<T> found = new ArrayList<>();
    tree.accept(new TreeScanner<Void, Void>() {
      @Override
      protected Void scan(SyntaxTreeNode t, Void v) {
        if (type.isInstance(t)) {
          found.add(type.cast(t));
        }
        return super.scan(t, v);
      }
    }, null);
    return found;
  }

  /**
   * Fails unless exactly one error was logged, and formats it as key, line and column. For
   * example, x on the second line of "select a,\n  x from t1;" is at column 3 and yields
   * "TypeError.column.not.found 2:3".
   */
  private String error() {
    assertEquals(errors.toString(), 1, errors.size());
    LogItem e = errors.get(0);
    return e.getMessageKey() + " " + e.getPos().getLine() + ":" + e.getPos().getCol();
  }

  @Test
  public void unknownAndAmbiguousColumnsAreReportedWhereTheyAre() {
    check("select a,\n  x from t1;");
    assertEquals("TypeError.column.not.found 2:3", error());
    errors.clear();

    // c is found only in t2, but the unqualified a in WHERE is found in both tables, so it is
    // reported at the seventh column of the second line.
    check("select c from t1 join t2 on t1.a = t2.a\nwhere a > 1;");
    assertEquals("TypeError.column.ambiguous 2:7", error());
    errors.clear();

    check("select a from t1 join nosuch on t1.a = nosuch.a;");
    assertEquals("TypeError.table.resolve 1:23", error());
  }

  @Test
  public void anUnknownPartitionOfAnInsertIsReportedWhereItIs() {
    // dz is not a partition column of t1. The position, column 38, is where dz itself starts
    // inside the parentheses.
    check("insert overwrite table t1 partition (dz) select a, b, b from t1;");
    assertEquals("TypeError.column.not.found 1:38", error());
  }

  @Test
  public void operandsAreCastImplicitlyToTheOperatorsTypes() {
    // t1.a is BIGINT and c is DOUBLE, so the sum is DOUBLE and its left operand is wrapped in a
    // cast to DOUBLE. Output column 1 is b, which stays STRING.
    Script script = check("select t1.a + c, b from t1 join t2 on t1.a = t2.a where b = 'x';");
    assertTrue(errors.toString(), errors.isEmpty());
    List<BinaryExpression> ops = find(script, BinaryExpression.class);
    BinaryExpression plus = ops.stream().filter(o -> o.toString().contains("+")).findFirst().get();
    assertEquals(PrimitiveTypes.DOUBLE, TreeExt.type(plus));
    assertTrue(plus.getLHS() instanceof CastFunction);
    assertEquals(PrimitiveTypes.DOUBLE, TreeExt.type(plus.getLHS()));
    TableType out = TreeExt.tableType(find(script, Select.class).get(0));
    assertEquals(PrimitiveTypes.STRING, out.getColumn(1).getType());

    // A STRING column used alone as a condition is rejected at its own position, column 24.
    check("select a from t1 where b;");
    assertEquals("TypeError.condition.not.boolean 1:24", error());
  }

  @Test
  public void windowFunctionsTheProviderInheritsResolve() {
    Script script = check("select a, row_number() over (partition by b order by a) from t1;");
    assertTrue(errors.toString(), errors.isEmpty());
    TableType out = TreeExt.tableType(find(script, Select.class).get(0));
    assertEquals(PrimitiveTypes.BIGINT, out.getColumn(1).getType());
  }

  @Test
  public void aSubqueryNamesItsOwnColumnsFirstThenTheEnclosingQuerys() {
    // The unqualified b inside EXISTS is resolved from the enclosing t1, because t2 has no b. The
    // unqualified a inside the IN subquery is resolved to t2's own a, so only t1.a and b are
    // marked as outer columns.
    Script script = check("select a from t1 where exists (select c from t2 where t2.a = t1.a and b = 'x')"
        + " and a in (select a from t2);");
    assertTrue(errors.toString(), errors.isEmpty());
    List<ColumnVariableFactor> cols = find(script, ColumnVariableFactor.class);
    for (ColumnVariableFactor col : cols) {
      boolean outer = col.toString().equals("t1.a") || col.toString().equals("b");
      assertEquals(col.toString(), outer, TreeExt.isFromOuterTable(col));
    }

    // An IN subquery must return one column. The error is placed at the opening parenthesis of the
    // subquery, column 29.
    check("select a from t1 where a in (select a, c from t2);");
    assertEquals("TypeError.subquery.column.count 1:29", error());
    errors.clear();

    // A derived table in FROM cannot see t1 from the same FROM clause. Only the first error's key
    // is checked, because further errors may follow from the failed resolution.
    check("select a from (select c from t2 where t1.a = 1) x, t1;");
    assertFalse(errors.isEmpty());
    assertEquals("TypeError.column.not.found", errors.get(0).getMessageKey());
  }

  /**
   * A subquery's correlation with its enclosing query is recorded; it stands only in WHERE, a
   * simple filter where it is ANDed to it.
   */
  @Test
  public void subqueryCheckerRecordsCorrelationAndRejectsItOutsideWhere() {
    // This checker is made only to be handed to SubQueryChecker, since check() type checks with
    // its own.
    TypeChecker checker = new TypeChecker();
    checker.initialize(ctx);
    Script script = check("select a from t1 where exists (select c from t2 where t2.a = t1.a and c is not null);");
    new SubQueryChecker(checker).check(script);
    assertTrue(errors.toString(), errors.isEmpty());
    CorrelationContext correlation = TreeExt.correlation(find(script, SubQuery.class).get(0));
    assertEquals(CorrelationContext.Type.EXISTS, correlation.type);
    assertTrue(correlation.hasCorelatedCols);
    // Only the equality with the outer t1.a yields a join key, namely its inner side t2.a. The
    // uncorrelated "c is not null" adds no non-join key.
    assertEquals("[t2.a]", correlation.joinKeys.toString());
    assertTrue(correlation.nonJoinKeys.isEmpty());

    // an uncorrelated subquery is a simple filter only where it filters, not in the select list
    script = check("select a, (select max(c) from t2) from t1 where a > (select max(c) from t2);");
    new SubQueryChecker(checker).check(script);
    assertTrue(errors.toString(), errors.isEmpty());
    List<SubQuery> subQueries = find(script, SubQuery.class); // WHERE's first
    assertTrue(TreeExt.correlation(subQueries.get(0)).isSimpleFilter);
    assertFalse(TreeExt.correlation(subQueries.get(1)).isSimpleFilter);
    // nor under an OR, whose other side a semi join would drop
    script = check("select a from t1 where a in (select a from t2) or b = 'x';");
    new SubQueryChecker(checker).check(script);
    assertFalse(TreeExt.correlation(find(script, SubQuery.class).get(0)).isSimpleFilter);

    // A correlated column in the IN subquery's select list is rejected at t1.a, column 37.
    script = check("select a from t1 where a in (select t1.a from t2);");
    new SubQueryChecker(checker).check(script);
    assertEquals("TypeError.subquery.correlation.not.in.where 1:37", error());
  }

  /** The passes OdpsQlCompiler runs for the sql format, in its order. */
  @Test
  public void normalizedSqlListsEachStatementsTablesAndTheStatementsItFollows() {
    // Three statements: the second writes t3 from t1, and the third reads t3.
    Script script = check("create table t3 (k string, n bigint) partitioned by (ds string);\n"
        + "insert overwrite table t3 partition (ds='1') select b, count(*) from t1 group by b;\n"
        + "select k from t3 where n > 1;");
    ConstantFolding folding = new ConstantFolding();
    folding.initialize(ctx);
    folding.fold(script);
    Script sc = TreeExt.clone(script);
    DupNameFixup.fixup(ctx, sc);
    Flat.flat(sc.getProgram());
    OdpsSqlCodeGen gen = new OdpsSqlCodeGen();
    gen.initialize(ctx);
    String sql = gen.generate(sc).getCode();
    assertTrue(errors.toString(), errors.isEmpty());
    // Each statement is headed by its number, the statements it depends on and its input and
    // output tables, and then one line per table, where inputs carry their schema. Statement 3
    // depends on both 1 and 2 because each of them writes t3. Line separators are normalized so
    // that the comparison does not depend on the platform.
    assertEquals("-- 1; outputs t3\n"
        + "--   output t3\n"
        + "CREATE TABLE t3(k STRING,n BIGINT) PARTITIONED BY (ds STRING);\n"
        + "-- 2 depends 1; inputs t1; outputs t3\n"
        + "--   input t1 TABLE (a BIGINT, b STRING) PARTITIONED BY (ds STRING)\n"
        + "--   output t3\n"
        + "INSERT OVERWRITE TABLE t3 PARTITION (ds='1') SELECT b, count(*) FROM t1 GROUP BY b;\n"
        + "-- 3 depends 1,2; inputs t3\n"
        + "--   input t3 TABLE (k STRING, n BIGINT) PARTITIONED BY (ds STRING)\n"
        + "SELECT k FROM t3 WHERE n > 1;\n", sql.replace(System.lineSeparator(), "\n"));
  }

  /** An alias names the output column; a CASE folds through the built-in CASE/WHEN functions. */
  @Test
  public void aliasesAndCaseGoThroughThePasses() {
    // The searched CASE mixes the literal 'y' with the STRING b and so is typed STRING. The simple
    // CASE has no ELSE branch, and ds = 'd' filters on t1's partition column.
    Script script = check("select a as x, case when a > 1 then 'y' else b end as y, "
        + "case b when 'k' then 1 end from t1 where ds = 'd';");
    ConstantFolding folding = new ConstantFolding();
    folding.initialize(ctx);
    folding.fold(script);
    assertTrue(errors.toString(), errors.isEmpty());
    TableType out = TreeExt.tableType(find(script, Select.class).get(0));
    assertEquals("x", out.getColumn(0).getName());
    assertEquals(PrimitiveTypes.STRING, out.getColumn(1).getType());
    OdpsSqlCodeGen gen = new OdpsSqlCodeGen();
    gen.initialize(ctx);
    String sql = gen.generate(TreeExt.clone(script)).getCode();
    // The generated text keeps both aliases and writes the keywords in upper case.
    assertTrue(sql, sql.contains("SELECT a AS x, CASE WHEN a > 1 THEN 'y' ELSE b END AS y"));
  }
}
