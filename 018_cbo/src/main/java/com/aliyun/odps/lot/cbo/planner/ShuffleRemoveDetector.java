/*
 * Walks a physical plan looking for a node of a listed class that sits below another listed node
 * with inputs, with no streamline read between them. isShuffleRemoved reports whether such a node
 * exists, and shuffleRemoveCount reports how many there are. Both return false or zero at once
 * when shuffle removal is disabled in the optimizer config. Each visitor carries a flag meaning
 * that a listed node above still waits for a streamline read. The flag is set at a listed node
 * with inputs, cleared at a streamline read, and reset to the parent's value before each input.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSortedAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUserDefinedMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalWindow;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;

public class ShuffleRemoveDetector {

  /**
   * Matched by exact class through getClass, so subclasses of these types are not counted.
   */
  private static Set<Class> shuffleRelNodes = new HashSet<>(ImmutableList.of(
      OdpsPhysicalSortedAggregate.class,
      OdpsPhysicalMergeJoin.class,
      OdpsPhysicalWindow.class,
      OdpsPhysicalUserDefinedMergeJoin.class,
      OdpsPhysicalTableScan.class)
  );

  public static boolean isShuffleRemoved(RelNode root) {
    if (!OdpsRelContext
        .getInstance(root.getCluster())
        .getConfig()
        .isShuffleRemoveEnabled()) {
      return false;
    }
    ShuffleRemoveVisitor visitor = new ShuffleRemoveVisitor();
    visitor.go(root);
    return visitor.isShuffleRemoved();
  }

  public static int shuffleRemoveCount(RelNode root) {
    if (!OdpsRelContext
            .getInstance(root.getCluster())
            .getConfig()
            .isShuffleRemoveEnabled()) {
      return 0;
    }
    int sum = 0;
    ShuffleRemoveCountVisitor visitor = new ShuffleRemoveCountVisitor();
    visitor.go(root);

    sum += visitor.shuffleRemoveCount();
    return sum;
  }

  private static class ShuffleRemoveVisitor extends RelVisitor {

    private boolean shuffleRemoved = false;
    private boolean requiredShuffle = false;

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      if (shuffleRemoved) {
        return;
      }
      // A listed node under a pending requirement ends the search. A listed node with inputs
      // starts a requirement, while a listed node without inputs only checks it.
      if (shuffleRelNodes.contains(node.getClass())) {
        if (requiredShuffle) {
          shuffleRemoved = true;
          return;
        } else {
          if (!node.getInputs().isEmpty()) {
            requiredShuffle = true;
          }
        }
      }
      boolean isShuffle = node instanceof OdpsPhysicalStreamlineRead;
      if (isShuffle && requiredShuffle) {
        requiredShuffle = false;
      }
      // Saved before the loop so each input starts from the parent's state; otherwise a read met
      // under one input would clear the flag for its siblings.
      boolean needShuffle = requiredShuffle;
      for (RelNode input : node.getInputs()) {
        requiredShuffle = needShuffle;
        visit(input, 0, node);
      }
    }



    private boolean isShuffleRemoved() {
      return shuffleRemoved;
    }
  }

  private static class ShuffleRemoveCountVisitor extends RelVisitor {

    private boolean requiredShuffle = false;
    private int cnt = 0;

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      // Unlike the boolean visitor, a hit is counted and the walk goes on with the flag still set,
      // so every listed node below the first in a read-free run is counted. Example: a sorted
      // aggregate over a merge join over two table scans, with no streamline read between them,
      // gives 3.
      if (shuffleRelNodes.contains(node.getClass())) {
        if (requiredShuffle) {
          cnt++;
        } else {
          if (!node.getInputs().isEmpty()) {
            requiredShuffle = true;
          }
        }
      }
      boolean isShuffle = node instanceof OdpsPhysicalStreamlineRead;
      if (isShuffle && requiredShuffle) {
        requiredShuffle = false;
      }
      boolean needShuffle = requiredShuffle;
      for (RelNode input : node.getInputs()) {
        requiredShuffle = needShuffle;
        visit(input, 0, node);
      }
    }


    private int shuffleRemoveCount() {
      return cnt;
    }
  }
}
