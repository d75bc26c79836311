// Stand-in for the table store (OTS) client SDK class of the same name: only what 006 calls.
package com.aliyun.openservices.ots.model;

public class PrimaryKeyValue {
  private final String value;

  private PrimaryKeyValue(String value) {
    this.value = value;
  }

  public static PrimaryKeyValue fromString(String value) {
    return new PrimaryKeyValue(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
