/*
 * Turns a user-defined hash join plan node into a HashJoin protobuf operator and registers it with
 * the conversion context. Each join item becomes one JoinItems entry that holds its equality
 * pairs, hash keys, a single non-equal expression, filters and user-defined class, properties and
 * resources, and points at that item's parent id. The left-most parent gets its own entry with the
 * node's left-most join keys as hash keys, and the optional big-side node is recorded by id.
 * Collations are not used here.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.JoinTypeProtos;
import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.UserResourceProtos;
import alsario.odps.pot.HashJoinProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUserDefinedHashJoin;

import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * This class used to convert {@link OdpsPhysicalUserDefinedHashJoin}
 */
public class UserDefinedHashJoinToPot implements PotConverter.ConvertFunction<OdpsPhysicalUserDefinedHashJoin> {

  @Override
  public void apply(OdpsPhysicalUserDefinedHashJoin node, int ordinal, RelNode parent,
                    PotConverter.ConvertContext ctx) {
    // build: alsario.odps.pot.HashJoin
    HashJoinProtos.HashJoin.Builder join = HashJoinProtos.HashJoin.newBuilder();

    // build: LeftMostParent
    RelNode leftMostParent = node.getLeftMostParent();
    assert leftMostParent != null;
    String leftMostParentId = ctx.getNode2OpIdMapping().getOpTargetId(leftMostParent);
    assert leftMostParentId != null;

    // The join's own id comes from the origin lookup, while the parent ids come from the target
    // lookup.
    String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
    for (OdpsJoinItem item : node.getJoinItems()) {
      HashJoinProtos.HashJoin.JoinItems.Builder joinItem = HashJoinProtos.HashJoin.JoinItems
          .newBuilder();
      // Each item's parent is the right side joined against the left-most parent, and its target
      // id becomes ParentId.
      RelNode rightParentNode = node.getItemParent(item);
      String rightParentId = ctx.getNode2OpIdMapping().getOpTargetId(rightParentNode);
      // build: EqualExprs
      List<OdpsJoinItem.EqualExprs> equalExprsList = item.getEqualExprs();
      // A null or empty equality list adds no EqualExprs to the item.
      if (equalExprsList != null && equalExprsList.size() > 0) {
        for (OdpsJoinItem.EqualExprs exprs : equalExprsList) {
          HashJoinProtos.HashJoin.JoinItems.EqualExprs.Builder equalExprs =
              HashJoinProtos.HashJoin.JoinItems.EqualExprs.newBuilder();
          // Both sides must be input references, because they are converted with
          // convertRexInputRef2Reference; CompareNulls is written only when true.
          assert (exprs.getLeftReference() instanceof RexInputRef);
          assert (exprs.getRightReference() instanceof RexInputRef);
          if (exprs.isComparingNulls()) {
            equalExprs.setCompareNulls(true);
          }
          joinItem.addEqualExprs(
              equalExprs
                  .setLeftReference(ProtoExpressions.convertRexInputRef2Reference(exprs.getLeftReference(),
                                                                                  node, ctx))
                  .setRightReference(ProtoExpressions.convertRexInputRef2Reference(
                      exprs.getRightReference(), node, ctx)));
        }
      }
      // add hash keys
      if (item.getJoinKeys() != null && item.getJoinKeys().size() > 0) {
        // Join keys are converted into the item's hash keys in list order.
        joinItem.addAllHashKeys(ProtoExpressions.convertRexInputRef2Reference(item.getJoinKeys(),
                                                                              node, ctx));
      }

      // The proto field holds a single non-equal expression, so the list is folded into one.
      if (item.getNonEqualExprs() != null) {
        // With conditions a, b and c, one AND(a, b, c) call is built and converted; a single
        // condition is converted as it is; an empty list sets nothing.
        if (item.getNonEqualExprs().size() > 1) {
          // merge multiple non-equal exprs into a single AND expr
          RexBuilder rexBuilder = node.getCluster().getRexBuilder();
          RexNode rexCall =
              rexBuilder.makeCall(org.apache.calcite.sql.fun.SqlStdOperatorTable.AND,
                                  item.getNonEqualExprs());
          joinItem.setNonEqualExpr(ProtoExpressions.convertRexNode2ScalarExpr(rexCall, node, ctx));
        } else if (item.getNonEqualExprs().size() == 1) {
          joinItem.setNonEqualExpr(ProtoExpressions.convertRexNode2ScalarExpr(
              item.getNonEqualExprs().get(0), node, ctx));
        }
      }
      // Filters stay one scalar expression per entry, unlike the non-equal conditions.
      if (item.getLeftFilter() != null) {
        for (RexNode rexNode : item.getLeftFilter()) {
          joinItem.addLeftFilters(ProtoExpressions.convertRexNode2ScalarExpr(rexNode, node, ctx));
        }
      }
      if (item.getRightFilter() != null) {
        for (RexNode rexNode : item.getRightFilter()) {
          joinItem.addRightFilters(ProtoExpressions.convertRexNode2ScalarExpr(rexNode, node, ctx));
        }
      }
      // Only the class name, properties and resources are copied here; the user-defined collations
      // are not read by this converter.
      if (item.getUserDefineJoinInfo() != null) {
        if (item.getUserDefineJoinInfo().getClassName() != null) {
          joinItem.setClassName(item.getUserDefineJoinInfo().getClassName());
        }
        java.util.Map<String, String> properties = item.getUserDefineJoinInfo().getProperties();
        // Properties become key/value pairs in the map's iteration order.
        if (properties != null) {
          for (java.util.Map.Entry<String, String> entry : properties.entrySet()) {
            joinItem.addProperties(
                KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                    .setKey(entry.getKey())
                    .setValue(entry.getValue()));
          }
        }

        java.util.List<com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo.UserResource> userResources =
            item.getUserDefineJoinInfo().getUserResources();
        // Each resource becomes a UserResource message with its project and resource name.
        if (userResources != null && !userResources.isEmpty()) {
          for (UserDefineJoinInfo.UserResource userResource : userResources) {
            UserResourceProtos.UserResource.Builder userResourceBuilder =
                UserResourceProtos.UserResource.newBuilder();
            joinItem.addResources(userResourceBuilder.setProject(userResource.getProject())
                                      .setResourceName(userResource.getResourceName()));
          }
        }
      }
      // Every item is tagged UserDefinedJoin.
      join.addJoinItems(joinItem.setParentId(rightParentId)
                            .setJoinType(JoinTypeProtos.JoinType.UserDefinedJoin));
    }

    assert node.getLeftMostParent() != null;
    HashJoinProtos.HashJoin.LeftMostParent.Builder leftMostParentProto =
        HashJoinProtos.HashJoin.LeftMostParent.newBuilder().setParentId(leftMostParentId);

    // add leftmost parent join keys
    for (RexNode rexNode : node.getLeftMostParentJoinKeys()) {
      // Left-most join keys are resolved against the join node and become the left-most parent's
      // hash keys.
      leftMostParentProto.addHashKeys(
          ProtoExpressions.convertRexInputRef2Reference(rexNode, node, ctx));
    }
    // TheBigOne is set only when the node names one; its value is that node's target id from the
    // mapping.
    if (node.getTheBigOne() != null) {
      join.setTheBigOne(ctx.getNode2OpIdMapping().getOpTargetId(node.getTheBigOne()));
    }
    // The schema is built from both the parent and this node.
    join.setId(opId).setLeftMostParent(leftMostParentProto)
        .setSchema(Schemas.schema(parent, node, ctx));

    // build HashJoin
    ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setHashJoin(join),
                            join.getId(), node);
  }
}
