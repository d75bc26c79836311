package com.aliyun.odps.lot.cbo.utils;

import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.calcite.rel.RelNode;

/**
 * Prints a plan as a Graphviz digraph: one node per operator (a subtree shared by several parents
 * appears once), an edge from each input to its consumer.
 */
public class DotPrinter {

  private DotPrinter() {
  }

  public static String getDot(RelNode root) {
    StringBuilder sb = new StringBuilder("digraph plan {\n");
    print(root, new IdentityHashMap<>(), sb);
    return sb.append("}\n").toString();
  }

  private static void print(RelNode node, Map<RelNode, Boolean> visited, StringBuilder sb) {
    // Identity keys: a shared subtree prints once, and a node met again ends the recursion there.
    if (visited.put(node, Boolean.TRUE) != null) {
      return;
    }
    sb.append("  n").append(node.getId()).append(" [label=\"")
        .append(node.getRelTypeName()).append('#').append(node.getId()).append("\"];\n");
    for (RelNode input : node.getInputs()) {
      print(input, visited, sb);
      // The edge is written for every parent, even when the input was already printed from another
      // one.
      sb.append("  n").append(input.getId()).append(" -> n").append(node.getId()).append(";\n");
    }
  }
}
