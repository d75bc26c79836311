/*
 * Turns a user-defined merge join plan node into a MergeJoin protobuf operator and registers it
 * with the conversion context. Each join item of the node becomes one JoinItems entry that holds
 * its equality pairs, sort keys, non-equal expressions, filters and user-defined class, properties
 * and resources, and points at that item's own parent. The left-most parent gets a separate entry
 * whose sort keys are the node's left-most join keys followed by the first left collation found
 * among the items. All operator ids come from the context's node-to-op-id mapping.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.JoinTypeProtos;
import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.UserResourceProtos;
import alsario.odps.pot.MergeJoinProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUserDefinedMergeJoin;

import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

/**
 * This class used to convert {@link OdpsPhysicalUserDefinedMergeJoin}
 */
public class UserDefineMergeJoinToPot implements PotConverter.ConvertFunction<OdpsPhysicalUserDefinedMergeJoin> {

  @Override
  public void apply(OdpsPhysicalUserDefinedMergeJoin node, int ordinal, RelNode parent,
                    PotConverter.ConvertContext ctx) {
    // build: alsario.odps.pot.MergeJoin
    MergeJoinProtos.MergeJoin.Builder join = MergeJoinProtos.MergeJoin.newBuilder();

    // build: LeftMostParent
    RelNode leftMostParent = node.getLeftMostParent();
    // Assertions are checked only when the JVM runs with assertions enabled; otherwise a missing
    // left-most parent or an unmapped id passes through unchecked.
    assert leftMostParent != null;
    String leftMostParentId = ctx.getNode2OpIdMapping().getOpTargetId(leftMostParent);
    assert leftMostParentId != null;

    // The operator's own id comes from the origin lookup, while the ids of the left-most parent
    // and each item's parent come from the target lookup.
    String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
    // Stays null unless some item carries a left collation; only the first one found is kept, and
    // it is appended to the left-most parent's sort keys after the loop.
    RelCollation relCollation = null;
    for (OdpsJoinItem item : node.getJoinItems()) {
      MergeJoinProtos.MergeJoin.JoinItems.Builder joinItem = MergeJoinProtos.MergeJoin.JoinItems
          .newBuilder();
      // Each item has its own parent node, the right side of that item; its id becomes the item's
      // ParentId, and its right collation indexes are resolved against it further down.
      RelNode rightParentNode = node.getItemParent(item);
      String rightParentId = ctx.getNode2OpIdMapping().getOpTargetId(rightParentNode);
      // build: EqualExprs
      List<OdpsJoinItem.EqualExprs> equalExprsList = item.getEqualExprs();
      // One EqualExprs message is built per equality pair, in list order.
      for (OdpsJoinItem.EqualExprs exprs : equalExprsList) {
        MergeJoinProtos.MergeJoin.JoinItems.EqualExprs.Builder equalExprs =
            MergeJoinProtos.MergeJoin.JoinItems.EqualExprs.newBuilder();
        // Both sides must be plain input references, since they are converted with
        // convertRexInputRef2Reference.
        assert (exprs.getLeftReference() instanceof RexInputRef);
        assert (exprs.getRightReference() instanceof RexInputRef);
        // CompareNulls is set only when true, so pairs that do not compare nulls keep the proto
        // default.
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
      // add sort keys
      if (item.getJoinKeys() != null && item.getJoinKeys().size() > 0) {
        // Join keys go in first, and right collation fields are appended later in the loop, so the
        // sort key order is join keys and then collation fields.
        joinItem.addAllSortKeys(ProtoExpressions
                                    .convertRexInputRef2Reference(item.getJoinKeys(), node,
                                                                  ctx));
      }

      // Each non-equal condition stays a separate scalar expression here; nothing is combined with
      // AND.
      if (item.getNonEqualExprs() != null) {
        for (RexNode rexNode : item.getNonEqualExprs()) {
          joinItem.addNonEqualExprs(ProtoExpressions.convertRexNode2ScalarExpr(rexNode, node, ctx));
        }
      }
      // Left and right filters are copied one expression each, in list order.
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
      if (item.getUserDefineJoinInfo() != null) {
        UserDefineJoinInfo userDefineJoinInfo = item.getUserDefineJoinInfo();
        if (userDefineJoinInfo.getRightCollation() != null) {
          // Field indexes are resolved against rightParentNode, so an index such as 2 means the
          // third column of the item's parent and not of the join output.
          for (RelFieldCollation fieldCollation : userDefineJoinInfo.getRightCollation().getFieldCollations()) {
            joinItem
                .addSortKeys(ProtoExpressions.reference(fieldCollation.getFieldIndex(), rightParentNode, ctx));
          }
        }
        // The null check on relCollation keeps the first item's left collation even when later
        // items carry a different one.
        if (userDefineJoinInfo.getLeftCollation() != null && relCollation == null) {
          // only need once
          relCollation = userDefineJoinInfo.getLeftCollation();
        }
        // The class name is optional; when it is absent, the proto field stays unset.
        if (item.getUserDefineJoinInfo().getClassName() != null) {
          joinItem.setClassName(item.getUserDefineJoinInfo().getClassName());
        }
        java.util.Map<String, String> properties = item.getUserDefineJoinInfo().getProperties();
        if (properties != null) {
          // Properties are copied as key/value pairs in the map's iteration order.
          for (java.util.Map.Entry<String, String> entry : properties.entrySet()) {
            joinItem.addProperties(
                KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                    .setKey(entry.getKey())
                    .setValue(entry.getValue()));
          }
        }

        java.util.List<com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo.UserResource> userResources =
            item.getUserDefineJoinInfo().getUserResources();
        // Each user resource becomes a UserResource message holding only its project and resource
        // name.
        if (userResources != null && !userResources.isEmpty()) {
          for (UserDefineJoinInfo.UserResource userResource : userResources) {
            UserResourceProtos.UserResource.Builder userResourceBuilder =
                UserResourceProtos.UserResource.newBuilder();
            joinItem.addResources(userResourceBuilder.setProject(userResource.getProject())
                                      .setResourceName(userResource.getResourceName()));
          }
        }
      }

      // Every item is tagged UserDefinedJoin, whatever join type the plan node had.
      join.addJoinItems(joinItem
                            .setParentId(rightParentId)
                            .setJoinType(JoinTypeProtos.JoinType.UserDefinedJoin));
    }

    assert node.getLeftMostParent() != null;
    MergeJoinProtos.MergeJoin.LeftMostParent.Builder leftMostParentProto =
        MergeJoinProtos.MergeJoin.LeftMostParent.newBuilder().setParentId(leftMostParentId);

    // add leftmost parent join keys
    for (RexNode rexNode : node.getLeftMostParentJoinKeys()) {
      // Left-most join keys are resolved against the join node itself.
      leftMostParentProto.addSortKeys(
          ProtoExpressions.convertRexInputRef2Reference(rexNode, node, ctx));
    }

    if (relCollation != null) {
      for (RelFieldCollation fieldCollation : relCollation.getFieldCollations()) {
        // Unlike the right collation, these indexes are resolved against node; a left collation on
        // field 1 adds reference(1, node, ctx) after the left-most join keys.
        leftMostParentProto
            .addSortKeys(ProtoExpressions.reference(fieldCollation.getFieldIndex(), node, ctx));
      }
    }

    // The schema is derived from both the parent and this node.
    join.setId(opId).setLeftMostParent(
        leftMostParentProto)
        .setSchema(Schemas.schema(parent, node, ctx));

    // build MergeJoin
    ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setMergeJoin(join),
                            join.getId(), node);
  }
}
