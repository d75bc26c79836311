/*
 * Physical node contract: report how parent traits pass through the node, and rebuild the node
 * over remapped inputs, returning the new node with its output field mapping.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;

import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

public interface OdpsPRel extends OdpsRel {

  TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits);

  Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs);
}
