/* Stand-in for the service SDK's table-list filter (name prefix and owner). */
package com.aliyun.odps;

public class TableFilter {
  private String name;
  private String owner;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  /**
   * Ignores owner, unlike the service.
   */
  boolean accepts(String tableName) {
    return name == null || tableName.startsWith(name.toLowerCase());
  }
}
