/*
 * A single-input relational node that holds a list of projection lists, a caller-supplied output
 * row type and an expand-id column index. deriveRowType returns the supplied type as is, so the
 * projections must fit that row type. copy rebuilds the node over a new input with the same row
 * type, projections and index. Cost is based only on the row count. explainTerms renders every
 * projection list, pairing output field names with expressions.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;

public class OdpsExpand extends SingleRel {

  /**
   * Each inner list is one projection. explainTerms pairs its i-th entry with the i-th output
   * field name, so no inner list may be longer than the output row.
   */
  protected final List<List<RexNode>> projects;
  protected RelDataType outputRowType;
  protected final int expandIdIndex;

  public OdpsExpand(RelOptCluster cluster, RelTraitSet traits, RelNode input,
                    RelDataType outputRowType,
                    List<List<RexNode>> projects, int expandIdIndex) {
    super(cluster, traits, input);
    this.expandIdIndex = expandIdIndex;
    this.projects = projects;
    this.outputRowType = outputRowType;
  }

  public List<List<RexNode>> getProjects() {
    return projects;
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return new OdpsExpand(getCluster(), traitSet, sole(inputs), outputRowType, projects,
        expandIdIndex);
  }

  @Override
  protected RelDataType deriveRowType() {
    return outputRowType;
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // Uses the row count as both rows and CPU, with zero I/O.
    double rowCnt = mq.getRowCount(this);
    return planner.getCostFactory().makeCost(rowCnt, rowCnt, 0);
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    List<String> names = outputRowType.getFieldNames();
    StringBuilder sb = new StringBuilder();
    // For example, projects [[$0, 1]] with field names (a, gid) renders {a=$0,gid=1}. Each
    // deleteCharAt drops the comma appended after the last item.
    for (List<? extends RexNode> project : projects) {
      sb.append("{");
      for (int i = 0; i < project.size(); i++) {
        sb.append(names.get(i)).append("=");
        RexNode rexNode = project.get(i);
        if (rexNode instanceof RexInputRef) {
          sb.append(((RexInputRef) rexNode).getName());
        } else if (rexNode instanceof RexLiteral) {
          sb.append(((RexLiteral) rexNode).getValue3());
        } else {
          sb.append(rexNode);
        }
        sb.append(",");
      }
      sb.deleteCharAt(sb.length() - 1);
      sb.append("},");
    }
    sb.deleteCharAt(sb.length() - 1);
    return super.explainTerms(pw)
        .item("projects", sb.toString());
  }

}
