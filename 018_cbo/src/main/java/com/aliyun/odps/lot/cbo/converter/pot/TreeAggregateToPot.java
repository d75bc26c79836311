/*
 * Converts a conditional tree-aggregate node into a conditional control operator with one
 * candidate per alternative path. Each path is converted with a visitor that skips the conditional
 * node itself and every direct input of it. Comparing opId2TaskMap keys before and after that
 * conversion shows which operators the path added, and the tasks of those operators form the
 * candidate.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.ConditionalProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalConditionalTreeAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;

public class TreeAggregateToPot
    implements PotConverter.ConvertFunction<OdpsPhysicalConditionalTreeAggregate> {

  @Override
  public void apply(OdpsPhysicalConditionalTreeAggregate node,
      int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {

    PotConverter.PotBuildRelVisitor visitor = new PotConverter.PotBuildRelVisitor(ctx) {
      @Override
      public void visit(RelNode n, int ordinal, RelNode parent) {
        if (n instanceof OdpsPhysicalConditionalTreeAggregate) {
          return;
        }

        // Any direct input of the node is skipped: a write returns at once, and other inputs fall
        // through without a visit.
        if (node.getInputs().contains(n)) {
          if (n instanceof OdpsPhysicalStreamlineWrite) {
            return;
          }
        } else {
          super.visit(n, ordinal, parent);
        }
      }
    };

    String id = ctx.node2OpIdMapping.getOpOriginId(node);
    ctx.node2OpIdMapping.setOpOriginId(node, id);
    ctx.addSchema(node, Schemas.schema(parent, node, ctx));

    List<ConditionalProtos.Conditional.Candidate.Builder> candidates = Lists.newArrayList();
    int i = 0;
    for (RelNode path : node.getPaths()) {
      Set<String> ops = Sets.newHashSet(ctx.opId2TaskMap.keySet());
      // Each path is registered under the node's own origin id before it is converted.
      ctx.node2OpIdMapping.setOpOriginId(path, id);
      visitor.go(path);

      Set<String> newOps = Sets.newHashSet(ctx.opId2TaskMap.keySet());
      newOps.removeAll(ops);
      Set<String> addingTasks = Sets.newHashSet();
      newOps.forEach(c ->
          addingTasks.addAll(ctx.getTask(c).stream().map(t -> t.getId()).collect(Collectors.toList())));
      ConditionalProtos.Conditional.Candidate.Builder candidate =
          ConditionalProtos.Conditional.Candidate.newBuilder()
              .setName("PATH" + i).addAllTasks(addingTasks);
      candidates.add(candidate);
      i += 1;
    }

    ConditionalProtos.Conditional.Builder conditional = ConditionalProtos.Conditional.newBuilder()
        .setResolverClassName("com.aliyun.odps.lot.cbo.dynamic" +
            ".ConditionalTreeAggregateResolver");
    candidates.forEach(conditional::addCandidates);

    Pot.PhysicalOperator.Builder phyOp = Pot.PhysicalOperator.newBuilder().setConditional(conditional);
    ctx.addControlOperator(phyOp, candidates, node);
  }

}
