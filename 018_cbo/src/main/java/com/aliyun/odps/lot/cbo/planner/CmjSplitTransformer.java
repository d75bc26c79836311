/*
 * Gives each conditional map join its own copies of shared subtrees. A first pass records every
 * node reached more than once in the walk, which happens when a node has several parents. A second
 * pass copies each such node met below a conditional map join and points the current parent at the
 * copy. The plan is changed in place and the same root is returned.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalConditionalMapJoin;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;

public class CmjSplitTransformer implements Transformer {
  @Override
  public RelNode transform(RelNode orig) {
    MarkDupNodeVisitor markDupNodeVisitor = new MarkDupNodeVisitor();
    markDupNodeVisitor.go(orig);
    Set<RelNode> duplicated = markDupNodeVisitor.getDuplicated();
    new SplitVisitor(duplicated).go(orig);
    return orig;
  }

  private class SplitVisitor extends InputReplacerVisitor {
    /**
     * This is a depth counter rather than a flag, so with nested conditional map joins, leaving
     * the inner one still keeps the outer count above zero.
     */
    private int isCmjChild = 0;
    private Set<RelNode> duplicated;

    public SplitVisitor(Set<RelNode> duplicated) {
      this.duplicated = duplicated;
    }

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      if (isCmjChild > 0 && duplicated.contains(node)) {
        // Current node is Cmj child and is a duplicated node
        RelNode copy = node.copy(node.getTraitSet(), node.getInputs());
        replaceInput(parent, ordinal, node, copy);
        // Going on with the copy means replacements further down change the copy's inputs, not
        // those of the shared node.
        node = copy;
      }

      if (node instanceof OdpsPhysicalConditionalMapJoin) {
        isCmjChild++;
      }
      super.visit(node, ordinal, parent);
      if (node instanceof OdpsPhysicalConditionalMapJoin) {
        isCmjChild--;
      }
    }

    @Override
    public String getActionName() {
      return "CmjDedupNode";
    }
  }

  private class MarkDupNodeVisitor extends RelVisitor {
    private Set<RelNode> visited = Sets.newHashSet();
    private Set<RelNode> duplicated = Sets.newHashSet();

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      if (visited.contains(node)) {
        duplicated.add(node);
      } else {
        visited.add(node);
      }
      super.visit(node, ordinal, parent);
    }

    public Set<RelNode> getDuplicated() {
      return duplicated;
    }
  }

  public static RelNode go(RelNode root) {
    return new CmjSplitTransformer().transform(root);
  }
}
