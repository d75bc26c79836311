/*
 * Checks that a directed graph, given as a multimap from each node to its successors, has no
 * cycle. It runs a depth-first search from every key. `visitedSet` is shared across all starting
 * nodes, so each node is expanded only once. `stack` holds the current search path, and an edge
 * back to a node on that path means a cycle. With debug logging on, the graph is also logged in
 * DOT form, one `src -> tar;` line per edge.
 */
package com.aliyun.odps.lot.cbo.utils;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DAGValidator {
  private static final Log LOG = LogFactory.getLog(DAGValidator.class);

  public static <T> boolean validate(Multimap<T, T> graph) {

    Stack<T> stack = new Stack<T>();

    Set<T> visitedSet = Sets.newHashSet();

    if (LOG.isDebugEnabled()) {
      LOG.debug("DAG Validation: " + getDot(graph));
    }

    for (T v : graph.keys()) {
      if (isCyclic(v, stack, visitedSet, graph)) {
        return false;
      }
    }

    return true;
  }

  private static <T> String getDot(Multimap<T, T> graph) {
    StringBuilder sb = new StringBuilder();
    sb.append("digraph {").append(System.lineSeparator());

    for (T src : graph.keySet()) {
      for (T tar : graph.get(src)) {
        sb.append(String.format("%s -> %s;", src, tar)).append(System.lineSeparator());
      }
    }
    sb.append(System.lineSeparator());
    sb.append("}");
    return sb.toString();
  }

  private static <T> boolean isCyclic(T v, Stack<T> stack, Set<T> visitedSet, Multimap<T, T> graph) {

    if (!visitedSet.contains(v)) {

      stack.push(v);
      visitedSet.add(v);

      for (T to : graph.get(v)) {

        // An unvisited successor is searched first; a cycle found anywhere below it ends the whole
        // check.
        if (!visitedSet.contains(to) && isCyclic(to, stack, visitedSet, graph)) {
          return true;
        }

        // A successor still on the current path is a back edge. One that is visited but off the
        // path was finished earlier, so it adds no cycle.
        if (stack.contains(to)) {
          return true;
        }
      }
      // The node leaves the path once all its successors are done, so later branches don't mistake
      // it for an ancestor.
      stack.pop();
    }
    return false;
  }
}
