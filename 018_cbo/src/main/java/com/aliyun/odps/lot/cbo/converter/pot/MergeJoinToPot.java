/*
 * Converts a merge join node into a MergeJoin protobuf operator and registers it with the
 * conversion context. Input 0 becomes the left-most parent with its sort keys, and each join item
 * becomes a JoinItems entry pointing at its own parent's target id. An item carries equality
 * pairs, optionally tagged with a sort direction from node.getOrders(), plus sort keys,
 * non-equality conditions and per-side filters. The node's own id comes from getOpOriginId, so
 * parents must already have target ids.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.JoinTypeProtos;
import alsario.odps.pot.MergeJoinProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMergeJoin;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

public class MergeJoinToPot implements PotConverter.ConvertFunction<OdpsPhysicalMergeJoin> {

    @Override
    public void apply(
            OdpsPhysicalMergeJoin node,
            int ordinal,
            RelNode parent,
            PotConverter.ConvertContext ctx
    ) {
        // inputs[0], 也就是表达式树中最左边的表为 leftMostParent
        MergeJoinProtos.MergeJoin.Builder join = MergeJoinProtos.MergeJoin.newBuilder();

        /*
            AorB
           /    \
         AB      C
        / \
       A   B
         */
        // MergeJoin Op.
        RelNode leftMostParent = node.getInput(0);
        assert leftMostParent != null;
        String leftMostParentId = ctx.getNode2OpIdMapping().getOpTargetId(leftMostParent);
        assert leftMostParentId != null;
        String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);

        for (OdpsJoinItem item : node.getJoinItems()) {
            MergeJoinProtos.MergeJoin.JoinItems.Builder joinItem = MergeJoinProtos.MergeJoin.JoinItems.newBuilder();
            RelNode rightParentNode = node.getItemParent(item);
            String rightParentId = ctx.getNode2OpIdMapping().getOpTargetId(rightParentNode);

            List<OdpsJoinItem.EqualExprs> equalExprsList = item.getEqualExprs();
            List<Boolean> orders = node.getOrders();
            // i walks orders in step with this item's equality pairs and restarts at 0 for every
            // item.
            int i = 0;

            // When orders are given they must match the left-most parent's join keys one for one,
            // or the conversion stops with a RuntimeException; null orders skip the check and set
            // no directions.
            if (orders != null && orders.size() != node.getLeftMostParentJoinKeys().size()) {
                throw new RuntimeException("The number of MergeJoin Keys:" + node.getLeftMostParentJoinKeys() +
                        " is not same as the number of orders:" + orders);
            }
            for (OdpsJoinItem.EqualExprs equalExprs : equalExprsList) {
                MergeJoinProtos.MergeJoin.JoinItems.EqualExprs.Builder newBuilder =
                        MergeJoinProtos.MergeJoin.JoinItems.EqualExprs.newBuilder();

                /*
                 * 这里的两个类型为 RexInputRef，是两张表的连接键在表达式树中 input fields 中的引用信息。
                 * 例如存在一个连接表达式在表达式树中 input 0 的第 2 个字段和 input 1 的第 3 个字段连接时，
                 * 这里的 left RexInputRef 会是 0 和 2；right RexInputRef 会是 1 和 3。
                 */
                assert equalExprs.getLeftReference() instanceof RexInputRef;
                assert equalExprs.getRightReference() instanceof RexInputRef;
                if (equalExprs.isComparingNulls()) {
                    newBuilder.setCompareNulls(true);
                }

                newBuilder
                        .setLeftReference(ProtoExpressions.convertRexInputRef2Reference(
                                equalExprs.getLeftReference(), node, ctx)
                        )
                        .setRightReference(ProtoExpressions.convertRexInputRef2Reference(
                                equalExprs.getRightReference(), node, ctx)
                        );

                // Only false entries are written, so the asc field appears only for descending
                // pairs; with orders [true, false] the first pair has no asc field and the second
                // gets asc = false.
                if (orders != null && !orders.get(i)) {
                    newBuilder.setAsc(orders.get(i));
                }

                joinItem.addEqualExprs(newBuilder);
                i++;
            }

            // The item's join keys become its sort keys; null or empty keys add nothing.
            if (item.getJoinKeys() != null && item.getJoinKeys().size() > 0) {
                joinItem.addAllSortKeys(
                        ProtoExpressions.convertRexInputRef2Reference(
                                item.getJoinKeys(), node, ctx)
                );
            }

            if (item.getNonEqualExprs() != null) {
                // Unlike the hash join, each non-equality condition is kept as a separate list
                // entry rather than combined with AND.
                for (RexNode rexNode : item.getNonEqualExprs()) {
                    joinItem.addNonEqualExprs(
                            ProtoExpressions.convertRexNode2ScalarExpr(rexNode, node, ctx)
                    );
                }
            }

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

            JoinTypeProtos.JoinType type = ProtoExpressions.convertJoinType(item);
            join.addJoinItems(joinItem.setParentId(rightParentId).setJoinType(type)
            );
        }

        MergeJoinProtos.MergeJoin.LeftMostParent.Builder leftMostParentProto =
                MergeJoinProtos.MergeJoin.LeftMostParent.newBuilder()
                        .setParentId(leftMostParentId);

        // The left-most parent's sort keys come from the node's own join keys, the same list whose
        // size the orders check compares against.
        for (RexNode rexNode : node.getLeftMostParentJoinKeys()) {
            leftMostParentProto.addSortKeys(
                    ProtoExpressions.convertRexInputRef2Reference(rexNode, node, ctx)
            );
        }

        // A negative probe candidate leaves the field unset.
        if (node.getProbeCandidate() >= 0) {
            join.setProbeCandidate(node.getProbeCandidate());
        }

        join
                .setId(opId)
                .setLeftMostParent(leftMostParentProto)
                .setSchema(Schemas.schema(parent, node, ctx));

        // The operator is registered under join.getId(), which equals opId.
        ctx.addPhysicalOperator(
                Pot.PhysicalOperator.newBuilder().setMergeJoin(join),
                join.getId(),
                node
        );

    }
}
