package com.aliyun.odps.compiler.explain;

import alsario.odps.pot.Pot;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.util.Map;

/**
 * A readable summary of a physical plan: its tasks, each with the kinds of its operators in
 * order, then the pipes that connect the tasks.
 */
public class PotParser {

  private final Pot.ExecutionPlan plan;

  public PotParser(Pot.ExecutionPlan plan) {
    this.plan = plan;
  }

  public String explain() {
    StringBuilder buf = new StringBuilder();
    if (plan.hasDDL()) {
      buf.append("DDL\n");
    }
    if (!plan.hasPot()) {
      return buf.toString();
    }
    Pot.TaskTree tree = plan.getPot();
    for (Pot.Task task : tree.getTasksList()) {
      buf.append("Task ").append(task.getId()).append(":\n");
      for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
        buf.append("  ").append(operatorKind(op)).append('\n');
      }
    }
    for (Pot.TaskTree.Pipes pipe : tree.getPipesList()) {
      buf.append("Pipe ").append(shortText(pipe.getSource())).append(" -> ")
          .append(shortText(pipe.getDestination())).append('\n');
    }
    return buf.toString();
  }

  /**
   * The name of the operator field that is set, such as hash_aggregate.
   */
  static String operatorKind(Message op) {
    for (Map.Entry<FieldDescriptor, Object> e : op.getAllFields().entrySet()) {
      return e.getKey().getName();
    }
    return "unknown";
  }

  private static String shortText(Message m) {
    return m.toString().replace('\n', ' ').trim();
  }
}
