/*
 * Walks a graph from the given nodes, passing each node to every dispatcher and then recursing
 * into its outgoing vertices. A child with several incoming vertices is entered only when reached
 * from its last parent, so a join-like node is dispatched once, after all its parents. The
 * counters in blockers persist on the instance across walk calls.
 */
package com.aliyun.odps.lot.cbo.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class TopologicalOrderGraphVisitor<T> {
  /**
   * Remaining parent counts for multi-parent nodes that have been reached but not yet entered.
   */
  private Map<T, Integer> blockers = new HashMap<>();

  protected abstract Collection<T> getOutgoingVertices(T node);

  protected abstract Collection<T> getIncomingVertices(T node);

  public void walk(Collection<T> nodes, Dispatcher<T>... dispatchers) {
    if (nodes == null) {
      return;
    }
    // Start nodes are dispatched directly, whatever their incoming vertices.
    for (T n : nodes) {
      walk(n, dispatchers);
    }
  }

  void walk(T n, Dispatcher<T>... dispatchers) {
    for (Dispatcher<T> d : dispatchers) {
      d.dispatch(n);
    }
    // dispatch at most once if there are multiple inputs
    // for example join vertex
    Collection<T> children = getOutgoingVertices(n);
    for (T child : children) {
      int parentCount = getIncomingVertices(child).size();
      if (parentCount > 1) {
        // The first arrival starts from the full parent count. With 3 parents the count goes 2,
        // then 1, then 0, at which point the entry is removed and the child is walked.
        int unDispatchedParentCount = blockers.getOrDefault(child, parentCount);
        if (--unDispatchedParentCount != 0) {
          blockers.put(child, unDispatchedParentCount);
          continue;
        } else {
          blockers.remove(child);
        }
      }
      walk(child, dispatchers);
    }
  }

  public interface Dispatcher<T> {
    void dispatch(T node);
  }
}
