package com.aliyun.odps.compiler.lot;

import com.aliyun.odps.compiler.DataTask;
import com.aliyun.odps.compiler.OdpsDataTask;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes a job plan as a Graphviz digraph: one node per data task (its id, and whether it is a
 * DDL task), one edge from each task to every task that depends on it.
 */
public class JobPlan2Gv {

  public void plan2Gv(OdpsDataTask plan, PrintWriter writer) {
    writer.println("digraph job {");
    writeTask(plan, writer, new HashSet<>());
    writer.println("}");
    writer.flush();
  }

  private void writeTask(DataTask task, PrintWriter writer, Set<String> written) {
    // Tasks are tracked by id, so a shared dependency is drawn once and a cycle ends instead of
    // recursing forever.
    if (!written.add(task.getId())) {
      return;
    }
    writer.printf("  \"%s\" [label=\"%s%s\"];%n", task.getId(), task.getId(), task.isDdl() ? " (DDL)" : "");
    for (DataTask dependency : task.getDependencies()) {
      writeTask(dependency, writer, written);
      // The edge is written for every dependent, even when the dependency was already drawn.
      writer.printf("  \"%s\" -> \"%s\";%n", dependency.getId(), task.getId());
    }
  }
}
