/*
 * Tells whether any root contains a logical map join whose prime input reaches an exchange through
 * projects and filters only. It returns false at once when shuffle removal is off in the context
 * of the first root's cluster. A recursive walk passes a "shuffle required" flag down the tree.
 * The flag is set on a map join's prime input, kept across projects and filters, and cleared below
 * other nodes.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalMapJoin;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;

public class MapJoinPreShuffleDetector {

  /**
   * Checks whether, with shuffle removal enabled, the prime input of some
   * LogicalMapJoin reaches an exchange, passing only through projects and filters:
   * LogicalMapJoin => optional([fil|pj]+)? => exchange
   * @param roots plan roots to inspect
   */

  public static boolean isPreShuffle(List<RelNode> roots) {
    // roots must not be empty, since the first root's cluster supplies the configuration.
    if (!OdpsRelContext.getInstance(roots.get(0).getCluster())
        .getConfig().isShuffleRemoveEnabled()) {
      return false;
    }
    // One visitor serves all roots; once preShuffle is set it stays set and ends the search.
    MapJoinShuffleVisitor visitor = new MapJoinShuffleVisitor();
    for (RelNode node : roots) {
      visitor.go(node);
      if (visitor.isPreShuffle()) {
        return true;
      }
    }
    return false;
  }

  private static class MapJoinShuffleVisitor extends RelVisitor {
    private boolean preShuffle = false;
    private boolean requiredShuffle = false;

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      // Once a match is found, the rest of the tree is skipped.
      if (preShuffle) {
        return;
      }
      // Snapshot of the flag this node received, because the loop below overwrites the field for
      // each child.
      boolean tmpRequiredShuffle = requiredShuffle;
      int prime = -1;
      if (node instanceof LogicalMapJoin) {
        LogicalMapJoin mapJoin = (LogicalMapJoin) node;
        prime = mapJoin.getPrime();
      }

      boolean isShuffle = isShuffle(node);
      // Example: MapJoin with prime 0, then Project, then Filter, then Exchange. The flag set for
      // input 0 survives the project and filter, so reaching the exchange sets preShuffle.
      if (isShuffle && requiredShuffle) {
        // node=>shuffle
        preShuffle = true;
        return;
      }

      if (!transparent(node)) {
        if (prime == -1) {
          tmpRequiredShuffle = false;
        }
      }

      int i = 0;
      for (RelNode input : node.getInputs()) {
        if (prime != -1 && prime == i) {
          requiredShuffle = true;
        } else if (prime == -1) {
          requiredShuffle = tmpRequiredShuffle;
        } else {
          requiredShuffle = false;
        }
        // Ordinal 0 is passed for every child. The method recurses into itself directly, so the
        // flag just set applies to exactly this child.
        visit(input, 0, node);
        i++;
      }
    }

    private boolean isShuffle(RelNode node) {
      return node instanceof Exchange;
    }

    private boolean transparent(RelNode node) {
      return node instanceof Project
          || node instanceof Filter;
    }

    private boolean isPreShuffle() {
      return preShuffle;
    }
  }
}
