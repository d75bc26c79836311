/*
 * Drives SqlTaskDriver one statement per run and checks the JSON it returns. run writes the DDL
 * file and builds the settings and environment JSON, installs the mock dependency factory on the
 * shared Context, then builds, registers, parses and runs the driver before reading getResult. The
 * first two tests check query, DDL, compile-error, permission and cost results through
 * queryStatus, errorSource and queryResult. The third round-trips a MergeAction tree through
 * SerializeScanner and JSON text.
 */
package com.aliyun.odps.sqltask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.MockDependencyFactory;
import com.aliyun.odps.sqltask.operation.SerializeScanner;
import com.aliyun.odps.sqltask.operation.SerializedFailoverInfo;
import com.aliyun.odps.sqltask.operation.action.MergeAction;
import com.aliyun.odps.sqltask.operation.action.SqlAction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service's call: task-info and environment JSON, parse, run, and the JSON QueryResult, with
 * the mock dependencies and the tables of a DDL file.
 */
public class SqlTaskDriverTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The task's root element names its mode: SQL, or SQLCost for a cost estimate. */
  private JsonObject run(String sql, String instanceId, String mode) throws Exception {
    // The file is rewritten on each call with the same content, so every run compiles against t1
    // (a bigint, b string) and no_column_permission (a bigint).
    File ddl = new File(tmp.getRoot(), "tables.ddl");
    Files.write(ddl.toPath(), ("create table t1 (a bigint, b string);"
        + "create table no_column_permission (a bigint);").getBytes(StandardCharsets.UTF_8));
    // The defaults are copied so that adding ddl_files and the timezone does not change
    // ContextCreator.defaultSettings for later runs.
    Map<String, String> settings = new HashMap<>(ContextCreator.defaultSettings);
    settings.put("ddl_files", ddl.getPath());
    settings.put("odps.sql.timezone", "UTC");
    JsonObject env = new JsonObject();
    // Each instanceId gets its own scratch directory under the temporary root, so runs such as q1,
    // q2 and q3 do not share one.
    env.addProperty("scratchDir", new File(tmp.getRoot(), instanceId).getPath());
    env.addProperty("taskId", instanceId);
    env.addProperty("user", "1000000000000001");
    env.addProperty("tmpDirPrefix", "tmpDirPrefix");

    // The factory is set on the singleton Context before the driver is built, replacing whatever
    // factory an earlier run left there.
    Context.getInstance().setDependencyFactory(new MockDependencyFactory());
    // The root tags are swapped for the mode: with SQLCost, <SQL>…</SQL> becomes
    // <SQLCost>…</SQLCost>; with SQL the replace changes nothing.
    SqlTaskDriver driver = new SqlTaskDriver(
        ContextCreator.getTaskInfo(sql, "p1", instanceId, settings)
            .replace("<SQL>", "<" + mode + ">").replace("</SQL>", "</" + mode + ">"), env.toString());
    SqlTaskLocalRun.registerSqlTaskDriver(driver);
    // parse comes before run, and getResult is read only after run.
    driver.parse();
    driver.run();
    return JsonParser.parseString(driver.getResult()).getAsJsonObject();
  }

  @Test
  public void aQueryADdlStatementAndABadQueryGiveTheirResults() throws Exception {
    JsonObject query = run("select a, b from t1 where a > 1;", "q1", "SQL");
    assertEquals("QUERY_SELECT", query.get("queryStatus").getAsString());
    // queryResult is itself a JSON string inside the result, so it is parsed a second time.
    JsonObject select = JsonParser.parseString(query.get("queryResult").getAsString()).getAsJsonObject();
    // The schema lists [name, type] pairs in select order.
    assertEquals("[[\"a\",\"bigint\"],[\"b\",\"string\"]]", select.get("schema").toString());
    assertEquals("t1", select.getAsJsonArray("input_tables").get(0).getAsJsonObject().get("table").getAsString());

    JsonObject ddl = run("create table t2 (k string);", "q2", "SQL");
    // With the mock dependencies, a DDL statement answers OKMock.
    assertEquals("OKMock", ddl.get("queryResult").getAsString());

    // t1 has no column c, so compilation fails and the error source is COMPILER.
    JsonObject bad = run("select c from t1;", "q3", "SQL");
    assertEquals("QUERY_FAIL", bad.get("queryStatus").getAsString());
    assertEquals("COMPILER", bad.get("errorSource").getAsString());
    assertTrue(bad.get("queryResult").getAsString(), bad.get("queryResult").getAsString().contains("column c cannot be resolved"));
  }

  @Test
  public void selectedColumnsNeedPermissionAndACostTaskGivesTheCost() throws Exception {
    // Selecting column a of no_column_permission is refused with SECURITY, while count(*) names no
    // column and succeeds.
    JsonObject denied = run("select a from no_column_permission;", "perm1", "SQL");
    assertEquals("SECURITY", denied.get("errorSource").getAsString());
    assertEquals("User 1000000000000001 don't have odps:Select Action on "
        + "acs:odps:*:projects/p1/tables/no_column_permission", denied.get("queryResult").getAsString());
    assertEquals("QUERY_SELECT", run("select count(*) from no_column_permission;", "perm2", "SQL")
        .get("queryStatus").getAsString());

    // This is the q1 query run in cost mode; the estimate sits under Cost.SQL, here with a
    // complexity of 1.0 and no UDFs.
    JsonObject cost = run("select a, b from t1 where a > 1;", "cost1", "SQLCost");
    assertEquals("QUERY_SQLCOST", cost.get("queryStatus").getAsString());
    JsonObject sql = JsonParser.parseString(cost.get("queryResult").getAsString()).getAsJsonObject()
        .getAsJsonObject("Cost").getAsJsonObject("SQL");
    assertEquals(1.0, sql.get("Complexity").getAsDouble(), 0);
    assertEquals(0, sql.get("UDF").getAsInt());
  }

  /**
   * The failover record, stored as JSON, rebuilds each action of a tree of one class, the children
   * of an action with several among them.
   */
  @Test
  public void failoverRebuildsEachChildOfAnAction() throws Exception {
    // The root and both children are MergeAction(0). Only identifiers are compared, so each
    // rebuilt node must match the original at the same position.
    SqlAction root = new MergeAction(0);
    root.addChildren(new MergeAction(0));
    root.addChildren(new MergeAction(0));
    SerializeScanner scanner = new SerializeScanner();
    scanner.serialize(root);
    // The scanner's result goes to JSON text and back before deserializing, so only what survives
    // Gson reaches the rebuild. The second argument is an empty map.
    SqlAction rebuilt = SerializeScanner.deserialize(JsonHelper.create().fromJson(
        JsonHelper.create().toJson(scanner.getResult()), SerializedFailoverInfo.class), new HashMap<>());
    assertEquals(root.getIdentifier(), rebuilt.getIdentifier());
    assertEquals(2, rebuilt.getChildren().size());
    assertEquals(root.getChildren().get(0).getIdentifier(),
        rebuilt.getChildren().get(0).getIdentifier());
    assertEquals(root.getChildren().get(1).getIdentifier(),
        rebuilt.getChildren().get(1).getIdentifier());
  }
}
