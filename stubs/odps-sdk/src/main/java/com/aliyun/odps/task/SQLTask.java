/*
 * Stand-in for the service SDK's SQL task. On the local service stand-in its query runs through
 * LocalSql (an embedded H2 database over the warehouse's tables); the rows of a query come back
 * through getResult/getResultSet, and the instance's task result holds them as CSV text.
 */
package com.aliyun.odps.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Task;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.ResultSet;

/**
 * Unlike the SDK, where the service runs the query and results are parsed from the task's output,
 * run here stores rows and columns on the task object, and the static readers find them after
 * waitForSuccess.
 */
public class SQLTask extends Task {

  static final String DEFAULT_NAME = "SQLTask";

  private String query;
  private List<Record> records;
  private Column[] columns;

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  @Override
  public String getCommandText() {
    return query;
  }

  @Override
  protected String run(Odps odps, Instance instance) throws OdpsException {
    LocalSql.Result r = LocalSql.execute(instance.getProject(), query, getProperties());
    records = r.records;
    columns = r.columns;
    return r.text;
  }

  public static Instance run(Odps odps, String sql) throws OdpsException {
    return run(odps, odps.getDefaultProject(), sql, null, null);
  }

  public static Instance run(Odps odps, String project, String sql, Map<String, String> hints,
                             Map<String, String> aliases) throws OdpsException {
    return run(odps, project, sql, DEFAULT_NAME, hints, aliases);
  }

  public static Instance run(Odps odps, String project, String sql, String taskName,
                             Map<String, String> hints, Map<String, String> aliases)
      throws OdpsException {
    return run(odps, project, sql, taskName, hints, aliases, null);
  }

  public static Instance run(Odps odps, String project, String sql, String taskName,
                             Map<String, String> hints, Map<String, String> aliases,
                             Integer priority) throws OdpsException {
    SQLTask task = new SQLTask();
    task.setName(taskName);
    task.setQuery(sql);
    if (hints != null) {
      hints.forEach(task::setProperty);
    }
    if (aliases != null) {
      aliases.forEach((k, v) -> task.setProperty("alias." + k, v));
    }
    return odps.instances().create(project, task, priority, null);
  }

  public static List<Record> getResult(Instance instance) throws OdpsException {
    return getResult(instance, DEFAULT_NAME);
  }

  public static List<Record> getResult(Instance instance, String taskName) throws OdpsException {
    return new ArrayList<>(find(instance, taskName).records);
  }

  public static ResultSet getResultSet(Instance instance) throws OdpsException {
    return getResultSet(instance, DEFAULT_NAME);
  }

  public static ResultSet getResultSet(Instance instance, String taskName) throws OdpsException {
    SQLTask t = find(instance, taskName);
    TableSchema schema = new TableSchema();
    for (Column c : t.columns) {
      schema.addColumn(c);
    }
    return new ResultSet(schema, new ArrayList<>(t.records));
  }

  private static SQLTask find(Instance instance, String taskName) throws OdpsException {
    instance.waitForSuccess();
    for (Task t : instance.getTasks()) {
      if (t instanceof SQLTask && taskName.equals(t.getName())) {
        SQLTask s = (SQLTask) t;
        if (s.records == null) {
          throw new OdpsException("Task " + taskName + " returned no rows");
        }
        return s;
      }
    }
    throw new OdpsException("No SQL task " + taskName + " in instance " + instance.getId());
  }
}
