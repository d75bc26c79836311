/*
 * Splits a multi-join so that a leading group of inputs whose combined size stays under the auto
 * map-join memory threshold becomes its own inner multi-join. The remaining inputs are joined to
 * that inner join in a new outer multi-join. onMatch() finds the split point from input sizes,
 * builds the inner join with a trimmed row type, and renumbers the remaining join items.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdUtils;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiMapJoin;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;

/**
 * Desc: split a multijoin into an inner multijoin over the leading inputs and an outer multijoin over the rest
 */
public class OdpsMultiJoinSplitRule extends OdpsRelOptRule {

  public static final OdpsMultiJoinSplitRule INSTANCE = new OdpsMultiJoinSplitRule();

  public OdpsMultiJoinSplitRule() {
    // Matches only a NONE-convention OdpsMultiJoin with more than one join item, whose fromSplit()
    // is false, and that is not an OdpsMultiMapJoin.
    super(operand(OdpsMultiJoin.class, Convention.NONE,
                  input -> input.getJoinItems().size() > 1
                           && !input.fromSplit() && !(input instanceof OdpsMultiMapJoin), any()));
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    OdpsMultiJoin joinRel = call.rel(0);
    // The threshold comes from the cluster's config, and sizes come from metadata, one entry per
    // input, in input order.
    double memThreshold = OdpsRelContext.getInstance(joinRel.getCluster()).getConfig().getAutoMapjoinMemoryThreshold();
    List<Double> allJoinParentSize = OdpsRelMdUtils.getSize(joinRel.getInputs());
    double newAllSmallTableSize = 0;
    double newMaxSize;
    int lastInputIndex = 0;
    // Input 0 is taken as the first largest input, so it never counts toward the running total.
    newMaxSize = allJoinParentSize.get(0);

    // The running total holds every input so far but the largest one; when a larger input comes,
    // the previous largest joins the total instead. For example, with threshold 100 and sizes 50,
    // 30, 40, 60, the totals are 30 then 70, then 120 at index 3, which stops the loop with
    // lastInputIndex = 2.
    for (int i = 1; i < allJoinParentSize.size(); i++) {
      double inputSize = allJoinParentSize.get(i);
      if (newMaxSize < inputSize) {
        newAllSmallTableSize += newMaxSize;
        newMaxSize = inputSize;
      } else {
        newAllSmallTableSize += inputSize;
      }

      if (newAllSmallTableSize >= memThreshold) {
        break;
      }
      lastInputIndex = i;
    }

    // If the smaller of inputs 0 and 1 reaches the threshold, there is no prefix to split off.
    if (lastInputIndex <= 0) { //all smalltable is case of lefttable,and can not split multijoin
      return;
    }
    // If the loop ends without breaking, every input fits and the join is left as is.
    if (lastInputIndex == joinRel.getInputs().size() - 1) {
      return;//all smalltable no need split
    }

    // The inner join gets input 0 and the parents of the first lastInputIndex join items; with
    // lastInputIndex 2 that is input 0 plus two parents.
    List<RelNode> newInputs = Lists.newArrayList();
    List<OdpsJoinItem> newJoinItems = Lists.newArrayList();
    RelNode joinLeftMostParent = joinRel.getInput(0);
    newInputs.add(joinLeftMostParent);
    for (int i = 0; i < lastInputIndex; i++) {
      OdpsJoinItem joinItem = joinRel.getJoinItems().get(i);
      RelNode joinParent = joinRel.getItemParent(joinItem);
      newInputs.add(joinParent);
      newJoinItems.add(joinItem);
    }

    List<RelDataType> fieldList = Lists.newArrayList();
    List<String> fieldNames = Lists.newArrayList();
    int fieldCount = 0;

    // The inner row type is the leading slice of the outer row type covering inputs 0 to
    // lastInputIndex; with field counts 3, 2 and 4 it takes the first 9 fields.
    for (int i = 0; i <= lastInputIndex; i++) {
      fieldCount += joinRel.getInput(i).getRowType().getFieldCount();
    }
    for (int i = 0; i < fieldCount; i++) {
      RelDataTypeField field = joinRel.getRowType().getFieldList().get(i);
      fieldList.add(field.getType());
      fieldNames.add(field.getName());
    }
    RelDataType newRowType = joinRel.getCluster().getTypeFactory().createStructType(fieldList, fieldNames);

    OdpsMultiJoin node = new OdpsMultiJoin(joinRel.getCluster(),
                                           joinRel.getCluster().traitSet(),
                                           joinRel.getLeftMostParentJoinKeys(),
                                           newJoinItems,
                                           newInputs,
                                           newRowType,
                                           true);


    // The outer join's input 0 is the inner join, and the items from lastInputIndex on get parents
    // 1, 2 and so on. For example, 5 inputs with lastInputIndex 2 keep items 2 and 3, with parents
    // 1 and 2 and inputs 3 and 4.
    List<OdpsJoinItem> joinItems = Lists.newArrayList();
    List<RelNode> inputs = Lists.newArrayList();
    inputs.add(node);
    int newParent = 1;
    for (int i = lastInputIndex; i < joinRel.getJoinItems().size(); i++) {
      OdpsJoinItem oldJoinItem = joinRel.getJoinItems().get(i);
      OdpsJoinItem newJoinItem = new OdpsJoinItem(newParent,
                                                  oldJoinItem.getJoinType(),
                                                  oldJoinItem.getCondition(),
                                                  oldJoinItem.getEqualExprs(),
                                                  oldJoinItem.getLeftFilter(),
                                                  oldJoinItem.getRightFilter(),
                                                  oldJoinItem.getNonEqualExprs(),
                                                  oldJoinItem.getJoinKeys(),
                                                  oldJoinItem.getSemiJoinType(),
                                                  oldJoinItem.getUserDefineJoinInfo());
      inputs.add(joinRel.getInput(i + 1));
      newJoinItem.setParent(newParent);
      joinItems.add(newJoinItem);
      newParent++;
    }

    // The outer left-most keys are the join keys of item lastInputIndex - 1, the last item moved
    // into the inner join. The outer join keeps the original row type.
    List<RexNode> newLeftMostJoinKeys = joinRel.getJoinItems().get(lastInputIndex - 1).getJoinKeys();
    OdpsMultiJoin odpsMultiJoin = new OdpsMultiJoin(joinRel.getCluster(),
                                                    joinRel.getCluster().traitSet(),
                                                    newLeftMostJoinKeys,
                                                    joinItems,
                                                    inputs,
                                                    joinRel.getRowType(),
                                                    true);
    call.transformTo(odpsMultiJoin);
  }
}
