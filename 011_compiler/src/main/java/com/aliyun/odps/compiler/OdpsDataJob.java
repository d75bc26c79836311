/*
 * Syntax node for a job made of data tasks linked by dependencies, starting from a root task.
 * explain writes text in two passes over the task graph, first dependencies and then plans, and
 * verify walks the same graph. Each pass keeps a set of task ids already seen, so a task reached
 * through several dependents is handled once. Serialization builds a protobuf message with
 * PbDataTaskBuilder and keeps the latest one in serialized.
 */
package com.aliyun.odps.compiler;

import com.google.protobuf.Message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Properties;

public class OdpsDataJob extends SyntaxTreeNode implements DataJob {

  OdpsDataTask root;
  Properties properties;

  public DataTaskDetail detail;
  Message serialized;

  OdpsDataJob(ParseTreeInfo pt, OdpsDataTask root, Properties properties, DataTaskDetail detail) {
    super(pt);
    assert root != null;
    this.root = root;
    this.properties = properties;
    this.detail = detail;
  }

  @Override
  public OdpsDataTask getRoot() {
    return root;
  }

  @Override
  public DataTaskDetail getDetail() {
    return detail;
  }

  @Override
  public Properties getProperties() {
    return properties;
  }

  @Override
  public String explain(final boolean extended, final boolean hideSensitive) {
    StringWriter sw = new StringWriter();
    final PrintWriter w = new PrintWriter(sw);
    if (extended) {
      // Extended output adds the detail and the property list before the dependency section.
      w.append("JOB DETAIL: ").append(detail.toString()).println();
      getProperties().list(w);
    }
    w.println("TASK DEPENDENCIES:");
    w.println(root.getId() + " is root");
    root.accept(new TreeScanner<Void, Void>() {
      HashSet<String> scanned = new HashSet<String>();

      @Override
      public Void visit(OdpsDataTask t, Void v) {
        // Set.add returns false for an id already seen, which ends the visit for a repeated task.
        if (!scanned.add(t.getId())) {
          return null;
        }
        if (t.getDependencies() == null || t.getDependencies().isEmpty()) {
          return null;
        }

        w.println("  " + t.getId() + " depends on tasks: ");
        boolean first = true;
        // A task's dependencies print as one comma-separated line, for example "t2, t3".
        for (DataTask dependency : t.getDependencies()) {
          if (!first)  {
            w.print(", ");
          } else {
            first = false;
          }
          w.print(dependency.getId());
        }
        w.println();

        return super.visit(t, v);
      }
    }, null);
    w.println();
    w.println("TASK PLANS:");
    root.accept(new TreeScanner<Void, Void>() {
      HashSet<String> scanned = new HashSet<String>();

      @Override
      public Void visit(OdpsDataTask t, Void v) {
        if (!scanned.add(t.getId())) {
          return null;
        }

        // The subtree is scanned before this task's own plan is written, so tasks found beneath it
        // print their plans first.
        super.visit(t, v);

        // 这里如果没有物理执行计划的话，只能输出逻辑执行计划。
        ExecutionPlan plan = t.getPhysicalPlan();
        // When there is no physical plan, only the logical plan can be shown.
        if (plan == null) {
          plan = t.getLogicalPlan();
        }

        w.println("Task: " + t.getId());
        w.println(plan.explain(extended, hideSensitive));
        return null;
      }
    }, null);
    return sw.toString();
  }

  @Override
  public void verify() {
    root.accept(new TreeScanner<Void, Void>() {
      HashSet<String> verified = new HashSet<String>();

      @Override
      public Void visit(OdpsDataTask t, Void v) {
        if (!verified.add(t.getId())) {
          return null;
        }

        super.visit(t, v);

        ExecutionPlan plan = t.getPhysicalPlan();
        if (plan != null) {
          plan.verify();
        }
        ExecutionPlan logicalPlan = t.getLogicalPlan();
        // The logical plan is skipped when it is the same object as the physical plan, so it is
        // not verified twice.
        if (logicalPlan != null && logicalPlan != plan) {
          logicalPlan.verify();
        }
        return null;
      }
    }, null);
  }

  @Override
  public byte[] toByteArray() {
    // Every call rebuilds the message and overwrites serialized; toString does the same.
    serialized = PbDataTaskBuilder.build(this);
    return serialized.toByteArray();
  }

  @Override
  public String toString() {
    serialized = PbDataTaskBuilder.build(this);
    return serialized.toString();
  }

}
