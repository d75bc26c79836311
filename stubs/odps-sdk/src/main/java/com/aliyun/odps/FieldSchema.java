/* Stand-in for the old MapReduce API's FieldSchema: a column's name and type name (bigint, string...). */
package com.aliyun.odps;

public class FieldSchema {

  public String name;
  public String type;
  public String comment;

  public FieldSchema() {
  }

  public FieldSchema(String name, String type, String comment) {
    this.name = name;
    this.type = type;
    this.comment = comment;
  }

  @Override
  public String toString() {
    return name + ":" + type;
  }
}
