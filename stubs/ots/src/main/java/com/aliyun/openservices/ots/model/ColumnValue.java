// Stand-in for the table store (OTS) client SDK class of the same name: only what 006 calls.
package com.aliyun.openservices.ots.model;

public class ColumnValue implements java.io.Serializable {
  private final String value;

  private ColumnValue(String value) {
    this.value = value;
  }

  public static ColumnValue fromString(String value) {
    return new ColumnValue(value);
  }

  @Override
  public String toString() {
    return value;
  }
}
