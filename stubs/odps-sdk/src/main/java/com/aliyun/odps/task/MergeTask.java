/*
 * Stand-in for the service SDK's merge-small-files task. On the local service stand-in it
 * rewrites the row files of the named table ("[project.]table [partition(...)]") as one file per
 * partition.
 */
package com.aliyun.odps.task;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Task;
import com.aliyun.odps.Warehouse;

/**
 * Unlike the SDK's MergeTask, which the service carries out, run here merges locally: it takes the
 * named partition, else every partition or the table's single unnamed one, and rewrites each one's
 * rows after truncating it.
 */
public class MergeTask extends Task {

  private static final Pattern TARGET = Pattern.compile(
      "\\s*([\\w.`]+)\\s*(?:partition\\s*\\((.*)\\))?\\s*", Pattern.CASE_INSENSITIVE);

  private final String table;

  public MergeTask(String name, String table) {
    setName(name);
    this.table = table;
  }

  @Override
  public String getCommandText() {
    return table;
  }

  @Override
  protected String run(Odps odps, Instance instance) throws OdpsException {
    Matcher m = TARGET.matcher(table);
    if (!m.matches()) {
      throw new OdpsException("Invalid merge target: " + table);
    }
    String name = m.group(1).replace("`", "");
    String project = instance.getProject();
    if (name.contains(".")) {
      project = name.substring(0, name.indexOf('.'));
      name = name.substring(name.indexOf('.') + 1);
    }
    List<PartitionSpec> parts = new ArrayList<>();
    if (m.group(2) != null) {
      parts.add(new PartitionSpec(m.group(2)));
    } else if (Warehouse.readSchema(project, name).getPartitionColumns().isEmpty()) {
      parts.add(new PartitionSpec());
    } else {
      parts.addAll(Warehouse.listPartitions(project, name));
    }
    long rows = 0;
    for (PartitionSpec p : parts) {
      List<Object[]> data = Warehouse.readRows(project, name, p);
      Warehouse.truncate(project, name, p);
      Warehouse.appendRows(project, name, p, data);
      rows += data.size();
    }
    return "Merged " + parts.size() + " partition(s), " + rows + " rows of " + project + "." + name;
  }
}
