/* Stand-in for the service SDK's table description used by job input/output settings. */
package com.aliyun.odps.data;

import java.util.LinkedHashMap;
import java.util.Map;

import com.aliyun.odps.PartitionSpec;

public class TableInfo {

  private String projectName;
  private String tableName;
  private LinkedHashMap<String, String> partSpec = new LinkedHashMap<>();
  private String[] cols;
  private String label;

  public static TableInfoBuilder builder() {
    return new TableInfoBuilder();
  }

  public String getProjectName() {
    return projectName;
  }

  public String getTableName() {
    return tableName;
  }

  public LinkedHashMap<String, String> getPartSpec() {
    return partSpec;
  }

  public String getPartPath() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : partSpec.entrySet()) {
      sb.append(e.getKey()).append('=').append(e.getValue()).append('/');
    }
    return sb.toString();
  }

  public String[] getCols() {
    return cols;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return (projectName == null ? "" : projectName + ".") + tableName
        + (partSpec.isEmpty() ? "" : "/" + getPartPath());
  }

  public static class TableInfoBuilder {
    private final TableInfo info = new TableInfo();

    public TableInfoBuilder projectName(String projectName) {
      info.projectName = projectName;
      return this;
    }

    public TableInfoBuilder tableName(String tableName) {
      info.tableName = tableName;
      return this;
    }

    public TableInfoBuilder partSpec(PartitionSpec spec) {
      info.partSpec = new LinkedHashMap<>();
      for (String k : spec.keys()) {
        info.partSpec.put(k, spec.get(k));
      }
      return this;
    }

    public TableInfoBuilder partSpec(Map<String, String> spec) {
      info.partSpec = new LinkedHashMap<>(spec);
      return this;
    }

    public TableInfoBuilder partSpec(String spec) {
      return partSpec(new PartitionSpec(spec));
    }

    public TableInfoBuilder cols(String[] cols) {
      info.cols = cols;
      return this;
    }

    public TableInfoBuilder label(String label) {
      info.label = label;
      return this;
    }

    public TableInfo build() {
      if (info.tableName == null || info.tableName.isEmpty()) {
        throw new IllegalArgumentException("Table name is required");
      }
      return info;
    }
  }
}
