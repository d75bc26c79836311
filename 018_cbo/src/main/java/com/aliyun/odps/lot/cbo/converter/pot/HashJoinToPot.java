/*
 * Converts a HashJoin relational node into a HashJoin protobuf physical operator and registers it
 * with the conversion context. Input 0 becomes the left-most parent. Each join item becomes a
 * JoinItems entry that points at its own parent input and carries equality pairs, hash keys, a
 * non-equality condition and per-side filters. This node's own id comes from getOpOriginId, while
 * every parent is referenced through getOpTargetId, so the inputs' mappings must already exist
 * when apply runs. All expressions are converted relative to this node through ProtoExpressions.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.HashJoinProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.rel.core.HashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

public class HashJoinToPot implements PotConverter.ConvertFunction<HashJoin> {

    @Override
    public void apply(
            HashJoin node,
            int ordinal,
            RelNode parent,
            PotConverter.ConvertContext ctx
    ) {

        // inputs[0], 也就是表达式树中最左边的表为 leftMostParent
        HashJoinProtos.HashJoin.Builder join = HashJoinProtos.HashJoin.newBuilder();

        /*
            AorB
           /    \
         AB      C
        / \
       A   B
         */
        // HashJoin Op.
        RelNode leftMostParent = node.getInput(0);
        assert leftMostParent != null;
        // The left-most parent is referenced by its target id; the asserts around this line are
        // only checked when assertions are enabled.
        String leftMostParentId = ctx.getNode2OpIdMapping().getOpTargetId(leftMostParent);
        assert leftMostParentId != null;
        String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);

        for (OdpsJoinItem item: node.getJoinItems()) {
            HashJoinProtos.HashJoin.JoinItems.Builder joinItem = HashJoinProtos.HashJoin.JoinItems.newBuilder();
            RelNode rightParentNode = node.getItemParent(item);
            // The item's right side is whatever getItemParent returns for it, and that node's
            // target id becomes the item's parentId.
            String rightParentId = ctx.getNode2OpIdMapping().getOpTargetId(rightParentNode);

            List<OdpsJoinItem.EqualExprs> equalExprsList = item.getEqualExprs();
            // A null or empty list adds no equality pairs, leaving only hash keys and conditions
            // to describe the item.
            if (equalExprsList != null && equalExprsList.size() > 0) {
                for (OdpsJoinItem.EqualExprs equalExprs: equalExprsList) {
                    HashJoinProtos.HashJoin.JoinItems.EqualExprs.Builder tmpBuilder =
                            HashJoinProtos.HashJoin.JoinItems.EqualExprs.newBuilder();

                    /*
                     * 这里的两个类型为 RexInputRef，是两张表的连接键在表达式树中 input fields 中的引用信息。
                     * 例如存在一个连接表达式在表达式树中 input 0 的第 2 个字段和 input 1 的第 3 个字段连接时，
                     * 这里的 left RexInputRef 会是 0 和 2；right RexInputRef 会是 1 和 3。
                     */
                    assert equalExprs.getLeftReference() instanceof RexInputRef;
                    assert equalExprs.getRightReference() instanceof RexInputRef;
                    // compareNulls is only ever set to true; for ordinary pairs the field stays at
                    // its proto default.
                    if (equalExprs.isComparingNulls()) {
                        tmpBuilder.setCompareNulls(true);
                    }

                    joinItem.addEqualExprs(
                            tmpBuilder
                                    .setLeftReference(ProtoExpressions.convertRexInputRef2Reference(
                                            equalExprs.getLeftReference(), node, ctx)
                                    )
                                    .setRightReference(ProtoExpressions.convertRexInputRef2Reference(
                                            equalExprs.getRightReference(), node, ctx)
                                    )
                    );
                }
            }

            // Hash keys are added only when the item has join keys; otherwise the list stays
            // empty.
            if (item.getJoinKeys() != null && item.getJoinKeys().size() > 0) {
                joinItem.addAllHashKeys(
                        ProtoExpressions.convertRexInputRef2Reference(
                                item.getJoinKeys(), node, ctx)
                );
            }

            if (item.getNonEqualExprs() != null) {
                // The proto holds a single non-equality expression, so two or more conditions are
                // folded into one AND call, e.g. a > b and c < d become AND(a > b, c < d); a
                // single condition is converted as is and an empty list sets nothing.
                if (item.getNonEqualExprs().size() > 1) {
                    RexBuilder rexBuilder = node.getCluster().getRexBuilder();
                    RexNode rexCall = rexBuilder.makeCall(
                            SqlStdOperatorTable.AND, item.getNonEqualExprs());
                    joinItem.setNonEqualExpr(
                            ProtoExpressions.convertRexNode2ScalarExpr(rexCall, node, ctx)
                    );
                } else if (item.getNonEqualExprs().size() == 1) {
                    joinItem.setNonEqualExpr(
                            ProtoExpressions.convertRexNode2ScalarExpr(
                                    item.getNonEqualExprs().get(0), node, ctx)
                    );
                }
            }

            // Each filter is converted on its own and added in list order; a null list adds none.
            if (item.getLeftFilter() != null) {
                for (RexNode rexNode: item.getLeftFilter()) {
                    joinItem.addLeftFilters(ProtoExpressions.convertRexNode2ScalarExpr(rexNode, node, ctx));
                }
            }

            if (item.getRightFilter() != null) {
                for (RexNode rexNode: item.getRightFilter()) {
                    joinItem.addRightFilters(ProtoExpressions.convertRexNode2ScalarExpr(rexNode, node, ctx));
                }
            }

            // Parent id and join type are set last, just before the item is appended to the join
            // in the order of getJoinItems.
            join.addJoinItems(
                    joinItem.setParentId(rightParentId)
                            .setJoinType(ProtoExpressions.convertJoinType(item))
            );
        }

        HashJoinProtos.HashJoin.LeftMostParent.Builder leftMostParentProto =
                HashJoinProtos.HashJoin.LeftMostParent.newBuilder()
                        .setParentId(leftMostParentId);

        // The left-most parent's hash keys come from the node itself, not from any join item.
        for (RexNode rexNode: node.getLeftMostParentJoinKeys()) {
            leftMostParentProto.addHashKeys(
                    ProtoExpressions.convertRexInputRef2Reference(rexNode, node, ctx));
        }

        // theBigOne is set only when a prime node exists, using that node's target id.
        if (node.getPrime() != null) {
            join.setTheBigOne(ctx.getNode2OpIdMapping().getOpTargetId(node.getPrime()));
        }

        join
                .setId(opId)
                .setLeftMostParent(leftMostParentProto)
                .setSchema(Schemas.schema(parent, node, ctx));

        // The operator is registered under join.getId(), which at this point equals opId.
        ctx.addPhysicalOperator(
                Pot.PhysicalOperator.newBuilder().setHashJoin(join),
                join.getId(),
                node
        );
    }
}
