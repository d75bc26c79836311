/*
 * Execution plan for an exstore statement whose public fields carry the target table, key and
 * ignore lists and options. explain returns an empty string, verify does nothing, and
 * serialization yields an empty array.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Table;

import java.util.List;

public class ExstoreExecutionPlan implements ExecutionPlan {
  public String projectName;
  public String tableName;
  public String bizDate;
  public String tolerance;
  public List<String> primaryKeys;
  public List<String> ignoreColumns;
  public Table table;

  @Override
  public String getName() {
    return "exstore";
  }

  @Override
  public boolean isDdl() {
    return false;
  }

  @Override
  public String explain(boolean extended, boolean hideSensitive) {
    return "";
  }

  @Override
  public void verify() {

  }

  @Override
  public byte[] toByteArray() {
    // Zero-length array, so none of the fields above are carried in the serialized form.
    return new byte[0];
  }
}
