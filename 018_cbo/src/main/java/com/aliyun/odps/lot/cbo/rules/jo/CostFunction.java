/*
 * Single-method interface that returns a numeric cost for joining along innerEdge, given the
 * current vertexes, the substituted relations with their field mappings, and the LoptMultiJoin.
 */
package com.aliyun.odps.lot.cbo.rules.jo;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.LoptMultiJoin;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mappings;

interface CostFunction {
  double cost(List<GooJoinOrderingRule.Vertex> vertexes, List<Pair<RelNode, Mappings.TargetMapping>> subst,
      LoptMultiJoin multiJoin, GooJoinOrderingRule.Edge innerEdge);
}
