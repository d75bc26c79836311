/*
 * Estimates per-row CPU cost for plan nodes as Calcite metadata, with a reflective provider
 * dispatching averageRowCpuCycles and cumulativeAverageRowCpuCycles to the most specific overload
 * for each node type. Nodes that carry expressions walk them with a shuttle that adds one cycle
 * per call, or the function's own estimate for an OdpsFunction, then add a fixed base cost. The
 * cumulative figure adds each input's cumulative value recursively, stopping at leaves and at
 * nodes the query marks as phase transitions.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.type.OdpsFunction;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlOperator;

public class OdpsRelMdCPU implements MetadataHandler<OdpsMetadata.CPU> {
  public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider
      .reflectiveSource(
          new OdpsRelMdCPU(),
          Types.lookupMethod(OdpsMetadata.CPU.class, "averageRowCpuCycles"),
          Types.lookupMethod(OdpsMetadata.CPU.class, "cumulativeAverageRowCpuCycles"));

  public MetadataDef<OdpsMetadata.CPU> getDef() {
    return OdpsMetadata.CPU.DEF;
  }

  /**
   * Adds up cost for every call node in an expression tree, nested ones included, because
   * super.visitCall goes on into the operands; input references and literals add nothing. For
   * example, a + f(b), where f is an OdpsFunction estimating 5 cycles, gives 1 + 5 = 6.
   */
  private static class CpuCyclesAggregator extends RexShuttle {

    /**
     * Running total starting at zero; one instance sums everything it is applied to, which the
     * multi-join overload relies on.
     */
    double cpu;

    @Override
    public RexNode visitCall(RexCall call) {
      double cycles = 1;
      SqlOperator op = call.getOperator();
      if (op instanceof OdpsFunction) {
        cycles = ((OdpsFunction) op).averageCPUCycles();
      }
      cpu += cycles;
      return super.visitCall(call);
    }
  }

  /**
   * General default case
   */
  public Double averageRowCpuCycles(RelNode rel, RelMetadataQuery mq) {
    return 1d;
  }

  /**
   * Sum over all projected expressions plus a base of 1, so a projection of plain column
   * references costs 1.
   */
  public Double averageRowCpuCycles(Project rel, RelMetadataQuery mq) {
    OdpsRelMdCPU.CpuCyclesAggregator agg = new OdpsRelMdCPU.CpuCyclesAggregator();
    agg.apply(rel.getChildExps());
    return agg.cpu + 1;
  }

  /**
   * The condition is split into its AND-ed conjuncts first, so the top-level AND adds no cycles; a
   * > 1 AND b < 2 gives 1 + 1 + 1 = 3.
   */
  public Double averageRowCpuCycles(Filter rel, RelMetadataQuery mq) {
    List<RexNode> nodes = Lists.newArrayList();
    RelOptUtil.decomposeConjunction(rel.getCondition(), nodes);

    OdpsRelMdCPU.CpuCyclesAggregator agg = new OdpsRelMdCPU.CpuCyclesAggregator();
    agg.apply(nodes);
    return agg.cpu + 1;
  }

  /**
   * Each aggregate call costs 1, or its OdpsFunction estimate, on top of a base of 1; the calls'
   * arguments are not walked, and a grouping-only aggregate costs 1.
   */
  public Double averageRowCpuCycles(Aggregate rel, RelMetadataQuery mq) {
    double cpu = 1;

    for (AggregateCall rex : rel.getAggCallList()) {
      double cycles = 1;
      SqlAggFunction op = rex.getAggregation();
      if (op instanceof OdpsFunction) {
        cycles = ((OdpsFunction) op).averageCPUCycles();
      }
      cpu += cycles;
    }
    return cpu;
  }

  /**
   * Joins use a base of 3 rather than 1, added to the calls found in the conjuncts of the join
   * condition.
   */
  public Double averageRowCpuCycles(Join rel, RelMetadataQuery mq) {
    List<RexNode> nodes = Lists.newArrayList();
    RelOptUtil.decomposeConjunction(rel.getCondition(), nodes);

    OdpsRelMdCPU.CpuCyclesAggregator agg = new OdpsRelMdCPU.CpuCyclesAggregator();
    agg.apply(nodes);
    return agg.cpu + 3;
  }

  /**
   * One aggregator sums calls across every join item's condition, and the base of 3 is added once
   * for the whole multi-join, not once per item.
   */
  public Double averageRowCpuCycles(OdpsMultiJoin rel, RelMetadataQuery mq) {

    OdpsRelMdCPU.CpuCyclesAggregator agg = new OdpsRelMdCPU.CpuCyclesAggregator();
    for (OdpsJoinItem ji : rel.getJoinItems()) {
      List<RexNode> nodes = Lists.newArrayList();
      RelOptUtil.decomposeConjunction(ji.getCondition(), nodes);
      agg.apply(nodes);
    }
    return agg.cpu + 3;
  }

  /**
   * Same rule as the Calcite Aggregate overload, applied to the engine's own aggregate type, which
   * is dispatched separately.
   */
  public Double averageRowCpuCycles(AbstractAggregate rel, RelMetadataQuery mq) {
    double cpu = 1;

    for (AggregateCall rex : rel.getAggCallList()) {
      double cycles = 1;
      SqlAggFunction op = rex.getAggregation();
      if (op instanceof OdpsFunction) {
        cycles = ((OdpsFunction) op).averageCPUCycles();
      }
      cpu += cycles;
    }
    return cpu;
  }

  /**
   * The table function call counts as a call itself, along with its nested calls, plus a base of
   * 1.
   */
  public Double averageRowCpuCycles(TableFunctionScan rel, RelMetadataQuery mq) {
    OdpsRelMdCPU.CpuCyclesAggregator agg = new OdpsRelMdCPU.CpuCyclesAggregator();
    agg.apply(rel.getCall());
    return agg.cpu + 1;
  }

  /**
   * Uses the best member's cost once one is chosen; otherwise the cast selects the RelNode
   * overload, which gives the default of 1.
   */
  public Double averageRowCpuCycles(RelSubset rel, RelMetadataQuery mq) {
    RelNode best = rel.getBest();
    assert (mq instanceof OdpsRelMetadataQuery);
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    if (best != null) {
      return omq.averageRowCpuCycles(best);
    }
    return averageRowCpuCycles((RelNode) rel, mq);
  }

  /**
   * Adds this node's own cost to its inputs' cumulative costs, depth first; a phase-transition
   * node counts only itself. Example: a Filter costing 2 over a Project costing 1 over an
   * input-less scan (default 1) gives 2 + 1 + 1 = 4.
   */
  public Double cumulativeAverageRowCpuCycles(RelNode rel, RelMetadataQuery mq) {
    assert (mq instanceof OdpsRelMetadataQuery);
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;

    double cpu = omq.averageRowCpuCycles(rel);
    if (rel.getInputs() == null || rel.getInputs().isEmpty() || mq.isPhaseTransition(rel)) {
      return cpu;
    } else {
      for (RelNode n : rel.getInputs()) {
        cpu += omq.cumulativeAverageRowCpuCycles(n);
      }
      return cpu;
    }
  }
}
