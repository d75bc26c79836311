/*
 * Finds the operators to buffer so that a directed operator graph has no undirected cycles left.
 * go(graph, joiners) builds an undirected copy in which each edge is stored in both directions. It
 * then peels off nodes of degree at most one, which cannot lie on a cycle. When none are left,
 * every remaining node is on a cycle, so it marks the first remaining node with more than one
 * directed successor as buffered and removes it too. The loop repeats until the graph is empty,
 * returning the buffered nodes in insertion order.
 */
package com.aliyun.odps.lot.cbo.utils;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OperatorCycleBreaker<T> {
  private static final Log LOG = LogFactory.getLog(OperatorCycleBreaker.class);

  /**
   * Mutable directed edges; removals track the nodes peeled from undirectedGraph, and its values
   * decide the join check.
   */
  private Multimap<T, T> graph;
  private Multimap<T, T> undirectedGraph;
  private Set<T> bufferedOps;
  private Set<T> joins;

  private OperatorCycleBreaker(Multimap graph, Multimap undirectedGraph,
                               Set bufferedOps, Set joins) {
    this.graph = graph;
    this.undirectedGraph = undirectedGraph;
    this.bufferedOps = Sets.newLinkedHashSet(bufferedOps);
    this.joins = joins;
  }

  /**
   * joiners may be null, which skips the join check in the loop.
   */
  public static <T> Set<T> go(ImmutableMultimap<T, T> graph, Set<T> joiners) {

    Set<T> newBufferedOps = Sets.newLinkedHashSet();

    // A LinkedListMultimap keeps duplicate edges, so two parallel edges give a node degree 2 and
    // keep it on a cycle.
    Multimap<T, T> undirectedGraph = LinkedListMultimap.create();
    for (Map.Entry<T, T> entry : graph.entries()) {
      T from = entry.getKey();
      T to = entry.getValue();
      undirectedGraph.put(from, to);
      undirectedGraph.put(to, from);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug(toDot(undirectedGraph));
    }
    // The immutable input is copied into a mutable multimap because the loop removes edges from
    // it.
    return new OperatorCycleBreaker(LinkedListMultimap.create(graph),
                                    undirectedGraph, newBufferedOps, joiners).go();
  }

  private Set<T> go() {
    while (!undirectedGraph.isEmpty()) {
      Set<T> unblockedNodes = Sets.newLinkedHashSet();
      for (T op : undirectedGraph.keySet()) {
        // A degree of 0 or 1 means the node cannot be on any cycle, so it is safe to peel this
        // round.
        if (undirectedGraph.get(op).size() <= 1) {
          unblockedNodes.add(op);
        }
      }
      if (unblockedNodes.isEmpty()) {
        // When join producers are given and none is still the target of a remaining directed edge,
        // the loop stops and returns the nodes buffered so far.
        if (joins != null) {
          // must contain one of join producer node to avoid cycle.
          Collection targets = graph.values();
          boolean hasJoin = false;
          for (T j : joins) {
            if (targets.contains(j)) {
              hasJoin = true;
              break;
            }
          }
          if (!hasJoin) {
            break;
          }
        }
        for (T op : undirectedGraph.keySet()) {
          // Only a node with more than one outgoing directed edge is picked; one per round, then
          // peeling resumes.
          if (graph.get(op).size() > 1) {
            bufferedOps.add(op);
            unblockedNodes.add(op);
            break;
          }
        }
      }
      // No node could be peeled or buffered while edges remain, so the loop could not progress.
      if (unblockedNodes.isEmpty() && !undirectedGraph.isEmpty()) {
        LOG.error("undirectedGraph: " + undirectedGraph);
        throw new RuntimeException("Unexpected case happened in the cyclic breaker, "
                                       + "please check the case.");
      }
      for (T op : unblockedNodes) {
        // The neighbours are copied first because removing edges changes the live view being
        // iterated.
        for (T to : Lists.newArrayList(undirectedGraph.get(op))) {
          undirectedGraph.remove(to, op);
          graph.remove(to, op);
          graph.remove(op, to);
        }
        undirectedGraph.removeAll(op);
      }
    }
    return bufferedOps;
  }

  /**
   * Renders the graph in DOT syntax for debug logs; an undirected graph prints each edge twice,
   * once per direction.
   */
  private static <T> String toDot(Multimap<T, T> graph) {
    StringBuilder sb = new StringBuilder();
    sb.append("digraph {");
    sb.append(System.lineSeparator());
    for (T src : graph.keySet()) {
      for (T tar : graph.get(src)) {
        sb.append(String.format("%s - %s;", src, tar));
        sb.append(System.lineSeparator());
      }
    }
    sb.append(System.lineSeparator());
    sb.append("}");
    return sb.toString();
  }
}
