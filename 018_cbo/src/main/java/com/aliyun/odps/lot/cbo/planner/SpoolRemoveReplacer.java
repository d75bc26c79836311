/*
 * Walks a plan bottom-up, swaps each node's inputs for the substitutes recorded for them, and
 * decides per node how to absorb the change. Spool nodes, and nodes whose new inputs carry a
 * column mapping, are rebuilt through refTransform, which returns a new node plus its own mapping.
 * Nodes whose input row types changed are copied, and the rest get their inputs replaced in place.
 * A parent sees a change only when its child was recorded in the substitute map.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSpool;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalVirtualNode;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

public class SpoolRemoveReplacer extends RelVisitor {

  /**
   * Nodes already handled; a node shared by several parents is processed once, and its subtree is
   * skipped on later visits.
   */
  private Set<RelNode> visitedNodes = Sets.newLinkedHashSet();
  /**
   * Keyed by identity, so two equal but distinct nodes keep separate substitutes.
   */
  private IdentityHashMap<RelNode, Substitute> substituteMap = Maps.newIdentityHashMap();

  enum Phase {
    NONE,
    REPLACE_INPUT,
    NEW_NODE,
    TRANSFORM
  }

  class Substitute {
    RelNode newRelNode;

    Mapping refMapping;

    public Substitute(RelNode newRelNode, Mapping refMapping) {
      this.newRelNode = newRelNode;
      this.refMapping = refMapping;
    }
  }

  private RelNode getSubstituteOrNode(RelNode node) {
    if (substituteMap.containsKey(node)) {
      return substituteMap.get(node).newRelNode;
    }
    return node;
  }

  private Mapping getRefMapping(RelNode node) {
    if (substituteMap.containsKey(node)) {
      return substituteMap.get(node).refMapping;
    }
    return null;
  }

  @Override
  public void visit(RelNode node, int ordinal, RelNode parent) {
    if (visitedNodes.contains(node)) {
      return;
    }
    // Children are processed first, so every input's substitute is recorded before this node reads
    // it.
    super.visit(node, ordinal, parent);

    List<RelNode> oldInputs = node.getInputs();
    List<RelNode> newInputs = oldInputs.stream()
        .map(input -> getSubstituteOrNode(input))
        .collect(Collectors.toList());
    List<Mapping> inputMapping = oldInputs.stream()
        .map(input -> getRefMapping(input))
        .collect(Collectors.toList());

    Phase phase = Phase.NONE;

    if (node instanceof OdpsPhysicalSpool) {
      phase = Phase.TRANSFORM;
    } else if (!newInputs.equals(oldInputs)) {
      phase = Phase.REPLACE_INPUT;
      if (!(node instanceof OdpsPhysicalVirtualNode)) {
        List<RelDataType> oldRowTypes = oldInputs.stream()
            .map(input -> input.getRowType())
            .collect(Collectors.toList());
        List<RelDataType> newRowTypes = newInputs.stream()
            .map(input -> input.getRowType())
            .collect(Collectors.toList());
        // A non-null mapping means input column references moved, so the node must be rebuilt by
        // refTransform; the cast there then requires an OdpsPRel.
        if (inputMapping.stream().allMatch(mapping -> mapping == null) == false) {
          phase = Phase.TRANSFORM;
        } else if (!oldRowTypes.equals(newRowTypes)) {
          phase = Phase.NEW_NODE;
        }
      }
    }

    switch (phase) {
      case REPLACE_INPUT: {
        for (int i = 0; i < oldInputs.size(); i++) {
          // An in-place change records no substitute, so parents keep pointing at this same node.
          node.replaceInput(i, newInputs.get(i));
        }
        break;
      }
      case NEW_NODE: {
        RelNode newNode = node.copy(node.getTraitSet(), newInputs);
        substituteMap.put(node, new Substitute(newNode, null));
        break;
      }
      case TRANSFORM: {
        Pair<RelNode, Mapping> transformResult = ((OdpsPRel) node).refTransform(inputMapping,
            newInputs);
        substituteMap
            .put(node, new Substitute(transformResult.left, transformResult.right));
        break;
      }
      default:
        break;
    }

    visitedNodes.add(node);
  }


}
