/*
 * Runs four analysis passes over a task in a fixed order, each later pass built from maps the
 * earlier ones produced, and keeps the last pass's per-operator set of nondeterministic columns.
 */
package com.aliyun.odps.compiler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ColumnStability {

  Map<DataOp, Set<ColumnKey>> op2NondeterministicCols = new LinkedHashMap<>();

  void generate(OdpsDataTask task) {
    FromInputDirectly fromInputDirectly = new FromInputDirectly();
    task.accept(fromInputDirectly, null);

    FloatingToString floatToString = new FloatingToString(fromInputDirectly.op2Cols);
    task.accept(floatToString, null);

    SortStability sortStability = new SortStability();
    task.accept(sortStability, null);

    Deterministic deterministic = new Deterministic(sortStability.op2Cols, floatToString.op2Cols);
    task.accept(deterministic, null);

    op2NondeterministicCols = deterministic.op2Cols;
  }
}
