/*
 * Drives a SQL task in a local run. The constructor sets metadata to come from DDL files and plans
 * to run in Java, and copies split count, verify and codegen options from the environment JSON. It
 * then scans DDL files under the local-run root, moves "set key=value" statements out of the SQL
 * into settings, and registers the driver by instance id in a static map. run() handles
 * DESC/DESCRIBE and add-resource commands itself and passes everything else to the base driver.
 * The inherited status and queryResult fields carry the outcome.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import com.aliyun.odps.compiler.localrun.LocalRunDdlScanner;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.SqlTaskDriver;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.localrun.operation.AddResource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LocalRunSqlTaskDriver extends SqlTaskDriver {
  /**
   * Keyed by instance id; a later driver for the same id replaces the earlier one, and nothing
   * here removes entries.
   */
  private static ConcurrentMap<String, LocalRunSqlTaskDriver> localTaskDrivers = new ConcurrentHashMap<>();

  public LocalRunSqlTaskDriver(String taskInfoJson, String executionEnvironmentJson) {
    super(taskInfoJson, executionEnvironmentJson);
    // The environment JSON supplies num_splits, odps.compiler.verify and localrun.codegen, which
    // are copied into settings below.
    JsonParser parser = new JsonParser();
    JsonElement element = parser.parse(executionEnvironmentJson);
    JsonObject obj = element.getAsJsonObject();

    String rootPath = LocalRunConfigs.getRootPath();
    Context.getInstance().getSettingsManager().set("odps_meta_provider", "odpsql-ddl"); // get tableinfo localy
    Context.getInstance().getSettingsManager().set("odps.optimizer.executor.type", "JAVA"); // execute plan in localrun
    Context.getInstance().getSettingsManager().set("odps.sql.buffer.operator.enable", "false"); // localrun runs an operator once its inputs are done: no cycle to break
    Context.getInstance().getSettingsManager().set("num.splits", JsonHelper.getFieldByName(obj, "num_splits"));
    Context.getInstance().getSettingsManager().set("odps.compiler.verify", JsonHelper.getFieldByName(obj, "odps.compiler.verify"));
    Context.getInstance().getSettingsManager().set("localrun.codegen", JsonHelper.getFieldByName(obj, "localrun.codegen"));
    Context.getInstance().getSettingsManager().set("resource_base_dir", LocalRunConfigs.getMetaRootPath());
    //read ddl files
    try {
      LocalRunDdlScanner scanner = new LocalRunDdlScanner(rootPath);
      // If scanning throws an IOException, the trace is printed and construction goes on with
      // ddl_files left unset.
      scanner.scan();
      Context.getInstance().getSettingsManager().set("ddl_files", scanner.getDdls());
    } catch (IOException e) {
      e.printStackTrace();
    }
    // This runs after the defaults above are set, so a "set" statement in the query overwrites any
    // of them with the same key.
    queryInfo.rawSql = this.processFlags(queryInfo.rawSql);
    queryInfo.sql =  this.processFlags(queryInfo.sql);

    // put local run task driver object to map
    String instanceId = Context.getInstance().getInstanceId();
    // Registered last, so getLocalTaskDriver only sees a driver whose settings and SQL are already
    // prepared.
    localTaskDrivers.put(instanceId, this);
  }

  /**
   * Example: "set a=1;select 1" splits into "set a=1" and "select 1"; key "a" gets value "1" in
   * settings, and "select 1;" is returned. Input with no more than one segment comes back
   * unchanged, so "set a=1;" alone is neither applied nor removed. Only segments starting with
   * lowercase "set" and containing '=' are treated as flags.
   */
  private String processFlags(String rawSql) {
    String[]  sqlSegs = rawSql.split(";");
    if (sqlSegs.length ==1) {
      return rawSql;
    }
    List<String> newSql = new ArrayList<String>();
    for (String sql : sqlSegs) {
      sql = sql.trim();
      int idx = sql.indexOf('=');
      if (sql.startsWith("set") && idx != -1) {
        // The key is the text between the leading "set" and the first '='; the value is everything
        // after that '='.
        String key = sql.substring(3, idx).trim();
        String value = sql.substring(idx + 1).trim();
        Context.getInstance().getSettingsManager().set(key, value);
      } else {
        newSql.add(sql);
      }

    }
    String[] newStr = new String[newSql.size()];
    newSql.toArray(newStr);
    // Joining and then appending ';' leaves the result ending in exactly one semicolon, which
    // closes the last kept statement.
    String ret = String.join(";", newStr);
    ret += ";";
    return ret;
  }

  @Override
  public void run() {
    // The DESC check comes first, then add-resource; only queries matching neither reach the base
    // driver.
    if (isDescQuery(queryInfo.sql)) {
      processDesc();
    } else if (AddResource.isAddResourceCommand(queryInfo.sql)) {
      processAddResource();
    } else {
      super.run();
    }
  }

  private boolean isDescQuery(String query) {
    Scanner s = new Scanner(query);
    if (s.hasNext()) {
      // Only the first whitespace-separated token is compared, case-insensitively, so "DESCRIBE t"
      // matches.
      String nextToken = s.next().toLowerCase();
      if (nextToken.equals("desc") || nextToken.equals("describe")) {
        return true;
      }
      return false;
    } else {
      return false;
    }
  }

  private void processDesc() {
    Odps odps = Context.getInstance().getOdps();

    String projectName = Context.getInstance().getTaskInfo().getCurProj();
    String tableName = getDescTable(queryInfo.sql);
    // A qualified name splits on its last dot: "proj.tbl" gives project proj and table tbl;
    // without a dot the task's current project is used.
    int idx = tableName.lastIndexOf('.');
    if (idx != -1) {
      projectName = tableName.substring(0, idx);
      tableName = tableName.substring(idx + 1);
    }

    Table tableEntity = odps.getProjects().get(projectName).getTables().get(tableName);
    // An unknown table fails the task with a "not found" message instead of printing a
    // description.
    if (tableEntity == null) {
      status = TaskStatus.FAILED;
      queryResult = new QueryResult("Table " + projectName + "." + tableName + " not found",
                                    QueryResult.EQueryStatus.QUERY_FAIL);
      return;
    }

    try (StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw);) {

      pw.println("Project: " + projectName);
      pw.println("Table: " + tableName);
      pw.println("TableComment:" + (tableEntity.getComment() == null ? "" : tableEntity.getComment()));
      if (tableEntity.isVirtualView()) {
        pw.println("ViewText: " + tableEntity.getViewText());
      }
      pw.println("Native Columns:");
      pw.println("Field\t Type\tComment");
      if (tableEntity.getSchema().getColumns() != null) {
        for (Column column : tableEntity.getSchema().getColumns()) {
          // The comment is appended after a tab only when it is non-null, so uncommented columns
          // end after the type.
          pw.println(column.getName() + "\t" + column.getType() + (column.getComment() == null ? "" : "\t" + column.getComment()));
        }
      }
      pw.println("Partition Columns:");
      pw.println("Field\t Type\tComment");
      if (tableEntity.getSchema().getPartitionColumns() != null) {
        for (Column column : tableEntity.getSchema().getPartitionColumns()) {
          pw.println(column.getName() + "\t" + column.getType() + (column.getComment() == null ? "" : "\t" + column.getComment()));
        }
      }

      queryResult = new QueryResult(sw.toString(), QueryResult.EQueryStatus.QUERY_SUCCESS);
    } catch (IOException e) {
      status = TaskStatus.FAILED;
      queryResult = new QueryResult(e.getMessage(), QueryResult.EQueryStatus.QUERY_FAIL);
      e.printStackTrace();
      return;
    }

    // TERMINATED marks a successful describe; both failure paths return before this line.
    status = TaskStatus.TERMINATED;
  }

  private void processAddResource() {
    AddResource addResource = new AddResource(queryInfo.sql);
    addResource.process();
    // Success is reported with empty text once AddResource has processed the command.
    queryResult = new QueryResult("", QueryResult.EQueryStatus.QUERY_SUCCESS);
    status = TaskStatus.TERMINATED;
  }

  /**
   * extract table from desc query
   *
   * @param query
   *     desc or describe query
   */
  private String getDescTable(String query) {
    Scanner s = new Scanner(query);
    // Skips the desc/describe keyword, so the second token is the table: "desc p.t;" becomes "p.t"
    // after the trailing semicolon is stripped.
    s.next();
    String tableName = s.next().trim();
    if (tableName.endsWith(";")) {
      tableName = tableName.substring(0, tableName.length() - 1);
    }
    return tableName;
  }

  /**
   * Returns null when no driver was registered for the id.
   */
  public static LocalRunSqlTaskDriver getLocalTaskDriver(String instanceId) {
    return localTaskDrivers.get(instanceId);
  }

  @Override
  public boolean isExplainQuery(String query) {
    return super.isExplainQuery(query);
  }

}
