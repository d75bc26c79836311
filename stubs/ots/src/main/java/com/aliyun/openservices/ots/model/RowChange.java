// Stand-in for the table store (OTS) client SDK class of the same name: only what 006 calls.
package com.aliyun.openservices.ots.model;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class RowChange {
  final Map<String, PrimaryKeyValue> primaryKeys = new LinkedHashMap<>();

  public void addPrimaryKey(String name, PrimaryKeyValue value) {
    primaryKeys.put(name, value);
  }

  public Map<String, PrimaryKeyValue> getPrimaryKeys() {
    return primaryKeys;
  }
}
