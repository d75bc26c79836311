package com.aliyun.odps.sqltask.task;

import com.aliyun.odps.compiler.TableInfo;

/**
 * The object a privilege is asked on: a project, or a table of it when table is set.
 */
class Scope {
  public String project;
  public String table;

  Scope(String project, String table) {
    this.project = project;
    this.table = table;
  }

  static Scope fromTableInfo(TableInfo tableInfo) {
    return new Scope(tableInfo.getProject(), tableInfo.getName());
  }
}
