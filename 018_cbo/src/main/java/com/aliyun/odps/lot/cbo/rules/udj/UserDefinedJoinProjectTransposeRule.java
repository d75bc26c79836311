/*
 * Prunes unused input columns beneath a user-defined multi-join. It gathers every field that the
 * join's per-input expressions reference, projects each input down to those fields, and rebuilds
 * the join with the references renumbered. onMatch drives the work, and
 * createNewUserDefineJoinInput builds each narrowed input. Shuttle, shuttleList and shuttleLists
 * rewrite expressions through one shared TargetMapping, which maps old combined field positions to
 * new ones. Input collations are re-indexed against that same mapping, one input at a time and in
 * input order.
 */
package com.aliyun.odps.lot.cbo.rules.udj;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.odps.LogicalUserDefinedMultiJoin;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

public class UserDefinedJoinProjectTransposeRule extends OdpsRelOptRule {
  /**
   * Shared instance; the private constructor prevents any other instance.
   */
  public static final UserDefinedJoinProjectTransposeRule INSTANCE =
      new UserDefinedJoinProjectTransposeRule();

  /**
   * Matches any LogicalUserDefinedMultiJoin in Convention.NONE, since the predicate accepts every
   * node.
   */
  private UserDefinedJoinProjectTransposeRule() {
    super(
        operand(
            LogicalUserDefinedMultiJoin.class, Convention.NONE,
            node -> true,
            any()),
        "UserDefinedJoinTransposeRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    LogicalUserDefinedMultiJoin userDefinedJoin = call.rel(0);
    RexBuilder rexBuilder = userDefinedJoin.getCluster().getRexBuilder();
    RelBuilder relBuilder = call.builder();
    RelMetadataQuery mq = RelMetadataQuery.instance();
    boolean schemaFromSelf = userDefinedJoin.getUserDefineJoinInfo().isSchemaFromSelf();
    // Joins whose info does not report its schema as coming from itself are left untouched.
    if (!schemaFromSelf) {
      return;
    }
    // Union of referenced indexes, counted in the combined space where the inputs' fields are
    // concatenated in order.
    ImmutableBitSet allBitSet = ImmutableBitSet.of();
    for (List<RexNode> inputRexNode : userDefinedJoin.getInputRexNode()) {
      for (RexNode rexNode : inputRexNode) {
        RelOptUtil.InputFinder bottomInputFinder = new RelOptUtil.InputFinder();
        rexNode.accept(bottomInputFinder);
        ImmutableBitSet bottomProjectBitSet = bottomInputFinder.inputBitSet.build();
        allBitSet = allBitSet.union(bottomProjectBitSet);
      }
    }
    int fieldCountRowType = 0;
    for (RelNode rel : userDefinedJoin.getInputs()) {
      fieldCountRowType += rel.getRowType().getFieldCount();
    }
    // If the references cover as many positions as the inputs have fields, nothing can be pruned
    // and no new join is produced.
    if (allBitSet.cardinality() >= fieldCountRowType) { //没有可裁剪的字段
      return;
    }


    List<RelNode> relNodeNew = new ArrayList<>();
    // field_begin and field_end bound each input's slice of the combined space. For example, with
    // inputs of 3 and 4 fields and allBitSet {0,2,4}, the first input gets {0,2} and the second
    // gets {4} with offset 3.
    int field_begin = 0;
    int field_end = 0;
    for (RelNode rel : userDefinedJoin.getInputs()) {
      int fc = rel.getRowType().getFieldCount();
      field_end += fc;
      ImmutableBitSet bitSet = allBitSet.intersect(ImmutableBitSet.range(field_begin, field_end));

      RelNode newRel = createNewUserDefineJoinInput(relBuilder, rexBuilder, rel, bitSet, field_begin);
      relNodeNew.add(newRel);
      field_begin = field_end;
    }

    // 获取字段的映射关系
    final Mappings.TargetMapping refMapping =
        Mappings.target((IntFunction<Integer>) allBitSet::indexOf,
            fieldCountRowType, allBitSet.cardinality());
    //修改排序规则
    List<RelCollation> relCollations = new ArrayList<>();
    // Each collation's field indexes are local to its input. They are shifted into the combined
    // space, mapped, and then shifted back by the input's new offset.
    if (userDefinedJoin.getInputCollations() != null && !userDefinedJoin.getInputCollations().isEmpty()) {
      //修改collation规则
      int fieldCountOri = 0;
      int currentCountCollation = 0;
      int fieldCountNew = 0;
      // Position in the inputs list; it assumes there is one collation entry per input, taken in
      // order.
      int inexInputSort = 0;
      RelCollation leftCollation=null;
      for (RelCollation relCollation : userDefinedJoin.getInputCollations()) {

        List<OdpsRelFieldCollation> fieldCollations = new ArrayList<>();
        RelNode inputOri = userDefinedJoin.getInput(inexInputSort);
        RelNode inputNew = relNodeNew.get(inexInputSort);
        inexInputSort++;
        fieldCountOri = fieldCountOri + inputOri.getRowType().getFieldCount();
        // A null collation becomes an empty collation, so that relCollations stays aligned with
        // the inputs; the offsets still advance.
        if(relCollation == null){
          currentCountCollation = fieldCountOri;
          fieldCountNew = fieldCountNew+ inputNew.getRowType().getFieldCount();
          leftCollation = OdpsRelCollations.of(fieldCollations);
          relCollations.add(leftCollation);
          continue;
        }
        List<RelFieldCollation> x = relCollation.getFieldCollations();
        for (RelFieldCollation f : x) {
          int index = f.getFieldIndex();
          // Using the example above, local field 1 of the second input is old position 4. It maps
          // to rank 2, and subtracting the new offset 2 (the first input now has 2 fields) gives
          // local index 0.
          int newindex = refMapping.getTarget(index + currentCountCollation) - fieldCountNew;
          fieldCollations.add(new OdpsRelFieldCollation(newindex, f.getDirection()));
        }
        currentCountCollation =  fieldCountOri;
        fieldCountNew = fieldCountNew + inputNew.getRowType().getFieldCount();
        leftCollation = OdpsRelCollations.of(fieldCollations);
        relCollations.add(leftCollation);
      }
    }
    // Filters, outer conditions and input expressions are renumbered through the mapping, while
    // row type, join types and projection fields carry over unchanged.
    RelNode newUserDefineJoin2 = new LogicalUserDefinedMultiJoin(
        userDefinedJoin.getCluster(),
        relNodeNew,

        userDefinedJoin.getJoinFilter().accept(Shuttle(userDefinedJoin, rexBuilder, refMapping)),  //shuttle list, 替换掉引用表达式的字段
        userDefinedJoin.getRowType(),
        false,
        shuttleList(userDefinedJoin.getOuterJoinConditions(), userDefinedJoin, rexBuilder, refMapping),
        userDefinedJoin.getJoinTypes(),
        userDefinedJoin.getProjFields(),
        userDefinedJoin.getJoinFieldRefCountsMap(),
        userDefinedJoin.getPostJoinFilter()!=null?userDefinedJoin.getPostJoinFilter().accept(Shuttle(userDefinedJoin, rexBuilder, refMapping)):null,
        userDefinedJoin.getUserDefineJoinInfo(),
        userDefinedJoin.getInputRowType(),
        shuttleLists(userDefinedJoin.getInputRexNode(), userDefinedJoin, rexBuilder, refMapping),

        shuttleLists(userDefinedJoin.getInputParamRexNode(), userDefinedJoin, rexBuilder, refMapping),
        relCollations,
        userDefinedJoin.getInputJoinInfo(),
        userDefinedJoin.getAllRowType());

    call.transformTo(newUserDefineJoin2);
  }

  /**
   * Narrows one input to the needed columns, which arrive as combined-space indexes; offset
   * converts them to the input's local indexes.
   */
  private RelNode createNewUserDefineJoinInput(
      RelBuilder relBuilder,
      RexBuilder rexBuilder,
      RelNode input,
      ImmutableBitSet inputNeededColumns,
      int offset
  ) {
    // When every column is needed, the input is reused as is.
    if (input.getRowType().getFieldCount() == inputNeededColumns.cardinality()) {
      return input;
    }
    List<RexNode> newExprList = new ArrayList<>();
    List<String> newFieldNames = new ArrayList<>();
    for (Integer ref : inputNeededColumns) {
      int index = ref - offset;
      newExprList.add(rexBuilder.makeInputRef(input, index));
      newFieldNames.add(input.getRowType().getFieldNames().get(index));
    }
    // The projection keeps the original field names, and the true flag makes the builder create
    // the projection even when it looks trivial.
    return relBuilder.push(input).project(newExprList, newFieldNames, true).build();
  }

  private static RexShuttle Shuttle( LogicalUserDefinedMultiJoin userDefinedJoin, RexBuilder inRexBuilder, Mappings.TargetMapping prjtMapping) {
    return new RexShuttle() {
      private RexBuilder rexBuilder = inRexBuilder;

      @Override
      public RexNode visitInputRef(RexInputRef ref) {
        int fieldCount = 0;
        int currentCount = 0;
        int index = ref.getIndex();
        for (RelNode rel : userDefinedJoin.getInputs()) {
          fieldCount += rel.getRowType().getFieldCount();
          if (index < fieldCount) {
            return rexBuilder.makeInputRef(rel.getRowType().getFieldList().get(index - currentCount).getType(),
                prjtMapping.getTarget(ref.getIndex()));
          } else {
            currentCount = fieldCount;
          }
        }
        // An index beyond every input's fields yields null instead of a reference.
        return null;
      }
    };
  }

  /**
   * Maps each expression through a fresh shuttle and keeps null entries as nulls, so positions
   * stay stable; a null or empty list gives an empty list.
   */
  List<RexNode> shuttleList(List<RexNode> rexNodeList, LogicalUserDefinedMultiJoin userDefinedJoin,
                            RexBuilder rexBuilder, Mappings.TargetMapping refMapping) {
    List<RexNode> newRexNodeList = new ArrayList<>();
    if (rexNodeList != null && rexNodeList.size() > 0) {
      for (RexNode rexNode : rexNodeList) {
        RexNode rexNode1 = null;
        if (rexNode != null) {
          rexNode1 = rexNode.accept(Shuttle(userDefinedJoin, rexBuilder, refMapping));
        }
        newRexNodeList.add(rexNode1);
      }
    }
    return newRexNodeList;
  }

  /**
   * Rewrites a list per input, and a null or empty inner list becomes an empty list; the outer
   * list itself is iterated directly.
   */
  List<List<RexNode>> shuttleLists(List<List<RexNode>> rexNodeLists, LogicalUserDefinedMultiJoin userDefinedJoin,
                                   RexBuilder rexBuilder, Mappings.TargetMapping refMapping) {
    List<List<RexNode>> newRexNodeLists = new ArrayList<>();
    for(List<RexNode> rexNodeList : rexNodeLists){
      List<RexNode> rexList = new ArrayList<>();
      if (rexNodeList != null && rexNodeList.size() > 0) {
        for(RexNode rexNode: rexNodeList){
          rexNode=  rexNode.accept(Shuttle(userDefinedJoin, rexBuilder, refMapping));
          rexList.add(rexNode);
        }
      }
      newRexNodeLists.add(rexList);
    }
    return newRexNodeLists;
  }
}
