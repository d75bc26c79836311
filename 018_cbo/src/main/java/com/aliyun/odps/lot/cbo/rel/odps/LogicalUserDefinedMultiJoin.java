/*
 * Holds, as a logical node, everything needed to plan several inputs joined through user-defined
 * joins in one step. The constructor copies the inputs into a mutable list so replaceInput can
 * swap entries. It copies the join conditions, join types, projected fields and reference counts
 * into immutable collections, and keeps the per-input row types, expressions, parameters,
 * collations and join descriptions as the caller's own lists. The row type is fixed at
 * construction rather than derived, and copy rebuilds the node with new inputs and every other
 * value unchanged. After construction only the input collations can be replaced.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;

/**
 * Several inputs joined by user-defined joins in one step, in the shape of Calcite's MultiJoin
 * (join filter, outer join conditions, join types, projected fields, field reference counts, post
 * join filter) plus the user-defined join's description and its inputs' parameters, row types,
 * collations and join descriptions.
 */
public class LogicalUserDefinedMultiJoin extends AbstractRelNode {

  /**
   * Mutable so replaceInput can set entries in place; copy passes its new inputs list, which the
   * constructor copies again.
   */
  private final List<RelNode> inputs;
  private final RexNode joinFilter;
  private final boolean isFullOuterJoin;
  private final List<RexNode> outerJoinConditions;
  private final List<JoinRelType> joinTypes;
  private final List<ImmutableBitSet> projFields;
  private final ImmutableMap<Integer, ImmutableIntList> joinFieldRefCountsMap;
  private final RexNode postJoinFilter;
  private final UserDefineJoinInfo userDefineJoinInfo;
  private final List<RelDataType> inputRowType;
  private final List<List<RexNode>> inputRexNode;
  private final List<List<RexNode>> inputParamRexNode;
  /**
   * Not final, because setInputCollations reassigns it.
   */
  private List<RelCollation> inputCollations;
  private final List<UserDefineJoinInfo> inputJoinInfo;
  private final RelDataType allRowType;

  public LogicalUserDefinedMultiJoin(RelOptCluster cluster, List<RelNode> inputs,
                                     RexNode joinFilter, RelDataType rowType,
                                     boolean isFullOuterJoin, List<RexNode> outerJoinConditions,
                                     List<JoinRelType> joinTypes,
                                     List<ImmutableBitSet> projFields,
                                     Map<Integer, ImmutableIntList> joinFieldRefCountsMap,
                                     RexNode postJoinFilter,
                                     UserDefineJoinInfo userDefineJoinInfo,
                                     List<RelDataType> inputRowType,
                                     List<List<RexNode>> inputRexNode,
                                     List<List<RexNode>> inputParamRexNode,
                                     List<RelCollation> inputCollations,
                                     List<UserDefineJoinInfo> inputJoinInfo,
                                     RelDataType allRowType) {
    // Traits are always Convention.NONE, including in nodes made by copy, which ignores its
    // traitSet argument.
    super(cluster, cluster.traitSetOf(Convention.NONE));
    this.inputs = new ArrayList<>(inputs);
    this.joinFilter = joinFilter;
    // Assigned directly from the argument, so deriveRowType only has to return it.
    this.rowType = rowType;
    this.isFullOuterJoin = isFullOuterJoin;
    this.outerJoinConditions = ImmutableList.copyOf(outerJoinConditions);
    this.joinTypes = ImmutableList.copyOf(joinTypes);
    this.projFields = ImmutableList.copyOf(projFields);
    this.joinFieldRefCountsMap = ImmutableMap.copyOf(joinFieldRefCountsMap);
    this.postJoinFilter = postJoinFilter;
    this.userDefineJoinInfo = userDefineJoinInfo;
    // These five lists are stored as given, not copied, so later changes the caller makes to them
    // show through this node.
    this.inputRowType = inputRowType;
    this.inputRexNode = inputRexNode;
    this.inputParamRexNode = inputParamRexNode;
    this.inputCollations = inputCollations;
    this.inputJoinInfo = inputJoinInfo;
    this.allRowType = allRowType;
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // Passes the same per-input lists to the new node, so the copy and this node share them until
    // either one's collations are replaced through the setter.
    return new LogicalUserDefinedMultiJoin(getCluster(), inputs, joinFilter, rowType,
        isFullOuterJoin, outerJoinConditions, joinTypes, projFields, joinFieldRefCountsMap,
        postJoinFilter, userDefineJoinInfo, inputRowType, inputRexNode, inputParamRexNode,
        inputCollations, inputJoinInfo, allRowType);
  }

  @Override
  public List<RelNode> getInputs() {
    return inputs;
  }

  @Override
  public void replaceInput(int ordinalInParent, RelNode p) {
    // Replaces the entry in place; an ordinal outside the list makes List.set throw
    // IndexOutOfBoundsException.
    inputs.set(ordinalInParent, p);
  }

  @Override
  protected RelDataType deriveRowType() {
    return rowType;
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    super.explainTerms(pw);
    // Each input is named input#i by its position. Outer join conditions, projected fields and
    // per-input data are not written, so two nodes that differ only in those print the same.
    for (int i = 0; i < inputs.size(); i++) {
      pw.input("input#" + i, inputs.get(i));
    }
    // postJoinFilter is written only when it is non-null.
    return pw.item("joinFilter", joinFilter)
        .item("joinTypes", joinTypes)
        .itemIf("postJoinFilter", postJoinFilter, postJoinFilter != null)
        .item("udj", userDefineJoinInfo);
  }

  public RexNode getJoinFilter() {
    return joinFilter;
  }

  public boolean isFullOuterJoin() {
    return isFullOuterJoin;
  }

  public List<RexNode> getOuterJoinConditions() {
    return outerJoinConditions;
  }

  public List<JoinRelType> getJoinTypes() {
    return joinTypes;
  }

  public List<ImmutableBitSet> getProjFields() {
    return projFields;
  }

  public ImmutableMap<Integer, ImmutableIntList> getJoinFieldRefCountsMap() {
    return joinFieldRefCountsMap;
  }

  public RexNode getPostJoinFilter() {
    return postJoinFilter;
  }

  public UserDefineJoinInfo getUserDefineJoinInfo() {
    return userDefineJoinInfo;
  }

  public List<RelDataType> getInputRowType() {
    return inputRowType;
  }

  public List<List<RexNode>> getInputRexNode() {
    return inputRexNode;
  }

  public List<List<RexNode>> getInputParamRexNode() {
    return inputParamRexNode;
  }

  public List<RelCollation> getInputCollations() {
    return inputCollations;
  }

  /**
   * Replaces the reference only; copies made earlier keep the list they were given.
   */
  public void setInputCollations(List<RelCollation> inputCollations) {
    this.inputCollations = inputCollations;
  }

  public List<UserDefineJoinInfo> getInputJoinInfo() {
    return inputJoinInfo;
  }

  /**
   * Kept separately from rowType and stored as given.
   */
  public RelDataType getAllRowType() {
    return allRowType;
  }
}
