/*
 * Helper for visitors that swap one node in the plan for another. A null parent replaces the root;
 * otherwise the parent's slot holding the old node is updated, through a parent mapping if one is
 * given.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;

public abstract class InputReplacerVisitor extends RelVisitor {
  public void replaceInput(RelNode node, RelNode oldInput, RelNode newInput,
      OdpsRelOptUtils.RelNode2ParentMapping relNode2ParentMapping) {
    if (node == null) {
      replaceRoot(newInput);
    } else {
      if (relNode2ParentMapping != null) {
        relNode2ParentMapping.replaceInput(node, oldInput, newInput);
      } else {
        // indexOf finds only the first slot equal to oldInput.
        node.replaceInput(node.getInputs().indexOf(oldInput), newInput);
      }
    }
  }

  public void replaceInput(RelNode parent, int ordinal, RelNode node, RelNode newInput) {
    replaceInput(parent, parent == null ? node : parent.getInput(ordinal), newInput, null);
  }

  /**
   * @return action name of this visitor
   */
  public abstract String getActionName();
}
