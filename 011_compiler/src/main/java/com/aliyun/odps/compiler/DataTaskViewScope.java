/*
 * A tree node for one view scope: the view's type info and op, nested scopes, table scans, sinks
 * and function calls, which DataTaskDetailGen turns into ViewInfo.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

public class DataTaskViewScope {
  TableTypeInfo tableTypeInfo;
  DataOp op;
  List<DataTaskViewScope> views = new ArrayList<>();
  List<TableScanOp> scans = new ArrayList<>();
  List<TableSinkOp> sinks = new ArrayList<>();
  List<FunctionCall> functionCalls = new ArrayList<>();

  /**
   * Appends the other scope's views, scans and sinks only; function calls, type info and op are
   * not merged.
   */
  void mergeWith(DataTaskViewScope other) {
    this.views.addAll(other.views);
    this.scans.addAll(other.scans);
    this.sinks.addAll(other.sinks);
  }
}
