/*
 * Gives the planner two interchangeable plans for one final aggregate over the same write of
 * partial results, to be chosen between at run time. The constructor takes the existing read and
 * final aggregate and derives the second path from them. Only the write is exposed as an input, so
 * when the planner replaces it, copy rebuilds the original read and aggregate over the new write
 * and then derives the tree path again.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.type.RelDataType;

/**
 * A final aggregate over a shuffle whose plan is chosen at run time: path 0 aggregates the shuffled
 * partial results directly; path 1 (the tree aggregate) first merges them in an extra partial
 * layer over a PARTIAL shuffle, then shuffles again to the final aggregate. The shared input is
 * the write of the partial results.
 */
public class OdpsPhysicalConditionalTreeAggregate extends AbstractRelNode implements OdpsRel {

  /**
   * A single-element list holding the streamline write, the point where the two paths meet.
   */
  private final List<RelNode> inputs;
  private final List<RelNode> paths;

  public OdpsPhysicalConditionalTreeAggregate(OdpsPhysicalStreamlineRead streamlineRead,
                                              OdpsPhysicalStreamlineWrite streamlineWrite,
                                              AbstractAggregate finalAggregate) {
    super(finalAggregate.getCluster(), finalAggregate.getTraitSet());
    this.inputs = new ArrayList<>(ImmutableList.of(streamlineWrite));
    this.paths = ImmutableList.of(finalAggregate,
        treeAggregatePath(streamlineRead, streamlineWrite, finalAggregate));
  }

  private static RelNode treeAggregatePath(OdpsPhysicalStreamlineRead read,
                                           OdpsPhysicalStreamlineWrite write,
                                           AbstractAggregate agg) {
    // A new read over the same write, keeping the original distribution, collation and limit but
    // in PARTIAL shuffle mode.
    RelNode partialRead = OdpsPhysicalStreamlineRead.create(write, read.getRelDistribution(),
        read.getRelCollation(), read.getLimit(), ShuffleMode.PARTIAL);
    List<AggregateCall> calls = new ArrayList<>();
    // Each call must be an ExtendedAggregateCall with an OdpsSqlAggFunction, or the casts throw
    // ClassCastException. It is recreated at stage Partial_2 with the same distinct flag,
    // arguments, name and constants.
    for (AggregateCall call : agg.getAggCallList()) {
      ExtendedAggregateCall c = (ExtendedAggregateCall) call;
      calls.add(OdpsAggregateCall.create((OdpsSqlAggFunction) c.getAggregation(), c.isDistinct(),
          c.getArgList(), agg.getGroupCount(), agg.getInput().getRowType(),
          agg.getCluster().getTypeFactory(), c.name, OdpsAggregateCall.Stage.Partial_2,
          c.getConstantsMap(), c.getArgTypes()));
    }
    // Same group set as the final aggregate, computed as a PARTIAL phase with the TREE method.
    AbstractAggregate treeAgg = agg.copy(partialRead, agg.getGroupSet(), calls,
        AbstractAggregate.Phase.PARTIAL, AbstractAggregate.Method.TREE);
    // The chain becomes write, partial read, tree aggregate, new write, read and final aggregate,
    // so both paths start from the same write.
    RelNode treeWrite = write.copy(write.getTraitSet(), treeAgg);
    RelNode finalRead = read.copy(read.getTraitSet(), ImmutableList.of(treeWrite));
    return agg.copy(agg.getTraitSet(), ImmutableList.of(finalRead));
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // Relies on path 0 being the final aggregate whose input is the streamline read.
    AbstractAggregate agg = getOriginalPath();
    RelNode read = agg.getInput();
    OdpsPhysicalStreamlineRead newRead =
        (OdpsPhysicalStreamlineRead) read.copy(read.getTraitSet(), inputs);
    return new OdpsPhysicalConditionalTreeAggregate(newRead,
        (OdpsPhysicalStreamlineWrite) inputs.get(0),
        (AbstractAggregate) agg.copy(agg.getTraitSet(), ImmutableList.of(newRead)));
  }

  private AbstractAggregate getOriginalPath() {
    return (AbstractAggregate) paths.get(0);
  }

  @Override
  public List<RelNode> getInputs() {
    return inputs;
  }

  @Override
  protected RelDataType deriveRowType() {
    // Taken from path 0, the original final aggregate.
    return paths.get(0).getRowType();
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    return super.explainTerms(pw).input("input", inputs.get(0)).item("paths", paths.size());
  }

  public List<RelNode> getPaths() {
    return paths;
  }

  /**
   * Index 1 holds the tree path, by the order the constructor builds.
   */
  public RelNode getTreeAggPath() {
    return paths.get(1);
  }
}
