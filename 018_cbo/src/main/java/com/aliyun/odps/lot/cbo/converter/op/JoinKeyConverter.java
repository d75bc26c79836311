/*
 * Rewrites an equi-join after join-key expressions are pushed into its inputs as extra projected
 * columns. pushDownRexCalls gives an input a projection that keeps every original column and
 * appends one column per key that needs push-down. getNewCondition then rebuilds the join
 * condition against the new inputs, turning each pushed key into a reference to its appended
 * column and shifting all other references to the new field layout. Both rely on needPushDown and
 * must see the same keys in the same order.
 */
package com.aliyun.odps.lot.cbo.converter.op;

import com.aliyun.odps.lot.cbo.rel.OdpsRelBuilder;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;

/**
 * <p>
 * <li>1.每个join key都代表一个表达式，其中分为两种情况：</li>
 * <li>1.1表达式就是input ref或常数。这种情况非常容易处理，把input ref调整一下即可</li>
 * <li>1.2表达式是列表达式。这种情况就需要将上游的项目列表下推一些列表达式了，首先分析列表达式一共有如下几种：</li>
 * <li>1.2.1类型提升。id = 1,id2 = id + 1，这里id1的join key分析得出的结果类似于cast(id as bigint)</li>
 * <li>1.2.2其他表达式，比如substr等。 id = 1,id2=substr(id + 1,2,5),id1的join key表达式为substr(id + 1,2,5)</li>
 * <li>2.需要进行最初rel树结构的调整，原理就是删除需要下压的项目列中的表达式，然后将其用inputRef代替，最后把删掉的项目列的表达式作
 * 为下层项目列的表达式连同下层的输出字段列表,比如originalProjectList:[id,cast(id % 10 as int)],outputFieldNames:[,id2]
 * 经过删除之后：originalProjectList[id,#1],pushDownProjectList[cast(#0%10 as int)],outputFieldNames:[id,id2]</li>
 *
 * <pre>
 * sel1
 *  join1
 *     sel2
 *       tab1(id)
 *     tab2(id1,pvalue)
 * </pre>
 *
 * <p>
 *     id = 1,(原始结构，即第一个输入在字段列表中偏移量是从0开始的，包括第二个输入的字段列表)
 *     id1 = sel2.field0 * 10 + 1,join key被sel2的第一项替换了，所以sel2的第一项表达式应该为cast(sel1.field0 as bigint)，因为id1的类型是bigint
 *     根据这些信息，那么join的表达式应该是tab1.field0 = sel2.field0 * 10 + 1
 */
public class JoinKeyConverter {

    private final static String PREFIX = "sel4join_";

    /**
     * <p>SQL例子
     * <pre>
     *  select a.*,b.pvalue from tab2 a join tab1 b on a.id=2*b.id + 1
     *  b.id= cast(a.id as bigint)
     * </pre>
     */
    public static RexNode getNewCondition(OdpsRelOptUtils.JoinConditionSplitRes joinConditionSplitRes,
                                          RelNode oldLeft,
                                          RelNode oldRight,
                                          RelNode newLeft,
                                          RelNode newRight) {
        List<RexNode> conditionRexNodes = Lists.newArrayList();
        RexBuilder builder = oldLeft.getCluster().getRexBuilder();

        //获取左右join key
        List<RexNode> leftJoinKeys = Lists.newArrayList();
        List<RexNode> rightJoinKeys = Lists.newArrayList();
        // Each equal pair adds one key to each side at the same index, so the two lists match in
        // length and the equality loop below pairs them by position.
        for (OdpsJoinItem.EqualExprs equalExprs : joinConditionSplitRes.getEqualExprs()) {
            leftJoinKeys.add(equalExprs.getLeftReference());
            rightJoinKeys.add(equalExprs.getRightReference());
        }

        // Left keys keep their ordinals, because push-down only appends columns after the original
        // ones, so both offsets are zero.
        List<RexNode> newLeftJoinKeys = getNewJoinKeys(newLeft,
            leftJoinKeys,
            oldLeft.getRowType().getFieldCount(),
            0, 0);
        // Right keys use join ordinals that start after the old left fields. A pushed key points
        // at an appended right column placed after all new left fields; other keys move by the
        // left side's growth, e.g. old left 2 and new left 3 turn $2 into $3.
        List<RexNode> newRightJoinKeys = getNewJoinKeys(newRight,
            rightJoinKeys,
            oldRight.getRowType().getFieldCount(),
            newLeft.getRowType().getFieldCount(),
            newLeft.getRowType().getFieldCount() - oldLeft.getRowType().getFieldCount());

        //每对新的左右join key组成一个等值条件
        for (int i = 0; i < newLeftJoinKeys.size(); i++) {
            conditionRexNodes.add(builder.makeCall(OdpsSqlStdOperatorTable.EQ,
                newLeftJoinKeys.get(i),
                newRightJoinKeys.get(i)));
        }

        //追加左右过滤条件，右侧条件按新左输入的字段数偏移
        conditionRexNodes.addAll(joinConditionSplitRes.getLeftFilter());
        // Left filters are kept unchanged; right filters are moved past all new left fields, so
        // right ordinal 0 lands on the first right column of the new join row.
        for (RexNode rexNode : joinConditionSplitRes.getRightFilter()) {
            conditionRexNodes.add(RexUtil.shift(rexNode,
                newLeft.getRowType().getFieldCount()));
        }

        //单独处理非等值连接条件
        List<RexNode> oldNonEqualExprs = joinConditionSplitRes.getNonEqualExprs();
        conditionRexNodes.addAll(new InputRefReplacer(oldLeft,
                oldRight,
                newLeft,
                newRight).
                apply(oldNonEqualExprs));

        return RexUtil.composeConjunction(oldLeft.getCluster().getRexBuilder(),
            conditionRexNodes,
            false);
    }

    /**
     * ordinalBaseOfOldInput is the old input width, where appended columns start;
     * ordinalBaseOfJoin is where this input starts in the new join row; shiftValue moves keys that
     * are not pushed.
     */
    private static List<RexNode> getNewJoinKeys(RelNode input,
                                                List<RexNode> joinKeys,
                                                int ordinalBaseOfOldInput,
                                                int ordinalBaseOfJoin,
                                                int shiftValue) {
        List<RexNode> newJoinKeys = Lists.newArrayList();
        RexBuilder rexBuilder = input.getCluster().getRexBuilder();
        // The n-th pushed key maps to the n-th appended column, the order pushDownRexCalls uses.
        // On the left with old width 3, keys [$0, substr($1,2,5), $1+1] become $0, $3 and $4.
        int pushDownCount = 0;
        for (RexNode rexNode : joinKeys) {
            RexNode newRexNode;
            //下压的无论如何都使用pushDownCount进行input ref偏移即可
            if (needPushDown(rexNode)) {
                //注意ordinalBaseOfOldInput的偏移是一开始就有的
                newRexNode =
                        RexUtil.shift(rexBuilder.makeInputRef(input, ordinalBaseOfOldInput + pushDownCount),
                                ordinalBaseOfJoin);
                // For a cast only its operand was pushed, so the cast is rebuilt around the new
                // reference with the key's type, e.g. cast($0*10 as bigint) becomes cast($3 as
                // bigint).
                if (OdpsSqlStdOperatorTable.isSystemCastRexCall((RexCall)rexNode)) {
                    newRexNode = ((RexCall) rexNode).clone(rexNode.getType(),
                            ImmutableList.of(newRexNode));
                }
                pushDownCount++;
            } else {
                newRexNode = RexUtil.shift(rexNode, shiftValue);
            }
            newJoinKeys.add(newRexNode);
        }
        return newJoinKeys;
    }

    /**
     *
     * @return 返回下压之后的input node
     */
    public static RelNode pushDownRexCalls(OdpsRelBuilder builder,
        RelNode input,
        List<RexNode> joinKeys,
        int ordinalOffset) {
        // Returns the input unchanged when no key needs push-down, which matches getNewJoinKeys
        // leaving every key in place in that case.
        boolean needPushDownFlag = false;
        for (RexNode rexNode : joinKeys) {
            if (needPushDown(rexNode)) {
                needPushDownFlag = true;
                break;
            }
        }
        if (!needPushDownFlag) {
            return input;
        }

        RexBuilder rexBuilder = input.getCluster().getRexBuilder();
        List<RexNode> projects = Lists.newArrayList();
        List<String> fieldNames = Lists.newArrayList();
        for (RelDataTypeField field : input.getRowType().getFieldList()) {
            projects.add(rexBuilder.makeInputRef(input, field.getIndex()));
            fieldNames.add(field.getName());
        }

        int i = 0;
        for (RexNode rexNode : joinKeys) {
            if (needPushDown(rexNode)) {
                assert (rexNode instanceof RexCall);
                RexCall rexCall = (RexCall)rexNode;
                if (OdpsSqlStdOperatorTable.isSystemCastRexCall(rexCall)) {
                    // ordinalOffset is subtracted to turn join ordinals into this input's own
                    // ordinals, e.g. with offset 2, $3*10 becomes $1*10. For a cast only the
                    // operand is projected; the cast is reapplied in getNewJoinKeys.
                    projects.add(RexUtil.shift(rexCall.operands.get(0), -ordinalOffset));
                } else {
                    projects.add(RexUtil.shift(rexCall, -ordinalOffset));
                }
                fieldNames.add(PREFIX + i);
            }
            i++;
        }
        return builder.transparentProject(projects)
            .build();
    }

    /**
     * True for any call that is not a cast, and for a cast whose operand is a call: cast($0 as
     * bigint) stays in the condition, while cast($0*10 as bigint) is pushed. References and
     * literals never are.
     */
    private static boolean needPushDown(RexNode rexNode) {
        if (rexNode instanceof RexCall) {
            RexCall rexCall = (RexCall)rexNode;
            //RexCall为类型提升，那么还要看operand表达式是否为RexCall，如果是才需要下压
            if (OdpsSqlStdOperatorTable.isSystemCastRexCall(rexCall)) {
                RexNode operand = rexCall.operands.get(0);
                return operand instanceof RexCall;
            }
            return true;
        } else {
            return false;
        }
    }

    private static class InputRefReplacer extends RexShuttle {

        private RelNode oldLeft;

        private RelNode newLeft;

        private RelNode newRight;

        private RexBuilder rexBuilder;

        InputRefReplacer(RelNode oldLeft, RelNode oldRight, RelNode newLeft, RelNode newRight) {
            this.oldLeft = oldLeft;
            this.newLeft = newLeft;
            this.newRight = newRight;
            this.rexBuilder = newRight.getCluster().getRexBuilder();
        }

        @Override
        public RexNode visitInputRef(RexInputRef inputRef) {
            return getNewInputRef(inputRef);
        }

        /**
         * Ordinals below the old left width keep their index on the new left input; the rest
         * become right-local and are moved past all new left fields. With old left 2 and new left
         * 3, $1 stays $1 and $4 becomes $5.
         */
        private RexNode getNewInputRef(RexInputRef inputRef) {

            if (inputRef.getIndex() < oldLeft.getRowType().getFieldCount()) {
                return rexBuilder.makeInputRef(newLeft, inputRef.getIndex());
            }
            RexNode localRef = rexBuilder.makeInputRef(newRight,
                inputRef.getIndex() - oldLeft.getRowType().getFieldCount());

            return RexUtil.shift(localRef,
                newLeft.getRowType().getFieldCount());
        }
    }
}
