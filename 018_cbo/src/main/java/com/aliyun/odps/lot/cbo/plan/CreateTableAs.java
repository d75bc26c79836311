package com.aliyun.odps.lot.cbo.plan;

import java.util.Map;

/**
 * The table a CREATE TABLE ... AS query creates: its project, name and table properties.
 */
public class CreateTableAs {
  private final String projectName;
  private final String tableName;
  private final Map<String, String> properties;

  public CreateTableAs(String projectName, String tableName, Map<String, String> properties) {
    this.projectName = projectName;
    this.tableName = tableName;
    // The map is kept as given, not copied, so later changes by the caller show through
    // getProperties.
    this.properties = properties;
  }

  public String getProjectName() {
    return projectName;
  }

  public String getTableName() {
    return tableName;
  }

  public Map<String, String> getProperties() {
    return properties;
  }
}
